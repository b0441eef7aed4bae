/*
 * Hosts Android WebViews inside Compose, keeping one WebView per browser tab in a shared map so a
 * tab's page survives recomposition and tab switches. rememberMiniBrowserWebViewStore owns that
 * map and destroys entries for closed tabs and home tabs, and destroys every entry when it leaves
 * composition. MiniBrowserWebView reuses or builds the WebView for a tab and wires its clients so
 * page events, errors, popups, dialogs, file choosers, permissions and downloads flow into
 * BrowserViewModel. It then hands the view model a WebViewActions object bound to that WebView.
 * Popup windows go through a throwaway WebView that either hands the URL to the view model or
 * opens it as a new tab, and is then destroyed.
 */
package com.telvovex.MiniBrowser.browser

import android.app.AlertDialog
import android.graphics.Bitmap
import android.net.Uri
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun rememberMiniBrowserWebViewStore(
    openTabIds: Set<String>,
    homeTabIds: Set<String>
): MutableMap<String, WebView> {
    // Keyed by tab id; the same map is filled by each MiniBrowserWebView and also handed to the
    // view model.
    val webViewsByTab = remember { mutableMapOf<String, WebView>() }

    DisposableEffect(openTabIds, homeTabIds) {
        // Minus binds before plus, so this is the stored ids not in openTabIds plus every home tab
        // id; e.g. stored {a,b}, open {a}, home {a} gives {b,a}, and both WebViews are destroyed.
        // A home id with no stored WebView just makes remove return null.
        val staleTabIds = webViewsByTab.keys - openTabIds + homeTabIds
        staleTabIds.forEach { tabId ->
            webViewsByTab.remove(tabId)?.dispose()
        }
        // The cleanup runs eagerly above whenever either id set changes, so nothing is left to
        // undo here.
        onDispose {}
    }

    // Keyed on Unit, so this runs once and its onDispose fires only when the store leaves
    // composition.
    DisposableEffect(Unit) {
        onDispose {
            webViewsByTab.values.forEach { it.dispose() }
            webViewsByTab.clear()
        }
    }

    return webViewsByTab
}

