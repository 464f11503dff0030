/*
 * Offers to share the app's store link as plain text through the system share sheet, or to close
 * the screen with a cross icon. onCreate wires both click listeners after setContentView. That
 * order matters, because findViewById looks up the views in that layout.
 */
package com.fenraria.fenraria.ASO

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.ImageView

import com.fenraria.fenraria.R

class app_share_splash_screen : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_share_splash_screen)
        onShareIconClicked()
        onClickCutCross()
    }

    fun onShareIconClicked(){
        var button : Button = findViewById(R.id.shareButton)
        button.setOnClickListener(){
            openShareLayout()
        }
    }

    fun openShareLayout(){
        val sendIntent = Intent()
        sendIntent.setAction(Intent.ACTION_SEND)
        sendIntent.putExtra(Intent.EXTRA_TEXT,getString(R.string.app_playstore_link))
        sendIntent.setType("text/plain")
        // No chooser is wrapped around the intent, and this screen stays open behind the app that
        // receives the share.
        startActivity(sendIntent)
    }

    fun onClickCutCross(){
        var imageView : ImageView = findViewById(R.id.crossIcon)
        imageView.setOnClickListener(){
            callFinishActivity()
        }
    }

    fun callFinishActivity(){
        finish()
    }
}
