/*
 * Tests the equalizer screen and its link to MusicService: band, virtualizer and volume controls
 * reach the playing effects and player and are saved in the equalizer preferences. Further checks
 * cover the wow preset locking the bands and giving them back, reset restoring defaults, and a new
 * MusicService reapplying saved values. ShadowHostEqualizer supplies the level range and band
 * centres the screen reads. The last test checks livePlay's wow suggestion banner, its button and
 * its return on schedule.
 */
package com.fenraria.fenraria

import android.content.Intent
import android.media.audiofx.Equalizer
import android.media.audiofx.Virtualizer
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import com.fenraria.fenraria.services.MusicService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEqualizer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Optional

/** Plays the device's five-band equalizer (Robolectric's gives 5 bands only): levels -1500..1500 mB and the band centres. */
@Implements(Equalizer::class)
class ShadowHostEqualizer : ShadowEqualizer() {
    /**
     * A 4-byte query whose int is 1 gets the level range as two shorts, and an 8-byte query whose
     * first int is 3 gets the centre of the band given by its second int.
     */
    override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> {
        val p = parameter.order(ByteOrder.nativeOrder())
        val v = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder())
        return when {
            p.limit() == 4 && p.getInt(0) == 1 -> Optional.of(v.putShort(-1500).putShort(1500).rewind())
            // Centres are in milliHertz, so 60000 shows as "60 Hz".
            p.limit() == 8 && p.getInt(0) == 3 -> Optional.of(v.putInt(intArrayOf(60000, 230000, 910000, 3600000, 14000000)[p.getInt(4)]).rewind())
            else -> super.getDefaultParameter(parameter)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHostEqualizer::class])
class EqualizerTest {
    /**
     * Reads a private field by reflection; the unchecked cast fails only where the value is used
     * as T.
     */
    private fun <T> field(o: Any, name: String): T = o.javaClass.getDeclaredField(name).also { it.isAccessible = true }.get(o) as T
    private fun bar(a: equalizer, id: Int) = a.findViewById<SeekBar>(id)
    private val prefs get() = AppHost.app.getSharedPreferences("equalizer", 0)

    @Test
    fun toolsRowOpensEqualizerWhoseControlsReachThePlayerAndAreKept() {
        val service = AppHost.start()
        val home = Robolectric.buildActivity(Home::class.java).setup().get()
        AppHost.settle()
        AppHost.row(home.findViewById<RecyclerView>(R.id.tools_recyclerview), 3).findViewById<Button>(R.id.tools_OpenButton).performClick()
        val eq = Robolectric.buildActivity(equalizer::class.java, shadowOf(home).nextStartedActivity).setup().get()
        AppHost.settle()
        val hz = listOf(R.id.band1valueInHZ, R.id.band2valueInHZ, R.id.band3valueInHZ, R.id.band4valueInHZ, R.id.band5valueInHZ)
        assertEquals(listOf("60 Hz", "230 Hz", "910 Hz", "3600 Hz", "14000 Hz"), hz.map { eq.findViewById<TextView>(it).text.toString() })
        // Bars are offset by the range's low end, so progress 1500 is level 0.
        assertEquals(1500, bar(eq, R.id.band1).progress)

        // Progress 1800 sets band index 1 to 1800 - 1500 = 300 mB, virtualizer progress is the
        // strength itself, and volume progress 40 gives 0.4.
        bar(eq, R.id.band2).progress = 1800
        bar(eq, R.id.virtualizerValue).progress = 600
        bar(eq, R.id.LeftVolumeValue).progress = 40
        assertEquals(300.toShort(), eq.eq!!.getBandLevel(1))
        assertEquals(600.toShort(), eq.vr!!.roundedStrength)
        assertEquals(0.4f, shadowOf(service.player).leftVolume)
        assertEquals(listOf("300", "600", "40"), listOf("band2", "Virtulizer", "leftVolume").map { prefs.getString(it, null) })

        // Turning wow on saves wow_status "1", disables the band bars and applies its own levels,
        // e.g. band index 2 at 500.
        eq.findViewById<View>(R.id.wowEffectIcon).performClick()
        assertEquals("1", prefs.getString("wow_status", null))
        assertFalse(bar(eq, R.id.band1).isEnabled)
        assertEquals(500.toShort(), eq.eq!!.getBandLevel(2))
        // Turning it off re-enables the bars, with band 3 back at progress 1500, level 0.
        eq.findViewById<View>(R.id.wowEffectIcon).performClick()
        assertTrue(bar(eq, R.id.band1).isEnabled)
        assertEquals(1500, bar(eq, R.id.band3).progress)

        bar(eq, R.id.band4).progress = 1000
        // Reset sets virtualizer 0, right volume 100 and band 4 back to level 0 (progress 1500).
        eq.findViewById<View>(R.id.resetTextLink).performClick()
        assertEquals(listOf(0, 100, 1500), listOf(R.id.virtualizerValue, R.id.RightVolumeValue, R.id.band4).map { bar(eq, it).progress })

        // Values written straight to the preferences are applied by a newly created MusicService:
        // band index 4 at -700 and virtualizer 300.
        prefs.edit().putString("band5", "-700").putString("Virtulizer", "300").commit()
        val next = Robolectric.buildService(MusicService::class.java).create().get()
        assertEquals((-700).toShort(), field<Equalizer>(next, "eq").getBandLevel(4))
        assertEquals(300.toShort(), field<Virtualizer>(next, "vr").roundedStrength)
    }

