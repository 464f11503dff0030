/*
 * Checks how audio opened from another app reaches livePlay, and that the first-install background
 * service caches album art and stops itself. view launches receive_audio_files with an ACTION_VIEW
 * intent and returns the activity it started, asserting that it is livePlay. firstInstallStops
 * builds doFirstInstallInBackground and polls for it to stop. One test sets ArtShadow.picture and
 * resets it to null in a finally block, so later tests see no picture.
 */
package com.fenraria.fenraria

import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import com.fenraria.fenraria.firstInstallService.doFirstInstallInBackground
import com.fenraria.fenraria.from_other_source.receive_audio_files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SessionShadow::class, ControllerShadow::class, ArtShadow::class])
class OpenFileTest {
    private val songs = arrayOf("Morning/Ana/Light/185", "Noon/Ana/Light/200", "Night/Ben/Dark/150")

    private fun view(uri: Uri): Intent? {
        val screen = Robolectric.buildActivity(receive_audio_files::class.java, Intent(Intent.ACTION_VIEW, uri)).setup().get()
        // The result is null when the screen refused the file; any activity it did start must be
        // livePlay.
        return shadowOf(screen).nextStartedActivity?.also { assertEquals(livePlay::class.java.name, it.component!!.className) }
    }

    @Test
    fun audioFileFromAnotherAppOpensLivePlayAtIt() {
        val ids = AppHost.withSongs(*songs)
        // A file URI named Noon.mp3 maps to position "1", and a content URI with ids[2] maps to
        // "2". A path outside the library starts nothing and shows the Unsupported file toast.
        assertEquals("1", view(Uri.fromFile(File(AppHost.app.getExternalFilesDir(null), "Noon.mp3")))!!.getStringExtra("position"))
        assertEquals("2", view(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids[2]))!!.getStringExtra("position"))
        assertNull(view(Uri.parse("file:///sdcard/Music/Other.mp3")))
        assertEquals("Unsupported file", ShadowToast.getTextOfLatestToast())
    }

    private fun firstInstallStops(started: Intent? = null): Boolean {
        val service = Robolectric.buildService(doFirstInstallInBackground::class.java, started).create().get()
        // Polls up to 20 times, 100 ms apart, because the service stops only after its work is
        // done, which can take up to about two seconds.
        repeat(20) { if (!shadowOf(service).isStoppedBySelf) Thread.sleep(100) }
        return shadowOf(service).isStoppedBySelf
    }

    @Test
    fun firstInstallStopsWithNoSongsAndPastUnreadableTracksAndCovers() {
        ShadowBitmapFactory.setAllowInvalidImageData(false) // as the device's decoder: no bitmap from bytes it cannot read
        AppHost.withSongs()
        assertTrue(firstInstallStops())
        // Twelve songs are added. The retriever throws for the first one, and every cover is 4
        // unreadable bytes, yet the service must still stop.
        val ids = (1..12).map { AppHost.addSong("Song $it", "Ana", "Light", 100000) }
        val unreadable = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids[0])
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(AppHost.app, unreadable), IllegalArgumentException())
        ArtShadow.picture = ByteArray(4) // a cover the decoder cannot read
        // twice: warm, the second run's first batch takes a few ms
        try { repeat(2) { assertTrue(firstInstallStops()) } } finally { ArtShadow.picture = null }
    }

    @Test
    fun firstInstallCachesTheArtInTheBackgroundAndStops() {
        val ids = AppHost.withSongs(*songs)
        val home = Robolectric.buildActivity(Home::class.java).setup().get()
        // Home's first start opens first_install, which starts the next screen with
        // comingFromFirstInstaller set to "1".
        val first = AppHost.next(home, first_install::class.java).get()
        assertEquals("1", shadowOf(first).nextStartedActivity.getStringExtra("comingFromFirstInstaller"))
        val art = File(Environment.getExternalStorageDirectory(), ".FenraRia/Album Art")
        // The folder is cleared so that afterwards it holds only the files this run wrote.
        art.deleteRecursively()
        // The intent Home actually started is reused, so the built service gets the same extras.
        val started = shadowOf(AppHost.app).allStartedServices.first { it.component!!.className == doFirstInstallInBackground::class.java.name }
        assertTrue(firstInstallStops(started))
        // Exactly one "<id>.bmp" file is expected per song.
        assertEquals(ids.map { "$it.bmp" }.toSet(), art.list()!!.toSet())
    }
}
