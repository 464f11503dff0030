/*
 * Drives the ringtone maker from the song picker through ringToneMake to the saved file and the
 * system ringtone, under Robolectric with the music service started by AppHost. Every song added
 * through addSong carries the same synthetic MP3, so a test can compare the cut file byte for byte
 * with the frames it should hold. SessionMetadata and ControllerMetadata pass a session's metadata
 * to its controller through static fields, and hold can delay it. FullLibrary takes over the media
 * library where a test needs a refused insert. The helpers run in a fixed order: picker,
 * openCutter, marks, create, then pDialog2's positive button.
 */
package com.fenraria.fenraria.ringToneMaker

import android.app.Activity
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.ContentValues
import android.media.MediaMetadata
import android.media.RingtoneManager
import android.media.session.MediaController
import android.media.session.MediaSession
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.provider.MediaStore
import android.provider.Settings
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.SpannableStringBuilder
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.dualcores.swagpoints.SwagPoints
import com.fenraria.fenraria.AppHost
import com.fenraria.fenraria.Global.GlobalSongList
import com.fenraria.fenraria.Home
import com.fenraria.fenraria.R
import com.fenraria.fenraria.services.MusicService
import com.fenraria.fenraria.standin.MediaLibraryProvider
import com.fenraria.fenraria.texts
import com.fenraria.fenraria.utils.songList
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * On a device a session's controller reads the metadata the session was given; Robolectric's holds
 * none, so it is handed over here. hold, when set, keeps metadata set off the main thread back until
 * the controller is next read or the main thread waits, so that it comes late.
 */
@Implements(MediaSession::class)
class SessionMetadata : ShadowMediaSession() {
    /**
     * Off the main thread this waits while hold is closed and stores the metadata only afterwards;
     * on the main thread it stores at once.
     */
    @Implementation fun setMetadata(metadata: MediaMetadata?) {
        val main = Looper.getMainLooper().thread
        // With hold null the await gives null, not false, so the loop ends at once. The loop also
        // ends when the main thread is waiting, so a main thread blocked on this thread is not
        // stuck forever.
        if (Thread.currentThread() != main) while (hold?.await(10, TimeUnit.MILLISECONDS) == false && main.state != Thread.State.WAITING) Unit
        last = metadata
    }
    /**
     * Shared by every session and controller, and volatile because one thread writes them while
     * another reads them.
     */
    companion object { @Volatile var last: MediaMetadata? = null; @Volatile var hold: CountDownLatch? = null }
}

@Implements(MediaController::class)
class ControllerMetadata : ShadowMediaController() {
    /**
     * Counts hold down only after taking last, so the read that frees a held setMetadata still
     * returns the earlier metadata.
     */
    @Implementation override fun getMetadata(): MediaMetadata? = SessionMetadata.last.also { SessionMetadata.hold?.countDown() }
}

/** A media library that takes no new row, as a device's does for a file path it already holds. */
class FullLibrary : MediaLibraryProvider() {
    /**
     * A null answer is how ContentResolver.insert reports that no row was added.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SessionMetadata::class, ControllerMetadata::class])
class RingtoneCutterTest {

    /** 1000 frames of 128 kbps at 44.1 kHz (every fifth one padded), each frame's bytes its own. */
    private val frames = (0 until 1000).map { i ->
        val pad = i % 5 == 0
        // At 128 kbps and 44.1 kHz a frame is 144 × 128000 / 44100 ≈ 417.96 bytes, so 417, or 418
        // when padded. Every byte after the header is i * 7 + j, so no two frames match and a cut
        // from the wrong frames fails the byte comparison.
        ByteArray(if (pad) 418 else 417) { j -> (when (j) { 0 -> 0xFF; 1 -> 0xFB; 2 -> if (pad) 0x92 else 0x90; 3 -> 0; else -> i * 7 + j }).toByte() }
    }
    /** An ID3v2 tag of 128 bytes, then the frames. */
    private val mp3 = ByteArrayOutputStream().apply {
        // The ten-byte ID3v2 header stores its size as seven-bit digits, so 0, 0, 1, 0 gives 128,
        // matching the 128 zero bytes that follow. A reader that skips the tag therefore lands on
        // the first frame.
        write(byteArrayOf(0x49, 0x44, 0x33, 3, 0, 0, 0, 0, 1, 0)); write(ByteArray(128)); frames.forEach { write(it) }
    }.toByteArray()

