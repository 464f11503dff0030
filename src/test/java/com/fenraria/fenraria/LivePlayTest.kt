/*
 * Drives the livePlay screen and the MusicService it binds to under Robolectric, with
 * SessionShadow and ControllerShadow installed as shadows. Most tests open the screen the way a
 * user does, by tapping a row of tracks_list seeded with three songs. They then tap controls, drag
 * the seek bar or fire notification actions, and read the result from the screen, the player or
 * the service. The screen updates on a one-second timer, so any step that depends on it sleeps
 * just past a second and then settles. Favourites are read straight from offline_database.
 */
package com.fenraria.fenraria

import android.app.Notification
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.fenraria.fenraria.local_databases.offline_database
import com.fenraria.fenraria.utils.live_play_focus_listener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SessionShadow::class, ControllerShadow::class])
class LivePlayTest {
    /**
     * Holds the library ids that withSongs returns, in seeding order, so one test can compare them
     * with the ids stored in the favourites table.
     */
    private var ids = listOf<Long>()

    /** Opens livePlay from the tracks list's row [position]. */
    private fun opened(position: Int): org.robolectric.android.controller.ActivityController<livePlay> {
        // Each string gives title, artist, album and length in seconds, which match the addSong
        // arguments used elsewhere; for example 185 becomes the 185000 ms seek bar maximum.
        ids = AppHost.withSongs("Morning/Ana/Light/185", "Noon/Ana/Light/200", "Night/Ben/Dark/150")
        val list = Robolectric.buildActivity(tracks_list::class.java).setup().get()
        AppHost.settle()
        AppHost.row(list.findViewById(R.id.tracks_recyclerView), position).performClick()
        return AppHost.next(list, livePlay::class.java)
    }

    private fun open(position: Int) = opened(position).get()

    /**
     * Lists the service connections still held on the application, so a connection missing from
     * this list has been unbound.
     */
    private val bound get() = shadowOf(AppHost.app).boundServiceConnections

    private fun livePlay.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun livePlay.tap(id: Int) = findViewById<ImageView>(id).performClick().also { AppHost.settle() }

    /** Drags the seek bar to [ms] and lets the screen's one-second timer tick. */
    private fun livePlay.drag(ms: Int) {
        val bar = findViewById<SeekBar>(R.id.songProgressSeekBar)
        val listener = shadowOf(bar).onSeekBarChangeListener
        listener.onStartTrackingTouch(bar)
        bar.progress = ms
        listener.onStopTrackingTouch(bar)
        // Sleeping 1100 ms lets the screen's one-second timer fire at least once before the looper
        // is settled.
        Thread.sleep(1100)
        AppHost.settle()
    }

    /**
     * Reads column 0 of every favourites row as a song id, in cursor order.
     */
    private fun favourites() = offline_database(AppHost.app).get_data_of_favourite_list().use { c ->
        (0 until c.count).map { c.moveToPosition(it); c.getString(0).toLong() } }

    @Test
    fun playsWithControlsSeekBarAndNotification() {
        val live = open(0)
        val player = live.musicSrv!!.player!!
        // A length of 185000 ms is shown as 03:05.
        assertEquals(listOf("Morning", "Light", "03:05"), listOf(R.id.songName, R.id.albumName, R.id.duration).map { live.text(it) })
        assertEquals(185000, live.findViewById<SeekBar>(R.id.songProgressSeekBar).max)
        assertNotNull(live.findViewById<ImageView>(R.id.albumArtView).drawable)
        val shown = shadowOf(live.musicSrv).lastForegroundNotification
        assertEquals("Morning", shown.extras.getString(Notification.EXTRA_TITLE))
        // The tests below use action 0 for previous, 1 for play or pause, and 2 for next.
        assertEquals(3, shown.actions.size)
        live.tap(R.id.playOrPause)
        assertFalse(player.isPlaying)
        live.tap(R.id.playOrPause)
        assertTrue(player.isPlaying)
        live.tap(R.id.nextSong)
        assertEquals("Noon", live.text(R.id.songName))
        live.tap(R.id.previousSong)
        assertEquals("Morning", live.text(R.id.songName))
        live.tap(R.id.loopingIcon)
        assertTrue(player.isLooping)
        live.tap(R.id.loopingIcon)
        // Dragging to 60000 shows 01:00. Dragging to 183000 on a 185000 ms song leaves 2 s, and
        // the next tick moves on to Noon.
        live.drag(60000)
        assertEquals("01:00", live.text(R.id.playingTiming))
        live.drag(183000)
        assertEquals("Noon", live.text(R.id.songName))
        // With shuffle on, dragging Noon to 198000 of 200000 starts another song. The check is
        // that the position restarts below 5000 ms, not which song follows.
        live.tap(R.id.shuffleIcon)
        live.drag(198000)
        assertTrue(player.currentPosition < 5000)
    }

