/*
 * Tests the row buttons that copy an app's APK into the public Downloads folder; the email and
 * share buttons then also offer the copy through a chooser. It also covers the storage permission
 * path around those buttons. Each test starts with an empty Downloads folder and an installed
 * 5000-byte Notes APK, clicks a button in row 0 and idles the main looper until a toast or a
 * started activity appears. GrantRecorder lists who was granted URI access, and logged Firebase
 * events count finished copies.
 */
package com.jalletix.copymyapps

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.widget.Button
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GrantRecorder::class])
class CopyMailShareTest {

    @get:Rule
    val folder = TemporaryFolder()

    companion object {
        // One directory serves every test; installNotes empties its Downloads before each test
        // rather than making a new one.
        val storage: Path = Files.createTempDirectory("storage")
    }

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var apk: File

    @Before
    fun installNotes() {
        // The list is static, so grants from an earlier test must be cleared first.
        GrantRecorder.grantedTo.clear()
        // As on a device, the public Downloads folder lies in external storage, where FileProvider's
        // external-path looks. FileProvider keeps its roots for the run, so the folder is one for all.
        ShadowEnvironment.setExternalStorageDirectory(storage)
        ShadowEnvironment.setExternalStoragePublicDirectory(storage)
        // Removes copies left by earlier tests, so each test can expect a single file or none.
        downloads().forEach { it.delete() }
        apk = EmulatedDevice.apk(folder, "notes", 5000)
        EmulatedDevice.install("com.example.notes", "Notes", apk)
    }

    private fun downloads(): List<File> =
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles()?.toList() ?: emptyList()

    private fun startAndClick(button: Int): MainActivity {
        val activity = EmulatedDevice.start()
        // row binds a fresh holder for position 0, so the click runs the adapter's own listener
        // for the Notes row.
        EmulatedDevice.row(activity, 0).findViewById<Button>(button).performClick()
        return activity
    }

    private fun copyEventsFired() =
        ShadowLog.getLogsForTag("FirebaseInAppMessaging").count { it.msg.endsWith("file_copy_complete") }

    @Test
    fun copyWritesApkIntoDownloadsAndToastsItsPath() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        startAndClick(R.id.btnCopy)

        assertTrue(EmulatedDevice.idleUntil { ShadowToast.getTextOfLatestToast() != null })
        val copy = downloads().single()
        // The copy's name is the label followed by digits, and its bytes must match the APK's.
        assertTrue(copy.name, copy.name.matches(Regex("Notes_\\d+\\.apk")))
        assertArrayEquals(apk.readBytes(), copy.readBytes())
        assertEquals("File copied to " + copy.absolutePath, ShadowToast.getTextOfLatestToast())
        assertEquals(1, copyEventsFired())
    }

    @Test
    fun missingApkCopiesNothingAndTellsNothing() {
        // Called directly, a copy from a path with no file returns null and writes nothing.
        assertNull(Helper.copyFile(File(folder.root, "missing.apk").path, "missing.apk"))
        assertTrue(downloads().isEmpty())

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        EmulatedDevice.install("com.example.notes", "Notes", File(folder.root, "missing.apk"))
        startAndClick(R.id.btnCopy)

        // Twenty tries, about half a second, pass without any toast.
        assertFalse(EmulatedDevice.idleUntil(20) { ShadowToast.getTextOfLatestToast() != null })
        assertTrue(downloads().isEmpty())
        assertEquals(0, copyEventsFired())
    }

    /** Clicks button and checks the chooser it starts for the copied APK, and who may read it. */
    private fun sendsCopyThroughChooser(button: Int, title: String, type: String) {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Registers one handler for ACTION_SEND of this type, so exactly one target can be granted
        // the URI.
        EmulatedDevice.handle(Intent(Intent.ACTION_SEND).setType(type), "com.example.receiver")
        val activity = startAndClick(button)

        assertTrue(EmulatedDevice.idleUntil { shadowOf(activity).peekNextStartedActivity() != null })
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(title, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(type, send.type)
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT)!!.contains("Notes"))
        val copy = downloads().single()
        assertArrayEquals(apk.readBytes(), copy.readBytes())
        // The stream must be the content URI that FileProvider builds for the copy under this
        // authority.
        val uri = FileProvider.getUriForFile(app, "com.jalletix.copymyapps.provider", copy)
        assertEquals(uri, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        assertEquals(listOf("com.example.receiver"), GrantRecorder.grantedTo)
        assertEquals(1, copyEventsFired())
    }

    @Test
    fun emailSendsCopyThroughChooser() {
        sendsCopyThroughChooser(R.id.btnSendMail, "Send email...", "message/rfc822")
    }

    @Test
    fun shareSendsCopyThroughChooser() {
        sendsCopyThroughChooser(R.id.btnShare, "Send apk...", "text/plain")
    }

    @Test
    fun deniedPermissionCopiesNothingAndRequestsIt() {
        // No permission is granted in this test, so the click must request it instead of copying.
        val activity = startAndClick(R.id.btnShare)

        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
        assertTrue(downloads().isEmpty())
    }

    @Test
    fun permissionAskedBeforeOpensAppDetailsInSettings() {
        // commit() writes synchronously, so the flag is stored before the activity starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("asked_in_past", true).commit()
        val activity = startAndClick(R.id.btnCopy)

        val settings = shadowOf(activity).nextStartedActivity
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.action)
        assertEquals("package:com.jalletix.copymyapps", settings.dataString)
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun deniedResultAsksAgain() {
        val activity = EmulatedDevice.start()
        // Delivers a denial for this request code as if the user refused; the activity must
        // request again with the same code.
        activity.onRequestPermissionsResult(0x1001, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            intArrayOf(PackageManager.PERMISSION_DENIED))

        assertEquals(0x1001, shadowOf(activity).lastRequestedPermission.requestCode)
    }
}
