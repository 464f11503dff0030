/*
 * Checks what the Home screen shows once it is built over a seeded song library: the summary
 * counts, the tools list, and the storage permission request when access is refused. Each test
 * starts AppHost and adds songs before building Home, so the songs exist before the screen reads
 * them.
 */
package com.fenraria.fenraria

import android.Manifest
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @Test
    fun startShowsCountsAndTools() {
        AppHost.start()
        AppHost.addSong("Morning", "Ana", "Light", 185000)
        AppHost.addSong("Noon", "Ana", "Light", 200000)
        AppHost.addSong("Night", "Ben", "Dark", 150000)
        val home = Robolectric.buildActivity(Home::class.java).setup().get()
        AppHost.settle()
        // Morning, Noon and Night span the albums Light and Dark and the artists Ana and Ben, so
        // the counts read tracks 3, albums 2, artists 2 in this view order.
        val counts = listOf(R.id.noOfTracks, R.id.noOfAlbums, R.id.noOfArtists).map { home.findViewById<TextView>(it).text.toString() }
        val tools = home.findViewById<RecyclerView>(R.id.tools_recyclerview)
        // Each tool row's heading is read for every adapter position, so the assertion checks both
        // the order and the length of the list.
        val names = (0 until tools.adapter!!.itemCount).map { (AppHost.row(tools, it).findViewById<TextView>(R.id.tools_Heading)).text.toString() }
        println("Home shows: tracks ${counts[0]}, albums ${counts[1]}, artists ${counts[2]}; tools $names")
        assertEquals(listOf("3", "2", "2"), counts)
        assertEquals(listOf("Playlist", "Ringtone Cutter", "Sleep Timer", "Equalizer"), names)
    }

    @Test
    fun withoutPermissionAsksAndShowsNoCounts() {
        AppHost.start(grant = false)
        AppHost.addSong("Morning", "Ana", "Light", 185000)
        val home = Robolectric.buildActivity(Home::class.java).setup().get()
        val request = shadowOf(home).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE))
        // When storage access is refused, the track count stays empty rather than showing 0.
        assertEquals("", home.findViewById<TextView>(R.id.noOfTracks).text.toString())
    }
}
