/*
 * Exercises the bridge end to end in a running MainActivity whose store already has consent
 * accepted. Each test opens a page through BridgePage, posts actions, and checks the JSON answers,
 * the event scripts evaluated into that WebView, tab changes in BrowserViewModel, and activities
 * started on the shadow activity. Four tests cover the page at HOME: app info and login state,
 * native login results delivered later through NativeLoginDispatcher, the system-browser hand-off
 * and payment tabs, and the older methods on the android interface. The last test covers dotted
 * action names on the GEN host. After each test the main looper advances 400 ms so delayed work
 * runs before the next reset.
 */
package com.telvovex.MiniBrowser.bridge

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telvovex.MiniBrowser.MainActivity
import com.telvovex.MiniBrowser.TestStore
import com.telvovex.MiniBrowser.browser.MiniBrowserBridgeScript
import com.telvovex.MiniBrowser.login.NativeLoginAuthResponse
import com.telvovex.MiniBrowser.login.NativeLoginContent
import com.telvovex.MiniBrowser.login.NativeLoginDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 19-21: a page's bridge calls through NativeBridge, answered into the same page. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [RecordingShadowWebView::class])
class BridgeJobsTest {
    /**
     * Declared before the rule, so the store already holds accepted consent when the activity
     * launches.
     */
    init { TestStore.reset(true) }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val p = BridgePage(compose)

    @After fun settle() = p.idle(400)

    /**
     * Simulates the QQ login activity returning. It takes the intent the app started, checks its
     * action, and feeds back RESULT_OK with the given string extras. It then clears the start
     * queue so later nextStartedActivity checks see only new starts.
     */
    private fun qqResult(vararg extras: Pair<String, String>) {
        val started = p.activity.nextStartedActivityForResult.intent
        assertEquals("com.tencent.tauth.action.LOGIN", started.action)
        p.activity.receiveResult(started, Activity.RESULT_OK, Intent().apply { extras.forEach { putExtra(it.first, it.second) } })
        p.activity.clearNextStartedActivities()
        p.idle()
    }

    @Test
    fun partnerPageAppInfoLoginStateAccountAndLogout() {
        val web = p.open(HOME)
        val info = p.send(web, "getAppInfo")!!.getJSONObject("data")
        assertEquals(HOME, info.getString("telvovexURL"))
        assertEquals("0.1.2", info.getString("appVersion"))
        assertFalse(p.send(web, "getLoginState")!!.getJSONObject("data").getBoolean("isLoggedIn"))
        assertNull(p.send(web, "requestLogin")) // waits for the page to save an account
        // The uid is sent as the number 42 and comes back as the string "42".
        val saved = p.send(web, "saveAccount", json("uid" to 42, "sign" to "s1"))!!.getJSONObject("data")
        assertEquals("42", saved.getString("uid"))
        // The deferred requestLogin answer is found among all answers, carries the saved uid as
        // userId, and exactly one login event has been evaluated so far.
        val answered = p.answers(web).last { it.getString("action") == "requestLogin" }.getJSONObject("data")
        assertEquals("42", answered.getJSONObject("user").getString("userId"))
        assertEquals("42", payloads(p.scripts(web), "'MiniBrowserLogin'").single().getString("userId"))
        assertTrue(p.send(web, "getLoginState")!!.getJSONObject("data").getBoolean("isLoggedIn"))

        shadowOf(web).webViewClient.onPageFinished(web, HOME) // login event after the page loads
        assertTrue(p.scripts(web).contains(MiniBrowserBridgeScript.source))
        // Two login events now: one from saveAccount and one from the page finishing its load.
        assertEquals(2, payloads(p.scripts(web), "'MiniBrowserLogin'").size)

        assertFalse(p.send(web, "logout")!!.getJSONObject("data").getBoolean("isLoggedIn"))
        p.idle(150)
        // Logout is checked after 150 ms of looper time. By then there is exactly one logout
        // event, the session clears, and the active tab is home again.
        assertEquals("logout", payloads(p.scripts(web), "'MiniBrowserLogout'").single().getString("type"))
        compose.waitUntil(5_000) { p.vm.telvovexLoginSession == null }
        assertTrue(p.vm.uiState.value.activeTab.isHome)
    }

