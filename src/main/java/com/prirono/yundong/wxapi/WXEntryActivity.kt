/*
 * Receives WeChat's replies. onCreate passes the incoming intent to the SDK, which calls back into
 * onResp. A successful authorization reply carries a code, which is exchanged for a user through
 * MyApplication.login. The activity finishes after handling a reply, and also when the SDK does
 * not accept the intent.
 */
package com.prirono.yundong.wxapi

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.prirono.yundong.MyApplication
import com.prirono.yundong.util.HttpUtil
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 接收微信的回调：授权登录成功后用code登录
 */
class WXEntryActivity : AppCompatActivity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!MyApplication.wxApi.handleIntent(intent, this)) {
            finish()
        }
    }

    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp?) {
        if (resp is SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            GlobalScope.launch(Dispatchers.Main) {
                // finish runs whether or not login worked; a failure shows its own toast inside
                // login.
                MyApplication.login(this@WXEntryActivity, HttpUtil.loginByWx(resp.code))
                finish()
            }
        } else {
            finish()
        }
    }
}
