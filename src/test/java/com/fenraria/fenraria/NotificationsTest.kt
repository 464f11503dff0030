/*
 * Exercises the daily notification job, the push message service and the foreground services they
 * start, checking what each one posts and where a tap on it leads. A job or message starts a
 * foreground service, which the test then builds through AppHost.startNext. The notification it
 * posted is fetched from the shadow NotificationManager by id, and its PendingIntents are sent to
 * see which activity or service they reach.
 */
package com.fenraria.fenraria

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import com.fenraria.fenraria.ASO.AppRatingLaunchActivity
import com.fenraria.fenraria.services.EveryDayNotifications
import com.fenraria.fenraria.services.EveryDayNotifications_Foreground
import com.fenraria.fenraria.services.MyFirebaseMessagingForegroundService
import com.fenraria.fenraria.services.MyFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val app get() = AppHost.app
    /**
     * Gives access to posted notifications, looked up by id.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * Returns the class name an intent targets, for comparing with an activity class.
     */
    private fun opened(intent: Intent) = intent.component!!.className

    @Test
    fun dailyJobPostsTheNotificationThatOpensHome() {
        AppHost.start()
        Robolectric.buildActivity(Home::class.java).setup()
        // Home's own start may launch activities. Clearing them here means the next started
        // activity can only come from the notification tap.
        shadowOf(app).clearNextStartedActivities()
        AppHost.runJob(EveryDayNotifications::class.java)
        // stopped once posted, so the next day's start creates it (and posts) again
        assertTrue(shadowOf(AppHost.startNext(EveryDayNotifications_Foreground::class.java)).isStoppedBySelf)
        // The daily notification is posted under id 5.
        notifications.getNotification(5).contentIntent.send()
        assertEquals(Home::class.java.name, opened(shadowOf(app).nextStartedActivity))
    }

    private fun push(tag: String?): Notification {
        // Builds a message titled News. When tag is given, it is added as the "update" data entry,
        // which changes where the tap leads.
        val message = RemoteMessage.Builder("app").addData("gcm.n.e", "1").addData("gcm.n.title", "News").addData("gcm.n.body", "Hello")
        if (tag != null) message.addData("update", tag)
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(message.build())
        AppHost.startNext(MyFirebaseMessagingForegroundService::class.java)
        // Push notifications are posted under id 3.
        return notifications.getNotification(3).also { assertEquals("News", it.extras.getString(Notification.EXTRA_TITLE)) }
    }

    @Test
    fun pushNotificationOpensHomeOrTheStoreAndCancels() {
        push(null).contentIntent.send()
        assertEquals(Home::class.java.name, opened(shadowOf(app).nextStartedActivity))
        val update = push("update")
        update.contentIntent.send()
        // The update tap goes through AppRatingLaunchActivity, which then opens the store listing
        // by URI.
        AppHost.openNext(AppRatingLaunchActivity::class.java)
        assertEquals("https://play.google.com/store/apps/details?id=com.fenraria.fenraria", shadowOf(app).nextStartedActivity.dataString)
        // The update notification's first action is checked against the foreground service and id
        // 3.
        AppHost.assertCancelStops(update.actions[0].actionIntent, MyFirebaseMessagingForegroundService::class.java, 3)
    }

    @Test
    fun dataOnlyPushAndStickyRestartShowNothing() {
        // A message with only a data entry and no notification fields starts no service.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage.Builder("app").addData("update", "update").build())
        assertNull(shadowOf(app).nextStartedService)
        val restarted: Service = Robolectric.buildService(MyFirebaseMessagingForegroundService::class.java).create().get()
        // Passing a null intent, as the platform does when it restarts a sticky service, makes the
        // service stop itself without posting anything.
        restarted.onStartCommand(null, 0, 1)
        assertTrue(shadowOf(restarted).isStoppedBySelf)
        assertNull(notifications.getNotification(3))
    }
}