    @Test
    fun partnerPageIosLoginAnsweredByNativeResult() {
        val web = p.open(HOME)
        // No WeChat app under Robolectric: the start fails, the page gets the code and its callback.
        assertEquals("wechat_register_failed", p.send(web, "iosLogin", json("type" to "wx", "callback" to "onWx"))!!.outcome())
        assertFalse(payloads(p.scripts(web), IOS).last().getBoolean("opened"))

        val waiting = p.send(web, "iosLogin", json("type" to "qq", "callback" to "app.onQQ"))!!.getJSONObject("data")
        assertEquals("waiting_auth", waiting.getString("status"))
        // The wxState from the waiting answer is the state a native result must carry to be
        // matched to this request.
        val state = waiting.getString("wxState")
        // This result has a different state and is ignored: the successful iosLogin count stays at
        // 1, the waiting answer, since the first wx call failed.
        NativeLoginDispatcher.dispatch(NativeLoginAuthResponse("qq", 1, state = "other", message = "x"))
        p.idle()
        assertEquals(1, p.answers(web).count { it.getString("action") == "iosLogin" && it.getBoolean("success") })
        NativeLoginDispatcher.dispatch(
            NativeLoginAuthResponse("qq", 1, content = NativeLoginContent("tok", "oid"), state = state, message = "QQ授权成功"),
        )
        p.idle()
        val done = p.answers(web).last()
        assertEquals("authorized", done.getJSONObject("data").getString("status"))
        assertEquals("oid", done.getJSONObject("data").getJSONObject("content").getString("openid"))
        // The dotted callback app.onQQ is passed as the path ['app', 'onQQ'], and the script
        // carries retCode 1.
        val callback = p.scripts(web).last()
        assertTrue(callback.contains("['app', 'onQQ']") && callback.contains("\"retCode\":1"))

        // The page supplies its own state, so a result with that state and retCode 0 answers
        // qq_auth_failed.
        p.send(web, "iosLogin", json("type" to "qq", "state" to "page-state"))
        NativeLoginDispatcher.dispatch(NativeLoginAuthResponse("qq", 0, state = "page-state", message = "用户取消QQ登录"))
        p.idle()
        assertEquals("qq_auth_failed", p.answers(web).last().outcome())

        // A result that returns after a tab switch goes to the page that asked, not the one shown.
        val later = p.send(web, "iosLogin", json("type" to "qq", "callback" to "onQQ"))!!.getJSONObject("data").getString("wxState")
        p.vm.createNewTab("https://other.example/")
        val other = p.webFor("https://other.example/")
        NativeLoginDispatcher.dispatch(NativeLoginAuthResponse("qq", 1, state = later, message = "QQ授权成功"))
        p.idle()
        assertTrue(p.scripts(other).none { RESPONSE in it || IOS in it })
        assertEquals("authorized", payloads(p.scripts(web), IOS).last().getString("status"))
    }

    @Test
    fun partnerPageGoBrowserPaymentAndClosePage() {
        val web = p.open(HOME)
        val go = p.send(web, "goBrowser", json("gourl" to "https://news.example/a"))!!.getJSONObject("data")
        // The started intent's data is the requested URL.
        assertEquals("systemBrowser", go.getString("target"))
        assertEquals("https://news.example/a", p.activity.nextStartedActivity.dataString)

        val pay = p.send(web, "appWxPay", json("payurl" to PAY))!!.getJSONObject("data")
        assertEquals("wechat", pay.getString("type"))
        // With no paydomain in the request, the answer uses the requesting page's URL, which also
        // becomes the child tab's Referer header.
        assertEquals(HOME, pay.getString("paydomain"))
        val childTab = pay.getString("tabId")
        // The payment opens in a new tab, and that tab becomes the active one.
        assertEquals(childTab, p.vm.uiState.value.activeTabId)
        val child = p.webFor(PAY)
        assertEquals(HOME, shadowOf(child).lastAdditionalHttpHeaders["Referer"])

        assertEquals(childTab, p.send(child, "closePage")!!.getJSONObject("data").getString("tabId"))
        p.idle(250)
        assertFalse(p.vm.uiState.value.tabs.any { it.id == childTab })
        // openPayment with an explicit paydomain answers type web, unlike appWxPay's wechat.
        assertEquals("web", p.send(web, "openPayment", json("payurl" to PAY, "paydomain" to "https://shop.example/"))!!
            .getJSONObject("data").getString("type"))
    }

