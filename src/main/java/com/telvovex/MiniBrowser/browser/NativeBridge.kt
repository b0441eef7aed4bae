/*
 * Receives calls from page JavaScript for one tab's WebView and forwards them to BrowserViewModel
 * with the tab id. JavaScript interface calls arrive off the main thread, so each method that acts
 * wraps its work in webView.post, where webView.url can be read. postMessage carries the JSON
 * built by MiniBrowserBridgeScript, while the named methods serve older page interfaces. Closing
 * the tab and opening an external browser first require the page URL to pass
 * isTrustedBusinessPage.
 */
package com.telvovex.MiniBrowser.browser

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.telvovex.MiniBrowser.bridge.TelvovexBridgeAccessPolicy
import com.telvovex.MiniBrowser.bridge.MiniBrowserBusinessAccessPolicy

internal class NativeBridge(
    private val viewModel: BrowserViewModel,
    private val tabId: String,
    private val webView: WebView
) {
    /**
     * The page URL is read when the posted block runs, so it reflects any navigation between the
     * JavaScript call and that moment.
     */
    @JavascriptInterface
    fun postMessage(message: String) {
        webView.post {
            viewModel.handleBridgeMessage(tabId, webView.url, message)
        }
    }

    // The following entry points are accepted but intentionally do nothing.
    @JavascriptInterface
    fun videoload(type: String?, codeId: String?) {
    }

    @JavascriptInterface
    fun updata(data: String?) {
    }

    @JavascriptInterface
    fun splashLoad(codeId: String?) {
    }

    @JavascriptInterface
    fun saveid(value: String?) {
    }

    @JavascriptInterface
    fun saveid(id: String?, type: String?, extra: String?) {
    }

    @JavascriptInterface
    fun share(data: String?) {
    }

    @JavascriptInterface
    fun sharewx(action: String?) {
    }

    /**
     * Collapses the top toolbar whatever value is passed and without checking the page URL.
     */
    @JavascriptInterface
    fun uptop(value: String?) {
        webView.post {
            viewModel.setTopToolbarExpanded(false)
        }
    }

    /**
     * Like startSysWeb, this hands its URL to openInExternalBrowser.
     */
    @JavascriptInterface
    fun updateApp(downloadUrl: String?, appName: String?) {
        openInExternalBrowser(downloadUrl)
    }

    @JavascriptInterface
    fun paySuccess(data: String?) {
        webView.post {
            // The tab closes only when the current page passes the Telvovex or generic business URL
            // check.
            if (!isTrustedBusinessPage(webView.url)) {
                return@post
            }
            viewModel.closeTab(tabId)
        }
    }

    @JavascriptInterface
    fun setAppData() {
    }

    @JavascriptInterface
    fun weixinLogin(state: String?, appid: String?) {
        webView.post {
            viewModel.handleLegacyAndroidWechatLogin(tabId, webView.url, state, appid)
        }
    }

    @JavascriptInterface
    fun loginQQ(callback: String?) {
        webView.post {
            viewModel.handleLegacyAndroidQQLogin(tabId, webView.url, callback)
        }
    }

    @JavascriptInterface
    fun pay2Web(paySubmitUrl: String?, referer: String?) {
        webView.post {
            viewModel.handleLegacyAndroidPay2Web(tabId, webView.url, paySubmitUrl, referer)
        }
    }

    @JavascriptInterface
    fun startSysWeb(url: String?) {
        openInExternalBrowser(url)
    }

    /**
     * Null or blank URLs are dropped before posting. The trimmed URL is opened only if the page
     * URL at run time passes isTrustedBusinessPage, otherwise the call is silently ignored.
     */
    private fun openInExternalBrowser(url: String?) {
        val target = url?.trim().orEmpty()
        if (target.isEmpty()) {
            return
        }
        webView.post {
            if (!isTrustedBusinessPage(webView.url)) {
                return@post
            }
            viewModel.openExternalBrowser(target)
        }
    }

    /**
     * Returns true when either access policy accepts the URL, and a null URL is passed to both
     * policies unchanged.
     */
    private fun isTrustedBusinessPage(url: String?): Boolean {
        return TelvovexBridgeAccessPolicy.isTelvovexUrl(url) ||
            MiniBrowserBusinessAccessPolicy.isGenericBridgeUrl(url)
    }
}
