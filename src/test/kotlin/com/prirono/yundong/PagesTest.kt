/*
 * Robolectric tests that drive the launcher activity through its tabs against the stub server and
 * check its behaviour. One test covers the first category, the login dialog for a signed-out user,
 * and restoring a saved token. The browse helper runs the same offline, paging, refresh and
 * server-down checks for each tab. A last test checks that tapping a row opens that video. Every
 * check waits through waitFor, which idles the main looper until its condition holds.
 */
package com.prirono.yundong

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.prirono.yundong.adapter.VideoItemRecyclerViewAdapter
import com.prirono.yundong.util.HttpUtil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PagesTest {
    /**
     * Runs before each test, but StubServer.start returns at once after its first call, so one
     * server process serves the whole run.
     */
    @Before
    fun startServer() = StubServer.start()

    private val MainActivity.list get() = findViewById<RecyclerView>(R.id.index_video_list)
    /**
     * This cast fails while the list has no adapter, which is why the waits first test
     * list.adapter with a safe call.
     */
    private val MainActivity.adapter get() = list.adapter as VideoItemRecyclerViewAdapter

    @Test
    fun startsOnTheFirstCategoryAndLogsBackInWithTheSavedToken() {
        val main = launchApp()
        waitFor { main.list.adapter?.itemCount == 10 }
        assertTrue(main.adapter.items.all { it.title.startsWith("篮球") })
        // With no user, the mine tab must open the login dialog instead of settings.
        MyApplication.user = null
        main.findViewById<TextView>(R.id.tab_mine).performClick()
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.login_by_mobile) != null)

        // Logs in through the stub to get a user and token to save, as an earlier session would
        // have done.
        val user = runBlocking { HttpUtil.loginByWx("saved") }!!.data!!
        MyApplication.preferences!!.setToken(user.token)
        // Running Application.onCreate again makes the app read the saved token, and the next line
        // waits for it to restore the same user.
        RuntimeEnvironment.getApplication().onCreate()
        waitFor { MyApplication.user == user }
        main.findViewById<TextView>(R.id.tab_mine).performClick()
        assertEquals(SettingActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    /** Opens a page offline (alert, yet it loads), scrolls to its end, refreshes, refreshes during a load, and with the server down. */
    private fun browse(tab: Int, category: String) {
        val main = launchApp()
        val network = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the stub isNetworkConnected returns false, so the page alerts
        // but still loads.
        shadowOf(network).setActiveNetworkInfo(null)
        main.findViewById<TextView>(tab).performClick()
        // The category check stops the wait from passing on the previous tab's 10 items.
        waitFor { main.list.adapter?.itemCount == 10 && main.adapter.items[0].title.startsWith(category) }
        assertEquals("网络异常，请检查", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        val first = main.adapter.items.map { it.id }

        // Binds the last of the 10 rows and then gives the list a scroll event at its end, after
        // which the next page should bring the count to 20.
        main.list.scrollToPosition(9)
        waitFor { main.list.findViewHolderForAdapterPosition(9) != null }
        main.list.smoothScrollBy(0, 1)
        main.list.stopScroll()
        waitFor { main.adapter.itemCount == 20 }
        assertTrue(main.adapter.items.all { it.title.startsWith(category) })

        val refresh = main.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
        // SwipeRefreshLayout keeps its listener in a private field, so reflection reads it to call
        // onRefresh as a pull would, with isRefreshing set as a pull shows it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        val onRefresh = listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener
        refresh.isRefreshing = true
        onRefresh.onRefresh()
        waitFor { main.adapter.itemCount == 10 && !refresh.isRefreshing }
        // A refresh replaces the 20 rows with a new first page of 10 whose ids differ from the
        // first load.
        assertTrue(main.adapter.items.map { it.id } != first)

        // A pull while a load is still running is skipped, and its spinner stops.
        val page = main.supportFragmentManager.findFragmentById(R.id.container)!!
        // Sets the fragment's private flag to fake a load in flight, and clears it again so that
        // the next refresh is not skipped.
        val loading = page.javaClass.getDeclaredField("videoIsLoading").apply { isAccessible = true }
        loading.setBoolean(page, true)
        refresh.isRefreshing = true
        onRefresh.onRefresh()
        waitFor { !refresh.isRefreshing }
        loading.setBoolean(page, false)

        // Points yundong.server at port 1 so requests fail, and restores the address even if the
        // block throws.
        StubServer.down {
            refresh.isRefreshing = true
            onRefresh.onRefresh()
            waitFor { !refresh.isRefreshing }
        }
        assertEquals("无法获取数据，请检查网络", ShadowToast.getTextOfLatestToast())
        // A failed refresh keeps the 10 rows that were already shown.
        assertEquals(10, main.adapter.itemCount)
    }

    /**
     * Each tab test runs browse with its tab id and the prefix that its titles start with.
     */
    @Test
    fun lanqiuPage() = browse(R.id.tab_lanqiu, "篮球")

    @Test
    fun dianjingPage() = browse(R.id.tab_dianjing, "电竞")

    @Test
    fun gaoxiaoPage() = browse(R.id.tab_gaoxiao, "搞笑")

    @Test
    fun meinvPage() = browse(R.id.tab_meinv, "美女")

    @Test
    fun aTapPlaysThatVideo() {
        val main = launchApp()
        main.findViewById<TextView>(R.id.tab_gaoxiao).performClick()
        // Row 3 must be bound before it can be tapped; the started intent then carries position 3.
        waitFor { main.list.findViewHolderForAdapterPosition(3) != null }
        main.list.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(3, intent.getIntExtra("position", -1))
        val video = Robolectric.buildActivity(VideoActivity::class.java, intent).setup().get()
        assertEquals(main.adapter.items[3].title, video.findViewById<TextView>(R.id.video_title).text)
        assertEquals(main.adapter.items[3].url, shadowOf(video.findViewById<VideoView>(R.id.video_view)).videoURIString)
        // Position -1 matches no item, so VideoActivity finishes during create.
        val missing = Intent(main, VideoActivity::class.java).putExtra("type", 10).putExtra("position", -1)
        assertTrue(Robolectric.buildActivity(VideoActivity::class.java, missing).create().get().isFinishing)
    }
}
