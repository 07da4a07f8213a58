/*
 * Replaces Robolectric's grantUriPermission with one that grants nothing and only records the
 * target package.
 */
package com.jalletix.copymyapps

import android.net.Uri
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl

/** Robolectric's context with each grantUriPermission recorded by the package it names. */
@Implements(className = ShadowContextImpl.CLASS_NAME)
class GrantRecorder : ShadowContextImpl() {

    companion object {
        /**
         * This list is static and shared, so each test clears it first.
         */
        val grantedTo = mutableListOf<String>()
    }

    @Implementation
    protected fun grantUriPermission(toPackage: String, uri: Uri, modeFlags: Int) {
        grantedTo.add(toPackage)
    }
}
