/*
 * Launches the app from its manifest entry against the stub server, waits until the list has rows,
 * then prints the text of every TextView in the window. Its single test asserts nothing and only
 * reports what the first screen shows.
 */
package com.prirono.yundong

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app as Android does, against stubs/server.py, and prints what its first screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        StubServer.start()
        val activity = launchApp()
        val list = activity.findViewById<RecyclerView>(R.id.index_video_list)
        waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        // A 100000-pixel height lets the RecyclerView bind far more rows than its default size
        // would hold, so their texts appear in the output.
        list.layout(0, 0, list.width, 100000)
        // Walks the view tree depth-first and collects the text of each TextView, skipping all
        // other leaf views.
        fun texts(view: View): List<String> = when (view) {
            is TextView -> listOf(view.text.toString())
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
        println("${activity.localClassName} shows: ${texts(activity.window.decorView).joinToString(" | ")}")
    }
}
