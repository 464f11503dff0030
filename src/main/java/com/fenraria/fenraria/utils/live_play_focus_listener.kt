/*
 * Ties audio focus to the music service. On construction it binds MusicService, first through the
 * application context and, if that bind fails, through the given context. It then requests
 * music-stream focus with itself as the listener. Losing focus pauses the bound service, and
 * destroy_audio_focus_listener gives focus back and unbinds.
 */
package com.fenraria.fenraria.utils

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.AudioManager
import android.os.IBinder
import android.util.Log

import com.fenraria.fenraria.services.MusicService

class live_play_focus_listener(givenContext: Context) : AudioManager.OnAudioFocusChangeListener {
    private var context: Context = givenContext
    private var mAudioManager: AudioManager? = null
    var musicSrv: MusicService? = null
    private var boundThroughContext: Boolean = false

    val musicConnection: ServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val binder = service as MusicService.MusicBinder
            //get service
            musicSrv = binder.getService()
        }

        override fun onServiceDisconnected(name: ComponentName) {
        }
    }

    init {
        //Service connection
        val isServiceBound = context.applicationContext.bindService(Intent(context.applicationContext, MusicService::class.java), musicConnection, Context.BIND_AUTO_CREATE)
        if (!isServiceBound){
            boundThroughContext = context.bindService(Intent(context, MusicService::class.java), musicConnection, Context.BIND_AUTO_CREATE)
        }
        //audiofocus for pausing music on focus change
        mAudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        mAudioManager!!.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
    }



    override fun onAudioFocusChange(focusChange: Int) {
        // AUDIOFOCUS_LOSS, LOSS_TRANSIENT and LOSS_TRANSIENT_CAN_DUCK are all negative, so every
        // kind of loss pauses playback. Until the service connects, musicSrv is null and the pause
        // is skipped.
        if (focusChange <= 0) {
            Log.d("mess", "focus lossed")
            musicSrv?.pauseSong()
        }else{
            Log.d("mess", "focus gained")
        }
    }

    fun destroy_audio_focus_listener() {
        mAudioManager?.abandonAudioFocus(this)
        // Unbinds through the context that bound in init.
        if (boundThroughContext) context.unbindService(musicConnection) else context.applicationContext.unbindService(musicConnection)
    }
}
