/*
 * Orders app models by the byte length of the file at appPath, smallest first. File.length() gives
 * 0 for a missing path, so such apps sort first.
 */
package com.jalletix.copymyapps

import android.util.Log

import java.io.File

class CompareAppsBySize {

    companion object : Comparator<Any> {

        override fun compare(lhs: Any?, rhs: Any?): Int {
            if (lhs is AppModel && rhs is AppModel) {
                return File(lhs.appPath).length().compareTo(File(rhs.appPath).length())
            } else {
                Log.e("TAG", "Different objects ")
            }
            return 0
        }
    }
}
