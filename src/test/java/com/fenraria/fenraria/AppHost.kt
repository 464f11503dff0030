/*
 * Test helpers that set up a Robolectric application as the app expects to find it: a MediaStore
 * provider, storage permissions, and a created MusicService whose binder answers every bindService
 * call for it. addSong puts rows into that provider with a matching file and player duration, and
 * the extension functions build on start and addSong to open Home and follow started activities.
 * settle, row and texts drive the main looper and RecyclerView layout so that checks see bound
 * rows. The shadow classes at the end change MediaSession, MediaController and
 * MediaMetadataRetriever only in tests that list them in @Config.
 */
package com.fenraria.fenraria

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Service
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Context
import android.content.ComponentName
import android.content.ContentValues
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import com.fenraria.fenraria.services.MusicService
import com.fenraria.fenraria.standin.MediaLibraryProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayOutputStream
import java.io.File

/** Plays the host for a run: the media library, the storage permission and MusicService's binder. */
object AppHost {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun start(grant: Boolean = true): MusicService {
        // MediaLibraryProvider is registered under MediaStore's authority, so the app's MediaStore
        // queries and inserts reach it.
        Robolectric.setupContentProvider(MediaLibraryProvider::class.java, MediaStore.AUTHORITY)
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val service = Robolectric.buildService(MusicService::class.java).create().get()
        // Every later bindService for MusicService gets this instance's binder, so the test and
        // all activities share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, MusicService::class.java), service.MusicBinder())
        return service
    }

    /** Puts a playable song into the media library; its file is made under the external storage. */
    fun addSong(title: String, artist: String, album: String, duration: Int, data: ByteArray = ByteArray(0)): Long {
        // The file name comes from the title alone, so two songs with the same title share one
        // file.
        val file = File(app.getExternalFilesDir(null), "$title.mp3")
        file.writeBytes(data)
        val values = ContentValues()
        values.put(MediaStore.Audio.Media.TITLE, title)
        values.put(MediaStore.Audio.Media.ARTIST, artist)
        values.put(MediaStore.Audio.Media.ALBUM, album)
        values.put(MediaStore.Audio.Media.DURATION, duration.toString())
        values.put(MediaStore.Audio.Media.DATA, file.absolutePath)
        val uri = app.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)!!
        // MusicService plays the song by this content Uri: the host's player knows its duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(duration, 0))
        // The id is the last segment of the inserted row's content Uri; a Uri ending in 5 gives 5.
        return uri.lastPathSegment!!.toLong()
    }

    /** Lets background work finish and runs what it posted to the main thread. */
    fun settle() {
        // Five rounds of a 50 ms sleep and a main-looper drain give background threads about 250
        // ms in all, running each batch they posted as it arrives.
        repeat(5) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
    }

    /** Lays out a list so that its rows are bound, then returns the row at index. */
    fun row(list: RecyclerView, index: Int): android.view.View {
        // Measuring with spec 0 (unspecified) and laying out at 1080 by 4000 px lets the layout
        // manager bind rows; it throws if the row at index was not laid out.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        return list.layoutManager!!.findViewByPosition(index)!!
    }

    /** Plays the job scheduler: runs the pending job of that JobService in a new instance of it. */
    fun runJob(cls: Class<out JobService>): Boolean {
        // The first pending job whose service class matches is taken; first throws if no such job
        // was scheduled.
        val info = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs
                .first { it.service.className == cls.name }
        val service = Robolectric.buildService(cls).create().get()
        // Only the job id and extras come from the pending JobInfo; the other JobParameters fields
        // are null, zero or false.
        return service.onStartJob(JobParameters(null, null, info.id, info.extras, null, null, 0, false, false, false, null, null, null))
    }

    /** Creates and starts the service that was last asked to start as cls. */
    fun <T : Service> startNext(cls: Class<T>): T {
        // Drains the whole queue of started-service intents and keeps the last one for cls, so
        // earlier starts are consumed too; last throws if none matches.
        val intent = generateSequence { shadowOf(app).nextStartedService }.last { it.component?.className == cls.name }
        // startCommand(0, 1) delivers that intent with flags 0 and start id 1.
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get()
    }

    /** Sends a notification's Cancel action and checks that it stops service cls and removes notification id. */
    fun assertCancelStops(cancel: android.app.PendingIntent, cls: Class<out Service>, id: Int) {
        // The main looper is idled after sending so the receiver's onReceive has run before the
        // checks.
        cancel.send()
        ShadowLooper.idleMainLooper()
        // This reads the next stopped service in the queue, so an earlier stop left pending would
        // be read instead.
        org.junit.Assert.assertEquals(cls.name, shadowOf(app).nextStoppedService.component!!.className)
        org.junit.Assert.assertNull(shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager).getNotification(id))
    }

    /** Opens the activity that was started next, checking it is cls. */
    fun <T : Activity> openNext(cls: Class<T>): T {
        // Reads the application's queue of started activities, unlike next, which reads one
        // activity's queue.
        val intent = shadowOf(app).nextStartedActivity
        org.junit.Assert.assertEquals(cls.name, intent?.component?.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }
}

