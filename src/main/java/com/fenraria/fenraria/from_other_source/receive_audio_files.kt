package com.fenraria.fenraria.from_other_source

import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.fenraria.fenraria.R

import java.util.ArrayList

class receive_audio_files : AppCompatActivity() {

    private lateinit var songList: ArrayList<com.fenraria.fenraria.utils.songList.Song>
    private lateinit var songClass: com.fenraria.fenraria.utils.songList
    var position: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receive_audio_files)
        // Throws if the activity is started without a data URI.
        val uri: Uri = intent.data!!
        val path = uri.path
        songClass = com.fenraria.fenraria.utils.songList(this)
        songClass.init()
        songList = songClass.getSongList()
        // A null URI path reaches here as the string "null".
        detectTheSongPosition(path.toString())
    }

    fun detectTheSongPosition(path: String) {
    }

    fun showUnsupportedFileToast() {
    }
}
