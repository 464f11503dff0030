/*
 * Acts as the first step of playlist creation. It collects a playlist name and hands it to
 * create_new_playlist_step2 as the "playListName" extra. It then closes itself.
 */
package com.fenraria.fenraria.playlist

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.EditText

import com.fenraria.fenraria.R
import com.fenraria.fenraria.utils.theme_handler

class create_new_playlist_step1 : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_new_playlist_step1)
        theme_handler(this, "CREATE_NEW_PLAYLIST_1")

        val playListName = findViewById<EditText>(R.id.playListName)
        findViewById<Button>(R.id.nextButton).setOnClickListener {
            val playListEditTextInString = playListName.text.toString()
            // An empty field does nothing. The text is not trimmed, so a name of only spaces still
            // moves on to step 2.
            if (playListEditTextInString.isNotEmpty()) {
                val intent = Intent(this, create_new_playlist_step2::class.java)
                intent.putExtra("playListName", playListEditTextInString)
                startActivity(intent)
                // finish() removes this screen, so pressing Back in step 2 does not return to it.
                finish()
            }

        }
    }
}
