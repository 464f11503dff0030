package com.fenraria.fenraria.ASO

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log

import com.fenraria.fenraria.R

class AppRatingLaunchActivity : AppCompatActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_rating_launch)

        // Without the extra the screen just shows its layout and stays open, because finish is
        // only reached through openAppInPlayStore.
        if(intent.hasExtra("fromAppRatingService")) { //check if properly invoked
            var appRatings = app_ratings(this)
            // The flag is stored before the store opens, so handleAppRating stops prompting even
            // if the user leaves the store without rating.
            appRatings.setRatingGiven()
            openAppInPlayStore(this)

            Log.d("mess","1")

            //finish activity
            //finish() called from openAppInPlayStore()
        }

    }

    fun openAppInPlayStore(context : Context)
    {
        val packageName = "com.fenraria.fenraria"
        var found = false
        val i = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
        val pm = context.getPackageManager()
        val infos = pm.queryIntentActivities(i, 0)
        var info: ResolveInfo
        var x = 0
        // Stops at the first resolver from com.android.vending; if the list is empty or has none,
        // found stays false.
        while (x < infos.size)
        {
            info = infos[x]

            if (info.activityInfo.applicationInfo.packageName
                    .equals("com.android.vending"))
            {
                val activityInfo = info.activityInfo
                val comp = ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name)
                // NEW_TASK starts the store in its own task, so the finish below leaves the store
                // showing rather than returning to this app.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

                i.setComponent(comp)
                context.startActivity(i)

                found = true
                break
            }

            x++
        }
        if (!found)
        {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
            Log.d("mess","2")
        }

        Log.d("mess","3")
        // Runs on both paths, closing this screen once a store activity has been started.
        finish()

    }

}
