/*
 * Keeps the login token in a private shared-preferences file; null means no token is saved.
 */
package com.prirono.yundong.util

import android.content.Context

class Preferences(context: Context) {
    private val sp = context.getSharedPreferences("yundong", Context.MODE_PRIVATE)

    val token: String?
        get() = sp.getString("token", null)

    fun setToken(token: String?) {
        // apply makes the new value readable at once and writes it to disk in the background.
        sp.edit().putString("token", token).apply()
    }
}