    @Before
    fun forgetTheLastTestsSongs() {
        // Runs before each test, so every test hands GlobalSongList null first, even after
        // searchClearedWhileSongsLoadListsEachSongOnce has handed it a slow list of its own.
        GlobalSongList(null)
    }

    /**
     * 1000 frames of 1152 samples at 44.1 kHz last 26.122 s, so the default 26122 ms lets the
     * cutter's millisecond marks land on the real frames.
     */
    private fun addSong(title: String, duration: Int = 26122) {
        AppHost.addSong(title, "Ana", "Light", duration, mp3)
    }

    private fun picker() = Robolectric.buildActivity(pick_song_for_ringtone_maker::class.java).setup().get().also { AppHost.settle() }

    /** Taps a row and opens the cutter it starts. As on a device, binding again a bound connection calls no onServiceConnected. */
    private fun openCutter(pick: pick_song_for_ringtone_maker, row: Int): ActivityController<ringToneMake> {
        AppHost.row(pick.findViewById(R.id.tracks_recyclerView), row).performClick()
        // Only create() runs here, so the unbindable declaration falls between create and start.
        val c = Robolectric.buildActivity(ringToneMake::class.java, shadowOf(pick).nextStartedActivity).create()
        shadowOf(AppHost.app).declareComponentUnbindable(ComponentName(AppHost.app, MusicService::class.java))
        return c.start().resume().visible().also { ShadowLooper.idleMainLooper() }
    }

    private fun marks(cutter: ringToneMake, start: Int, end: Int) {
        // setPoints moves a bar without calling its listener, so the cutter sees these marks only
        // where it reads the points itself.
        cutter.findViewById<SwagPoints>(R.id.startSeekBar).points = start
        cutter.findViewById<SwagPoints>(R.id.endSeekBar).points = end
    }

    /** Create → types the name → positive; waits for the "Set as RingTone" dialog. */
    private fun create(cutter: ringToneMake, name: String, readSlowly: Boolean = false) {
        cutter.findViewById<Button>(R.id.createRingToneButton).performClick()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        var slow = false
        // With readSlowly, the name field's editable sleeps 300 ms on its first length read after
        // slow is set, so reading the typed name takes time after positive is pressed.
        if (readSlowly) dialog.inputEditText!!.setEditableFactory(object : Editable.Factory() {
            override fun newEditable(source: CharSequence) = object : SpannableStringBuilder(source) {
                override val length: Int get() { if (slow) { slow = false; Thread.sleep(300) }; return super.length }
            }
        })
        dialog.inputEditText!!.setText(name)
        // Set only after setText, so that setText's own length reads stay quick.
        slow = readSlowly
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        val until = System.currentTimeMillis() + 5000
        // Polls for up to 5 s of real time, idling the main looper every 10 ms, until pDialog2
        // appears. On a timeout it simply returns, and the caller's checks fail.
        while (cutter.pDialog2 == null && System.currentTimeMillis() < until) { Thread.sleep(10); ShadowLooper.idleMainLooper() }
    }

    private fun ringtoneFile(name: String) = File(Environment.getExternalStorageDirectory(), "media/audio/ringtones/$name.mp3")

