/*
 * Orders app models by install date, parsing each appInstallTime string with the model's timestamp
 * format. Any pair where either side is not an AppModel is logged and compares as equal.
 */
package com.jalletix.copymyapps

import android.util.Log
import java.text.SimpleDateFormat

class CompareAppsByInstallTime {
    companion object : Comparator<Any> {
        override fun compare(lhs: Any?, rhs: Any?): Int {
            if (lhs is AppModel && rhs is AppModel) {
                // The strings are dd-MM-yyyy, so the dates they stand for are compared.
                val format = SimpleDateFormat(AppModel.TIMESTAMP_FORMAT)
                return format.parse(lhs.appInstallTime)!!.compareTo(format.parse(rhs.appInstallTime))
            } else {
                Log.e("TAG", "Different objects ")
            }
            // Returning 0 for mixed types keeps such pairs in place during a stable sort.
            return 0
        }
    }
}
