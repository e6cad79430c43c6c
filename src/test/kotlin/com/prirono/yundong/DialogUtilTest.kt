/*
 * Robolectric tests that drive DialogUtil's dialogs, the login screen and WXEntryActivity against
 * a local stub server. Before each test the stub server is started and a fresh MainActivity is set
 * up. Tests click views, then check the dialog's state, the next started activity's intent, or the
 * latest toast. In this environment sendReq returns false, so WeChat buttons are expected to end
 * in the install hint. Work done in coroutines is awaited with waitFor on the expected toast or
 * state.
 */
package com.prirono.yundong

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.prirono.yundong.data.Video
import com.prirono.yundong.util.DialogUtil
import com.prirono.yundong.util.DialogWebViewClient
import com.prirono.yundong.util.HttpUtil
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.prirono.yundong.wxapi.WXEntryActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DialogUtilTest {
    private lateinit var main: MainActivity

    @Before
    fun start() {
        // The server is started before each test, and MainActivity is built anew each time.
        StubServer.start()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Lets a test press a dialog's button by id.
     */
    private fun Dialog.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Takes the next activity MainActivity started; consecutive calls return starts in click
     * order.
     */
    private fun startedActivity(): Intent = shadowOf(main).nextStartedActivity

    @Test
    fun progressDialogShowsItsTitle() {
        val dialog = DialogUtil.progressDialog(main, "加载中")
        assertEquals("加载中", dialog.findViewById<TextView>(R.id.progressText).text)
        // Without a title, the text view is hidden.
        assertEquals(View.GONE, DialogUtil.progressDialog(main).findViewById<View>(R.id.progressText).visibility)
    }

    @Test
    fun loginDialogButtons() {
        var dialog = DialogUtil.loginDialog(main)
        dialog.click(R.id.login_by_mobile)
        assertFalse(dialog.isShowing)
        // The mobile button closes the dialog and opens LoginActivity.
        assertEquals(LoginActivity::class.java.name, startedActivity().component!!.className)
        dialog = DialogUtil.loginDialog(main)
        dialog.click(R.id.login_by_wx)
        assertFalse(dialog.isShowing)
        // The WeChat button still closes the dialog; the toast shows that sendReq did not send.
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast())
        dialog = DialogUtil.loginDialog(main)
        dialog.click(R.id.cancel_button)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun agreementDialogOpensThePolicies() {
        val dialog = DialogUtil.xieyiDialog(main)
        dialog.click(R.id.fuwuxieyi)
        // Each policy link starts WebViewActivity with the matching url extra.
        assertEquals(HttpUtil.URL_FUWUXIEYI, startedActivity().getStringExtra("url"))
        dialog.click(R.id.yinsizhengce)
        assertEquals(HttpUtil.URL_YINSIZHENGCE, startedActivity().getStringExtra("url"))
        // The agreement dialog stays open through the links and closes only on ok.
        dialog.click(R.id.ok_button)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun shareDialogSharesAndDownloads() {
        // Takes a real video from the stub server, so the download has a URL to fetch.
        val video = runBlocking { HttpUtil.getVideo(8, page = 2) }!!.data[0]
        DialogUtil.shareDialog(main, "好看的视频", video).click(R.id.share_to_timeline)
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast())
        DialogUtil.shareDialog(main, "好看的视频", video).click(R.id.share_by_system)
        val chooser = startedActivity()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the ACTION_SEND intent, whose text extra must be the shared content.
        assertEquals("好看的视频", (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT))
        DialogUtil.shareDialog(main, "好看的视频", video).click(R.id.download)
        // The download finishes in a coroutine, so the test waits for the saved-path toast and
        // then checks that the file is not empty.
        waitFor { ShadowToast.getTextOfLatestToast().startsWith("已保存到") }
        assertTrue(File(ShadowToast.getTextOfLatestToast().removePrefix("已保存到")).length() > 0)
        val plain = DialogUtil.shareDialog(main, "邀请你")
        // Without a video, the video preview is hidden.
        assertEquals(View.GONE, plain.findViewById<View>(R.id.video_show).visibility)
        plain.click(R.id.cancel_button)
        assertFalse(plain.isShowing)
    }

    @Test
    fun webviewDialogLoadsKeepsWebLinksAndCloses() {
        val dialog = DialogUtil.webviewDialog(main, "http://127.0.0.1:1/page")
        val webView = dialog.findViewById<WebView>(R.id.webview)
        // Only the URL the WebView was asked to load is checked, so the page itself never needs to
        // load.
        assertEquals("http://127.0.0.1:1/page", shadowOf(webView).lastLoadedUrl)
        // Calls the chrome client directly; the dialog's title view starts empty here, so the page
        // title is shown.
        shadowOf(webView).webChromeClient!!.onReceivedTitle(webView, "页面标题")
        assertEquals("页面标题", dialog.findViewById<TextView>(R.id.title).text)
        val client = shadowOf(webView).webViewClient as DialogWebViewClient
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/"))
        // A tel link is refused by the WebView and handed to the system as an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"))
        assertEquals(Intent.ACTION_VIEW, startedActivity().action)
        // With no history, the back button closes the dialog.
        dialog.click(R.id.back)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun imageDialogClickFollowsItsType() {
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        // SHOW_LOGIN opens the login dialog, which is found as the latest dialog by its WeChat
        // button.
        DialogUtil.imageDialog(main, bitmap, DialogUtil.SHOW_LOGIN).click(R.id.image_show)
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.login_by_wx) != null)
        // OPEN_URL opens a WebView dialog on the link URL, not on the image URL.
        DialogUtil.imageDialog(main, "http://127.0.0.1:1/a.png", DialogUtil.OPEN_URL, "http://127.0.0.1:1/b").click(R.id.image_show)
        val web = ShadowDialog.getLatestDialog().findViewById<WebView>(R.id.webview)
        assertEquals("http://127.0.0.1:1/b", shadowOf(web).lastLoadedUrl)
        // NEW_USER goes straight to LoginActivity.
        DialogUtil.imageDialog(main, R.drawable.dialog_bg_wheel, DialogUtil.NEW_USER).click(R.id.image_show)
        assertEquals(LoginActivity::class.java.name, startedActivity().component!!.className)
    }

    @Test
    fun mobileLoginWithTheSmsCode() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.mobile).setText("13700000002")
        login.findViewById<View>(R.id.send_code).performClick()
        // The stub server prints the SMS, and the 6 characters after the word code are taken as
        // the code.
        val code = StubServer.printedLine("SMS to 13700000002").substringAfter("code ").take(6)
        // A leading 0 makes the code wrong, so the first login must fail with the wrong-code
        // message and leave the screen open.
        login.findViewById<EditText>(R.id.code).setText("0$code")
        login.findViewById<View>(R.id.login).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        assertFalse(login.isFinishing)
        login.findViewById<EditText>(R.id.code).setText(code)
        login.findViewById<View>(R.id.login).performClick()
        // A correct code finishes the activity, and login has stored the same token in
        // preferences.
        waitFor { login.isFinishing }
        assertEquals(MyApplication.user!!.token, MyApplication.preferences!!.token)
    }

    @Test
    fun weChatReplyLogsIn() {
        // Cleared, so the wait below can only succeed through the WeChat reply.
        MyApplication.user = null
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        // A fresh response keeps its default errCode, which onResp must accept as ERR_OK.
        entry.onResp(SendAuth.Resp().apply { code = "wx-entry" })
        waitFor { MyApplication.user != null }
        // Logging in again with the same code returns the same account, which MyApplication.user
        // must equal.
        val user = runBlocking { HttpUtil.loginByWx("wx-entry") }!!.data
        assertEquals(user, MyApplication.user)
        assertEquals(user!!.token, MyApplication.preferences!!.token)
    }
}