    /**
     * MODE_ALLOWED lets this app write system settings and MODE_ERRORED refuses it; the refused
     * case makes the cutter open the settings screen.
     */
    private fun canWrite(allowed: Boolean) = shadowOf(AppHost.app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), AppHost.app.packageName, if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)

    @Test
    fun cutsTheMarkedFramesAndSetsTheRingtone() {
        val service = AppHost.start()
        addSong("Morning")
        canWrite(false)
        val home = Robolectric.buildActivity(Home::class.java).setup().get()
        AppHost.settle()
        AppHost.row(home.findViewById(R.id.tools_recyclerview), 1).findViewById<Button>(R.id.tools_OpenButton).performClick()
        val pick = Robolectric.buildActivity(pick_song_for_ringtone_maker::class.java, shadowOf(home).nextStartedActivity).setup().get()
        AppHost.settle()
        val c = openCutter(pick, 0)
        val cutter = c.get()
        assertEquals("Morning", cutter.findViewById<TextView>(R.id.songTitle).text.toString())
        assertEquals(26122, cutter.findViewById<SwagPoints>(R.id.endSeekBar).max)
        marks(cutter, 10000, 20000)
        cutter.findViewById<ImageView>(R.id.play_button).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(service.player!!.isPlaying)
        assertTrue(service.player!!.currentPosition in 10000..10099) // at the start mark, give or take a timer tick

        // The path checked below is MyTone, so the space and the exclamation mark in "My Tone!"
        // are dropped from the file name.
        create(cutter, "My Tone!")
        // ringToneMake's own marks give startFrame 383 and numFrames 382.
        assertArrayEquals(frames.subList(383, 765).reduce { a, b -> a + b }, ringtoneFile("MyTone").readBytes())

        // With writing refused, positive on the "Set as RingTone" dialog starts the system's
        // manage-write-settings screen for a result.
        cutter.pDialog2!!.getActionButton(DialogAction.POSITIVE).performClick()
        val settings = shadowOf(cutter).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.action)
        // Mimics a return from the settings screen: the permission is granted before the result
        // arrives, so the cutter's check then passes.
        c.pause()
        canWrite(true)
        shadowOf(cutter).receiveResult(settings.intent, Activity.RESULT_OK, null)
        c.resume()
        // The default ringtone must now point to a library row for the new file, flagged as a
        // ringtone.
        val ringtone = RingtoneManager.getActualDefaultRingtoneUri(AppHost.app, RingtoneManager.TYPE_RINGTONE)!!
        AppHost.app.contentResolver.query(ringtone, arrayOf("_data", "is_ringtone"), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(ringtoneFile("MyTone").absolutePath, it.getString(0))
            assertEquals(1, it.getInt(1))
        }
        c.pause()
    }

    @Test
    fun playingASongThatCannotBeOpenedDoesNotCrash() {
        val service = AppHost.start()
        val id = AppHost.addSong("Morning", "Ana", "Light", 26122, mp3)
        val uri = android.content.ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
        // Registers an IOException for the data source built from this song's content URI, so
        // opening it in the player fails.
        org.robolectric.shadows.ShadowMediaPlayer.addException(org.robolectric.shadows.util.DataSource.toDataSource(AppHost.app, uri), java.io.IOException("unreadable"))
        // as on a device, a call in the wrong state reports an error to the player's listener
        shadowOf(service.player).setInvalidStateBehavior(org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior.EMULATE)
        val c = openCutter(picker(), 0)
        c.get().findViewById<ImageView>(R.id.play_button).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(service.player!!.isPlaying)
        c.pause()
    }

    @Test
    fun opensOnThePickedSongWhenItsMetadataComesLate() {
        AppHost.start()
        addSong("Morning")
        addSong("Noon", 30000)
        val pick = picker()
        // Set before the cutter opens, so Noon's metadata waits for a controller read and that
        // first read still gets the earlier metadata. The cutter must still end on Noon and its
        // 30000 ms length.
        SessionMetadata.hold = CountDownLatch(1)
        try {
            val c = openCutter(pick, 1)
            assertEquals("Noon", c.get().findViewById<TextView>(R.id.songTitle).text.toString())
            assertEquals(30000, c.get().findViewById<SwagPoints>(R.id.endSeekBar).max)
            c.pause()
        } finally {
            // Released and cleared in finally, so a failed assert does not leave a later test's
            // setMetadata waiting.
            SessionMetadata.hold!!.countDown()
            SessionMetadata.hold = null
        }
    }

    @Test
    fun backFromAnotherScreenPlaybackStillStopsAtTheEndMark() {
        val service = AppHost.start()
        addSong("Morning")
        val c = openCutter(picker(), 0)
        marks(c.get(), 10000, 12000)
        c.get().findViewById<ImageView>(R.id.play_button).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(service.player!!.isPlaying)
        c.pause().resume()
        // Moves the main looper's clock 5 s on, past the end mark 2 s after the start. The loop
        // below then gives the stop up to 3 s of real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val until = System.currentTimeMillis() + 3000
        while (service.player!!.isPlaying && System.currentTimeMillis() < until) Thread.sleep(10)
        assertFalse(service.player!!.isPlaying)
        c.pause()
    }

    @Test
    fun namesTheFileAsTypedThoughTheNameComesAfterPositive() {
        AppHost.start()
        addSong("Morning")
        val c = openCutter(picker(), 0)
        marks(c.get(), 10000, 20000)
        create(c.get(), "Evening", readSlowly = true)
        assertTrue(ringtoneFile("Evening").exists())
        c.pause()
    }

    @Test
    fun searchClearedWhileSongsLoadListsEachSongOnce() {
        AppHost.start()
        addSong("Morning")
        addSong("Noon", 30000)
        // Rows are read slowly off the main thread, so a second load starts while the first runs.
        GlobalSongList(object : ArrayList<songList.Song>(songList(AppHost.app).apply { init() }.getSongList()) {
            override fun get(index: Int): songList.Song {
                // Only threads named doAsync sleep, 50 ms per row, so background loads stay slow
                // enough to overlap while the main thread reads at full speed.
                if (Thread.currentThread().name.startsWith("doAsync")) Thread.sleep(50)
                return super.get(index)
            }
        })
        val pick = picker()
        val search = pick.findViewById<EditText>(R.id.searchTerm)
        // Typing and then clearing the search each start a load, the second while the first is
        // still reading rows.
        search.setText("noon")
        search.setText("")
        Thread.sleep(1000)
        AppHost.settle()
        assertEquals(listOf("Morning", "Noon"), AppHost.texts(pick.findViewById<RecyclerView>(R.id.tracks_recyclerView), R.id.titleTextview))
    }

    @Test
    fun aTapBeforeTheServiceConnectsOpensNothing() {
        AppHost.start()
        addSong("Morning")
        // Declared before the picker is built, so the service never connects and the tap must
        // start nothing.
        shadowOf(AppHost.app).declareComponentUnbindable(ComponentName(AppHost.app, MusicService::class.java))
        val pick = picker()
        AppHost.row(pick.findViewById(R.id.tracks_recyclerView), 0).performClick()
        assertNull(shadowOf(pick).nextStartedActivity)
    }

    @Test
    fun aRingtoneTheLibraryRefusesLeavesTheDefault() {
        AppHost.start()
        addSong("Morning")
        canWrite(true)
        val c = openCutter(picker(), 0)
        marks(c.get(), 10000, 20000)
        create(c.get(), "Tone")
        // A known default is set after the file is made and before positive, so the check below
        // can see it is left unchanged.
        val before = Uri.parse("content://media/internal/audio/media/1")
        RingtoneManager.setActualDefaultRingtoneUri(AppHost.app, RingtoneManager.TYPE_RINGTONE, before)
        // From here the media authority is answered by FullLibrary, so the ringtone row cannot be
        // added.
        Robolectric.setupContentProvider(FullLibrary::class.java, MediaStore.AUTHORITY)
        c.get().pDialog2!!.getActionButton(DialogAction.POSITIVE).performClick()
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(AppHost.app, RingtoneManager.TYPE_RINGTONE))
        assertEquals("Ringtone could not be set", ShadowToast.getTextOfLatestToast())
        c.pause()
    }
}
