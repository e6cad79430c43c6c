/*
 * Builds Android Dialogs for a progress spinner, login choices, agreement confirmation, sharing,
 * an embedded web page and image popups. Each builder inflates a layout, attaches click handlers
 * built from listener factory calls, gives the window a transparent background, and sizes it from
 * UIUtil screen metrics. The login, agreement, share and webview builders call show() before
 * changing width, so the window already exists when its size is set. The progress and image
 * builders return a dialog that is not yet shown, so the caller must call show().
 */
package com.prirono.yundong.util

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.prirono.yundong.R
import com.prirono.yundong.data.Video
import com.prirono.yundong.view.GlideApp

object DialogUtil {

    /**
     * All four codes are distinct and positive, so any of them passed as an imageDialog type would
     * pass its type > 0 check.
     */
    const val SHOW_LOGIN = 0x01
    const val OPEN_URL = 0x02
    const val SHOW_LOGIN_PAGE = 0x03
    const val NEW_USER = 0x04

    /**
     * Not cancelable by default, so the back key will not close it unless cancelable is true. The
     * caller must show and dismiss it.
     */
    fun progressDialog(
        context: Context,
        title: String? = null,
        cancelable: Boolean = false
    ): Dialog {
        val dialog = Dialog(context)
        val inflate = LayoutInflater.from(context).inflate(R.layout.dialog_progress, null)
        // Only null hides the text view. An empty title still leaves an empty, visible text view.
        if (title == null) {
            inflate.findViewById<TextView>(R.id.progressText).visibility = View.GONE
        } else {
            inflate.findViewById<TextView>(R.id.progressText).text = title
        }
        dialog.setContentView(inflate)
        dialog.setCancelable(cancelable)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    /**
     * Each button's listener receives this same dialog instance along with the handler for its
     * login route.
     */
    fun loginDialog(context: Context): Dialog {
        val dialog = Dialog(context)
        val inflate = LayoutInflater.from(context).inflate(R.layout.dialog_login, null)
        dialog.setContentView(inflate)
        inflate.findViewById<ImageView>(R.id.login_by_mobile).setOnClickListener(loginByMobileListener(context, dialog))
        inflate.findViewById<ImageView>(R.id.login_by_wx).setOnClickListener(loginByWxListener(dialog))
        inflate.findViewById<TextView>(R.id.cancel_button).setOnClickListener(loginCancelListener(dialog))
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        dialog.window?.run {
            attributes = attributes.apply {
                // Width is 70% of screenWidth, so 1080 px gives 756. If screenWidth is null, the
                // !! throws NullPointerException after show() has already run, leaving the dialog
                // on screen.
                this.width = (UIUtil.screenWidth?.times(0.7))?.toInt()!!
            }
        }
        return dialog
    }

    /**
     * Has the same show-then-resize shape as loginDialog. The two document images open their own
     * listeners, and only the cancel and ok listeners receive the dialog.
     */
    fun xieyiDialog(context: Context): Dialog {
        val dialog = Dialog(context)
        val inflate = LayoutInflater.from(context).inflate(R.layout.dialog_xieyi, null)
        dialog.setContentView(inflate)
        inflate.findViewById<ImageView>(R.id.fuwuxieyi).setOnClickListener(serviceAgreementListener(context))
        inflate.findViewById<ImageView>(R.id.yinsizhengce).setOnClickListener(privacyPolicyListener(context))
        inflate.findViewById<TextView>(R.id.cancel_button).setOnClickListener(xieyiCancelListener(dialog))
        inflate.findViewById<TextView>(R.id.ok_button).setOnClickListener(xieyiOkListener(context, dialog))
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        dialog.window?.run {
            attributes = attributes.apply {
                this.width = (UIUtil.screenWidth?.times(0.7))?.toInt()!!
            }
        }
        return dialog
    }

    /**
     * Whether video is present changes both position and content. With a video the sheet is lifted
     * by the navigation bar height. Without one the video_show row is hidden. Every share listener
     * receives video, which may be null.
     */
    fun shareDialog(context: Context, content: String, video: Video? = null): Dialog {
        val dialog = Dialog(context)
        val inflate = LayoutInflater.from(context).inflate(R.layout.dialog_share, null)
        dialog.setContentView(inflate)
        // The nullable cast skips the margin when the inflated root has no params. A params object
        // of any other type throws ClassCastException.
        if (video != null) { // 是视频就将弹窗提到导航栏之上
            (inflate.layoutParams as FrameLayout.LayoutParams?)?.bottomMargin = UIUtil.navigationBarHeight
        }
        inflate.findViewById<LinearLayout>(R.id.share_to_wx).setOnClickListener(shareToWxListener(video, context, content, dialog))
        inflate.findViewById<LinearLayout>(R.id.share_to_timeline).setOnClickListener(
            shareToTimelineListener(
                video,
                context,
                content,
                dialog
            )
        )
        inflate.findViewById<LinearLayout>(R.id.share_by_system).setOnClickListener(
            shareBySystemListener(
                video,
                context,
                content,
                dialog
            )
        )
        inflate.findViewById<LinearLayout>(R.id.download).setOnClickListener(shareDownloadListener(context, video, dialog))
        if (video == null) {
            inflate.findViewById<LinearLayout>(R.id.video_show).visibility = View.GONE
        }
        inflate.findViewById<TextView>(R.id.cancel_button).setOnClickListener(shareCancelListener(dialog))
        // Gravity is set before show() so the sheet opens at the bottom. Width is applied
        // afterwards.
        dialog.window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.BOTTOM)
        }
        dialog.show()
        dialog.window?.run {
            attributes = attributes.apply {
                // Takes 95% of screen width, so 1080 px gives 1026. A null screenWidth throws
                // here, as in loginDialog.
                this.width = (UIUtil.screenWidth?.times(0.95))?.toInt()!!
            }
        }
        return dialog
    }

    /**
     * Opens a bottom sheet holding a WebView. It spans full width and 70% of screen height,
     * resizes for the soft keyboard, and lets page scripts call into the app through a JavaScript
     * bridge.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun webviewDialog(
        context: Context,
        url: String,
        title: String = "",
        isVideo: Boolean = true
    ): Dialog {
        val dialog = Dialog(context)
        val inflate = LayoutInflater.from(context).inflate(R.layout.dialog_webview, null)
        dialog.setContentView(inflate)
        if (isVideo) { // 是视频就将弹窗提到导航栏之上
            (inflate.layoutParams as FrameLayout.LayoutParams?)?.bottomMargin = UIUtil.navigationBarHeight
        }
        val webview = inflate.findViewById<WebView>(R.id.webview)
        inflate.findViewById<TextView>(R.id.title).text = title
        dialog.setOnKeyListener(webviewKeyListener(webview))
        webview.settings.run {

            javaScriptEnabled = true

            useWideViewPort = true
            loadWithOverviewMode = true

            //隐藏缩放按钮
            setDisplayZoomControls(false)

            // mixedContentMode exists only from API 21. Compatibility mode lets an HTTPS page load
            // some HTTP subresources.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }


        }

        // Registered before loadUrl because interfaces added to a WebView only become visible to
        // pages loaded afterwards. Scripts reach the object as window.lashou.
        webview.addJavascriptInterface(JavascriptForWebview(context, webview), "lashou")
        // This switch is process-wide, so it affects every WebView in the app. It is on only when
        // the installed build is marked debuggable.
        WebView.setWebContentsDebuggingEnabled(context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
        webview.loadUrl(url)

        webview.webViewClient = DialogWebViewClient(context, dialog)

        webview.webChromeClient = DialogWebChromeClient(context, inflate)

        webview.setDownloadListener(DialogDownloadListener(context))
        inflate.findViewById<View>(R.id.back).setOnClickListener(webviewBackListener(webview, dialog))

        // Read once and shared by the layout listener and the window height, so both use the same
        // number. For example, 2340 px gives a 1638 px dialog.
        val screenHeight = UIUtil.getScreenHeight()
        inflate.addOnLayoutChangeListener(DialogLayoutChangeListener(screenHeight))
        dialog.window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.BOTTOM)
        }
        dialog.show()
        dialog.window?.run {
            attributes = attributes.apply {
                this.width = WindowManager.LayoutParams.MATCH_PARENT
                this.height = (screenHeight.times(0.7)).toInt()
                this.gravity = Gravity.BOTTOM
            }
        }
        dialog.window?.run {
            // ADJUST_RESIZE shrinks the window when the keyboard opens so page inputs near the
            // bottom stay visible.
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        return dialog
    }

    /**
     * There are three overloads that differ only in the image source. A Bitmap is set directly,
     * while a String URL or Int resource is loaded through Glide with a placeholder. Each overload
     * uses its own click-listener factory but shares the same sizing.
     */
    fun imageDialog(
        context: Context,
        image: Bitmap,
        type: Int = 0,
        url: String? = null
    ): Dialog {
        val dialog = Dialog(context)
        val inflate = LayoutInflater.from(context).inflate(R.layout.dialog_image, null)
        inflate.findViewById<ImageView>(R.id.image_show).setImageBitmap(image)
        // The default type of 0, or any negative type, leaves the image with no click handler, so
        // tapping it does nothing. The dialog still closes on an outside touch or the back key.
        if (type > 0) {
            inflate.findViewById<ImageView>(R.id.image_show).setOnClickListener(imageClickListener(type, context, url, dialog))
        }
        dialog.setContentView(inflate)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // These attributes are set before any show(), unlike loginDialog. A null screenWidth
        // throws here before the dialog is returned.
        dialog.window?.run {
            attributes = attributes.apply {
                this.width = (UIUtil.screenWidth?.times(0.9))?.toInt()!!
            }
        }
        return dialog
    }

    fun imageDialog(
        context: Context,
        imgUrl: String?,
        type: Int = 0,
        url: String? = null
    ): Dialog {
        val dialog = Dialog(context)
        val inflate = LayoutInflater.from(context).inflate(R.layout.dialog_image, null)
        val imageView: ImageView = inflate.findViewById(R.id.image_show)
        // Glide loads asynchronously and shows dialog_bg_wheel until the image arrives, so the
        // dialog can be shown before loading finishes.
        GlideApp.with(context).load(imgUrl).placeholder(R.drawable.dialog_bg_wheel).into(imageView)
        if (type > 0) {
            inflate.findViewById<ImageView>(R.id.image_show).setOnClickListener(imageUrlClickListener(type, context, url, dialog))
        }
        dialog.setContentView(inflate)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.run {
            attributes = attributes.apply {
                this.width = (UIUtil.screenWidth?.times(0.9))?.toInt()!!
            }
        }
        return dialog
    }

    /**
     * Because imgUrl defaults to 0 and the other overloads have no default image, a call such as
     * imageDialog(context) resolves to this overload.
     */
    fun imageDialog(
        context: Context,
        imgUrl: Int = 0,
        type: Int = 0,
        url: String? = null
    ): Dialog {
        val dialog = Dialog(context)
        val inflate = LayoutInflater.from(context).inflate(R.layout.dialog_image, null)
        val imageView: ImageView = inflate.findViewById(R.id.image_show)
        GlideApp.with(context).load(imgUrl).placeholder(R.drawable.dialog_bg_wheel).into(imageView)
        if (type > 0) {
            // The click handler comes from imageResClickListener rather than the Bitmap or URL
            // variants, but it gets the same type, url and dialog.
            inflate.findViewById<ImageView>(R.id.image_show).setOnClickListener(imageResClickListener(type, context, url, dialog))
        }
        dialog.setContentView(inflate)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.run {
            attributes = attributes.apply {
                this.width = (UIUtil.screenWidth?.times(0.9))?.toInt()!!
            }
        }
        return dialog
    }
}
