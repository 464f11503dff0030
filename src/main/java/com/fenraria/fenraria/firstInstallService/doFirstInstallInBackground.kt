package com.fenraria.fenraria.firstInstallService

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.fenraria.fenraria.utils.songList
import java.util.Timer
import java.util.TimerTask
import org.jetbrains.anko.doAsync

class doFirstInstallInBackground : Service() {

    override fun onBind(intent: Intent?): IBinder {
        TODO("not implemented")
    }

    override fun onCreate() {
        super.onCreate()
        // The album art is decoded and saved off the main thread.
        doAsync { process() }
    }

    private val inner_context : doFirstInstallInBackground = this

    private var songClass: songList? = null
    private var songList: ArrayList<songList.Song>? = null
    fun process() {
        //save the album art of each music file
        songClass = songList(inner_context)
        songClass!!.init()
        songList = songClass!!.getSongList()
        // The storage directory is made once, through the first song; with no songs none is made
        // and the service stops below.
        songList!!.firstOrNull()?.createStorageDirectoryForFirstInstaller()

        var counter: Int = 0
        val size_songList: Int = songList!!.size
        //********now make each albumArt instance************
        var timeTaken : Long = System.currentTimeMillis()
        // Saves the first 11 songs at once (counter 0 to 10) and times that batch.
        while (counter < size_songList) {
            songList!![counter].saveAlbumArtForFirstInstaller()
            counter++
            if (counter > 10) break
        }
        // The first batch saved every song, so the timer below has none left to stop the service.
        if (counter >= size_songList) { stopSelf(); return }
        // Integer arithmetic: a 1,000 ms batch gives a 600 ms timer period; a batch under 10 ms gives
        // the least period the timer takes, 1 ms.
        timeTaken = maxOf(1L, (System.currentTimeMillis()-timeTaken)/10*6)

        val timer : Timer = Timer()
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // counter is shared with the loop above, so the timer resumes at the 12th song and
                // saves one per tick.
                if (counter < size_songList) {
                    songList!![counter].saveAlbumArtForFirstInstaller()
                    counter += 1

                    //checking if the decoding and save process done or not,
                    //if yes, need to stop the "onBackgroundService" service
                    if (counter >= size_songList) {
                        //stop the service and its timer
                        stopSelf()
                        timer.cancel()
                    }
                }
            }
        }, 0, timeTaken)
    }

}
