/*
 * Shows a pushed message as a notification from a started service, using the title, body and tag
 * extras that MyFirebaseMessagingService puts on the start intent. onStartCommand stores those
 * extras and picks a builder. A tag equal to "update" makes the notification open
 * AppRatingLaunchActivity, and any other tag opens Home. Both variants carry a Cancel action that
 * broadcasts to MyFirebaseMessagingCancelForeground. Every post uses notification ID 3, and on
 * Android O and later the same notification is passed to startForeground.
 */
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
import com.fenraria.fenraria.ASO.AppRatingLaunchActivity
import com.fenraria.fenraria.Home
import com.fenraria.fenraria.R
import com.fenraria.fenraria.receiver.MyFirebaseMessagingCancelForeground

class MyFirebaseMessagingForegroundService : Service() {


        // Constants
        val CHANNEL_ONE_ID = "com.fenraria.fenraria.ONE"
        val CHANNEL_ONE_NAME = "Channel One"
        var manager: NotificationManager? = null
        /**
         * Every post in this service uses this ID, so a newer message replaces the notification of
         * the one before.
         */
        var NOTIFICATION_ID = 3

        private var title : String?= null
        private var body : String? = null
        private var tag : String? = null

        override fun onBind(intent: Intent?): IBinder {
            // TODO: Return the communication channel to the service.
            throw NotImplementedError("An operation is not implemented: not implemented")
        }

        override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
            // A sticky restart after the process was killed brings no message, so nothing to show.
            if (intent == null) { stopSelf(); return START_NOT_STICKY }

            manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Each start overwrites title, body and tag, so these fields always hold the latest
            // message.
            title = intent.getStringExtra("title")
            body = intent.getStringExtra("body")
            tag = intent.getStringExtra("tag")

            // MyFirebaseMessagingService sends the value under its "update" data key as the tag,
            // or "common" when that key is absent; only the exact text "update" selects the
            // rating-screen notification.
            if (tag == "update"){
                // MyFirebaseMessagingService always puts a non-null title and body, which the !!
                // here rely on.
                buildNotification(title!!,body!!)
            } else {
                buildCommonNotification(title!!,body!!)
            }


            // The base Service returns START_STICKY, which is what allows the null-intent restart
            // handled above.
            return super.onStartCommand(intent, flags, startId)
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
                    .addAction(R.drawable.one_pixel,"Cancel",getPendingIntentForCancelNotification())
                    .setAutoCancel(true)

            // The notification is posted before startForeground with the same ID and content, so
            // startForeground replaces it rather than adding a second one.
            manager!!.notify(NOTIFICATION_ID, notificationBuilder.build())

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Needed on O and later because the service was started with
                // startForegroundService. Nothing here calls stopForeground or stopSelf, so the
                // service stays in the foreground after posting.
                startForeground(NOTIFICATION_ID, notificationBuilder.build())
            }
        }

        /**
         * Same as buildNotification, except that tapping opens Home instead of the rating screen.
         */
        fun buildCommonNotification(title: String, body: String) {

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
                    .setContentIntent(getPendingIntentForNotification_CommonType())
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .addAction(R.drawable.one_pixel,"Cancel",getPendingIntentForCancelNotification())
                    .setAutoCancel(true)

            manager!!.notify(NOTIFICATION_ID, notificationBuilder.build())

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(NOTIFICATION_ID, notificationBuilder.build())
            }
        }

        fun getPendingIntentForNotification_CommonType(): PendingIntent {
            val intent = Intent(this, Home::class.java)

            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // Request code 0 matches the rating intent's code, but the two target different
            // activities, so they stay separate PendingIntents.
            return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        val pendingIntentForNotification: PendingIntent
            get() {
                val intent = Intent(applicationContext, AppRatingLaunchActivity::class.java)

                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                intent.putExtra("fromAppRatingService","app_rating")
                // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent,
                // so the "fromAppRatingService" extra is current.
                return PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            }

        fun getPendingIntentForCancelNotification(): PendingIntent {

            val intent = Intent(this, MyFirebaseMessagingCancelForeground::class.java)

            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            // Broadcast to MyFirebaseMessagingCancelForeground when the Cancel action is pressed.
            return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }



    }
