/*
 * Drives the browsing screens against songs put into the media library through AppHost: Home's
 * recent-songs and tools rows, the track, album and artist lists with their search boxes, and the
 * album and artist detail screens. Each test follows a tap to the activity it starts and checks
 * the position extra handed to livePlay, which indexes the shared song list. Further tests check
 * that clearing a search lists each row once, that rebuilt rows reach the adapter only on the main
 * thread, and that recycled rows keep the right album art while every MediaMetadataRetriever is
 * released.
 */
package com.fenraria.fenraria

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.fenraria.fenraria.playlist.list_of_playlists
import com.fenraria.fenraria.ringToneMaker.pick_song_for_ringtone_maker
import com.snatik.storage.Storage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SessionShadow::class, ControllerShadow::class])
class BrowseTest {
    /**
     * Two songs by Ana on Light and one by Ben on Dark, so album and artist lists each have two
     * groups and Night is the only song of the second.
     */
    private val songs = arrayOf("Morning/Ana/Light/185", "Noon/Ana/Light/200", "Night/Ben/Dark/150")

    @Test
    fun homeRowsToolsAndNowPlaying() {
        // Eleven songs, one more than the recent row shows, so its limit of ten is checked.
        AppHost.withSongs(*(1..11).map { "S$it/Ana/Light/100" }.toTypedArray())
        val control = AppHost.home()
        val home = control.get()
        val recent = home.findViewById<RecyclerView>(R.id.newSongs_recyclerview)
        assertEquals(10, recent.adapter!!.itemCount)
        // Newest songs come first: S11, the last added, is row 0.
        assertEquals(listOf("S11", "S10"), (0..1).map { AppHost.row(recent, it).findViewById<TextView>(R.id.songTitleTextView).text.toString() })
        AppHost.row(recent, 0).performClick()
        assertEquals("S11", AppHost.next(home, livePlay::class.java).get().findViewById<TextView>(R.id.songName).text.toString())
        val tools = home.findViewById<RecyclerView>(R.id.tools_recyclerview)
        // Tools rows 0 to 3 each start their own screen, read straight off Home's queue after each
        // tap.
        val opened = (0..3).map {
            AppHost.row(tools, it).findViewById<Button>(R.id.tools_OpenButton).performClick()
            shadowOf(home).nextStartedActivity.component!!.className
        }
        assertEquals(listOf(list_of_playlists::class.java, pick_song_for_ringtone_maker::class.java, sleepTimer::class.java, equalizer::class.java).map { it.name }, opened)
        // After a pause and resume, Home shows the fab and a now-playing row for S11, the song
        // opened from the recent row.
        control.pause().resume()
        home.findViewById<View>(R.id.fab).apply { assertEquals(View.VISIBLE, visibility) }.apply { performClick() }.performClick() // faded, still tappable
        val nowPlaying = home.findViewById<ViewGroup>(R.id.now_playing_layout).getChildAt(0)
        assertEquals("S11", nowPlaying.findViewById<TextView>(R.id.titleTextview).text.toString())
        nowPlaying.performClick()
        // S11 sits at index 10 of the eleven songs in the shared list, so the now-playing row
        // reopens livePlay at position "10".
        assertEquals("10", shadowOf(home).nextStartedActivity.getStringExtra("position"))
    }

    @Test
    fun tracksListShowsSearchesAndOpens() {
        AppHost.withSongs(*songs)
        val home = AppHost.home().get()
        home.findViewById<View>(R.id.tracks_icon_layout).performClick()
        val list = AppHost.next(home, tracks_list::class.java).get()
        val rows = list.findViewById<RecyclerView>(R.id.tracks_recyclerView)
        val cells = listOf(R.id.titleTextview, R.id.artistTextview, R.id.durationTextview).map { AppHost.texts(rows, it) }
        // Durations show as minutes and seconds: 185 s is 03:05, 200 s is 03:20, 150 s is 02:30.
        assertEquals(listOf("Morning Ana 03:05", "Noon Ana 03:20", "Night Ben 02:30"), (0..2).map { i -> cells.joinToString(" ") { it[i] } })
        list.findViewById<View>(R.id.searchIcon).performClick()
        // The search ignores case: "IG" matches only Night.
        list.findViewById<EditText>(R.id.searchTerm).setText("IG")
        assertEquals(listOf("Night"), AppHost.texts(rows, R.id.titleTextview))
        AppHost.row(rows, 0).performClick()
        // Night keeps its index 2 in the shared list even though it is row 0 of the filtered list.
        assertEquals("2", shadowOf(list).nextStartedActivity.getStringExtra("position"))
    }

