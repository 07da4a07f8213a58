/*
 * Checks what MainActivity lists from the emulated package manager: which apps appear, in what
 * order, and how size and install date show. It also checks that results arriving after the screen
 * is destroyed do not crash it.
 */
package com.jalletix.copymyapps

import android.content.pm.ApplicationInfo
import android.text.SpannableString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun startsWithBothFragmentsAndListsUserAppsByName() {
        val zulu = EmulatedDevice.apk(folder, "zulu", 2048)
        // EmulatedDevice uses the file's last-modified time as the install time, which fixes the
        // date that row 3 shows.
        zulu.setLastModified(SimpleDateFormat("dd-MM-yyyy HH:mm").parse("02-01-2020 12:00")!!.time)
        EmulatedDevice.install("com.example.zulu", "Zulu", zulu)
        EmulatedDevice.install("com.example.alpha", "alpha", EmulatedDevice.apk(folder, "alpha", 3 * 1048576 + 1))
        EmulatedDevice.install("com.example.beta", "Beta", EmulatedDevice.apk(folder, "beta", 1048576))
        // No file lies behind this path, yet the app must still be listed, with a size of 0 KB.
        EmulatedDevice.install("com.example.gone", "Gone", File(folder.root, "missing.apk"))
        // FLAG_SYSTEM keeps this app out of the list.
        EmulatedDevice.install("com.example.system", "System", EmulatedDevice.apk(folder, "system", 10), ApplicationInfo.FLAG_SYSTEM)

        val activity = EmulatedDevice.start()
        val fragments = activity.supportFragmentManager.fragments
        assertTrue(fragments.any { it is TopFragment && it.isAdded })
        assertTrue(fragments.any { it is MainFragment && it.isAdded })

        // The order ignores case, which puts alpha before Beta.
        assertEquals(listOf("alpha", "Beta", "Gone", "Zulu"), EmulatedDevice.names(activity))
        val sizes = (0 until 4).map { EmulatedDevice.text(EmulatedDevice.row(activity, it), R.id.appSize) }
        // Worked sizes: 3 * 1048576 + 1 bytes shows as 3 MB, exactly 1048576 bytes stays 1024 KB,
        // 2048 bytes is 2 KB, and the missing file is 0 KB.
        assertEquals(listOf("3 MB", "1024 KB", "0 KB", "2 KB"), sizes)
        assertEquals("02-01-2020", EmulatedDevice.text(EmulatedDevice.row(activity, 3), R.id.appDate))
    }

    @Test
    fun listsAppWhoseLabelIsNotAString() {
        // A styled label that is not a plain String must still be listed as its text.
        EmulatedDevice.install("com.example.styled", SpannableString("Styled"), EmulatedDevice.apk(folder, "styled", 10))

        assertEquals(listOf("Styled"), EmulatedDevice.names(EmulatedDevice.start()))
    }

    @Test
    fun workThatEndsAfterTheScreenIsGoneDoesNotCrash() {
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        val activity = EmulatedDevice.start(controller)
        val fragment = EmulatedDevice.mainFragment(activity)
        val adapter = EmulatedDevice.adapter(activity)
        // The fragment and adapter are held from before destroy, so results can be delivered to a
        // screen that is gone.
        controller.pause().stop().destroy()

        // Background work ends as the user leaves or rotates the screen.
        fragment.onAppsCollected(arrayListOf(AppModel().apply { appName = "late" }))
        assertTrue(EmulatedDevice.idleUntil { adapter.itemCount == 1 })
        fragment.onCopyComplete(AppModel(), "late.apk")
    }
}
