/*
 * Hosts the main screen, initializes Mobile Ads and runs a sort test over ten placeholder models.
 * It also drives the storage write permission. checkAndAskPermission requests it, and
 * onRequestPermissionsResult calls it again after a denial. A shared preference flag records that
 * a request was made, so a later call with no rationale shown sends the user to the app's settings
 * page.
 */
package com.jalletix.copymyapps

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

import com.google.android.gms.ads.MobileAds

class MainActivity : AppCompatActivity() {

    /**
     * Request code that onRequestPermissionsResult matches to recognise this activity's own
     * storage request.
     */
    private val PERMISSION_REQUEST = 0x1001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        MobileAds.initialize(this) {}

        //test for sort
        val list = arrayListOf<AppModel>()

        // Names run "item 1" to "item 10". The name comparator compares strings character by
        // character, so "item 10" sorts between "item 1" and "item 2".
        for (count in 1..10) {
            val model = AppModel()
            model.appName = "item $count"
            list.add(model)
        }

        val models: List<AppModel> = list
        Log.e("", "")

        val sortedList = models.sortedWith(CompareAppsByName)
        // Reversing the ascending list gives descending order, so "item 9" comes first and "item
        // 1" last.
        val sortedListDescending = models.sortedWith(CompareAppsByName).reversed()

        Log.e("", "")
    }

    fun checkAndAskPermission() {
        // Runtime permissions apply only from API 23. Below that they are granted at install, so
        // nothing is done.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
            ) {
                if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_DENIED
                ) {

                    // The rationale is true after an earlier denial without "don't ask again", so
                    // a toast explains and the request is shown again.
                    if (this.shouldShowRequestPermissionRationale(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                    ) {
                        Toast.makeText(this, "Permission required to copy files", Toast.LENGTH_LONG)
                            .show()
                        this.requestPermissions(
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            PERMISSION_REQUEST
                        )
                    } else {
                        // No explanation needed, we can request the permission.
                        val shared = PreferenceManager.getDefaultSharedPreferences(this)

                        // The rationale is false both before any request and after a permanent
                        // denial. The flag tells them apart, and once asked, the user can only
                        // grant the permission from the settings screen opened here.
                        val bAlreadyAsked = shared.getBoolean("asked_in_past", false)

                        if (bAlreadyAsked) {
                            Toast.makeText(this,"Permission required to copy files, please grant permission in settings", Toast.LENGTH_LONG).show()
                            val intent =
                                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            val uri = Uri.fromParts("package", packageName, null)
                            intent.data = uri
                            this.startActivity(intent)
                        } else {
                            this.requestPermissions(
                                arrayOf(
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                ),
                                PERMISSION_REQUEST
                            )
                            // Set right after the first request, so a later call with no rationale
                            // goes to settings instead of asking again.
                            val editor = shared.edit()
                            // commit changes
                            editor.putBoolean("asked_in_past", true).apply()
                        }
                    }
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Receive permissions result for storage; an interrupted request yields no results
        if (requestCode == PERMISSION_REQUEST && grantResults.isNotEmpty()) {
            // Only the first result is checked because exactly one permission is requested. A
            // denial re-enters checkAndAskPermission, which asks again with a rationale or opens
            // settings.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            } else {
                checkAndAskPermission()
            }
        }
    }

    fun showHomeBackButton(bShow: Boolean) {
        // The safe calls make this do nothing when the activity has no action bar.
        supportActionBar?.setHomeButtonEnabled(bShow) //for app icon, with or without caption
        supportActionBar?.setDisplayHomeAsUpEnabled(bShow) //show back button
    }
}
