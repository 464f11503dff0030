/*
 * Posts the rating prompt notification and then stops, so each start from app_ratings.runService
 * yields one prompt. onCreate gets the NotificationManager, and buildNotification posts the
 * notification under ID 4. On API 26 and later it also calls startForeground with the same
 * notification, which a service started by startForegroundService must do. Tapping the body or the
 * "Give Ratings" action opens AppRatingLaunchActivity with the extra that activity checks.
 * "Cancel" sends a broadcast to app_rating_cancel_notification.
 */
package com.fenraria.fenraria.ASO

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationCompat

import com.fenraria.fenraria.R
import com.fenraria.fenraria.receiver.app_rating_cancel_notification

class app_rating_service : Service() {

    /**
     * Set in onCreate before buildNotification runs, which dereferences it with !!.
     */
    var manager: NotificationManager?=null

    val CHANNEL_ONE_ID = "com.fenraria.fenraria.ONE"
    val CHANNEL_ONE_NAME = "Channel One"

    /**
     * notify and startForeground share this ID, so both refer to one notification and a later post
     * replaces it instead of adding another.
     */
    var NOTIFICATION_ID = 4



    override fun onBind(intent: Intent): IBinder {
        TODO("Return the communication channel to the service.")
    }


    override fun onCreate(){
        super.onCreate()

        manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        buildNotification("Give Ratings", "FenraRia : Give your ratings on Play Store")
        // The prompt stays posted while the service leaves the foreground and stops, so the next
        // start creates the service and posts again.
        stopForeground(false)
        stopSelf()
    }


    fun buildNotification(title : String,body : String){



        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ONE_ID)
                .setSmallIcon(R.drawable.app_share_icon_in_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setLargeIcon(BitmapFactory.decodeResource(applicationContext.resources, R.drawable.app_share_icon_in_notification))
                .setContentIntent(getPendingIntentForNotification())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(R.drawable.one_pixel, "Give Ratings", getPendingIntentForNotification())
                .addAction(R.drawable.one_pixel, "Cancel", getPendingIntentForCancelNotification())
                .setAutoCancel(true)



        manager!!.notify(NOTIFICATION_ID, notification.build())
        // startForeground is needed only where runService used startForegroundService, which it
        // does from API 26; older starts skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForeground(NOTIFICATION_ID,notification.build())

    }

    /**
     * Both callers get the same PendingIntent, because the request code (0) and the intent are
     * identical. FLAG_UPDATE_CURRENT refreshes its extras on each build.
     */
    fun getPendingIntentForNotification(): PendingIntent {
        val intent = Intent(applicationContext, AppRatingLaunchActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.putExtra("fromAppRatingService","app_rating")
        return PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * This is a broadcast PendingIntent, which Android keeps apart from activity ones, so reusing
     * request code 0 does not clash with the tap intent.
     */
    fun getPendingIntentForCancelNotification(): PendingIntent {
        val intent = Intent(applicationContext, app_rating_cancel_notification::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        return PendingIntent.getBroadcast(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

}
