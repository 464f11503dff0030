/*
 * Skips to the following song from a broadcast. onReceive binds to MusicService; when the binder
 * arrives, the connection reads the current song's position from the media session metadata, asks
 * the service to play the next one and unbinds.
 */
package com.fenraria.fenraria.receiver

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import com.fenraria.fenraria.services.MusicService

class live_play_notification_next_song : BroadcastReceiver() {
    var musicSrv : MusicService? = null
    var STATUS_KEY : String = "0"
    /**
     * Kept from onReceive so the connection can unbind through its application context.
     */
    var inner_context : Context?   =  null



    override fun onReceive(context: Context, intent: Intent) {
        inner_context = context

        if (! context.applicationContext.bindService(Intent(context, MusicService::class.java), this.musicConnection, Context.BIND_AUTO_CREATE)) {
            context.applicationContext.bindService(Intent(context, MusicService::class.java), this.musicConnection, Context.BIND_AUTO_CREATE)
        }
    }



    val musicConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val binder = service as MusicService.MusicBinder
            musicSrv = binder.getService()

            // The position is stored as a string under songPositionInSongList, so "4" becomes 4
            // and goes to playNextSong. A missing or non-numeric value makes the parse throw.
            val current_playing_song_position = musicSrv!!.mSession!!.controller.metadata.getString("songPositionInSongList").toInt()

            musicSrv!!.playNextSong(current_playing_song_position)
            // The tap is handled, so its binding is given back.
            inner_context!!.applicationContext.unbindService(this)




        }


        override fun onServiceDisconnected(name: ComponentName) {

        }

    }
}
