/*
 * Exercises the server-facing jobs against StubServer: the login that sets cookies and the saved
 * flag, the WeChat token and user-info calls, and the Alipay call that needs a session cookie.
 * server is declared before api, so StubServer is already running when RetrofitClient is first
 * touched. waitUntil and loggedIn are top-level so that SignInTest shares them.
 */
package com.mivorix.car

import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import com.mivorix.car.api.WeChatHelper
import com.mivorix.car.http.RetrofitClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Runs the main looper until [done] holds; fails after ten seconds. */
fun waitUntil(done: () -> Boolean) {
    // Under Robolectric the main looper runs its queued tasks only when idled, so coroutines on
    // Dispatchers.Main move on only while this loop spins; the sleep gives HTTP work on other
    // threads time to finish.
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        // check throws IllegalStateException, which fails the calling test.
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/**
 * Reads the same "auth" flag that MainActivity checks at start; mode 0 is MODE_PRIVATE.
 */
fun loggedIn() = RuntimeEnvironment.getApplication().getSharedPreferences("auth", 0).getBoolean("isLoggedIn", false)

@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    private val server = StubServer.url
    private val api = RetrofitClient.wechatApi

    private fun login(code: String, webView: WebView): Boolean {
        // await is called only after the job has completed, because the test runs on the main
        // looper's thread and blocking there first could keep the job from ever running.
        val result = CoroutineScope(Dispatchers.Main).async { WeChatHelper.handleLoginResult(code, webView) }
        waitUntil { result.isCompleted }
        return runBlocking { result.await() }
    }

    @Test
    fun serverLoginSetsCookiesOnlyOnSuccess() {
        val webView = WebView(RuntimeEnvironment.getApplication())
        // With an empty code StubServer gives no openid, so the login must fail and leave no
        // cookie, no reload and no flag.
        assertFalse(login("", webView))
        assertNull(CookieManager.getInstance().getCookie("https://www.carshop.example"))
        assertEquals(0, shadowOf(webView).reloadInvocations)
        assertFalse(loggedIn())

        // StubServer maps any non-empty code to an openid made of "o" and a hex hash, hence the
        // "openid=o" check.
        assertTrue(login("abc", webView))
        val cookies = CookieManager.getInstance().getCookie("https://www.carshop.example")
        assertTrue(cookies, "session=" in cookies && "openid=o" in cookies)
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertTrue(loggedIn())
    }

    @Test
    fun tokenExchangeAndUserInfo() = runBlocking {
        val token = api.getWechatToken("appid", "secret", "abc")
        assertEquals(7200, token.expiresIn)
        val user = api.getWechatUserInfo(token.accessToken, token.openid)
        assertEquals(token.openid, user.openid)
        // StubServer builds headimgurl from its own url and the openid; the test requires the
        // client to expose that field as avatar.
        assertEquals(server + "avatar/" + token.openid, user.avatar)
        // An empty code gets WeChat's error body, which has no access_token.
        assertNull(api.getWechatToken("appid", "secret", "").accessToken)
    }

    @Test
    fun alipayNeedsTheSessionCookie() = runBlocking {
        // A successful WXAppLogin returns "session=<id>" as its message, which is then given to
        // alipay.
        val session = RetrofitClient.apiService.wxAppLogin("abc", "applogin").body()!!.message
        val paid = RetrofitClient.apiService.alipay(server + "alipay?order=7", session).body()!!
        assertTrue(paid.success && paid.message.startsWith("order 7 paid by o"))
        // A session id that StubServer never issued must get 401.
        assertEquals(401, RetrofitClient.apiService.alipay(server + "alipay?order=7", "session=x").code())
    }
}
