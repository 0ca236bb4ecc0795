/*
 * Runs WeChat OAuth login and hands the resulting session to a WebView. `login` sends an auth
 * request tagged with a random state. `handleIntent` checks the returned state before passing the
 * response to the caller's handler. `handleLoginResult` then exchanges the code with the backend,
 * copies the returned cookies into the WebView and records the login in shared preferences. `init`
 * must be called first.
 */
package com.mivorix.car.api

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Toast
import com.mivorix.car.http.RetrofitClient
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.security.SecureRandom

object WeChatHelper {
    private lateinit var api: IWXAPI
    private val secureRandom = SecureRandom()

    /**
     * Holds the state of the one outstanding auth request. `login` sets it, and the first SendAuth
     * response clears it, so a repeated response, or one with no prior login, is rejected.
     */
    @Volatile
    private var pendingState: String? = null

    /**
     * Turns 16 random bytes into 32 lowercase hex characters after the prefix, so byte 0x0a
     * becomes "0a" and the result is 39 characters long.
     */
    private fun newState(): String {
        val bytes = ByteArray(16)
        secureRandom.nextBytes(bytes)
        return "wechat_" + bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * The lateinit api is only assigned here, so calling login or handleIntent before init throws
     * UninitializedPropertyAccessException.
     */
    fun init(context: Context) {
        api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true)
        api.registerApp("YOUR_WECHAT_APP_ID")
    }

    fun login(activity: Activity) {
        if (!api.isWXAppInstalled) {
            Toast.makeText(activity, "请安装微信", Toast.LENGTH_SHORT).show()
            return
        }

        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        val state = newState()
        // The state is stored before sendReq, so it is already in place when the response arrives.
        pendingState = state
        req.state = state
        api.sendReq(req)
    }


    fun handleLoginSuccess(context: Context) {
        context.getSharedPreferences("auth", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("isLoggedIn", true)
            .apply()
    }

    fun handleIntent(intent: Intent, handler: IWXAPIEventHandler) {
        api.handleIntent(intent, object : IWXAPIEventHandler {
            override fun onReq(req: BaseReq?) {
                handler.onReq(req)
            }

            override fun onResp(resp: BaseResp?) {
                if (resp is SendAuth.Resp) {
                    // Clearing the state on read lets each state match once. On a mismatch the
                    // code is dropped and the error is set to ERR_AUTH_DENIED, so the handler sees
                    // a denial. Other response types pass through unchanged.
                    val expected = pendingState
                    pendingState = null
                    if (expected == null || resp.state != expected) {
                        Log.e("WeChatHelper", "Auth response state mismatch")
                        resp.code = null
                        resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED
                    }
                }
                handler.onResp(resp)
            }
        })
    }

    /**
     * Returns true only when the body's message is non-empty, and returns false on any exception.
     * With a null webView it still returns true, but stores neither cookies nor the login flag.
     */
    suspend fun handleLoginResult(code: String, webView: WebView?) : Boolean {
        try {
            val response = withContext(Dispatchers.IO) {
                RetrofitClient.apiService.wxAppLogin(code = code, state = "applogin")
            }

            val message = response.body()?.message

            // The message goes first, followed by each Set-Cookie header value. All of them are
            // written as cookies for the same domain.
            val cookies = mutableListOf<String>().apply {
                if (message != null) this.add(message)
                addAll(response.headers().values("Set-Cookie"))
            }

            if (message.isNullOrEmpty()){
                return false
            }

            withContext(Dispatchers.Main) {
                webView?.let { syncCookiesToWebView(cookies, it) }
                webView?.context?.let { handleLoginSuccess(it) }
            }
            return true

        } catch (e: Exception) {
            Log.e("WeChatHelper", "Login failed", e)
        }
        return false
    }
    // 综合Cookie同步方法
    private suspend fun syncCookiesToWebView(cookies: List<String>, webView: WebView) {
        withContext(Dispatchers.Main) {
            val cookieManager = CookieManager.getInstance()
            val domain = "https://www.carshop.example"

            // 阶段1：全局配置
            cookieManager.setAcceptCookie(true)
            cookieManager.setAcceptThirdPartyCookies(webView, true)

            // 阶段2：设置Cookie
            Log.d("CookieSync", "Cookie set successfully:" + cookies.size)
            // Each setCookie result is only logged, so a failed cookie does not change the outcome
            // of handleLoginResult.
            cookies.forEach { cookie ->
                cookieManager.setCookie(domain, cookie.trim()) { success ->
                    if (success) {
                        Log.d("CookieSync", "Cookie set successfully")
                    } else {
                        Log.e("CookieSync", "Failed to set cookie")
                    }
                }
            }

            // 阶段3：强制持久化
            cookieManager.flush()


            // Reloading after flush makes the page load with the newly set cookies.
            webView.reload()
        }
    }
}
