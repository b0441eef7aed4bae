/*
 * Drives the web bridge through p, a BridgePage over the compose rule, sending each request with a
 * page URL and optionally a tab id, then checking the outcome code of the answer. The tests fix
 * which origins may use which action names, how broken envelopes and payloads are answered, how
 * callback names are filtered before they reach a script, and which tabs a bridge may close. The
 * store is reset with consent accepted before the rule launches MainActivity.
 */
package com.telvovex.MiniBrowser.bridge

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telvovex.MiniBrowser.MainActivity
import com.telvovex.MiniBrowser.TestStore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The rules under jobs 19-21, through BrowserViewModel.handleBridgeMessage as NativeBridge calls it. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [RecordingShadowWebView::class])
class BridgeRulesTest {
    /**
     * Runs before the compose field below is initialised, so the activity starts against a store
     * with consent accepted.
     */
    init { TestStore.reset(true) }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val p = BridgePage(compose)

    @After fun settle() = p.idle(400)

    /**
     * Outcome code of a request from url with no tab given; url may be null to model a page with
     * no origin.
     */
    private fun code(url: String?, action: String, data: JSONObject = JSONObject()) = p.ask(url, action, data).outcome()

    @Test
    fun accessFollowsUrlAndAction() {
        p.open(HOME)
        // Legacy undotted names accept the home host in any letter case and with a path or query,
        // plus the brand and partner hosts over https.
        for (url in listOf(HOME + "a?b=1", "HTTPS://Home-Portal.EXAMPLE/", "https://www.brand-home.example/", "https://partner-site.example/")) {
            assertEquals(url, "ok", code(url, "getAppInfo"))
        }
        // Rejected: no or empty origin, plain http, hosts that only contain or extend an allowed
        // name, a subdomain of the generic bridge host, and text that is no URL.
        for (url in listOf(
            null, "", "http://m.home-portal.example/", "https://evilhome-portal.example/", "https://m.home-portal.example.evil.test/",
            "http://www.brand-home.example/", "https://other.example/", "https://app.bridge-host.example/", "not a url",
        )) {
            assertEquals("$url", "forbidden", code(url, "getAppInfo"))
        }
        // Dotted names are open to GEN alone. The home origin asking for one gets
        // unsupported_action rather than forbidden, so its origin passed and only the name failed.
        assertEquals("ok", code(GEN, "app.getInfo"))
        assertEquals("forbidden", code("http://bridge-host.example/", "app.getInfo"))
        assertEquals("forbidden", code("https://other.example/", "app.getInfo"))
        assertEquals("forbidden", code("https://bridge-host.example.evil.test/", "app.getInfo"))
        assertEquals("unsupported_action", code(HOME, "app.getInfo"))
        assertEquals("forbidden", code("https://other.example/", "closePage"))
        assertEquals("forbidden", code("https://other.example/", "page.close"))
    }

    @Test
    fun malformedEnvelopesAndUnknownActions() {
        p.open(HOME)
        for (url in listOf(HOME, GEN, "https://other.example/")) {
            // Every broken envelope is answered as bad_request with action unknown and a null
            // requestId, even from an origin that would be forbidden, so parsing comes before the
            // origin check.
            for (raw in listOf("not json", "[]", "{}", """{"action":"  "}""", """{"action":null}""", """{"action":{}}""")) {
                val answer = p.askRaw(url, raw)
                assertEquals(raw, "bad_request", answer.outcome())
                assertEquals("unknown", answer.getString("action"))
                assertTrue(answer.isNull("requestId"))
            }
        }
        // The action name is trimmed, and a numeric requestId comes back as the string 7.
        val unknown = p.askRaw(HOME, """{"action":" nope ","requestId":7}""")
        assertEquals(listOf("unsupported_action", "nope", "7"), listOf(unknown.outcome(), unknown.getString("action"), unknown.getString("requestId")))
        // A data value that is not an object does not stop getAppInfo.
        assertEquals("ok", p.askRaw(HOME, """{"action":"getAppInfo","data":"x"}""").outcome())
        // Unlike the home origin, GEN gets forbidden rather than unsupported_action for an unknown
        // undotted name.
        assertEquals("forbidden", p.askRaw(GEN, """{"action":"nope"}""").outcome())
    }

