/*
 * Orders app models alphabetically by appName, ignoring case, so "apple" comes before "Zoom".
 * Non-AppModel pairs are logged and compare equal.
 */
package com.jalletix.copymyapps

import android.util.Log

class CompareAppsByName {
    companion object : Comparator<Any> {
        override fun compare(lhs: Any?, rhs: Any?): Int {
            if (lhs is AppModel && rhs is AppModel) {
                return lhs.appName.compareTo(rhs.appName, ignoreCase = true)
            } else {
                Log.e("TAG", "Different objects ")
            }
            return 0
        }
    }
}
