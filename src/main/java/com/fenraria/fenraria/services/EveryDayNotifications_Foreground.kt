package com.fenraria.fenraria.services

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import com.fenraria.fenraria.Home
import com.fenraria.fenraria.R

/**
 * Posts one fixed notification when it is created. It is started from EveryDayNotifications.
 */
class EveryDayNotifications_Foreground : Service() {


        // Constants
        val CHANNEL_ONE_ID = "com.fenraria.fenraria.ONE"
        val CHANNEL_ONE_NAME = "Channel One"
        var manager: NotificationManager? = null
        var NOTIFICATION_ID = 5

        override fun onBind(intent: Intent): IBinder {
            // TODO: Return the communication channel to the service.
            throw NotImplementedError("An operation is not implemented: Return the communication channel to the service.")
        }

        /**
         * The notification is built in onCreate, so it appears only when a new service instance is
         * created, not on later starts while one is running. The service stops once it has posted,
         * so each daily start creates a new instance.
         */
        override fun onCreate() {
            super.onCreate()
            manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            createNotification()
            // Out of the foreground first, so the posted notification stays when the service stops.
            stopForeground(false)
            stopSelf()
        }


        fun createNotification() {

            buildNotification(
                "Enjoy Your Music",
                "Experience the great audio experience with FenraRia"
            )

        }

        fun buildNotification(title: String, body: String) {

            val notificationBuilder =
                NotificationCompat.Builder(baseContext, CHANNEL_ONE_ID)
                    .setSmallIcon(R.drawable.app_share_icon_in_notification)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setLargeIcon(
                        BitmapFactory.decodeResource(
                            applicationContext.resources,
                            R.drawable.app_share_icon_in_notification
                        )
                    )
                    .setContentIntent(pendingIntentForNotification)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(true)

            // Posting and startForeground share NOTIFICATION_ID 5, so they show as one
            // notification, apart from id 3 used by the messaging services.
            manager!!.notify(NOTIFICATION_ID, notificationBuilder.build())

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(NOTIFICATION_ID, notificationBuilder.build())
                // Passing false keeps the notification visible after leaving the foreground, so it
                // can still be tapped or swiped away.
                stopForeground(false)
            }

        }

        val pendingIntentForNotification: PendingIntent
            get() {
                val intent = Intent(this, Home::class.java)

                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                // Request code 1 keeps this PendingIntent distinct from the ones created with
                // request code 0.
                return PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            }
    }