/** Starts the host with playable songs given as "title/artist/album/seconds"; returns their ids. */
fun AppHost.withSongs(vararg songs: String): List<Long> {
    start()
    com.fenraria.fenraria.Global.GlobalSongList(null) // a list cached by an earlier test
    // a recent home ad keeps the interstitial off
    app.getSharedPreferences("HomeAds", 0).edit().putString("home_check_post_time", "${System.currentTimeMillis() + 3600000}").commit()
    // Each spec is split on '/' into title, artist, album and seconds; e.g. "Noon/Ana/Light/200"
    // adds a 200000 ms song.
    return songs.map {
        val (title, artist, album, seconds) = it.split("/")
        addSong(title, artist, album, seconds.toInt() * 1000)
    }
}

/** Home as first_install opens it. */
fun AppHost.home(): org.robolectric.android.controller.ActivityController<Home> {
    app.getSharedPreferences("firstInstaller", 0).edit().putString("firstInstall", "1").commit()
    // settle runs after setup, so rows loaded in the background are on screen before the
    // controller is returned.
    return Robolectric.buildActivity(Home::class.java, android.content.Intent(app, Home::class.java)
            .putExtra("comingFromFirstInstaller", "1")).setup().also { settle() }
}

/** Builds the activity that [from] started last, checking its class. */
fun <T : android.app.Activity> AppHost.next(from: android.app.Activity, type: Class<T>): org.robolectric.android.controller.ActivityController<T> {
    // Reads the started-activity queue of from, so from must be the activity that made the start.
    val intent = shadowOf(from).nextStartedActivity
    org.junit.Assert.assertEquals(type.name, intent.component!!.className)
    return Robolectric.buildActivity(type, intent).setup().also { settle() }
}

/** The texts of view [id] in every row of [list]. */
fun AppHost.texts(list: RecyclerView, id: Int) =
        (0 until list.adapter!!.itemCount).map { row(list, it).findViewById<android.widget.TextView>(id).text.toString() }

/** Hands the media session's metadata to its controller, as the device's session service does (@Config(shadows)). */
@org.robolectric.annotation.Implements(android.media.session.MediaSession::class)
class SessionShadow : org.robolectric.shadows.ShadowMediaSession() {
    /**
     * Each call overwrites the one shared value, so with several sessions every controller sees
     * whichever metadata was set last.
     */
    @org.robolectric.annotation.Implementation
    fun setMetadata(metadata: android.media.MediaMetadata?) { last = metadata }
    companion object { @Volatile var last: android.media.MediaMetadata? = null }
}

@org.robolectric.annotation.Implements(android.media.session.MediaController::class)
class ControllerShadow : org.robolectric.shadows.ShadowMediaController() {
    /**
     * Every controller returns that same value, whatever session it was made for.
     */
    @org.robolectric.annotation.Implementation
    override fun getMetadata(): android.media.MediaMetadata? = SessionShadow.last
}

/** Gives every song an embedded picture, [picture] or else a plain PNG, and counts the retrievers not yet released (@Config(shadows)). */
@Implements(MediaMetadataRetriever::class)
class ArtShadow : ShadowMediaMetadataRetriever() {
    /**
     * open rises for each retriever constructed and falls on each release, so 0 after a test means
     * all were released.
     */
    @Implementation fun __constructor__() { open++ }
    @Implementation fun getEmbeddedPicture(): ByteArray = picture ?: png(0)
    @Implementation fun release() { open-- }
    companion object {
        /**
         * Both values are static and outlive a test, so a test resets them before relying on them.
         */
        @Volatile var open = 0
        @Volatile var picture: ByteArray? = null
        /**
         * Fills a 4 by 4 ARGB bitmap with color and compresses it to PNG, so different colours
         * give bitmaps that tell songs apart.
         */
        fun png(color: Int): ByteArray = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }
}
