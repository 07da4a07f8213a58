package com.jalletix.copymyapps

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertTrue
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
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
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packageManager.installPackage(info)
        packageManager.setApplicationIcon(packageName, ColorDrawable(Color.BLUE))
    }

    /** Installs an activity of packageName that takes intent. */
    fun handle(intent: Intent, packageName: String) {
        val handler = ResolveInfo()
        handler.activityInfo = ActivityInfo()
        handler.activityInfo.packageName = packageName
        handler.activityInfo.name = "$packageName.Handler"
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(intent, handler)
    }

    /** Writes a file of the given size to stand for an app's APK. */
    fun apk(folder: TemporaryFolder, name: String, bytes: Int): File {
        val file = folder.newFile("$name.apk")
        file.writeBytes(ByteArray(bytes) { it.toByte() })
        return file
    }

    /** Runs the main looper until done holds, while background threads work; 25 ms a try. */
    fun idleUntil(tries: Int = 200, done: () -> Boolean): Boolean {
        for (i in 0 until tries) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(25)
        }
        return false
    }

    /** Starts MainActivity and waits for the collector thread to hand its list to the main looper. */
    fun start(controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java)): MainActivity {
        val activity = controller.setup().get()
        val loading = activity.findViewById<View>(R.id.loading)
        assertTrue(idleUntil { loading.visibility == View.GONE })
        return activity
    }

    fun mainFragment(activity: MainActivity) =
        activity.supportFragmentManager.fragments.first { it is MainFragment } as MainFragment

    fun adapter(activity: MainActivity): MyAppsAdapter = list(activity).adapter as MyAppsAdapter

    /** The names that the list shows, in order. */
    fun names(activity: MainActivity): List<String> =
        (0 until adapter(activity).itemCount).map { text(row(activity, it), R.id.textAppName) }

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
