/*
 * Opens Play Store pages and copies files into the public Downloads directory. Each store method
 * tries an intent and, if no activity can handle it, catches ActivityNotFoundException and starts
 * a web URL instead. copyFile copies a source path to a named file under Downloads through
 * FileChannels and reports the destination path, or null when nothing was copied.
 */
package com.jalletix.copymyapps

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel

object Helper {

    fun gotoPlayStore(context: Context) {
        val appPackageName = context.getPackageName() // getPackageName() from Context or Activity object
        // The market: scheme is handled only by an installed store app, so the catch below falls
        // back to the web page in a browser.
        val uri = Uri.parse("market://details?id=" + appPackageName)
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)

        try {
            // The flag is needed because the context may not be an Activity, and starting an
            // activity from a non-Activity context requires a new task.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)
                )
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    /**
     * Opens the developer's store page over https in whatever app handles the link, with the same
     * URI used again in the fallback.
     */
    fun gotoPlayStoreHome(context: Context) {
        val uri = Uri.parse("https://play.google.com/store/apps/dev?id=1234567890123456789")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)

        try {
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/dev?id=1234567890123456789")
                )
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    /**
     * src is a full source path and dst is a file name inside Downloads. Both must be non-null or
     * !! throws. Returns the absolute destination path on success, and null when the source is
     * missing or the copy throws.
     */
    fun copyFile(src: String?, dst: String?): String? {
        val downloadsDir: File =
            Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS
            )
        val fileDest = File(downloadsDir, dst!!)
        val fileSrc = File(src!!)

        var copied = false

        if(fileSrc.exists()) {

            if (!fileDest.exists()) {
                try {
                    // A createNewFile failure is only printed, because FileOutputStream below
                    // tries to create the file anyway.
                    fileDest.createNewFile()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            var source: FileChannel? = null
            var destination: FileChannel? = null

            try {

                source = FileInputStream(fileSrc).channel
                // Opening a FileOutputStream truncates any existing file, so a file of the same
                // name in Downloads is overwritten.
                destination = FileOutputStream(fileDest).channel
                if(destination != null && source != null) {
                    // Transfers up to source.size() bytes into the destination starting at
                    // position 0. copied becomes true only if this call returns without throwing.
                    destination.transferFrom(source, 0, source.size())
                    copied = true
                }

            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                // Each channel is closed in its own try, so a failure closing the source still
                // lets the destination close.
                try {
                    source?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                try {
                    destination?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        return if(copied) fileDest.absolutePath else null
    }
}
