/*
 * Reads device and OS details from Build. It gets the app's version name from the package manager
 * through MyApplication.context, so versionName needs the application to be created first.
 */
package com.prirono.yundong.util

import android.os.Build
import com.prirono.yundong.MyApplication

object SystemUtil {
    val systemVersion: String
        get() = Build.VERSION.RELEASE

    val systemModel: String
        get() = Build.MODEL

    val deviceBrand: String
        get() = Build.BRAND

    val versionName: String?
        get() = MyApplication.context.run { packageManager.getPackageInfo(packageName, 0).versionName }
}
