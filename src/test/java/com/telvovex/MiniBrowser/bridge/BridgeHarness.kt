/*
 * Provides the shared harness for bridge tests: a WebView shadow that records every evaluated
 * script, helpers that build request envelopes and parse payload JSON out of recorded scripts, and
 * BridgePage, which drives a running MainActivity. Requests enter through the page's NativeBridge
 * interface in send, or straight into BrowserViewModel.handleBridgeMessage in ask and askRaw.
 * Answers are read back by picking the scripts that contain the response marker and parsing their
 * payload. BridgePage clears the app-wide script list when it is constructed, and JUnit builds a
 * new test instance per test, so counts start from zero each time.
 */
package com.telvovex.MiniBrowser.bridge

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import com.telvovex.MiniBrowser.MainActivity
import com.telvovex.MiniBrowser.TestStore
import com.telvovex.MiniBrowser.browser.NativeBridge
import com.telvovex.MiniBrowser.browser.PrivacyConsentState
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

const val HOME = "https://m.home-portal.example/"
const val GEN = "https://app.bridge-host.example/"
const val PAY = "https://pay.example/order"
/**
 * The marker keeps its quotes, so it only matches scripts where the quoted name appears literally.
 */
const val RESPONSE = "'MiniBrowserBridgeResponse'"
const val IOS = "__MiniBrowserLastIOSLoginPayload"

/** ShadowWebView keeps only the last script; this keeps all, per WebView and in one app-wide list. */
@Implements(WebView::class)
class RecordingShadowWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // The app-wide list spans every WebView, so askRaw finds an answer whichever tab's page
        // receives it.
        all += script
        super.evaluateJavascript(script, callback)
    }

    companion object { val all = mutableListOf<String>() }
}

/**
 * The requestId defaults to the action name, and send matches answers by that id, so two pending
 * calls of one action need distinct ids.
 */
fun env(action: String, data: JSONObject = JSONObject(), id: String = action): String =
    JSONObject().put("action", action).put("requestId", id).put("data", data).toString()

fun json(vararg pairs: Pair<String, Any>) = JSONObject().apply { pairs.forEach { put(it.first, it.second) } }

/**
 * The regex stops at a line break and greedily runs to the last semicolon on that line. The first
 * such line in each matching script is parsed, and a marked script without it throws.
 */
fun payloads(scripts: List<String>, marker: String): List<JSONObject> =
    scripts.filter { marker in it }.map { JSONObject(Regex("var payload = (.*);").find(it)!!.groupValues[1]) }

/** "ok" for a success answer, else its error code. */
fun JSONObject.outcome(): String = if (getBoolean("success")) "ok" else getJSONObject("error").getString("code")

internal class BridgePage(private val compose: AndroidComposeTestRule<*, MainActivity>) {
    init { RecordingShadowWebView.all.clear() }

    val vm get() = TestStore.viewModel(compose.activity)
    val activity get() = shadowOf(compose.activity)

    fun idle(ms: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.waitForIdle()
    }

    private fun webViews(): List<WebView> {
        val found = mutableListOf<WebView>()
        fun walk(v: View) {
            // Depth-first search of the view tree that does not descend into a WebView's own
            // children.
            if (v is WebView) found += v else if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(compose.activity.window.decorView)
        return found
    }

    /** Starts with consent accepted and shows [url] in the active tab. */
    fun open(url: String): WebView {
        TestStore.drawFirstFrame(compose)
        // TestStore.reset(true) only writes the store, so loading waits until the view model
        // itself reports Accepted.
        compose.waitUntil(5_000) { vm.uiState.value.privacyConsentState == PrivacyConsentState.Accepted }
        vm.loadUrl(url)
        return webFor(url)
    }

    fun webFor(url: String): WebView {
        // The WebView for a URL appears asynchronously, and matching by URL picks the right one
        // when several tabs exist.
        compose.waitUntil(5_000) { webViews().any { it.url == url } }
        return webViews().first { it.url == url }
    }

    fun bridge(web: WebView) = shadowOf(web).getJavascriptInterface("android") as NativeBridge

    fun scripts(web: WebView): List<String> = Shadow.extract<RecordingShadowWebView>(web).scripts

    fun answers(web: WebView) = payloads(scripts(web), RESPONSE)

    /** The page posts a message through window.MiniBrowserNativeBridge; returns its answer, if any. */
    fun send(web: WebView, action: String, data: JSONObject = JSONObject(), id: String = action): JSONObject? {
        // Only answers added by this call count, and the latest with the same requestId is
        // returned. Null means the action answers later or not at all.
        val before = answers(web).size
        (shadowOf(web).getJavascriptInterface("MiniBrowserNativeBridge") as NativeBridge).postMessage(env(action, data, id))
        idle()
        return answers(web).drop(before).lastOrNull { it.optString("requestId") == id }
    }

    /** A message as BrowserViewModel.handleBridgeMessage gets it; returns the last answer any page got. */
    fun ask(url: String?, action: String, data: JSONObject = JSONObject(), tab: String = vm.uiState.value.activeTabId): JSONObject =
        askRaw(url, env(action, data), tab)

    fun askRaw(url: String?, raw: String, tab: String = vm.uiState.value.activeTabId): JSONObject {
        val before = RecordingShadowWebView.all.size
        vm.handleBridgeMessage(tab, url, raw)
        idle()
        // last() throws if no response script was evaluated in any WebView during this call.
        return payloads(RecordingShadowWebView.all.drop(before), RESPONSE).last()
    }
}
