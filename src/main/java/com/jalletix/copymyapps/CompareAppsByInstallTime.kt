package com.jalletix.copymyapps

import android.util.Log

class CompareAppsByInstallTime {
    /**
     * Any pair that is not two AppModels compares as equal, keeping its input order.
     */
    companion object : Comparator<Any> {
        override fun compare(lhs: Any?, rhs: Any?): Int {
            if (lhs is AppModel && rhs is AppModel) {
                return lhs.appInstallTime.compareTo(rhs.appInstallTime)
            } else {
                Log.e("TAG", "Different objects ")
            }
            return 0
        }
    }
}
