/*
 * Shows the shop page in a WebView that fills the screen and, unless the "auth" preferences hold a
 * true "isLoggedIn", asks WeChat for a login at once. The code that comes back arrives later
 * through onNewIntent. It is handed, with the same WebView, to WeChatHelper on a main-thread scope
 * that onDestroy cancels.
 */
package com.mivorix.car

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import com.mivorix.car.api.WeChatHelper
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

// 主页面：商城WebView，未登录时发起微信登录
class MainActivity : Activity() {
    /**
     * MainScope runs on the main thread, so handleLoginResult can use the WebView; a login still
     * running when the activity is destroyed is cancelled.
     */
    private val scope = MainScope()
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        setContentView(webView)
        webView.loadUrl("https://www.carshop.example")

        WeChatHelper.init(this)
        if (!getSharedPreferences("auth", MODE_PRIVATE).getBoolean("isLoggedIn", false)) {
            WeChatHelper.login(this)
        }
    }

    // WXEntryActivity brings this Activity back with the code of a successful login
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val code = intent.getStringExtra("code") ?: return
        scope.launch { WeChatHelper.handleLoginResult(code, webView) }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
