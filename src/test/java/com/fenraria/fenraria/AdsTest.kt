/*
 * Checks how often handle_ads lets the Home and playlist-list interstitials show, and that
 * livePlay starts loading its banner ad when opened.
 */
package com.fenraria.fenraria

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.fenraria.fenraria.ads.handle_ads
import com.fenraria.fenraria.services.MusicService
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdsTest {

    @Test
    fun interstitialFrequencyAndLivePlayBanner() {
        val ads = handle_ads(AppHost.app)
        // Four back-to-back calls: Home allows three showings before refusing, the playlist list
        // only two.
        assertEquals(listOf(true, true, true, false), List(4) { ads.HomeAdStatus() })
        assertEquals(listOf(true, true, false, false), List(4) { ads.PlaylistListShowAdStatus() })
        // the interval has passed
        AppHost.app.getSharedPreferences("HomeAds", Context.MODE_PRIVATE).edit().putString("home_check_post_time", "0").commit()
        AppHost.app.getSharedPreferences("ListsOfPlaylistsAds", Context.MODE_PRIVATE).edit().putString("showPlayList_check_post_time", "0").commit()
        assertEquals(listOf(true, true), listOf(ads.HomeAdStatus(), ads.PlaylistListShowAdStatus()))

        // The bind to MusicService fails, so livePlay opens without the service.
        shadowOf(AppHost.app).declareComponentUnbindable(ComponentName(AppHost.app, MusicService::class.java))
        val live = Robolectric.buildActivity(livePlay::class.java, Intent(AppHost.app, livePlay::class.java).putExtra("position", "0")).setup().get()
        // The banner must be loading an ad right after livePlay is set up.
        assertTrue(live.findViewById<AdView>(R.id.adView).isLoading)
    }
}
