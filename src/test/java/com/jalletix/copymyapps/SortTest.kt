/*
 * Checks MyAppsAdapter.sortBy on three apps whose names, sizes and install dates all differ. The
 * first argument picks the value (0 name, 1 install date, 2 size), and true or false picks
 * ascending or descending order.
 */
package com.jalletix.copymyapps

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class SortTest {

    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var activity: MainActivity

    @Before
    fun installThreeApps() {
        val day = SimpleDateFormat("dd-MM-yyyy HH:mm")
        // Each value orders the three apps differently: by size alpha, Charlie, Bravo; by date
        // Charlie, alpha, Bravo.
        for ((name, bytes, date) in listOf(
            Triple("Bravo", 3000, "02-01-2020 12:00"),
            Triple("alpha", 1000, "03-12-2019 12:00"),
            Triple("Charlie", 2000, "01-02-2019 12:00"))) {
            val apk = EmulatedDevice.apk(folder, name, bytes)
            apk.setLastModified(day.parse(date)!!.time)
            EmulatedDevice.install("com.example.$name", name, apk)
        }
        activity = EmulatedDevice.start()
    }

    @Test
    fun sortsByNameEitherWayAndKeepsOrderForOtherValues() {
        val adapter = EmulatedDevice.adapter(activity)
        // Name order ignores case, so descending puts alpha last.
        adapter.sortBy(0, false)
        assertEquals(listOf("Charlie", "Bravo", "alpha"), EmulatedDevice.names(activity))
        // Key 7 sorts by nothing, so the descending name order stays.
        adapter.sortBy(7, true)
        assertEquals(listOf("Charlie", "Bravo", "alpha"), EmulatedDevice.names(activity))
        adapter.sortBy(0, true)
        assertEquals(listOf("alpha", "Bravo", "Charlie"), EmulatedDevice.names(activity))
    }

    @Test
    fun sortsByInstallDate() {
        EmulatedDevice.adapter(activity).sortBy(1, true)
        assertEquals(listOf("Charlie", "alpha", "Bravo"), EmulatedDevice.names(activity))
    }

    @Test
    fun sortsBySize() {
        EmulatedDevice.adapter(activity).sortBy(2, true)
        // The sizes are 1000, 2000 and 3000 bytes, ascending.
        assertEquals(listOf("alpha", "Charlie", "Bravo"), EmulatedDevice.names(activity))
        EmulatedDevice.adapter(activity).sortBy(2, false)
        assertEquals(listOf("Bravo", "Charlie", "alpha"), EmulatedDevice.names(activity))
    }
}