@Composable
fun MiniBrowserWebView(
    viewModel: BrowserViewModel,
    tab: BrowserTab,
    webViewsByTab: MutableMap<String, WebView>,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Recomputed only when the tab id changes; a WebView already stored for this tab is reused so
    // its history and page state carry over.
    val webView = remember(tab.id) {
        webViewsByTab[tab.id] ?: run {
            WebView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                settings.apply {
                    // Shared engine settings go first, then Safe Browsing and the mixed-content
                    // mode are set after them, so these two win over anything configure sets.
                    BrowserEngineAdapter.configure(settings)
                    safeBrowsingEnabled = true
                    mixedContentMode = BrowserWebViewSecurityPolicy.mixedContentMode()
                }
                CookieManager.getInstance().setAcceptCookie(true)
                // Null URL: third-party cookie permission is set before any page is known and
                // recomputed for each URL on navigation.
                applySecurityPolicy(null)
                // One bridge object is exposed to page JavaScript under two names; dispose removes
                // both names again.
                NativeBridge(viewModel, tab.id, this).let { nativeBridge ->
                    addJavascriptInterface(nativeBridge, "MiniBrowserNativeBridge")
                    addJavascriptInterface(nativeBridge, "android")
                }

                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        view: WebView,
                        request: WebResourceRequest
                    ): Boolean {
                        // The cookie policy is switched to the target URL before the view model
                        // decides; returning true cancels the load in this WebView.
                        view.applySecurityPolicy(request.url.toString())
                        return viewModel.shouldOverrideUrlLoading(request.url.toString())
                    }

                    @Deprecated("Deprecated in Android N but still used by older WebView navigation paths.")
                    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                        view.applySecurityPolicy(url)
                        return viewModel.shouldOverrideUrlLoading(url)
                    }

                    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                        view.applySecurityPolicy(url)
                        // The bridge script is injected at page start and again at page finish, so
                        // it must tolerate running twice on one page.
                        view.evaluateJavascript(MiniBrowserBridgeScript.source, null)
                        viewModel.onPageStarted(url)
                    }

                    override fun onPageFinished(view: WebView, url: String?) {
                        view.evaluateJavascript(MiniBrowserBridgeScript.source, null)
                        // Cookies are written to persistent storage after each finished page, so a
                        // killed process does not lose them.
                        CookieManager.getInstance().flush()
                        viewModel.onPageFinished(url, view.title)
                        viewModel.onNavigationStateChanged(view.canGoBack(), view.canGoForward())
                    }

                    override fun onReceivedHttpError(
                        view: WebView,
                        request: WebResourceRequest,
                        errorResponse: android.webkit.WebResourceResponse
                    ) {
                        // Errors on subresources are ignored; only a failed main document reports
                        // its status code, e.g. 404, to the view model.
                        if (request.isForMainFrame) {
                            viewModel.onPageError("网页加载失败:${errorResponse.statusCode}")
                        }
                    }

                    override fun onRenderProcessGone(
                        view: WebView,
                        detail: RenderProcessGoneDetail
                    ): Boolean {
                        val crashed = detail.didCrash()
                        // The dead view leaves the shared map before it is destroyed, so no later
                        // lookup hands it out; returning true tells the system the loss was
                        // handled, so the app process is not killed.
                        webViewsByTab.remove(tab.id)
                        view.stopLoading()
                        view.webViewClient = WebViewClient()
                        view.webChromeClient = null
                        view.removeAllViews()
                        view.destroy()
                        viewModel.onRendererProcessGone(tab.id, crashed)
                        return true
                    }
                }
                webChromeClient = object : WebChromeClient() {
                        override fun onProgressChanged(view: WebView, newProgress: Int) {
                            viewModel.onProgressChanged(newProgress)
                        }

                        override fun onCreateWindow(
                            view: WebView?,
                            isDialog: Boolean,
                            isUserGesture: Boolean,
                            resultMsg: android.os.Message?
                        ): Boolean {
                            // Each missing piece returns false, which refuses the popup; otherwise
                            // the intercept WebView is placed in the transport and sendToTarget
                            // delivers it to the opener.
                            val parent = view ?: return false
                            val message = resultMsg ?: return false
                            val transport = message.obj as? WebView.WebViewTransport ?: return false
                            transport.webView = createPopupInterceptWebView(parent, viewModel)
                            message.sendToTarget()
                            return true
                        }

                        override fun onJsAlert(
                            view: WebView,
                            url: String?,
                            message: String?,
                            result: android.webkit.JsResult
                        ): Boolean = showJavaScriptAlert(view, message, result)

                        override fun onJsConfirm(
                            view: WebView,
                            url: String?,
                            message: String?,
                            result: android.webkit.JsResult
                        ): Boolean = showJavaScriptConfirm(view, message, result)

                        override fun onShowFileChooser(
                            webView: WebView?,
                            filePathCallback: ValueCallback<Array<Uri>>?,
                            fileChooserParams: WebChromeClient.FileChooserParams?
                        ): Boolean {
                            // Returning false shows no chooser; otherwise the view model's result
                            // decides, and it then owns answering the callback.
                            val callback = filePathCallback ?: return false
                            val params = fileChooserParams ?: return false
                            return viewModel.openFileChooser(callback, params)
                        }

                        // The request is passed on unanswered, so the view model has to grant or
                        // deny it.
                        override fun onPermissionRequest(request: PermissionRequest) {
                            viewModel.requestWebPermission(request)
                        }
                    }

                // The trailing content-length argument is ignored.
                setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
                    viewModel.download(url!!, userAgent, contentDisposition, mimetype)
                }
            }.also { webViewsByTab[tab.id] = it }
        }
    }

    // Rebuilt only when the WebView instance changes, so the identity check in the effect below
    // compares a stable object.
    val actions = remember(webView) {
        object : WebViewActions {
            override fun loadUrl(url: String, userAgentSuffix: String?, referer: String?) {
                webView.applySecurityPolicy(url)
                webView.applyUserAgentSuffix(userAgentSuffix)
                // Only a non-null referer is sent, as a Referer header; otherwise the overload
                // without extra headers is used.
                if (referer == null) {
                    webView.loadUrl(url)
                } else {
                    webView.loadUrl(url, mapOf("Referer" to referer))
                }
            }

            override fun goBack() {
                if (webView.canGoBack()) webView.goBack()
            }

            override fun goForward() {
                if (webView.canGoForward()) webView.goForward()
            }

            override fun reload() {
                webView.reload()
            }

            override fun stopLoading() {
                webView.stopLoading()
            }

            override fun evaluateJavaScript(script: String) {
                webView.evaluateJavascript(script, null)
            }

            override fun findInPage(query: String) {
                webView.findAllAsync(query)
            }

            override fun clearFind() {
                webView.clearMatches()
            }
        }
    }

    DisposableEffect(webView, actions) {
        // The most recently composed tab wins: its actions and the shared map replace whatever the
        // view model held.
        viewModel.webViewActions = actions
        viewModel.webViewsByTab = webViewsByTab
        onDispose {
            // Cleared only while the view model still holds these exact actions, so this disposal
            // never wipes actions another WebView installed.
            if (viewModel.webViewActions === actions) {
                viewModel.webViewActions = null
            }
        }
    }

    // Keying on the tab id makes AndroidView rerun its factory for a new tab, so it attaches that
    // tab's WebView instead of keeping the old one.
    key(tab.id) {
        AndroidView(
            factory = { webView },
            modifier = modifier,
            // 标签 URL 与 WebView 当前页面不一致时重新加载。
            update = { view ->
                val webViewUrl = view.url
                val originalUrl = view.originalUrl
                if (!tab.isHome &&
                    tab.url != null &&
                    webViewUrl != tab.url &&
                    originalUrl != tab.url
                ) {
                    // Reached only when neither url nor originalUrl equals tab.url; checking
                    // originalUrl keeps a redirected page from being loaded again on every update.
                    // The suffix is set before loading so the request already carries it.
                    view.applyUserAgentSuffix(viewModel.userAgentSuffixFor(tab.url))
                    if (tab.requestHeaders.isEmpty()) {
                        view.loadUrl(tab.url)
                    } else {
                        view.loadUrl(tab.url, tab.requestHeaders)
                    }
                }
            }
        )
    }
}

