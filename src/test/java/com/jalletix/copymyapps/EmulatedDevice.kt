package com.jalletix.copymyapps

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Installs apps on Robolectric's emulated device and reads MainActivity's list as it shows. */
object EmulatedDevice {

    fun install(packageName: String, label: CharSequence, apk: File, flags: Int = 0) {
        val app = ApplicationInfo()
        app.packageName = packageName
        app.nonLocalizedLabel = label
        app.sourceDir = apk.path
        app.publicSourceDir = apk.path
        app.flags = flags
        val info = PackageInfo()
        info.packageName = packageName
        info.firstInstallTime = apk.lastModified()
        info.applicationInfo = app
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(info)
    }

    /** Starts MainActivity and waits for the collector thread to hand its list to the main looper. */
    fun start(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val loading = activity.findViewById<View>(R.id.loading)
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (loading.visibility == View.GONE) break
            Thread.sleep(25)
        }
        assertEquals(View.GONE, loading.visibility)
        return activity
    }

    fun list(activity: MainActivity): RecyclerView = activity.findViewById(R.id.listView)

    /** Binds the row at position as the list would and returns that row's view. */
    fun row(activity: MainActivity, position: Int): View {
        val list = list(activity)
        val adapter = list.adapter!!
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(position))
        adapter.bindViewHolder(holder, position)
        return holder.itemView
    }

    fun text(row: View, id: Int): String = row.findViewById<TextView>(id).text.toString()
}
