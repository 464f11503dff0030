/*
 * Handles the broadcast from the rating notification's Cancel action. It stops app_rating_service
 * and then cancels notification id 4 through NotificationManager, which removes it whether or not
 * the service was running.
 */
package com.fenraria.fenraria.receiver

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.fenraria.fenraria.ASO.app_rating_service

/**
 * The "Cancel" action of the rating notification: stops app_rating_service and removes its notification (id 4).
 */
class app_rating_cancel_notification : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        context.stopService(Intent(context, app_rating_service::class.java))
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(4)
    }
}
