/*
 * Logs a user in by phone number. One button asks the server to send an SMS code for the typed
 * number, and the other submits the number and the code. Each request runs in a coroutine on the
 * main dispatcher. The login result goes through MyApplication.login, which stores the user and
 * the token, and the screen closes only when that call returns true.
 */
package com.prirono.yundong

import android.os.Bundle
import android.view.View
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

import com.prirono.yundong.util.HttpUtil
import com.zyyoona7.extensions.toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 手机号登录
 */
class LoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val mobile = findViewById<EditText>(R.id.mobile)
        val code = findViewById<EditText>(R.id.code)

        findViewById<View>(R.id.send_code).setOnClickListener {
            GlobalScope.launch(Dispatchers.Main) {
                val result = HttpUtil.sendCode(mobile.text.toString(), MyApplication.deviceID.orEmpty())
                // Shows the server's msg whether or not sending worked; a null result falls back
                // to the network error text.
                toast(result?.msg ?: "无法获取数据，请检查网络")
            }
        }

        findViewById<View>(R.id.login).setOnClickListener {
            GlobalScope.launch(Dispatchers.Main) {
                val result = HttpUtil.loginByMobile(mobile.text.toString(), code.text.toString(), 0)
                if (MyApplication.login(this@LoginActivity, result)) {
                    finish()
                }
            }
        }
    }
}
