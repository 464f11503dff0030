/*
 * Toggles playback in MusicService from a broadcast. onReceive binds to the service; once the
 * connection gets the binder, it pauses or resumes the service's player, refreshes its icon and
 * unbinds. onReceive has to run first, since it stores the context that the connection later
 * unbinds through.
 */
package com.fenraria.fenraria.receiver

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.MediaPlayer
import android.os.IBinder

import com.fenraria.fenraria.services.MusicService

class live_play_notification : BroadcastReceiver() {
    var musicSrv : MusicService? = null
    var STATUS_KEY : String = "0"
    /**
     * Set by onReceive and read in onServiceConnected to reach the application context for
     * unbinding.
     */
    var inner_context : Context?   =  null


    override fun onReceive(context: Context, intent: Intent) {
        inner_context = context

        // Binding through the application context keeps the connection alive after onReceive
        // returns, until onServiceConnected unbinds it; BIND_AUTO_CREATE starts MusicService if it
        // is not running.
        if (! context.applicationContext.bindService(Intent(context, MusicService::class.java), this.musicConnection, Context.BIND_AUTO_CREATE)){
            context.applicationContext.bindService(Intent(context, MusicService::class.java), this.musicConnection, Context.BIND_AUTO_CREATE)
        }
    }



    val musicConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast holds only for a binder of MusicService's own MusicBinder type.
            val binder = service as MusicService.MusicBinder
            musicSrv = binder.getService()

            var mediaPlayer: MediaPlayer? = musicSrv!!.player
            // A playing player is paused and the service leaves the foreground. Otherwise playback
            // starts again. Both paths refresh the icon.
            if (mediaPlayer!!.isPlaying){
                musicSrv!!.player!!.pause()

                musicSrv!!.changeIconToAppPlayPause()
                musicSrv!!.stopForeGround()

            }else {
                musicSrv!!.player!!.start()
                musicSrv!!.changeIconToAppPlayPause()
            }
            // The tap is handled, so its binding is given back.
            inner_context!!.applicationContext.unbindService(this)



        }


        override fun onServiceDisconnected(name: ComponentName) {

        }

    }
}
