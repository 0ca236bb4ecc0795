/*
 * Runs the whole sign-in path under Robolectric. MainActivity starts, WeChatStub answers in place
 * of the WeChat app, WXEntryActivity takes that answer, and MainActivity gets the code through
 * onNewIntent while StubServer answers HTTP. Each nextStartedActivity call removes and returns the
 * oldest intent started, so the tests read requests in the order they were made.
 */
package com.mivorix.car

import android.content.Intent
import android.webkit.CookieManager
import android.webkit.WebView
import com.mivorix.car.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StubServer
import stubs.WeChatStub

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StubServer.url

    /**
     * setup runs create, start and resume, so the login request from onCreate is already queued.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Hands WeChat's answer to WXEntryActivity; returns what it started. */
    private fun deliver(answer: Intent): Intent? {
        // create is enough, since WXEntryActivity does all its work in onCreate.
        Robolectric.buildActivity(WXEntryActivity::class.java, answer).create()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun startShowsShopAndAsksWeChatForLogin() {
        WeChatStub.install()
        val main = start().get()
        assertEquals("https://www.carshop.example", shadowOf(shadowOf(main).contentView as WebView).lastLoadedUrl)
        val req = SendAuth.Req(shadowOf(app).nextStartedActivity.extras)
        assertEquals("snsapi_userinfo", req.scope)
        // The state has to be "wechat_" followed by 32 hex digits; a valid answer must echo it
        // back.
        assertTrue(req.state, Regex("wechat_[0-9a-f]{32}").matches(req.state))
    }

    @Test
    fun withoutWeChatLoginOnlyToasts() {
        start()
        // Without WeChatStub.install no WeChat package is present, so only a toast appears and no
        // activity starts.
        assertEquals("请安装微信", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun signInThroughWeChatAndServer() {
        WeChatStub.install()
        val main = start()
        val answer = WeChatStub.answer()
        // The intent that WXEntryActivity started, carrying the code, reaches the running
        // MainActivity as a new intent.
        main.newIntent(deliver(answer)!!)
        waitUntil { loggedIn() }
        assertTrue(CookieManager.getInstance().getCookie("https://www.carshop.example").contains("session="))
        assertEquals(1, shadowOf(shadowOf(main.get()).contentView as WebView).reloadInvocations)
        assertNull("a replayed answer is denied", deliver(answer))
    }

    @Test
    fun answerWithAnotherStateIsDenied() {
        WeChatStub.install()
        start()
        // A state other than the one sent must start nothing and leave the user logged out.
        assertNull(deliver(WeChatStub.answer(state = "wechat_0")))
        assertFalse(loggedIn())
    }
}
