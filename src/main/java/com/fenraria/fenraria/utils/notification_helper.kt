/*
 * Wraps a context to post one media-style now-playing notification on its own channel.
 * Constructing it creates the channel. initRemoteView must run before getNotification1, or the
 * builder gets a null custom layout. Callers fill contentView, build through getNotification1 and
 * post with notify. Every notify and cancel uses the same id, so a new post replaces the earlier
 * one.
 */
package com.fenraria.fenraria.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.os.Build
import android.support.annotation.RequiresApi
import android.widget.RemoteViews

import com.fenraria.fenraria.R

class notification_helper : ContextWrapper{
    var notifManager: NotificationManager? = null
    var contentView: RemoteViews? = null
    var id: Int = 1
    @RequiresApi(Build.VERSION_CODES.O)
    constructor(base: Context): super(base){
        createChannels()
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun getManager():NotificationManager{
        // The manager is fetched once and cached, so later calls reuse the same instance.
        if(notifManager == null){
            notifManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }
        return notifManager!!
    }
    companion object{
        val CHANNEL_ONE_ID = "com.fenraria.fenraria.ONE"
        val CHANNEL_ONE_NAME = "Channel One"
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun createChannels(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_DEFAULT)

            // Configure the notification channel.
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.RED
            notificationChannel.setShowBadge(true)
            // A null sound makes posting or updating a notification on this channel play no tone.
            notificationChannel.setSound(null, null)
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            getManager().createNotificationChannel(notificationChannel)
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun getNotification1() : Notification.Builder {
        val notificationStyle = Notification.MediaStyle()
        return Notification.Builder(applicationContext, CHANNEL_ONE_ID)
            .setCustomContentView(contentView)
                .setSmallIcon(R.drawable.tracks_icon)
            .setStyle(notificationStyle)
                .setAutoCancel(false)
    }

    fun initRemoteView(){
        contentView =
                RemoteViews(packageName, R.layout.now_playing_notification_blueprint)
    }

   fun notify(notification: Notification.Builder){
        getManager().notify(id, notification.build())
    }

    @RequiresApi(Build.VERSION_CODES.M)
    fun isActiveNotification():Boolean{
        // This counts every active notification of the app, not only the one posted with id. Any
        // other notification therefore also gives true.
        if (getManager().activeNotifications.size > 0){
            return true
        }else{
            return false
        }

    }

    fun cancel(){
        getManager().cancel(id)
    }
}
