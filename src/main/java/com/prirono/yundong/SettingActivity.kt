/*
 * Builds a settings screen that shows the user's nickname, the app version and the cache size, all
 * read from shared app state. Taps clear the cache, open the policy pages in WebViewActivity, go
 * back, or log out. Logout clears the token and user in MyApplication, wipes WebView cookies and
 * returns to MainActivity.
 */
package com.prirono.yundong

import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.prirono.yundong.util.HttpUtil
import com.prirono.yundong.util.SystemUtil

class SettingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        val yinsizhengce = findViewById<View>(R.id.yisizhengce_ll)
        val fuwuxieyi = findViewById<View>(R.id.fuwuxieyi_ll)

        // 用户昵称
        val nickname = findViewById<TextView>(R.id.nickname)
        // 从MyApplication获取用户信息
        val user = MyApplication.user
        // The user is null when nobody is logged in, and the nickname then shows as empty.
        nickname.text = user?.nickname

        // APP版本
        val appVersion = findViewById<TextView>(R.id.app_version)
        appVersion.text = SystemUtil.versionName

        // 缓存大小
        val cacheSize = findViewById<TextView>(R.id.cache_size)
        cacheSize.text = MyApplication.getCacheSize()

        // 清除缓存
        val clearCache = findViewById<LinearLayout>(R.id.clear_cache)
        clearCache.setOnClickListener {
            MyApplication.delCache()
            Toast.makeText(this, "清除成功", Toast.LENGTH_SHORT).show()
            // The label is recalculated after delCache; without it the old size would stay on
            // screen.
            cacheSize.text = MyApplication.getCacheSize() // 重新计算并显示缓存大小
        }

        // 隐私政策
        yinsizhengce?.setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            val bundle = Bundle()
            // The two policy rows differ only in the URL passed under the "url" extra.
            bundle.putString("url", HttpUtil.URL_YINSIZHENGCE)
            intent.putExtras(bundle)
            startActivity(intent)
        }

        // 服务条款
        fuwuxieyi?.setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            val bundle = Bundle()
            bundle.putString("url", HttpUtil.URL_FUWUXIEYI)
            intent.putExtras(bundle)
            startActivity(intent)
        }

        // 字体
        val typeface: Typeface = Typeface.createFromAsset(assets, "fonts/iconfont.ttf")

        // 返回按钮
        val videoListBack = findViewById<TextView>(R.id.video_list_back)
        // The code point only displays as an icon because the icon font is applied on the next
        // line.
        videoListBack.text = "\ue618"
        videoListBack.typeface = typeface
        videoListBack.setOnClickListener {
            finish()
        }

        // 退出
        val btnLogout = findViewById<TextView>(R.id.btn_logout)
        btnLogout.setOnClickListener {
            // 清除用户和token信息
            MyApplication.preferences?.setToken(null)
            MyApplication.user = null
            // 清除WebView的Cookie
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().removeAllCookie()
            } else {
                val cookieManager = CookieManager.getInstance()
                cookieManager.removeAllCookies(ValueCallback<Boolean> {
                    // 删除结果无需处理
                })
            }

            // 提示用户操作完成
            Toast.makeText(this, "操作成功", Toast.LENGTH_SHORT).show()

            // 跳转到MainActivity
            val intent = Intent(this, MainActivity::class.java)
            // CLEAR_TOP removes any activities above an existing MainActivity, and finish() also
            // closes this screen.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            finish()
        }
    }
}