    @Test
    fun albumsSearchOpenAndPlay() = group(R.id.album_icon_layout, album_list::class.java, R.id.album_recyclerView,
            R.id.AlbumName, listOf("Light", "Dark"), "DA", album_show::class.java)

    @Test
    fun artistsSearchOpenAndPlay() = group(R.id.artist_icon_layout, artists_list::class.java, R.id.artist_recyclerView,
            R.id.artistName, listOf("Ana", "Ben"), "BE", artist_show::class.java)

    /**
     * Shared steps for albums and artists: open the list from Home's icon, check both names,
     * search for the second, open it, and check that its one song, Night, starts livePlay at
     * position 2.
     */
    private fun group(icon: Int, listType: Class<out Activity>, listId: Int, nameId: Int, names: List<String>, term: String, showType: Class<out Activity>) {
        AppHost.withSongs(*songs)
        val home = AppHost.home().get()
        home.findViewById<View>(icon).performClick()
        val list = AppHost.next(home, listType).get()
        val rows = list.findViewById<RecyclerView>(listId)
        assertEquals(names, AppHost.texts(rows, nameId))
        list.findViewById<View>(R.id.searchIcon).performClick()
        list.findViewById<EditText>(R.id.searchTerm).setText(term)
        // The upper-case terms "DA" and "BE" still match Dark and Ben.
        assertEquals(listOf(names[1]), AppHost.texts(rows, nameId))
        AppHost.row(rows, 0).performClick()
        val show = AppHost.next(list, showType).get()
        val tracks = show.findViewById<RecyclerView>(R.id.tracks_recyclerView)
        assertEquals(listOf("Night"), AppHost.texts(tracks, R.id.titleTextview))
        AppHost.row(tracks, 0).performClick()
        assertEquals("2", shadowOf(show).nextStartedActivity.getStringExtra("position"))
    }

    @Test
    fun clearingTheSearchAfterComingBackListsEachRowOnce() {
        AppHost.withSongs(*songs)
        // The ringtone picker uses the same tracks list id, so all four screens are checked the
        // same way.
        val screens = listOf(tracks_list::class.java to R.id.tracks_recyclerView, album_list::class.java to R.id.album_recyclerView,
                artists_list::class.java to R.id.artist_recyclerView, pick_song_for_ringtone_maker::class.java to R.id.tracks_recyclerView)
        val counts = screens.map { (type, id) ->
            val control = Robolectric.buildActivity(type).setup()
            AppHost.settle()
            control.pause().resume() // back from livePlay
            AppHost.settle()
            control.get().findViewById<EditText>(R.id.searchTerm).apply { setText("o"); setText("") }
            AppHost.settle()
            control.get().findViewById<RecyclerView>(id).adapter!!.itemCount
        }
        // Three tracks, two albums, two artists and three picker rows; rows added twice after the
        // resume would raise these counts.
        assertEquals(listOf(3, 2, 2, 3), counts)
    }

