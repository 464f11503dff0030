/*
 * Follows playlists from creation through viewing, playback and editing. Before each test,
 * library() builds a three-song library and AppHost.start returns the MusicService. Screens are
 * chained with next, which takes the activity a screen just started, checks its class and builds
 * it from that intent, so extras are carried along. store writes playlist rows straight to
 * offline_database. advance moves the player near the end of the current song and returns the
 * position livePlay's timer then moves to. Rows are compared as "name, count, duration" strings.
 */
package com.fenraria.fenraria

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.fenraria.fenraria.Global.GlobalSongList
import com.fenraria.fenraria.local_databases.offline_database
import com.fenraria.fenraria.playlist.*
import com.fenraria.fenraria.services.MusicService
import com.fenraria.fenraria.utils.songList
import com.fenraria.fenraria.utils.songList.Song
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SessionShadow::class, ControllerShadow::class])
class PlaylistTest {
    private lateinit var service: MusicService
    /**
     * Holds library ids in the order Morning, Noon, Night, so index i in store and in the tests
     * refers to the same song.
     */
    private val ids = ArrayList<Long>()

    @Before
    fun library() {
        GlobalSongList(null) // the shared list outlives a test; each test has its own library
        service = AppHost.start()
        // All three songs are by Ana on Light, lasting 185000, 200000 and 150000 ms.
        for ((title, ms) in listOf("Morning" to 185000, "Noon" to 200000, "Night" to 150000)) {
            ids.add(AppHost.addSong(title, "Ana", "Light", ms))
        }
    }

