/*
 * Tests SettingActivity against the stub server. One test covers a logged-in user, the cache-size
 * display and clearing, the two web pages opened from its rows, and a logout that clears the
 * session and returns to MainActivity. The other checks that the back view closes the screen.
 */
package com.prirono.yundong

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.prirono.yundong.util.HttpUtil
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
    @Test
    fun showsClearsOpensPagesAndLogsOut() {
        StubServer.start()
        // Logs in through the stub so that the screen has a real user and token to show and then
        // clear.
        val user = runBlocking { HttpUtil.loginByWx("setting") }!!.data!!
        MyApplication.user = user
        MyApplication.preferences!!.setToken(user.token)
        // 3 × 1024 = 3072 bytes in the cache directory should show as 3072 / 1024 = "3.0KB", and
        // after clearing as "0.0KB".
        File(MyApplication.context.cacheDir, "cover.png").writeBytes(ByteArray(3 * 1024))
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        fun text(id: Int) = setting.findViewById<TextView>(id).text.toString()

        assertEquals(user.nickname, text(R.id.nickname))
        assertEquals("1.0", text(R.id.app_version))
        assertEquals("3.0KB", text(R.id.cache_size))
        setting.findViewById<View>(R.id.clear_cache).performClick()
        assertEquals("0.0KB", text(R.id.cache_size))
        assertEquals("清除成功", ShadowToast.getTextOfLatestToast())

        // Pairs each row with the URL that its WebViewActivity must load.
        for ((row, url) in listOf(R.id.yisizhengce_ll to HttpUtil.URL_YINSIZHENGCE, R.id.fuwuxieyi_ll to HttpUtil.URL_FUWUXIEYI)) {
            setting.findViewById<View>(row).performClick()
            val page = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(setting).nextStartedActivity).setup().get()
            // The WebView is the first child of the activity's content root, and its shadow
            // records the last loaded URL.
            val webView = page.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
            assertEquals(url, shadowOf(webView).lastLoadedUrl)
        }

        setting.findViewById<TextView>(R.id.btn_logout).performClick()
        assertNull(MyApplication.preferences!!.token)
        assertNull(MyApplication.user)
        val main = shadowOf(setting).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // The flag is tested as a bit mask, because other flags may also be set on the intent.
        assertTrue(main.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertTrue(setting.isFinishing)
    }

    @Test
    fun backCloses() {
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        assertFalse(setting.isFinishing)
        // The back view alone must finish the activity without starting another one.
        setting.findViewById<TextView>(R.id.video_list_back).performClick()
        assertTrue(setting.isFinishing)
    }
}