    @Test
    fun reopenedWithWowOnAppliesItsLevelsAndAnEarlyResetDoesNotCrash() {
        AppHost.start()
        prefs.edit().putString("wow_status", "1").commit()
        val eq = Robolectric.buildActivity(equalizer::class.java).create().get()
        eq.findViewById<View>(R.id.resetTextLink).performClick() // before the service connects
        AppHost.settle()
        // With wow saved as on, the screen applies virtualizer 800 and band index 2 at 500 once
        // the service connects, and keeps the bars disabled.
        assertEquals(800.toShort(), eq.vr!!.roundedStrength)
        assertEquals(500.toShort(), eq.eq!!.getBandLevel(2))
        assertFalse(bar(eq, R.id.band1).isEnabled)
    }

    @Test
    fun virtualizersAreEnabled() {
        val service = AppHost.start()
        val eq = Robolectric.buildActivity(equalizer::class.java).setup().get()
        AppHost.settle()
        // Both the screen's and the service's virtualizers are enabled once the screen is
        // connected.
        assertTrue(eq.vr!!.enabled)
        assertTrue(field<Virtualizer>(service, "vr").enabled)
    }

    @Test
    fun wowSuggestionShowsOnItsScheduleOpensEqualizerAndHides() {
        AppHost.start()
        AppHost.addSong("Morning", "Ana", "Light", 185000)
        // Each call creates a new livePlay at position 0, so the banner's schedule is checked on
        // every open.
        val open = { Robolectric.buildActivity(livePlay::class.java, Intent(AppHost.app, livePlay::class.java).putExtra("position", "0")).create().get() }
        val live = open()
        val banner = live.findViewById<View>(R.id.wow_effect_suggestion_layout)
        assertEquals(View.VISIBLE, banner.visibility)
        live.findViewById<Button>(R.id.openEqualizerButton).performClick()
        assertEquals(equalizer::class.java.name, shadowOf(live).nextStartedActivity.component!!.className)
        live.findViewById<View>(R.id.cancel_icon).performClick()
        assertEquals(View.GONE, banner.visibility)

        // Once cancelled, the banner stays hidden when livePlay opens again.
        assertEquals(View.GONE, open().findViewById<View>(R.id.wow_effect_suggestion_layout).visibility)
        // two days pass
        val suggestion = AppHost.app.getSharedPreferences("wow_effect_suggestion", 0)
        // A check_2_time just before now makes the next showing due.
        suggestion.edit().putString("check_2_time", (System.currentTimeMillis() - 1).toString()).commit()
        assertEquals(View.VISIBLE, open().findViewById<View>(R.id.wow_effect_suggestion_layout).visibility)
    }
}