    @Test
    fun rowsReachTheAdapterOnlyOnTheUiThread() {
        AppHost.withSongs(*songs)
        fun rebuilt(rows: RecyclerView): Pair<Int, Int> {
            Thread.sleep(300) // the rebuild is done in the background; its rows wait for the UI thread
            // Read before settle: rows handed to the adapter from the background thread would
            // already show here.
            val during = rows.adapter!!.itemCount
            AppHost.settle()
            return during to rows.adapter!!.itemCount
        }
        val lists = listOf(tracks_list::class.java to R.id.tracks_recyclerView, album_list::class.java to R.id.album_recyclerView,
                artists_list::class.java to R.id.artist_recyclerView).map { (type, id) ->
            val list = Robolectric.buildActivity(type).setup().get().also { AppHost.settle() }
            list.findViewById<EditText>(R.id.searchTerm).apply { setText("o"); setText("") } // the full list is rebuilt
            rebuilt(list.findViewById(id))
        }
        // The detail screens are only created, so their first load is caught before the looper
        // runs.
        val shows = listOf(Robolectric.buildActivity(album_show::class.java, Intent().putExtra("songId", "1").putExtra("albumTitle", "Light")),
                Robolectric.buildActivity(artist_show::class.java, Intent().putExtra("artistName", "Ben")))
                .map { rebuilt(it.create().get().findViewById(R.id.tracks_recyclerView)) }
        // Each pair is the count before and after the main looper runs: 0, then 3 tracks, 2
        // albums, 2 artists, the 2 songs of Light and the 1 song of Ben.
        assertEquals(listOf(0 to 3, 0 to 2, 0 to 2, 0 to 2, 0 to 1), lists + shows)
    }

    @Test
    @Config(shadows = [ArtShadow::class])
    fun recycledRowKeepsItsSongArtAndEveryReaderIsReleased() {
        val ids = AppHost.withSongs("A/Ana/Light/100", "B/Ana/Light/100")
        fun settle() { ShadowSystemClock.advanceBy(Duration.ofMillis(250)); AppHost.settle() } // Picasso hands over loads in 200 ms batches
        ArtShadow.picture = ArtShadow.png(Color.RED) // A's art, read from the song
        // Reset so that only retrievers made in this test are counted.
        ArtShadow.open = 0
        val art = File(Storage(AppHost.app).externalStorageDirectory, ".FenraRia/Album Art").apply { mkdirs() }
        // B's art is already cached under its song id, so B shows blue and A, read from the song,
        // shows red.
        File(art, "${ids[1]}.bmp").writeBytes(ArtShadow.png(Color.BLUE)) // B's art, already cached
        val screens = listOf(Robolectric.buildActivity(tracks_list::class.java),
                Robolectric.buildActivity(album_show::class.java, Intent().putExtra("songId", "${ids[0]}").putExtra("albumTitle", "Light")),
                Robolectric.buildActivity(artist_show::class.java, Intent().putExtra("artistName", "Ana")))
        val shown = screens.map {
            val rows = it.setup().get().also { AppHost.settle() }.findViewById<RecyclerView>(R.id.tracks_recyclerView)
            val holder = rows.getChildViewHolder(AppHost.row(rows, 0))
            val rowOfB = AppHost.row(rows, 1).findViewById<ImageView>(R.id.albumArtImageView)
            // Wait up to 20 rounds for B's row to get its drawable.
            repeat(20) { if (rowOfB.drawable == null) settle() }
            // Deleting A's cached file makes the next bind of row 0 read A's art from the song
            // again.
            File(art, "${ids[0]}.bmp").delete()
            @Suppress("UNCHECKED_CAST") val adapter = rows.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
            adapter.bindViewHolder(holder, 0) // A's art is read again in the background,
            adapter.bindViewHolder(holder, 1) // while the row is recycled for B
            val view = holder.itemView.findViewById<ImageView>(R.id.albumArtImageView)
            repeat(20) { if (!File(art, "${ids[0]}.bmp").exists() || view.drawable == null) settle() } // A's art is saved again
            // One more round so a late result for A could still land on the recycled row.
            settle()
            (view.drawable as? BitmapDrawable)?.bitmap === (rowOfB.drawable as BitmapDrawable).bitmap // Picasso's one bitmap of B's art
        }
        File(art, "${ids[0]}.bmp").delete()
        AppHost.row(AppHost.home().get().findViewById(R.id.newSongs_recyclerview), 1) // Home's row for A reads its art too
        AppHost.settle()
        // All three screens keep B's art on the recycled row, and no retriever is left unreleased.
        assertEquals(listOf(true, true, true) to 0, shown to ArtShadow.open)
    }
}