    @Test
    fun payloadRejections() {
        p.open(HOME)
        val rejected = listOf(
            "saveAccount" to json("uid" to "1"), "saveAccount" to json("uid" to " ", "sign" to "s"),
            "iosLogin" to json("type" to "weibo"), "iosLogin" to JSONObject(),
            "goBrowser" to json("gourl" to "javascript:alert(1)"), "goBrowser" to json("url" to "https://news.example/"),
            "goBrowser" to json("gourl" to "https://"), "openPay" to json("payurl" to "file:///sdcard/a"),
            "openPayment" to json("url" to PAY), "appAliPay" to json("payurl" to "intent://pay#Intent;end"),
        )
        for ((action, data) in rejected) assertEquals("$action $data", "bad_request", code(HOME, action, data))
        for ((action, data) in listOf(
            "auth.authorize" to json("provider" to "weibo"), "auth.authorize" to JSONObject(),
            "payment.open" to json("url" to "ftp://pay.example/"), "payment.open" to json("payurl" to PAY),
            "browser.openExternal" to json("url" to "mailto:a@b.example"), "browser.openExternal" to JSONObject(),
        )) assertEquals("$action $data", "bad_request", code(GEN, action, data))
        // A mismatched app id gives a provider-specific code, and the legacy call reads both appid
        // and appId.
        assertEquals("qq_appid_mismatch", code(HOME, "iosLogin", json("type" to "qq", "appid" to "other")))
        assertEquals("wechat_appid_mismatch", code(HOME, "iosLogin", json("type" to "wx", "appId" to "other")))
        assertEquals("qq_appid_mismatch", code(GEN, "auth.authorize", json("provider" to "qq", "appId" to "other")))
        // None of the rejections above started an activity.
        assertNull(p.activity.nextStartedActivity)

        // A referer off the bridge hosts is dropped; a missing paydomain becomes the page's origin.
        assertTrue(p.ask(GEN, "payment.open", json("url" to PAY, "referer" to "https://evil.example/")).getJSONObject("data").isNull("referer"))
        assertEquals("https://www.brand-home.example:8443/",
            p.ask("https://www.brand-home.example:8443/x?y", "openPay", json("payurl" to PAY)).getJSONObject("data").getString("paydomain"))
    }

    @Test
    fun callbackNamesAreSanitised() {
        val web = p.open(HOME)
        // The name is trimmed and split on dots into a quoted array, and the whole name also
        // serves as the CustomEvent type.
        p.ask(HOME, "iosLogin", json("type" to "wx", "callback" to " app.on_Login.\$cb "))
        val script = p.scripts(web).last()
        assertTrue(script.contains("['app', 'on_Login', '\$cb']") && script.contains("new CustomEvent('app.on_Login.\$cb'"))
        // Quotes, empty segments, a trailing dot, a leading digit, a space, brackets and an empty
        // name all fail, and each fails the login with one answer script only.
        for (bad in listOf("x');alert(1);//", "a..b", "a.", "1abc", "a b", "a['b']", "")) {
            val before = p.scripts(web).size
            assertEquals(bad, "wechat_register_failed", code(HOME, "iosLogin", json("type" to "wx", "callback" to bad)))
            assertEquals(bad, 1, p.scripts(web).size - before) // the answer only; no callback script
        }
        p.bridge(web).loginQQ("cb');alert(1);//")
        p.idle()
        assertNull(p.activity.nextStartedActivityForResult) // an unsafe legacy callback starts no login
    }

    @Test
    fun onlyPaymentTabsOpenedByABridgeMayClose() {
        p.open(HOME)
        val homeTab = p.vm.uiState.value.activeTabId
        // child comes from legacy openPay and generic from payment.open called by GEN in the home
        // tab; each answer carries the new tab id.
        val child = p.ask(HOME, "openPay", json("payurl" to PAY)).getJSONObject("data").getString("tabId")
        val generic = p.ask(GEN, "payment.open", json("url" to PAY), tab = homeTab).getJSONObject("data").getString("tabId")
        // The home tab was not opened by a bridge, so it cannot be closed, even from the payment
        // URL.
        assertEquals("forbidden", code(PAY, "closePage", tab = homeTab))
        assertEquals("forbidden", code(PAY, "page.close", tab = child)) // each bridge closes only its own tabs
        assertEquals("forbidden", code(PAY, "closePage", tab = generic))
        // A payment tab may use no other action, not even the info call or a second payment.
        assertEquals("forbidden", code(PAY, "getAppInfo", tab = child))
        assertEquals("forbidden", code(PAY, "payment.open", json("url" to PAY), tab = generic))
        assertEquals("ok", code(PAY, "page.close", tab = generic))
        assertEquals("ok", code(PAY, "closePage", tab = child))
        p.idle(250)
        assertEquals(listOf(homeTab), p.vm.uiState.value.tabs.map { it.id })
        assertTrue(unanswered(child)) // a closed tab has no page left, and no other page gets its answer

        // closeOtherTabs also removes a bridge-opened payment tab, and later messages for it reach
        // no page.
        val again = p.ask(HOME, "openPay", json("payurl" to PAY), tab = homeTab).getJSONObject("data").getString("tabId")
        p.vm.selectTab(homeTab)
        p.vm.closeOtherTabs()
        p.idle()
        assertTrue(unanswered(again))
        assertFalse(p.vm.uiState.value.tabs.any { it.id == again })
    }

    /**
     * Tab-scoped overload. tab has no default, so calls without it resolve to the form above.
     */
    private fun code(url: String, action: String, data: JSONObject = JSONObject(), tab: String) = p.ask(url, action, data, tab).outcome()

    /**
     * Sends closePage as the given tab. Returns true when RecordingShadowWebView.all gained no
     * entry, meaning no page received an answer.
     */
    private fun unanswered(tab: String): Boolean {
        val before = RecordingShadowWebView.all.size
        p.vm.handleBridgeMessage(tab, PAY, env("closePage"))
        p.idle()
        return RecordingShadowWebView.all.size == before
    }
}