    @Test
    fun notificationButtonsActOnTheService() {
        val service = open(0).musicSrv!!
        val actions = shadowOf(service).lastForegroundNotification.actions
        // press sends action i's PendingIntent and then settles, so the receiver's effect is
        // visible before the assertion.
        fun press(i: Int) = actions[i].actionIntent.send().also { AppHost.settle() }
        press(1)
        assertFalse(service.player!!.isPlaying)
        press(1)
        assertTrue(service.player!!.isPlaying)
        press(2)
        assertEquals(1, service.songPosn)
        press(0)
        assertEquals(0, service.songPosn)
        // each tap gives back the binding it made
        assertTrue(bound.none { it.javaClass.name.contains(".receiver.") })
    }

    @Test
    fun leavingTheScreenStopsItsTimerAndUnbinds() {
        val screen = opened(0)
        val live = screen.get()
        // After destroy, the connection is gone and the timer no longer updates, so seeking to
        // 60000 leaves the timing text at 00:00.
        screen.pause().stop().destroy()
        assertFalse(live.musicConnection in bound)
        live.musicSrv!!.player!!.seekTo(60000)
        Thread.sleep(1100)
        AppHost.settle()
        assertEquals("00:00", live.text(R.id.playingTiming))
    }

    @Test
    fun timerGoesOnAfterATickWithoutSessionMetadata() {
        val live = open(0)
        val kept = SessionShadow.last
        // This covers one tick while SessionShadow.last is null. Restoring it afterwards shows
        // that the timer kept running, because the later seek to 60000 still appears as 01:00.
        SessionShadow.last = null // the session has no metadata yet
        Thread.sleep(1100)
        SessionShadow.last = kept
        live.musicSrv!!.player!!.seekTo(60000)
        Thread.sleep(1100)
        AppHost.settle()
        assertEquals("01:00", live.text(R.id.playingTiming))
    }

    @Test
    fun focusListenerGivesBackItsBindingWhenDestroyed() {
        // The listener is built on the service returned by AppHost.start, with no screen involved.
        // Destroying it must release the connection it made itself.
        val listener = live_play_focus_listener(AppHost.start())
        listener.destroy_audio_focus_listener()
        assertFalse(listener.musicConnection in bound)
    }

    @Test
    fun nextOnTheLastSongPlaysTheFirst() {
        // Position 2 is the last of three songs, so next wraps to Morning. Previous returns to
        // Night, and dragging to 148000 of 150000 ends Night, so the tick wraps to Morning again.
        val live = open(2)
        live.tap(R.id.nextSong)
        assertEquals("Morning", live.text(R.id.songName))
        live.tap(R.id.previousSong)
        live.drag(148000)
        assertEquals("Morning", live.text(R.id.songName))
    }

    @Test
    fun heartFillsHomesFavouritesRow() {
        val live = open(1)
        live.tap(R.id.favourite_icon)
        // A controller is kept rather than just the activity, so Home can later be paused and
        // resumed to reload its favourites.
        val control = AppHost.home()
        val row = AppHost.row(control.get().findViewById(R.id.favourite_recyclerview), 0)
        assertEquals("Noon", row.findViewById<TextView>(R.id.songTitleTextView).text.toString())
        row.performClick()
        // The favourites row starts livePlay with position "1", which is Noon's index in the
        // library.
        assertEquals("1", shadowOf(control.get()).nextStartedActivity.getStringExtra("position"))
        live.tap(R.id.favourite_icon)
        // The second tap removed Noon from the favourites, and resuming makes Home re-read them,
        // leaving the list empty.
        control.pause().resume()
        assertEquals(0, control.get().findViewById<RecyclerView>(R.id.favourite_recyclerview).adapter!!.itemCount)
    }

    @Test
    fun heartActsOnTheSongNowPlaying() {
        // The heart is set on Morning, then on Noon after next, then on Night after the
        // notification's next. The favourites end up equal to all three ids in library order.
        val live = open(0)
        live.tap(R.id.favourite_icon)
        live.tap(R.id.nextSong)
        live.tap(R.id.favourite_icon)
        shadowOf(live.musicSrv).lastForegroundNotification.actions[2].actionIntent.send()
        AppHost.settle()
        live.drag(1000) // the screen learns of the new song on its next tick
        live.tap(R.id.favourite_icon)
        assertEquals(ids, favourites())
    }

    @Test
    fun schemaUpgradeKeepsTheFavourites() {
        val db = offline_database(AppHost.app)
        db.insert_data_to_favourite_list("5")
        // Calling onUpgrade from 1 to 2 directly on the writable database must keep the stored id
        // 5.
        db.onUpgrade(db.writableDatabase, 1, 2)
        assertEquals(listOf(5L), favourites())
    }
}
