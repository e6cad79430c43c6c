/*
 * Holds process-wide state in a companion object: the application context, preferences, device id,
 * WeChat API handle and logged-in user. onCreate fills these in before any activity runs. If a
 * token was saved earlier, it logs in again by token in a coroutine, so user can still be null for
 * a moment after start. login is the shared end point for phone and WeChat logins. The cache
 * helpers measure and empty the internal and external cache directories.
 */
package com.prirono.yundong

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.provider.Settings

import com.prirono.yundong.data.ServerResult
import com.prirono.yundong.data.User
import com.prirono.yundong.util.HttpUtil
import com.prirono.yundong.util.Preferences
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.zyyoona7.extensions.toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Set first, because SystemUtil, UIUtil and cacheDirs read it, and reading a lateinit
        // before it is assigned throws.
        context = this
        preferences = Preferences(this)
        deviceID = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        val wxAppId = getString(R.string.wx_app_id)
        wxApi = WXAPIFactory.createWXAPI(this, wxAppId, true)
        wxApi.registerApp(wxAppId)
        // 保存过token就自动登录
        preferences?.token?.let { token ->
            GlobalScope.launch(Dispatchers.Main) {
                val result = HttpUtil.loginByToken(token)
                // Only code 1 counts as success; a failed token login leaves user null and keeps
                // the saved token.
                if (result?.code == 1) {
                    MyApplication.user = result.data
                }
            }
        }
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var context: Context
        lateinit var wxApi: IWXAPI
        var user: User? = null
        var preferences: Preferences? = null
        var deviceID: String? = null
        // 系统不再向应用提供IMEI、MAC和IMSI
        var deviceImei: String? = null
        var mac: String? = null
        var deviceImsi: String? = null

        /**
         * 手机号或微信登录的结果：成功就保存用户和token，并提示结果
         */
        fun login(context: Context, result: ServerResult<User>?): Boolean {
            val loginUser = result?.data
            // A non-1 code or a missing data object both count as failure, so a success code with
            // no user still returns false.
            if (result?.code != 1 || loginUser == null) {
                context.toast(result?.msg ?: "无法获取数据，请检查网络")
                return false
            }
            user = loginUser
            // Saving the token lets onCreate log in automatically on the next start.
            preferences?.setToken(loginUser.token)
            context.toast("登录成功")
            return true
        }

        fun getCacheSize(): String {
            // Adds up the length of every file under both cache directories, at any depth.
            val size = cacheDirs().sumOf { dir -> dir.walk().filter { it.isFile }.sumOf { it.length() } }
            // Below 1 MiB the size is shown in KB, so 512000 bytes gives 500.0KB; 3145728 bytes
            // gives 3.0MB.
            return if (size < 1024 * 1024) "%.1fKB".format(size / 1024.0) else "%.1fMB".format(size / 1024.0 / 1024.0)
        }

        fun delCache() {
            // Deletes the contents but keeps the cache directories themselves; listFiles returns
            // null for an unreadable directory, which is then skipped.
            cacheDirs().forEach { dir -> dir.listFiles()?.forEach { it.deleteRecursively() } }
        }

        /**
         * externalCacheDir can be null when external storage is unavailable, and listOfNotNull
         * drops it.
         */
        private fun cacheDirs() = listOfNotNull(context.cacheDir, context.externalCacheDir)
    }
}
