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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Runs the main looper until [done] holds; fails after ten seconds. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

fun loggedIn() = RuntimeEnvironment.getApplication().getSharedPreferences("auth", 0).getBoolean("isLoggedIn", false)

@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    init {
        StubServer.url
    }

    private fun login(code: String, webView: WebView): Boolean {
        val result = CoroutineScope(Dispatchers.Main).async { WeChatHelper.handleLoginResult(code, webView) }
        waitUntil { result.isCompleted }
        return runBlocking { result.await() }
    }

    @Test
    fun serverLoginSetsCookiesReloadsAndSavesLogin() {
        val webView = WebView(RuntimeEnvironment.getApplication())
        assertTrue(login("abc", webView))
        val cookies = CookieManager.getInstance().getCookie("https://www.carshop.example")
        assertTrue(cookies, Regex("session=[-0-9a-f]{36}").containsMatchIn(cookies) && "openid=o" in cookies)
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertTrue(loggedIn())
    }

    @Test
    fun failedServerLoginSetsNothing() {
        val webView = WebView(RuntimeEnvironment.getApplication())
        assertFalse(login("", webView))
        assertNull(CookieManager.getInstance().getCookie("https://www.carshop.example"))
        assertEquals(0, shadowOf(webView).reloadInvocations)
        assertFalse(loggedIn())
    }

    @Test
    fun tokenExchange() = runBlocking {
        val token = RetrofitClient.wechatApi.getWechatToken("appid", "secret", "abc")
        assertTrue(token.accessToken.isNotEmpty() && token.openid.startsWith("o"))
        assertEquals(7200, token.expiresIn)
        assertNull(RetrofitClient.wechatApi.getWechatToken("appid", "secret", "").accessToken)
    }

    @Test
    fun userInfo() = runBlocking {
        val token = RetrofitClient.wechatApi.getWechatToken("appid", "secret", "abc")
        val user = RetrofitClient.wechatApi.getWechatUserInfo(token.accessToken, token.openid)
        assertEquals(token.openid, user.openid)
        assertEquals(StubServer.url + "avatar/" + token.openid, user.avatar)
    }

    @Test
    fun alipayNeedsTheSessionCookie() = runBlocking {
        val session = RetrofitClient.apiService.wxAppLogin("abc", "applogin").body()!!.message
        val paid = RetrofitClient.apiService.alipay(StubServer.url + "alipay?order=7", session)
        assertTrue(paid.body()!!.success)
        assertTrue(paid.body()!!.message.startsWith("order 7 paid by o"))
        assertEquals(401, RetrofitClient.apiService.alipay(StubServer.url + "alipay?order=7", "session=x").code())
    }
}
