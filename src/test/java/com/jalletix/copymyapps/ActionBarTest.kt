/*
 * Drives MainActivity's action bar on the emulated device: the search box filtering the list, the
 * home button that search brings up and that collapses it again, and the rate and about menu
 * items. Each test starts the activity through EmulatedDevice, finds the SearchView in the
 * window's view tree, then reads what the list shows or what the activity started.
 */
package com.jalletix.copymyapps

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.SearchView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActionBarTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Searches depth-first in child order. The return inside forEach leaves searchView itself
     * because forEach is inline, so the first SearchView found wins. Null means the tree holds
     * none.
     */
    private fun searchView(view: View): SearchView? {
        if (view is SearchView) return view
        if (view is ViewGroup) (0 until view.childCount).forEach { searchView(view.getChildAt(it))?.let { found -> return found } }
        return null
    }

    /**
     * Infix and binds tighter than !=, so this reads (displayOptions and DISPLAY_HOME_AS_UP) != 0.
     */
    private fun homeShown(activity: MainActivity) =
        activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0

    @Test
    fun searchKeepsRowsHoldingTheTextWhateverItsCase() {
        for (name in listOf("Alpha", "alpine", "Beta")) {
            EmulatedDevice.install("com.example.$name", name, EmulatedDevice.apk(folder, name, 10))
        }
        val activity = EmulatedDevice.start()
        val search = searchView(activity.window.decorView)!!

        // The mixed-case "aLP" keeps both Alpha and alpine and drops Beta; the empty query then
        // brings all three back.
        search.setQuery("aLP", false)
        assertEquals(listOf("Alpha", "alpine"), EmulatedDevice.names(activity))
        search.setQuery("", false)
        assertEquals(listOf("Alpha", "alpine", "Beta"), EmulatedDevice.names(activity))
    }

    @Test
    fun focusInSearchShowsHomeButtonAndHomeCollapsesSearch() {
        val activity = EmulatedDevice.start()
        val search = searchView(activity.window.decorView)!!
        assertTrue(search.isIconified)

        // Clicking the collapsed icon expands the box and must turn on home-as-up; the home click
        // below must undo both.
        search.findViewById<View>(androidx.appcompat.R.id.search_button).performClick()
        assertTrue(homeShown(activity))

        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(search.isIconified)
        assertTrue(!homeShown(activity))
    }

    @Test
    fun rateOpensStoreAppOrElseItsWebPage() {
        val activity = EmulatedDevice.start()
        shadowOf(activity).clickMenuItem(R.id.action_rate)
        assertEquals("market://details?id=com.jalletix.copymyapps", shadowOf(activity).nextStartedActivity.dataString)

        val web = "http://play.google.com/store/apps/details?id=com.jalletix.copymyapps"
        EmulatedDevice.handle(Intent(Intent.ACTION_VIEW, Uri.parse(web)), "com.example.browser")
        // From here Robolectric only starts an activity that a handler resolves. The market link
        // has none, so the app must fall back to the web page the browser handles.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        shadowOf(activity).clickMenuItem(R.id.action_rate)
        assertEquals(web, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun aboutOpensMakersStorePage() {
        val activity = EmulatedDevice.start()
        shadowOf(activity).clickMenuItem(R.id.action_about)
        assertEquals("https://play.google.com/store/apps/dev?id=1234567890123456789",
            shadowOf(activity).nextStartedActivity.dataString)
    }
}