    private inline fun <reified T : Activity> next(from: Activity): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(T::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /**
     * For example, Morning and Night give "Road, 2, 05:35", since 185000 + 150000 = 335000 ms.
     */
    private fun rows(list: list_of_playlists): List<String> {
        val view = list.findViewById<RecyclerView>(R.id.playListRecyclerView)
        return (0 until view.adapter!!.itemCount).map { AppHost.row(view, it) }
            .map { text(it, R.id.playlistName) + ", " + text(it, R.id.noOfTracks) + ", " + text(it, R.id.totalDuration) }
    }

    /** Stores a playlist of the given library indices as step 2 does. */
    private fun store(id: String, name: String, vararg songs: Int) {
        // Writes one row per song, repeating the playlist id and name. It reuses the literals that
        // library() seeded, so the stored rows match the library.
        for (i in songs) offline_database(AppHost.app).insert_data_to_playlist(id, name, ids[i].toString(), "Light",
            listOf("185000", "200000", "150000")[i], "Ana", listOf("Morning", "Noon", "Night")[i])
    }

    /** Brings the playing song near its end and lets livePlay's timer act. */
    private fun advance(): Int {
        val from = service.songPosn
        // The position is set 2000 ms before the end, the same margin the LivePlay tests use to
        // make the tick move on.
        shadowOf(service.player).setCurrentPosition(service.player!!.duration - 2000)
        // Settles up to 12 times and stops early once songPosn changes; the final settle lets that
        // change finish.
        repeat(12) { if (service.songPosn == from) AppHost.settle() }
        AppHost.settle()
        return service.songPosn
    }

    private fun openEdit(): create_new_playlist_step2 {
        // Playlist 7, "Road", holds Morning and Night, so step2 opens with indices 0 and 2 ticked.
        store("7", "Road", 0, 2)
        val intent = Intent(AppHost.app, show_playlist::class.java).putExtra("playListId", "7").putExtra("playListName", "Road")
        val show = Robolectric.buildActivity(show_playlist::class.java, intent).setup().get()
        // EditTextLink leads from show_playlist to create_new_playlist_step2 for this playlist.
        show.findViewById<View>(R.id.EditTextLink).performClick()
        return next(show)
    }

    @Test
    fun createFromHomeToolAndList() {
        val home = Robolectric.buildActivity(Home::class.java).setup().get()
        AppHost.settle()
        shadowOf(home).clearNextStartedActivities() // a first start also opens first_install
        AppHost.row(home.findViewById(R.id.tools_recyclerview), 0).findViewById<View>(R.id.tools_OpenButton).performClick()
        var list: list_of_playlists = next(home)
        // With no playlists stored, the list shows its empty note.
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.noPlaylistNote).visibility)
        list.findViewById<View>(R.id.createNewPlaylist).performClick()
        val step1: create_new_playlist_step1 = next(list)
        // With an empty name, Next starts nothing.
        step1.findViewById<View>(R.id.nextButton).performClick()
        assertNull(shadowOf(step1).nextStartedActivity)
        step1.findViewById<EditText>(R.id.playListName).setText("Road")
        step1.findViewById<View>(R.id.nextButton).performClick()
        val step2: create_new_playlist_step2 = next(step1)
        val tracks = step2.findViewById<RecyclerView>(R.id.tracks_recyclerView)
        // Morning (row 0) is ticked. Searching "nig" then leaves Night at row 0, and it is ticked
        // too.
        AppHost.row(tracks, 0).performClick()
        step2.findViewById<EditText>(R.id.searchTerm).setText("nig")
        assertEquals("Night", text(AppHost.row(tracks, 0), R.id.titleTextview))
        AppHost.row(tracks, 0).performClick()
        step2.findViewById<View>(R.id.doneIcon).performClick()
        list = next(step2)
        assertEquals(View.GONE, list.findViewById<View>(R.id.noPlaylistNote).visibility)
        // Morning 185000 + Night 150000 = 335000 ms, which shows as 05:35.
        assertEquals(listOf("Road, 2, 05:35"), rows(list))
    }

    @Test
    fun openPlaysWithinPlaylistInOrderAndWraps() {
        store("7", "Road", 0, 2)
        val list = Robolectric.buildActivity(list_of_playlists::class.java).setup().get()
        AppHost.row(list.findViewById(R.id.playListRecyclerView), 0).performClick()
        val show: show_playlist = next(list)
        val tracks = show.findViewById<RecyclerView>(R.id.tracks_recyclerView)
        // show_playlist lists the songs in the order they were stored.
        assertEquals(listOf("Morning", "Night"), (0..1).map { text(AppHost.row(tracks, it), R.id.titleTextview) })
        AppHost.row(tracks, 1).performClick()
        next<livePlay>(show)
        AppHost.settle()
        // Tapping row 1 plays library index 2 (Night). Advancing goes to Morning (0) and then
        // wraps to Night (2), skipping Noon, which is not in the playlist.
        assertEquals(listOf(2, 0, 2), listOf(service.songPosn, advance(), advance()))
    }

    @Test
    fun playlistModeHoldsWhileItsPositionsFill() {
        // A large library: the background fill of livePlay's playlist positions takes a while.
        GlobalSongList(object : ArrayList<Song>(songList(AppHost.app).apply { init() }.getSongList()) {
            // Every read from a thread whose name starts with doAsync waits 200 ms, so the fill is
            // still running when advance is called; reads from other threads are not slowed.
            override fun get(index: Int): Song {
                if (Thread.currentThread().name.startsWith("doAsync")) Thread.sleep(200)
                return super.get(index)
            }
        })
        // EditString carries the playlist's library ids, each preceded by a double underscore.
        val intent = Intent(AppHost.app, livePlay::class.java).putExtra("position", "0").putExtra("EditString", "__${ids[0]}__${ids[2]}")
        Robolectric.buildActivity(livePlay::class.java, intent).setup()
        AppHost.settle()
        // Even before the fill ends, advancing from 0 goes to 2 rather than to 1.
        assertEquals(listOf(0, 2), listOf(service.songPosn, advance()))
    }

    @Test
    fun editTicksPlaylistSongsAndRewritesIt() {
        val step2 = openEdit()
        val tracks = step2.findViewById<RecyclerView>(R.id.tracks_recyclerView)
        // Morning and Night are ticked and Noon is not.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE), (0..2).map { AppHost.row(tracks, it).findViewById<View>(R.id.tikIcon).visibility })
        // Unticking Night and ticking Noon gives Morning 185000 + Noon 200000 = 385000 ms, which
        // shows as 06:25.
        AppHost.row(tracks, 2).performClick()
        AppHost.row(tracks, 1).performClick()
        step2.findViewById<View>(R.id.doneIcon).performClick()
        assertEquals(listOf("Road, 2, 06:25"), rows(next(step2)))
    }

    @Test
    fun editKeepsPlaylistSongsNotScrolledTo() {
        // Twenty extra songs push the last one far down the list, and "Late 20" is added to
        // playlist 7.
        val last = (1..20).map { AppHost.addSong("Late $it", "Ana", "Light", 60000) }.last()
        offline_database(AppHost.app).insert_data_to_playlist("7", "Road", last.toString(), "Light", "60000", "Ana", "Late 20")
        val step2 = openEdit()
        step2.findViewById<View>(R.id.doneIcon).performClick()
        // Without scrolling to it, the last song is still kept: 185000 + 150000 + 60000 = 395000
        // ms, three tracks, 06:35.
        assertEquals(listOf("Road, 3, 06:35"), rows(next(step2)))
    }

    @Test
    fun openShowsATrackTheLibraryCannotOpen() {
        store("7", "Road", 0, 2)
        val gone = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids[2])
        // The retriever throws for Night's URI, yet the playlist must still show Night by title.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(AppHost.app, gone), IllegalArgumentException())
        val intent = Intent(AppHost.app, show_playlist::class.java).putExtra("playListId", "7").putExtra("playListName", "Road")
        val tracks = Robolectric.buildActivity(show_playlist::class.java, intent).setup().get().findViewById<RecyclerView>(R.id.tracks_recyclerView)
        assertEquals(listOf("Morning", "Night"), (0..1).map { text(AppHost.row(tracks, it), R.id.titleTextview) })
    }

    @Test
    fun listShowsEachPlaylistWhenLastHasOneSong() {
        // Beta is stored last with a single song. The expected rows are Alpha at 385000 ms (06:25)
        // and Beta at 150000 ms (02:30).
        store("1", "Alpha", 0, 1)
        store("2", "Beta", 2)
        val list = Robolectric.buildActivity(list_of_playlists::class.java).setup().get()
        assertEquals(listOf("Alpha, 2, 06:25", "Beta, 1, 02:30"), rows(list))
    }

    @Test
    fun searchInEditShowsOnlyMatchesAndKeepsEachSongOnce() {
        val step2 = openEdit()
        val tracks = step2.findViewById<RecyclerView>(R.id.tracks_recyclerView)
        val search = step2.findViewById<EditText>(R.id.searchTerm)
        // "n" matches some rows; row 0 is fetched so that views get bound before the filter
        // changes again.
        search.setText("n")
        AppHost.row(tracks, 0)
        search.setText("zzz")
        // The list is measured and laid out before counting, so childCount reflects the empty
        // "zzz" result.
        tracks.measure(0, 0)
        tracks.layout(0, 0, 1080, 4000)
        assertEquals(0, tracks.childCount)
        // Clearing the search restores the full list, and row 2 unticks Night. What remains is
        // Morning alone: 1 track, 03:05, with no song counted twice.
        search.setText("")
        AppHost.row(tracks, 2).performClick()
        step2.findViewById<View>(R.id.doneIcon).performClick()
        assertEquals(listOf("Road, 1, 03:05"), rows(next(step2)))
    }
}
