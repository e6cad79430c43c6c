package com.prirono.yundong

import android.os.Looper
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs stubs/server.py once for all tests and points the app at it through yundong.server. */
object StubServer {
    private val printed = mutableListOf<String>()
    lateinit var address: String

    fun start() {
        if (::address.isInitialized) return
        val port = ServerSocket(0).use { it.localPort }
        val process = ProcessBuilder("python3", "stubs/server.py", "$port").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val output = process.inputStream.bufferedReader()
        output.readLine()
        thread(isDaemon = true) { output.forEachLine { synchronized(printed) { printed += it } } }
        address = "http://127.0.0.1:$port/"
        System.setProperty("yundong.server", address)
    }

    /** The first line that the server printed after it started and that holds [text]. */
    fun printedLine(text: String): String {
        waitFor { synchronized(printed) { printed.any { text in it } } }
        return synchronized(printed) { printed.first { text in it } }
    }

    /** Runs [block] with the server out of reach. */
    fun down(block: () -> Unit) {
        System.setProperty("yundong.server", "http://127.0.0.1:1/")
        try {
            block()
        } finally {
            System.setProperty("yundong.server", address)
        }
    }
}

/** Lets the background requests and the main looper run until [done] holds. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) fail("timed out")
        Thread.sleep(20)
    }
}

/** Starts the app's launcher activity as Android does, from the manifest's MAIN/LAUNCHER entry. */
fun launchApp(): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val launcher = Class.forName(launch.component!!.className) as Class<MainActivity>
    return Robolectric.buildActivity(launcher, launch).setup().get()
}
