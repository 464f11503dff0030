/*
 * Handles the broadcast from the push notification's Cancel action. It stops the foreground
 * service and then cancels notification id 3 through NotificationManager, which removes that
 * notification whether or not the service was still running.
 */
package com.fenraria.fenraria.receiver

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.fenraria.fenraria.services.MyFirebaseMessagingForegroundService

/**
 * The "Cancel" action of the push notification: stops MyFirebaseMessagingForegroundService and removes its notification (id 3).
 */
class MyFirebaseMessagingCancelForeground : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        context.stopService(Intent(context, MyFirebaseMessagingForegroundService::class.java))
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(3)
    }
}
