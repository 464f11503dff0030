/*
 * Receives Firebase Cloud Messaging messages and hands each one that has a notification payload to
 * MyFirebaseMessagingForegroundService. onMessageReceived fills title, body and tag, using
 * defaults where values are missing. createNotification then copies them into the start intent's
 * extras. It starts the service in the foreground on Android O and later, and as a plain service
 * before that.
 */
package com.fenraria.fenraria.services

import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    var manager: NotificationManager? = null
    val CHANNEL_ONE_ID = "com.fenraria.fenraria.ONE"
    val CHANNEL_ONE_NAME = "Channel One"
    var NOTIFICATION_ID = 3

    private var title : String?= null
    private var body : String? = null
    private var tag : String? = null

    override fun onMessageSent(msgId: String?) {
        super.onMessageSent(msgId)
    }

    override fun onDeletedMessages() {
        super.onDeletedMessages()
    }

    override fun onSendError(msgId: String?, exception: Exception?) {
        super.onSendError(msgId, exception)
    }

    /**
     * Only messages carrying a notification payload are handled; a data-only message shows
     * nothing.
     */
    override fun onMessageReceived(message: RemoteMessage) {
            if (message.notification == null) return

            title = message.notification!!.title
            // toString() keeps body non-null even when the payload has no body, which the
            // foreground service's !! relies on.
            body = message.notification!!.body.toString()
            if (title == null){
                title = "FenraRia - The Music Player"
            }

            // The tag is the value stored under the data key "update"; the foreground service
            // shows the rating-screen variant only when that value is itself "update".
            tag = message.data["update"]
            if (tag == null){
                tag = "common"
            }
            createNotification()

        super.onMessageReceived(message)
    }

    fun createNotification() {

        // From O on, a service started while the app is in the background must use
        // startForegroundService, and the service must then call startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notifications_intent = Intent(applicationContext, MyFirebaseMessagingForegroundService::class.java)
            notifications_intent.putExtra("title",title)
            notifications_intent.putExtra("body",body)
            notifications_intent.putExtra("tag",tag)
            applicationContext.startForegroundService(notifications_intent)
        } else {
            val notifications_intent = Intent(applicationContext, MyFirebaseMessagingForegroundService::class.java)
            notifications_intent.putExtra("title",title)
            notifications_intent.putExtra("body",body)
            notifications_intent.putExtra("tag",tag)
            baseContext.startService(notifications_intent)
        }

    }
}
