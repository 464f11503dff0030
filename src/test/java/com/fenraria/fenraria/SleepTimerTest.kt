/*
 * Tests the sleep timer from the Home tools list, through the countDownTimer service, to the
 * moment it pauses playback. Time passes on the main looper's virtual clock rather than by
 * sleeping. playing starts MusicService with one song playing. set chooses a duration on the
 * SwagPoints control, taps Set and builds countDownTimer from the intent the screen started. The
 * sleepTimer preferences' "time" entry shows what the timer leaves behind.
 */
package com.fenraria.fenraria

import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.TextView
import com.dualcores.swagpoints.SwagPoints
import com.fenraria.fenraria.services.MusicService
import com.fenraria.fenraria.services.countDownTimer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SleepTimerTest {
    /**
     * Null once a finished timer has removed the entry.
     */
    private val time get() = AppHost.app.getSharedPreferences("sleepTimer", 0).getString("time", null)

    private fun playing(): MusicService {
        val service = AppHost.start()
        AppHost.addSong("Morning", "Ana", "Light", 185000)
        service.setList()
        service.playSongForMp3Cutter(0)
        service.resumeSong()
        return service
    }

    private fun set(screen: sleepTimer, millis: Int): ServiceController<countDownTimer> {
        screen.findViewById<SwagPoints>(R.id.setterSeekBar).setPoints(millis)
        screen.findViewById<Button>(R.id.setButton).performClick()
        var started: Intent
        // Skips every other started service until the countDownTimer intent is found.
        do started = shadowOf(AppHost.app).nextStartedService while (started.component!!.className != countDownTimer::class.java.name)
        return Robolectric.buildService(countDownTimer::class.java, started).create()
    }

    /**
     * Advancing the main looper's clock runs the scheduled ticks without any real waiting.
     */
    private fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun setTimerCountsDownInForegroundAndPausesPlayback() {
        val service = playing()
        val home = Robolectric.buildActivity(Home::class.java).setup().get()
        AppHost.settle()
        // Row 2 of the tools list is Sleep Timer.
        AppHost.row(home.findViewById<RecyclerView>(R.id.tools_recyclerview), 2).findViewById<Button>(R.id.tools_OpenButton).performClick()
        val screen = Robolectric.buildActivity(sleepTimer::class.java, shadowOf(home).nextStartedActivity).setup()
        val timer = set(screen.get(), 5000).get()
        assertNotNull(shadowOf(timer).lastForegroundNotification)
        pass(2)
        // After 2 of the 5 seconds, a new screen reads the running timer: it shows Cancel, and 1
        // to 3 seconds remain, which allows for tick timing.
        screen.pause().stop().destroy()
        val again = Robolectric.buildActivity(sleepTimer::class.java).setup().get()
        assertEquals("Cancel", again.findViewById<Button>(R.id.setButton).text.toString())
        assertTrue(Regex("0 min [1-3] sec").matches(again.findViewById<TextView>(R.id.countDownTextView).text))
        assertTrue(service.player!!.isPlaying)
        // Four more seconds carry past the 5 s mark, so playback stops and the service stops
        // itself.
        pass(4)
        assertFalse(service.player!!.isPlaying)
        assertTrue(shadowOf(timer).isStoppedBySelf)
        assertEquals(null, time)
    }

    @Test
    fun cancelledTimerNeitherPausesNorDisturbsTheNextOne() {
        val service = playing()
        val screen = Robolectric.buildActivity(sleepTimer::class.java).setup().get()
        val first = set(screen, 3000)
        pass(1)
        // Tapping Set again, now labelled Cancel, stops the countDownTimer service.
        screen.findViewById<Button>(R.id.setButton).performClick()
        assertEquals(countDownTimer::class.java.name, shadowOf(AppHost.app).nextStoppedService.component!!.className)
        // Only the new 10000 ms timer is running, so the player must still be playing after 3 s,
        // and the stored time is that timer's own value, 6000.
        first.destroy()
        set(screen, 10000)
        pass(3)
        assertTrue(service.player!!.isPlaying)
        assertEquals("6000", time)
    }
}
