/*
 * Receives WeChat's answer. onCreate passes its intent to WeChatHelper.handleIntent with this
 * activity as the handler for onReq and onResp, and then finishes, so the page never stays open. A
 * successful auth response goes to MainActivity as the "code" extra; CLEAR_TOP with SINGLE_TOP
 * lets the running MainActivity take it in onNewIntent instead of a new instance being created.
 */
package com.mivorix.car.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.mivorix.car.MainActivity
import com.mivorix.car.api.WeChatHelper
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

// 微信回调页面：WeChat starts <package>.wxapi.WXEntryActivity with its answer
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WeChatHelper.handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp?) {
        // Cancelled or failed logins, and responses of other types, start nothing.
        if (resp is SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            startActivity(
                Intent(this, MainActivity::class.java)
                    .putExtra("code", resp.code)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
        }
    }
}
