/*
 * Checks that a theme picked on the Colortheme screen reaches screens built after it. A fresh
 * Colortheme is used for each choice, first the Dracula button and then image row 6, and each
 * press starts Home. The Home, sleepTimer and equalizer activities built later all show the
 * choice, so it is kept outside the activity that made it. Colour themes are checked by comparing
 * ColorDrawable colours with the app's dracula_dark_color, and image themes by the resource id
 * each background was loaded from.
 */
package com.fenraria.fenraria

import android.graphics.drawable.ColorDrawable
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    /**
     * Casts the background to ColorDrawable, so a view painted with an image fails here with a
     * ClassCastException rather than a wrong colour.
     */
    private fun color(v: View) = (v.background as ColorDrawable).color
    /**
     * Reads the resource id that Robolectric recorded when the background drawable was created,
     * which is what the image theme assertions compare.
     */
    private fun image(v: View) = shadowOf(v.background).createdFromResId

    @Test
    fun chosenThemeRestartsHomeAndPaintsScreens() {
        AppHost.start()
        val dark = AppHost.app.getColor(R.color.dracula_dark_color)
        val themes = Robolectric.buildActivity(Colortheme::class.java).setup().get()
        themes.findViewById<Button>(R.id.draculaThemeSetButton).performClick()
        val home = Robolectric.buildActivity(Home::class.java, shadowOf(themes).nextStartedActivity).setup().get()
        assertEquals(listOf(dark, dark), listOf(R.id.homeSubMainLayout, R.id.Hometoolbar).map { color(home.findViewById(it)) })
        // each icon's ripple calls back to that icon, so each press draws
        listOf(R.id.tracks_icon_layout, R.id.album_icon_layout, R.id.artist_icon_layout).forEach { assertSame(home.findViewById<View>(it), home.findViewById<View>(it).background.callback) }
        assertEquals(dark, color(Robolectric.buildActivity(sleepTimer::class.java).setup().get().findViewById(R.id.sleepTimerLayout)))

        val again = Robolectric.buildActivity(Colortheme::class.java).setup().get()
        // Index 6 is the seventh row of the image list, and the asserts below expect it to give
        // image_theme_7.
        AppHost.row(again.findViewById<RecyclerView>(R.id.imageTheme_recyclerview), 6).performClick()
        assertEquals(Home::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        val eq = Robolectric.buildActivity(equalizer::class.java).setup().get()
        assertEquals(R.drawable.image_theme_7, image(eq.findViewById(R.id.equalizerSubMainLayout)))
        assertEquals(R.drawable.image_theme_7, image(Robolectric.buildActivity(sleepTimer::class.java).setup().get().findViewById(R.id.sleepTimerLayout)))
    }
}