// 新窗口先进入一次性拦截 WebView，
// 只有确认最终导航会回到普通 HTML 标签，
// 才能避免下载、外部协议与本地页面偷偷进入标签管理。
private fun createPopupInterceptWebView(parent: WebView, viewModel: BrowserViewModel): WebView {
    // Not stored in the tab map and given no JavaScript bridge or chrome client; it copies the
    // parent's user agent so the popup request matches the opener's.
    return WebView(parent.context).apply {
        settings.apply {
            BrowserEngineAdapter.configure(settings)
            safeBrowsingEnabled = true
            mixedContentMode = BrowserWebViewSecurityPolicy.mixedContentMode()
            userAgentString = parent.settings.userAgentString
        }
        CookieManager.getInstance().setAcceptCookie(true)
        applySecurityPolicy(null)
        webViewClient = object : WebViewClient() {
            // Set at the first decision so later callbacks on the already destroyed view return
            // true without acting again.
            private var consumed = false

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                view.applySecurityPolicy(request.url.toString())
                return consumePopupNavigation(view, request.url.toString())
            }

            @Deprecated("Deprecated in Android N but still used by older WebView navigation paths.")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                view.applySecurityPolicy(url)
                return consumePopupNavigation(view, url)
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                view.applySecurityPolicy(url)
                val requestedUrl = url ?: return
                // Navigations reported only as page starts go through the same decision, and
                // loading stops once it is consumed.
                if (consumePopupNavigation(view, requestedUrl)) {
                    view.stopLoading()
                }
            }

            // Order matters: the view model gets the URL first, and if it takes it the popup is
            // simply destroyed; only then does a URL passing isHttpOrHttps become a new tab. Any
            // other URL returns false and keeps loading in the popup.
            private fun consumePopupNavigation(view: WebView, url: String): Boolean {
                if (consumed) return true
                if (viewModel.shouldOverrideUrlLoading(url)) {
                    consumed = true
                    view.dispose()
                    return true
                }
                if (NavigationPolicy.isHttpOrHttps(url)) {
                    consumed = true
                    viewModel.createNewTab(url, true)
                    view.dispose()
                    return true
                }
                return false
            }
        }
    }
}

private fun WebView.applySecurityPolicy(url: String?) {
    // The mixed-content mode is reread from the policy on each call, and third-party cookies are
    // allowed per URL, with null meaning no page yet.
    settings.mixedContentMode = BrowserWebViewSecurityPolicy.mixedContentMode()
    CookieManager.getInstance().setAcceptThirdPartyCookies(
        this,
        BrowserWebViewSecurityPolicy.allowsThirdPartyCookies(url)
    )
}

/**
 * Clients, download listener, bridge names and touch listener are detached first so no callback
 * reaches the view model during teardown; loading about:blank and clearing history drop the page
 * before destroy.
 */
private fun WebView.dispose() {
    webViewClient = WebViewClient()
    webChromeClient = null
    setDownloadListener(null)
    removeJavascriptInterface("MiniBrowserNativeBridge")
    removeJavascriptInterface("android")
    setOnTouchListener(null)
    stopLoading()
    loadUrl("about:blank")
    clearHistory()
    removeAllViews()
    destroy()
}

private fun showJavaScriptAlert(
    view: WebView,
    message: String?,
    result: android.webkit.JsResult
): Boolean {
    // Returning true means the app shows the dialog itself; the JsResult is answered once, by the
    // button or by cancelling the dialog, which unblocks the page's alert().
    AlertDialog.Builder(view.context)
        .setMessage(message.orEmpty())
        .setPositiveButton("确定") { dialog, _ ->
            dialog.dismiss()
            result.confirm()
        }
        .setOnCancelListener { result.cancel() }
        .show()
    return true
}

private fun showJavaScriptConfirm(
    view: WebView,
    message: String?,
    result: android.webkit.JsResult
): Boolean {
    // OK resolves the page's confirm() to true; Cancel and a cancelled dialog resolve it to false.
    AlertDialog.Builder(view.context)
        .setMessage(message.orEmpty())
        .setPositiveButton("确定") { dialog, _ ->
            dialog.dismiss()
            result.confirm()
        }
        .setNegativeButton("取消") { dialog, _ ->
            dialog.dismiss()
            result.cancel()
        }
        .setOnCancelListener { result.cancel() }
        .show()
    return true
}

private fun WebView.applyUserAgentSuffix(suffix: String?) {
    // The suffix is always appended to the system default user agent, not the current string, so
    // suffixes never pile up; e.g. base "X" with suffix "S" gives "X S", and a later call with
    // null restores "X". A suffix already inside the base is not added twice.
    val base = WebSettings.getDefaultUserAgent(context)
    settings.userAgentString = when {
        suffix.isNullOrBlank() -> base
        base.contains(suffix) -> base
        else -> "$base $suffix"
    }
}
