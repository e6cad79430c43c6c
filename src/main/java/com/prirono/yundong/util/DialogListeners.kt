/*
 * Builds the click, key and WebView callbacks for DialogUtil's dialogs. Most button listeners
 * dismiss their dialog first and then act. They open the login or WebView activity, send a WeChat
 * login or share request, start the system share chooser, or download a video in a coroutine.
 * WeChat requests go through sendToWx, which shows a toast when the SDK does not send. The WebView
 * helpers keep http and https links inside the dialog and pass other schemes and downloads to the
 * system. The back key steps back through page history before closing.
 */
package com.prirono.yundong.util

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.DownloadListener
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import com.prirono.yundong.LoginActivity
import com.prirono.yundong.MyApplication
import com.prirono.yundong.R
import com.prirono.yundong.WebViewActivity
import com.prirono.yundong.data.Video
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.zyyoona7.extensions.toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

// DialogUtil 各个弹窗的按钮和 WebView 回调

private fun dismissListener(dialog: Dialog) = View.OnClickListener { dialog.dismiss() }

private fun openLoginPage(context: Context) = context.startActivity(Intent(context, LoginActivity::class.java))

private fun openWebPage(context: Context, url: String) =
    context.startActivity(Intent(context, WebViewActivity::class.java).putExtra("url", url))

private fun viewBySystem(context: Context, url: String) =
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

private fun sendToWx(context: Context, req: BaseReq) {
    // When sendReq returns false, the install-WeChat hint is shown; a true return gives no
    // feedback here.
    if (!MyApplication.wxApi.sendReq(req)) {
        context.toast("请先安装微信")
    }
}

fun loginByMobileListener(context: Context, dialog: Dialog) = View.OnClickListener {
    // The dialog is dismissed before the activity starts, so it does not stay open behind the
    // login page.
    dialog.dismiss()
    openLoginPage(context)
}

fun loginByWxListener(dialog: Dialog) = View.OnClickListener {
    dialog.dismiss()
    // The authorization result does not come back here; it arrives later in
    // WXEntryActivity.onResp.
    sendToWx(dialog.context, SendAuth.Req().apply {
        scope = "snsapi_userinfo"
        state = "yundong"
    })
}

fun loginCancelListener(dialog: Dialog) = dismissListener(dialog)

fun serviceAgreementListener(context: Context) = View.OnClickListener { openWebPage(context, HttpUtil.URL_FUWUXIEYI) }

fun privacyPolicyListener(context: Context) = View.OnClickListener { openWebPage(context, HttpUtil.URL_YINSIZHENGCE) }

fun xieyiCancelListener(dialog: Dialog) = dismissListener(dialog)

fun xieyiOkListener(context: Context, dialog: Dialog) = dismissListener(dialog)

private fun shareToWx(context: Context, content: String, dialog: Dialog, wxScene: Int) = View.OnClickListener {
    dialog.dismiss()
    sendToWx(context, SendMessageToWX.Req().apply {
        // A millisecond timestamp makes the transaction id differ from one share to the next.
        transaction = "text${System.currentTimeMillis()}"
        // The same text is used as both the message body and its description.
        message = WXMediaMessage(WXTextObject(content)).apply { description = content }
        scene = wxScene
    })
}

fun shareToWxListener(video: Video?, context: Context, content: String, dialog: Dialog) =
    shareToWx(context, content, dialog, SendMessageToWX.Req.WXSceneSession)

fun shareToTimelineListener(video: Video?, context: Context, content: String, dialog: Dialog) =
    shareToWx(context, content, dialog, SendMessageToWX.Req.WXSceneTimeline)

fun shareBySystemListener(video: Video?, context: Context, content: String, dialog: Dialog) = View.OnClickListener {
    dialog.dismiss()
    // A plain-text send is wrapped in a chooser, so the user picks the target app each time.
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, content)
    context.startActivity(Intent.createChooser(send, "分享到"))
}

