package com.jalletix.copymyapps

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The app's start on Robolectric, kept out of the plain test run by its name:
 * `mvn -q test -Dtest=StartApp -Dapps=FOLDER`. Installs one app for each file in FOLDER, launches
 * MainActivity and prints each row of its list: name, size and install date.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val files = File(System.getProperty("apps")).listFiles()!!.filter { it.isFile }
        files.forEachIndexed { i, file -> EmulatedDevice.install("app.installed.n$i", file.nameWithoutExtension, file) }
        val activity = EmulatedDevice.start()
        for (position in 0 until EmulatedDevice.list(activity).adapter!!.itemCount) {
            val row = EmulatedDevice.row(activity, position)
            println(listOf(R.id.textAppName, R.id.appSize, R.id.appDate).joinToString("  |  ") { EmulatedDevice.text(row, it) })
        }
    }
}
