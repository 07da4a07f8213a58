/*
 * Checks AppModel's JSON export and how setAppIcon turns URL-safe Base64 image bytes into a bitmap
 * icon.
 */
package com.jalletix.copymyapps

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBitmapFactory
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class AppModelTest {

    @Test
    fun toJsonWritesTheFieldsThatAreSetAndLeavesOutNulls() {
        // appIcon is never set, so no icon key appears; shared is not set either, yet it is
        // written as true.
        val model = AppModel()
        model.appName = "Notes"
        model.appPackageName = "com.example.notes"
        model.setAppInstallTime("02-01-2020")
        model.isSystemApp = false

        val json = model.toJson()
        // Exactly these five keys, and no others.
        assertEquals(setOf("name", "package", "install_time", "system", "shared"), json.keys().asSequence().toSet())
        assertEquals("Notes", json.getString("name"))
        assertEquals("com.example.notes", json.getString("package"))
        assertEquals("02-01-2020", json.getString("install_time"))
        assertEquals(false, json.getBoolean("system"))
        assertEquals(true, json.getBoolean("shared"))
    }

    @Test
    fun setAppIconTakesUrlSafeBase64OfAnImageAndKeepsTheIconForOtherBytes() {
        val bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.RED)
        // A 3 by 2 all-red PNG, so width 3 and the red pixel at (1, 1) prove that the icon was
        // decoded from this image.
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val model = AppModel()

        model.setAppIcon(Base64.encodeToString(png, Base64.URL_SAFE))
        val icon = model.appIcon as BitmapDrawable
        assertEquals(3, icon.bitmap.width)
        assertEquals(Color.RED, icon.bitmap.getPixel(1, 1))

        // As on a device, bytes that are not an image decode to no bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        // Decoding yields no bitmap, so the icon decoded above must remain the very same object.
        model.setAppIcon(Base64.encodeToString("not an image".toByteArray(), Base64.URL_SAFE))
        assertSame(icon, model.appIcon)
    }
}