fun shareDownloadListener(context: Context, video: Video?, dialog: Dialog) = View.OnClickListener {
    dialog.dismiss()
    // Without a video, the click only closes the dialog.
    video ?: return@OnClickListener
    // The download runs in a coroutine on the main dispatcher; the toast shows the saved path, or
    // the failure text when downloadVideo returns null.
    GlobalScope.launch(Dispatchers.Main) {
        val path = HttpUtil.downloadVideo(context, video.url, video.id)
        context.toast(if (path == null) "下载失败，请检查网络" else "已保存到$path")
    }
}

fun shareCancelListener(dialog: Dialog) = dismissListener(dialog)

// 返回键先在网页里后退，退不了再关闭弹窗
fun webviewKeyListener(webview: WebView) = DialogInterface.OnKeyListener { _, keyCode, event ->
    if (keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {
        // While there is history, both the key-down and the key-up are consumed, but only the up
        // goes back, so one press steps back one page.
        if (event.action == KeyEvent.ACTION_UP) webview.goBack()
        true
    } else {
        // Returning false lets the dialog's default back handling run.
        false
    }
}

fun webviewBackListener(webview: WebView, dialog: Dialog) = View.OnClickListener {
    // The on-screen back button follows the same rule as the back key.
    if (webview.canGoBack()) webview.goBack() else dialog.dismiss()
}

class DialogWebViewClient(private val context: Context, private val dialog: Dialog) : WebViewClient() {
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // Returning false lets the WebView load http and https pages itself.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return false
        }
        // 其他协议交给系统里能打开它的应用
        viewBySystem(context, url)
        // Returning true stops the WebView from trying the URL itself.
        return true
    }
}

class DialogWebChromeClient(private val context: Context, private val view: View) : WebChromeClient() {
    private val titleView = view.findViewById<TextView>(R.id.title)
    /**
     * Checked once, at construction: if the layout's title view already has text, page titles
     * never replace it.
     */
    private val titleGiven = titleView.text.isNotEmpty()

    override fun onReceivedTitle(webView: WebView, title: String?) {
        if (!titleGiven) {
            titleView.text = title
        }
    }
}

class DialogDownloadListener(private val context: Context) : DownloadListener {
    override fun onDownloadStart(url: String, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
        // Downloads are not handled in the WebView; the URL is opened with ACTION_VIEW so another
        // app can fetch it.
        viewBySystem(context, url)
    }
}

// 软键盘弹出或收起时（布局底部移动超过屏幕高度的三分之一），让有焦点的输入框留在可见区域
class DialogLayoutChangeListener(private val screenHeight: Int) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        // oldBottom is 0 on the first layout, so that pass is ignored; on a 2400 px screen the
        // bottom must move more than 800 px to count.
        if (oldBottom != 0 && Math.abs(oldBottom - bottom) > screenHeight / 3) {
            // Asks the parents to scroll until the whole focused view is visible; the rect is in
            // the view's own coordinates.
            v.findFocus()?.let { it.requestRectangleOnScreen(Rect(0, 0, it.width, it.height)) }
        }
    }
}

// 网页里以 "lashou" 调用的对象
class JavascriptForWebview(val context: Context, val webview: WebView)

fun imageClickListener(type: Int, context: Context, url: String?, dialog: Dialog) = View.OnClickListener {
    dialog.dismiss()
    /**
     * Any other type only closes the dialog.
     */
    when (type) {
        DialogUtil.SHOW_LOGIN -> DialogUtil.loginDialog(context)
        DialogUtil.OPEN_URL -> DialogUtil.webviewDialog(context, url.orEmpty())
        DialogUtil.SHOW_LOGIN_PAGE, DialogUtil.NEW_USER -> openLoginPage(context)
    }
}

/**
 * Both variants just delegate to imageClickListener, so URL and resource images react to a click
 * in the same way.
 */
fun imageUrlClickListener(type: Int, context: Context, url: String?, dialog: Dialog) =
    imageClickListener(type, context, url, dialog)

fun imageResClickListener(type: Int, context: Context, url: String?, dialog: Dialog) =
    imageClickListener(type, context, url, dialog)
