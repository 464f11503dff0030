/*
 * Handles the broadcast from the share notification's Cancel action. It stops app_share_foreground
 * and cancels notification id 3, the same id MyFirebaseMessagingCancelForeground cancels, so
 * either receiver clears whichever notification holds that id.
 */
package com.fenraria.fenraria.receiver

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.fenraria.fenraria.services.app_share_foreground

/**
 * The "Cancel" action of the share notification: stops app_share_foreground and removes its notification (id 3).
 */
class app_share_cancel_notification_in_foreground : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        context.stopService(Intent(context, app_share_foreground::class.java))
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(3)
    }
}
