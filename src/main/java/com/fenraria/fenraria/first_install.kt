package com.fenraria.fenraria

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button

import com.fenraria.fenraria.firstInstallService.doFirstInstallInBackground
import com.fenraria.fenraria.utils.songList

/**
 * Entry shown on first install. onCreate starts the album-art service, forwards to Home straight
 * away and finishes.
 */
class first_install : AppCompatActivity() {
    private var DO_IN_BACKGROUND_FLAG = false
    private var songList: ArrayList<songList.Song>? = null
    private var songClass: songList? = null

    fun getDO_IN_BACKGROUND_FLAG(): Boolean {
        return DO_IN_BACKGROUND_FLAG
    }

    fun setDO_IN_BACKGROUND_FLAG(DO_IN_BACKGROUND_FLAG: Boolean) {
        this.DO_IN_BACKGROUND_FLAG = DO_IN_BACKGROUND_FLAG
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_first_install)
        // start caching the album art in the background and open home activity
        launchService()
    }

    // region opennign home activity
    fun openHomeActivity(): Unit {
        val newActvityOpenIntent = Intent(this, Home::class.java)
        // Home receives the string "1" rather than a boolean.
        newActvityOpenIntent.putExtra("comingFromFirstInstaller", "1")
        startActivity(newActvityOpenIntent)
        // not user has opend the activity so we finish this one
        finish()
    }

    /**
     * Sets the flag and starts the background install service when the button is tapped.
     */
    fun onClickDoInBackground() {
        val doInbgButton = this.findViewById<Button>(R.id.doInBackgroundButton)

        doInbgButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                setDO_IN_BACKGROUND_FLAG(true)
                openHomeActivity()
                launchService()
            }

        })
    }

    fun launchService() {
        val serviceIntent = Intent(this, doFirstInstallInBackground::class.java)
        // Started through the application context, so the service start does not depend on this
        // activity, which finishes right after.
        applicationContext.startService(serviceIntent)
        openHomeActivity()
        finish()
    }

}
