/*
 * Shows one of three share prompts as a notification, rotating through them each time the service
 * is created. It reads a counter kept as a string under "app_share" preferences, stores the next
 * value (after 3 it goes back to 1), then shows the prompt for the value it read. Tapping the
 * notification or its "Share" action opens Home with an extra naming the source, while "Cancel"
 * sends a broadcast to a receiver. On Android O and later the service also becomes a foreground
 * service with the same notification. onCreate sets up manager, so it must run before
 * buildNotification.
 */
package com.fenraria.fenraria.services

import android.app.Notification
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
import com.fenraria.fenraria.receiver.app_share_cancel_notification_in_foreground

//This is foreground notification service
class app_share_foreground : Service() {

    val CHANNEL_ONE_ID:String = "com.fenraria.fenraria.ONE"
    val CHANNEL_ONE_NAME:String = "Channel One"
     var manager:NotificationManager? = null
     /**
      * Fixed id, so each new prompt replaces the previous one instead of stacking, and
      * startForeground reuses the same slot.
      */
     var NOTIFICATION_ID:Int = 3

    override fun onBind(intent: Intent): IBinder {
        TODO("Return the communication channel to the service.")
    }


    override fun onCreate() {
        super.onCreate()
       manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
       createNotification()
    }


    fun createNotification() {
          val sharedpreferences = applicationContext.getSharedPreferences("app_share", Context.MODE_PRIVATE)
              // Used when nothing is stored yet, so the first run shows prompt 1 and stores "2".
              var notiId = 1
        //detect notification id
        if(sharedpreferences!!.contains("id_of_title_body_in_notification")) {
            val getNotiId = sharedpreferences.getString("id_of_title_body_in_notification",null)
            // The counter is stored as a string and parsed back to a number here.
            notiId = getNotiId.toInt()
        }


        //update notification id
        if(notiId != 3) {
            val editor = sharedpreferences.edit()
            editor.putString("id_of_title_body_in_notification",(notiId + 1).toString())
            // commit writes synchronously, so the advanced value is saved before the notification
            // is posted and the next onCreate reads it.
            editor.commit()
        }else {
            val editor = sharedpreferences.edit()
            editor.putString("id_of_title_body_in_notification",(1).toString())
            editor.commit()
        }


        //show notification based on detected notification id
        if(notiId == 1) {
            buildNotification(messageTitle_1,messageBody_1)
        }
        if(notiId == 2) {
            buildNotification(messageTitle_2,messageBody_2)
        }
        if(notiId == 3) {
            buildNotification(messageTitle_3,messageBody_3)
        }

    }

    fun buildNotification(title:String,body:String) {
        val notification = NotificationCompat.Builder(baseContext,CHANNEL_ONE_ID)
            .setSmallIcon(R.drawable.app_share_icon_in_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setLargeIcon(BitmapFactory.decodeResource(applicationContext.getResources(),R.drawable.app_share_icon_in_notification))
            .setContentIntent(getPendingIntentForNotification())
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .addAction(R.drawable.one_pixel, "Share", getPendingIntentForNotification())
            .addAction(R.drawable.one_pixel, "Cancel", getPendingIntentForCancelNotification())
            .setAutoCancel(true)
         // The notification is posted on every version; only O and later also promote the service
         // using the same id and content.
         manager!!.notify(NOTIFICATION_ID,notification.build())

        // on startForeground for when the activity is closing to keep the notification alive
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            startForeground(NOTIFICATION_ID,notification.build())
        }

    }

    fun getPendingIntentForNotification() : PendingIntent {
         var intent: Intent = Intent(this, Home::class.java)
         intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
         intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
         intent.putExtra("fromForegroundService", "app_share");

         // Request code 0 with FLAG_UPDATE_CURRENT makes the content tap and the "Share" action
         // resolve to one PendingIntent, refreshing its extras each time.
         return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * A broadcast PendingIntent, so pressing "Cancel" runs the receiver without opening an
     * activity.
     */
    fun getPendingIntentForCancelNotification() : PendingIntent {
        var intent: Intent = Intent(this, app_share_cancel_notification_in_foreground::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /**
     * Drops foreground status along with its notification, then clears every notification this
     * manager has posted, not only this service's.
     */
    override fun onDestroy() {
        super.onDestroy()
        //stop foreground and clear notification
        stopForeground(true)
        manager!!.cancelAll()
    }



    //=============BELOW=setting for notification message side===============================================================================================================================
    //=============BELOW=setting for notification message side===============================================================================================================================


    val messageTitle_1:String
        /**
         * Each getter returns fixed text; createNotification pairs title n with body n.
         */
        get () {
            return "Hey"
        }
    val messageTitle_2:String
        get () {
            return "Music X"
        }
    val messageTitle_3:String
        get () {
            return "Music X"
        }


    val messageBody_1:String
        get () {
            return "Share the Seamless Audio Experience with friends"
        }
    val messageBody_2:String
        get () {
            return "Help the developers by sharing the app on social media"
        }
    val messageBody_3:String
        get () {
            return "Share the app"
        }
    //=============ABOVE=setting for notification message side=========================================================================================================================
    //=============ABOVE=setting for notification message side=========================================================================================================================

}