    @Test
    fun legacyWindowAndroidCalls() {
        val web = p.open(HOME)
        val android = p.bridge(web)
        // Legacy calls go straight to the interface, so the test idles before reading the scripts
        // they evaluate.
        android.weixinLogin("st1", "another-app-id")
        p.idle()
        val wx = payloads(p.scripts(web), IOS).single()
        assertEquals("wechat_register_failed", wx.getString("status")) // appid not strict: fails only at the SDK
        assertEquals("st1", wx.getString("wxState"))
        // Besides the payload, the legacy path also evaluates a loginWxCallback script last.
        assertTrue(p.scripts(web).last().contains("'loginWxCallback'"))

        android.loginQQ("onQQ")
        p.idle()
        // The response extra has ret 0, and the page's payload shows retCode 1 with the access
        // token under content.
        qqResult("response" to """{"ret":0,"openid":"oid","access_token":"tok","expires_in":7776000}""")
        val qq = payloads(p.scripts(web), IOS).last()
        assertEquals(1, qq.getInt("retCode"))
        assertEquals("tok", qq.getJSONObject("content").getString("access_token"))
        assertTrue(p.answers(web).isEmpty()) // legacy calls answer only through the callbacks

        android.startSysWeb("https://news.example/b")
        p.idle()
        assertEquals("https://news.example/b", p.activity.nextStartedActivity.dataString)
        p.vm.setTopToolbarExpanded(true)
        android.uptop("1")
        p.idle()
        // uptop with "1" leaves the toolbar collapsed after it was set expanded.
        assertFalse(p.vm.uiState.value.isTopToolbarExpanded)

        // A null second argument still opens PAY in a new active tab, with HOME as its Referer.
        android.pay2Web(PAY, null)
        p.idle()
        val child = p.webFor(PAY)
        val childTab = p.vm.uiState.value.activeTabId
        assertEquals(HOME, shadowOf(child).lastAdditionalHttpHeaders["Referer"])
        p.bridge(child).paySuccess("{}") // legacy calls are ignored on the payment site itself
        p.bridge(child).startSysWeb("https://news.example/d")
        p.bridge(child).weixinLogin("st2", null)
        p.idle()
        // None of the three calls from the payment page switched tabs, started an activity, or
        // evaluated a script.
        assertEquals(childTab, p.vm.uiState.value.activeTabId)
        assertNull(p.activity.nextStartedActivity)
        assertTrue(p.scripts(child).isEmpty())
        child.loadUrl(HOME + "paid") // the payment returns to a Telvovex page, which closes its tab
        p.bridge(child).paySuccess("{}")
        p.idle()
        assertFalse(p.vm.uiState.value.tabs.any { it.id == childTab })
    }

    @Test
    fun genericBridgeActions() {
        val web = p.open(GEN)
        val info = p.send(web, "app.getInfo")!!.getJSONObject("data")
        // On the GEN host the info carries the app name but no telvovexURL key, unlike getAppInfo
        // on HOME.
        assertEquals("黑兔浏览器", info.getString("appName"))
        assertFalse(info.has("telvovexURL"))

        assertNull(p.send(web, "auth.authorize", json("provider" to "qq"))) // answered when QQ returns
        // auth.authorize with provider qq starts the same login activity, and its deferred answer
        // reports authorized.
        qqResult("response" to """{"ret":0,"openid":"oid","access_token":"tok"}""")
        val auth = p.answers(web).last()
        assertEquals("auth.authorize" to "authorized", auth.getString("action") to auth.getJSONObject("data").getString("status"))
        // The wechat provider fails at once with the same code as iosLogin.
        assertEquals("wechat_register_failed", p.send(web, "auth.authorize", json("provider" to "wechat"))!!.outcome())

        assertEquals("ok", p.send(web, "browser.openExternal", json("url" to "https://news.example/c"))!!.outcome())
        assertEquals("https://news.example/c", p.activity.nextStartedActivity.dataString)

        // payment.open takes channel and referer from the request, and that referer becomes the
        // child WebView's Referer header.
        val pay = p.send(web, "payment.open", json("url" to PAY, "channel" to "alipay", "referer" to GEN))!!.getJSONObject("data")
        assertEquals("alipay" to GEN, pay.getString("channel") to pay.getString("referer"))
        val child = p.webFor(PAY)
        assertEquals(GEN, shadowOf(child).lastAdditionalHttpHeaders["Referer"])
        // page.close answers success at once, and the tab is gone after 250 ms more of looper
        // time.
        assertEquals("ok", p.send(child, "page.close")!!.outcome())
        p.idle(250)
        assertFalse(p.vm.uiState.value.tabs.any { it.id == pay.getString("tabId") })
    }
}
