/*
 * Checks the update bell on Home against a version document in Firestore. The test marks the app
 * as already installed in the firstInstaller preferences, writes App_update/update, and then calls
 * bell(). bell() builds a new Home and settles background work, so the bell matches the document
 * as last written. A higher version shows the bell, whose click opens update_available and from
 * there the store page; an equal version hides it.
 */
package com.fenraria.fenraria

import android.content.Context
import android.view.View
import android.widget.TextView
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private fun bell(): View {
        val home = Robolectric.buildActivity(Home::class.java).setup().get()
        AppHost.settle()
        return home.findViewById(R.id.notification_bell_icon)
    }

    @Test
    fun higherVersionShowsTheBellThatOpensTheStore() {
        AppHost.start()
        AppHost.app.getSharedPreferences("firstInstaller", Context.MODE_PRIVATE).edit().putString("firstInstall", "1").commit()
        val update = FirebaseFirestore.getInstance().collection("App_update").document("update")
        update.set(hashMapOf<String, Any>("version" to "1.1"))
        val bell = bell()
        assertEquals(View.VISIBLE, bell.visibility)
        bell.performClick()
        val screen = AppHost.openNext(update_available::class.java)
        assertEquals("Version : 1.1", screen.findViewById<TextView>(R.id.versionCode).text.toString())
        screen.findViewById<View>(R.id.updateButton).performClick()
        assertEquals("https://play.google.com/store/apps/details?id=com.fenraria.fenraria", shadowOf(AppHost.app).nextStartedActivity.dataString)
        update.set(hashMapOf<String, Any>("version" to "1.0"))
        // 1.0 equals the installed version, so the freshly built Home hides the bell.
        assertEquals(View.GONE, bell().visibility)
        update.set(hashMapOf<String, Any>("version" to "1.0.1")) // compared part by part with the installed 1.0
        assertEquals(View.VISIBLE, bell().visibility)
    }
}
