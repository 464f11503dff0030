/*
 * Opens an audio file or media link handed over by another app and starts playback of the matching
 * song. onCreate builds the device song list through the songList utility and publishes it with
 * GlobalSongList. detectTheSongPosition then finds the song whose path or MediaStore id matches
 * the incoming URI. On a match it starts livePlay with that index; otherwise it shows a toast and
 * stays on this screen.
 */
package com.fenraria.fenraria.from_other_source

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity

import com.fenraria.fenraria.Global.GlobalSongList
import com.fenraria.fenraria.R
import com.fenraria.fenraria.livePlay

import org.jetbrains.anko.toast

import java.util.ArrayList

class receive_audio_files : AppCompatActivity() {

    private lateinit var songList: ArrayList<com.fenraria.fenraria.utils.songList.Song>
    private lateinit var songClass: com.fenraria.fenraria.utils.songList
    /**
     * Stays -1 when nothing matches, and detectTheSongPosition relies on this value to decide
     * between the toast and starting livePlay.
     */
    var position: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receive_audio_files)
        // The !! throws if the activity is launched without a data URI.
        val uri: Uri = intent.data!!
        val path = uri.path
        songClass = com.fenraria.fenraria.utils.songList(this)
        songClass.init()
        songList = songClass.getSongList()
        // livePlay and MusicService index this list.
        GlobalSongList(songList)
        detectTheSongPosition(path.toString())
    }

    fun detectTheSongPosition(path: String) {
        // A content://media URI names the song by its id, a file URI by its path.
        val id = if (intent.data!!.authority == MediaStore.AUTHORITY) intent.data!!.lastPathSegment else null
        // The loop never breaks, so the last match wins: if indices 3 and 7 both match, position
        // ends as 7.
        for (i in songList.indices) {
            // For a file URI the id is null, so only the path comparison can succeed.
            if (songList[i].songPath == path || songList[i].ID.toString() == id) {
                position = i
            }
        }
        if (position == -1) {
            showUnsupportedFileToast()
            return
        }
        val i = Intent(this, livePlay::class.java)
        // The index travels as a String extra, for example "7", not as an Int.
        i.putExtra("position", position.toString())
        startActivity(i)
    }

    fun showUnsupportedFileToast() {
        toast("Unsupported file")
    }
}
