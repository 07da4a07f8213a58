package com.jalletix.copymyapps

import android.content.pm.ApplicationInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val folder = TemporaryFolder()

    private fun apk(name: String, bytes: Int): File {
        val file = folder.newFile("$name.apk")
        file.writeBytes(ByteArray(bytes))
        return file
    }

    @Test
    fun startsWithBothFragmentsAndListsUserAppsByName() {
        EmulatedDevice.install("com.example.zulu", "Zulu", apk("zulu", 2048))
        EmulatedDevice.install("com.example.alpha", "alpha", apk("alpha", 10))
        EmulatedDevice.install("com.example.system", "System", apk("system", 10), ApplicationInfo.FLAG_SYSTEM)

        val activity = EmulatedDevice.start()
        val fragments = activity.supportFragmentManager.fragments
        assertTrue(fragments.any { it is TopFragment && it.isAdded })
        assertTrue(fragments.any { it is MainFragment && it.isAdded })

        assertEquals(2, EmulatedDevice.list(activity).adapter!!.itemCount)
        assertEquals("alpha", EmulatedDevice.text(EmulatedDevice.row(activity, 0), R.id.textAppName))
        assertEquals("Zulu", EmulatedDevice.text(EmulatedDevice.row(activity, 1), R.id.textAppName))
    }
}
