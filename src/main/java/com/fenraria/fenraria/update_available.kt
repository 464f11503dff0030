/*
 * Shows an update screen with the version passed in the "version" extra and, on a button press,
 * opens this app's store page. openAppInPlayStore first looks for the Play Store app among the
 * handlers of a market: link and launches it directly. If none matches, it opens the web store
 * page instead. Either way the activity then finishes.
 */
package com.fenraria.fenraria

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView

class update_available : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_available)

        // Without the extra, the version label keeps its layout text.
        if (intent.hasExtra("version")) {
            findViewById<TextView>(R.id.versionCode).text = "Version : " + intent.getStringExtra("version")
        }
        findViewById<Button>(R.id.updateButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                openAppInPlayStore(this@update_available)
            }

        })


    }

    fun openAppInPlayStore(context: Context) {

        val MARKET = "market://details?id="
        val PLAY_STORE = "https://play.google.com/store/apps/details?id="
        var isOK = false
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(MARKET + "com.fenraria.fenraria"))
        val packageManager = context.packageManager
        // Lists every activity that can handle the market: link, so that one specific handler can
        // be picked.
        val resolveList = packageManager.queryIntentActivities(intent, 0)
        for (i in resolveList.indices) {
            val info = resolveList[i]
            // Only a handler from the com.android.vending package is used; the first match wins
            // and the loop stops.
            if (info.activityInfo.applicationInfo.packageName.equals(
                    "com.android.vending"
                )
            ) {
                val activityInfo = info.activityInfo
                val component = ComponentName(
                    activityInfo.applicationInfo.packageName,
                    activityInfo.name
                )
                // NEW_TASK allows the launch from a context that is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // Setting the component sends the intent straight to that activity, so the system
                // shows no chooser.
                intent.component = component
                context.startActivity(intent)
                isOK = true
                break
            }
        }
        // Falls back to the https page when no Play Store handler was found, e.g. when the resolve
        // list is empty.
        if (!isOK) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE + "com.fenraria.fenraria")))
            Log.d("mess", "2")
        }
        Log.d("mess", "3")
        // Closes this screen after either launch path.
        finish()
    }
}
