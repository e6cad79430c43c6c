// Stand-in for com.zyyoona7.extensions, which no registry reached here serves: only the members that the app calls.
package com.zyyoona7.extensions

import android.content.Context
import android.net.ConnectivityManager
import android.widget.Toast
import androidx.fragment.app.Fragment

fun Fragment.isNetworkConnected(): Boolean =
    (context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)?.activeNetworkInfo?.isConnected == true

val Fragment.isNetworkConnected: Boolean
    @JvmName("networkConnected") get() = isNetworkConnected()

fun Context.toast(text: CharSequence) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
