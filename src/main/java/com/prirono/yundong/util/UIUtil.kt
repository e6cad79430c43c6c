/*
 * Screen size comes from the application's display metrics, and the navigation bar height from the
 * platform's resources.
 */
package com.prirono.yundong.util

import android.content.res.Resources
import com.prirono.yundong.MyApplication

object UIUtil {
    val screenWidth: Int
        get() = MyApplication.context.resources.displayMetrics.widthPixels

    val navigationBarHeight: Int
        get() = Resources.getSystem().run {
            val id = getIdentifier("navigation_bar_height", "dimen", "android")
            // An id of 0 means the platform has no such resource, and the height is then reported
            // as 0.
            if (id > 0) getDimensionPixelSize(id) else 0
        }

    fun getScreenHeight(): Int = MyApplication.context.resources.displayMetrics.heightPixels
}
