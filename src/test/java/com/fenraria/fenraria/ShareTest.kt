/*
 * Covers the ways the app shares its store link and asks for a rating: Home's share icon, the
 * monthly share splash screen, the scheduled share job's notification, the rating prompt, and a
 * share screen that counts opens and shares in Firestore. Before each test, returningUser starts
 * AppHost and marks the first install as done, so Home skips the first-install step.
 * assertSendsLink is the shared check: a plain-text ACTION_SEND whose text is the
 * app_playstore_link string.
 */
package com.fenraria.fenraria

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import com.fenraria.fenraria.ASO.AppRatingLaunchActivity
import com.fenraria.fenraria.ASO.app_rating_service
import com.fenraria.fenraria.ASO.app_ratings
import com.fenraria.fenraria.ASO.app_share_splash_screen
import com.fenraria.fenraria.ASO.whatsApp_share
import com.fenraria.fenraria.services.app_share
import com.fenraria.fenraria.services.app_share_foreground
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    private val app get() = AppHost.app
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before
    fun returningUser() {
        AppHost.start()
        app.getSharedPreferences("firstInstaller", Context.MODE_PRIVATE).edit().putString("firstInstall", "1").commit()
    }

    /**
     * Builds Home through setup; by default the intent targets Home itself.
     */
    private fun home(intent: Intent = Intent(app, Home::class.java)): Home {
        return Robolectric.buildActivity(Home::class.java, intent).setup().get()
    }

    private fun assertSendsLink(intent: Intent) {
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("text/plain", intent.type)
        assertEquals(app.getString(R.string.app_playstore_link), intent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun shareIconAndMonthlySplashSendTheLink() {
        home().findViewById<View>(R.id.shareIcon).performClick()
        assertSendsLink(shadowOf(app).nextStartedActivity)
        // The splash's stored time is set 31 days back, as a millisecond string under "time", so
        // the next Home start opens the splash.
        val month = System.currentTimeMillis() - Duration.ofDays(31).toMillis()
        app.getSharedPreferences("share_app_splashscreen", Context.MODE_PRIVATE).edit().putString("time", month.toString()).commit()
        home()
        val splash = AppHost.openNext(app_share_splash_screen::class.java)
        splash.findViewById<View>(R.id.shareButton).performClick()
        assertSendsLink(shadowOf(app).nextStartedActivity)
        splash.findViewById<View>(R.id.crossIcon).performClick()
        // The cross icon finishes the splash screen.
        assertTrue(splash.isFinishing)
    }

    @Test
    fun scheduledShareJobNotifiesAndOpensTheShareSheet() {
        home()
        AppHost.runJob(app_share::class.java)
        AppHost.startNext(app_share_foreground::class.java)
        val n = notifications.getNotification(3)
        assertEquals(listOf("Share", "Cancel"), n.actions.map { it.title.toString() })
        // Tapping the notification body and pressing its Share action send the same PendingIntent.
        assertEquals(n.contentIntent, n.actions[0].actionIntent)
        n.actions[0].actionIntent.send()
        // The Share action opens Home, and Home then starts the share sheet.
        AppHost.openNext(Home::class.java)
        assertSendsLink(shadowOf(app).nextStartedActivity)
        AppHost.assertCancelStops(n.actions[1].actionIntent, app_share_foreground::class.java, 3)
    }

    @Test
    fun ratingPromptsThreeTimesAndOpensTheStore() {
        val home = home()
        // Runs the share job four times, then clears the services it started, so only rating
        // prompt starts are counted below.
        repeat(4) { AppHost.runJob(app_share::class.java) }
        shadowOf(app).clearStartedServices()
        // handleAppRating is called four times, but only three prompt starts are expected.
        repeat(4) { app_ratings(home).handleAppRating() }
        // The sequence drains started services until none remain.
        val prompts = generateSequence { shadowOf(app).nextStartedService }.count { it.component!!.className == app_rating_service::class.java.name }
        assertEquals(3, prompts)
        // out of the foreground and stopped once posted, so the next prompt creates it again
        val prompt = shadowOf(Robolectric.buildService(app_rating_service::class.java).create().get())
        assertTrue(prompt.isForegroundStopped && prompt.isStoppedBySelf)
        // The rating prompt is posted under id 4.
        val n = notifications.getNotification(4)
        assertEquals(listOf("Give Ratings", "Cancel"), n.actions.map { it.title.toString() })
        n.actions[0].actionIntent.send()
        val rating = AppHost.openNext(AppRatingLaunchActivity::class.java)
        assertEquals("https://play.google.com/store/apps/details?id=com.fenraria.fenraria", shadowOf(app).nextStartedActivity.dataString)
        assertTrue(rating.isFinishing)
        // Following the rating action records ratingAlreadyGiven in the app_ratings preferences.
        assertTrue(app.getSharedPreferences("app_ratings", Context.MODE_PRIVATE).contains("ratingAlreadyGiven"))
        AppHost.assertCancelStops(n.actions[1].actionIntent, app_rating_service::class.java, 4)
    }

    @Test
    fun whatsAppShareCountsAndSendsTheLink() {
        val db = FirebaseFirestore.getInstance()
        // The two counters are seeded with 5 and 12, and a single tap must raise each by one.
        db.collection("WhatsApp_Share").document("Share_screen").set(hashMapOf<String, Any>("ActivityOpened" to 5))
        db.collection("UserSharedLink").document("UserSharedLink_count").set(hashMapOf<String, Any>("Count" to 12))
        val share = Robolectric.buildActivity(whatsApp_share::class.java).setup().get()
        share.findViewById<View>(R.id.shareOnWhatsAppButton).performClick()
        AppHost.settle()
        val sent = shadowOf(app).nextStartedActivity
        // The send is aimed at one fixed package rather than a chooser.
        assertEquals("com.whatsapp", sent.`package`)
        assertSendsLink(sent)
        assertEquals(6, db.collection("WhatsApp_Share").document("Share_screen").get().result!!.get("ActivityOpened"))
        assertEquals(13, db.collection("UserSharedLink").document("UserSharedLink_count").get().result!!.get("Count"))
        // With activity checks on, Robolectric cannot resolve an activity for that package, and in
        // that case the tap must finish the screen.
        shadowOf(app).checkActivities(true)
        share.findViewById<View>(R.id.shareOnWhatsAppButton).performClick()
        assertTrue(share.isFinishing)
    }
}
