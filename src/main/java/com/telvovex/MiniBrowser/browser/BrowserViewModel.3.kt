package com.telvovex.MiniBrowser.browser

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telvovex.MiniBrowser.bridge.TelvovexBridgeAccessPolicy
import com.telvovex.MiniBrowser.bridge.TelvovexBridgeCoordinator
import com.telvovex.MiniBrowser.bridge.TelvovexBridgeMessageParser
import com.telvovex.MiniBrowser.bridge.MiniBrowserBridgeCoordinator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This file shows part of the BrowserViewModel class: page actions, find-in-page,
// sharing, quick links and handling of page events. The class also declares the
// members below, which this part uses:
//   val preferences: BrowserPreferences
//   private val downloadController: DownloadController
//   fun loadHome()
//   fun saveCustomQuickLinks(links: List<HomeQuickLink>)
//   private fun updateActiveTab(transform: (BrowserTab) -> BrowserTab)
//   private fun rememberHistory(url: String?, title: String?)
//   private fun mergeActiveTabIntoDuplicateIfNeeded(url: String?)
//   private fun notifyTelvovexLoginIfNeeded()
//   private fun hostTitle(url: String): String
//   private fun subtitleFor(url: String): String
//   private fun homeQuickLinkBase(): List<HomeQuickLink>
class BrowserViewModel(application: Application) :
    AndroidViewModel(application),
    TelvovexBridgeCoordinator.Host,
    MiniBrowserBridgeCoordinator.Host {
    private val _uiState = MutableStateFlow(BrowserUiState())

    private var webViewActions: WebViewActions? = null
    private var pageSharer: PageSharer? = null
    private var externalUrlOpener: ExternalUrlOpener? = null
    private lateinit var bridgeCoordinator: TelvovexBridgeCoordinator
    private lateinit var miniBrowserBridgeCoordinator: MiniBrowserBridgeCoordinator

    fun saveCurrentPageAsQuickLink() {
        val state = _uiState.value
        val tab = state.activeTab
        val url = tab.url
        if (tab.isHome || !NavigationPolicy.isHttpOrHttps(url)) {
            _uiState.update { it.copy(statusMessage = "当前页面不能存为书签") }
            return
        }
        // Duplicates are matched ignoring case, so only one quick link is kept per URL spelling.
        if (state.homeQuickLinks.any { it.url.equals(url, ignoreCase = true) }) {
            _uiState.update { it.copy(statusMessage = "当前页面已在常用入口中") }
            return
        }

        // A blank page title falls back to a title built from the host.
        val title = tab.title.trim().ifBlank { null } ?: hostTitle(url!!)
        val subtitle = subtitleFor(url!!)
        // The new link goes before the existing quick links.
        saveCustomQuickLinks(
            listOf(HomeQuickLink(title = title, subtitle = subtitle, url = url)) + homeQuickLinkBase()
        )
        _uiState.update { it.copy(statusMessage = "已存入常用入口") }
    }

    fun goBack() {
        webViewActions?.goBack()
    }

    /**
     * Order matters: the find bar closes first, then another section returns to the browser, then
     * page history goes back. Only after that does an expanded toolbar on a Telvovex page collapse.
     * Returning false lets the system handle back.
     */
    fun handleSystemBack(): Boolean {
        val state = _uiState.value
        when {
            state.isFindBarVisible -> {
                setFindBarVisible(false)
                return true
            }
            state.selectedSection != BrowserSection.Browser -> {
                showBrowserSection()
                return true
            }
            !state.activeTab.isHome && state.activeTab.canGoBack -> {
                goBack()
                return true
            }
            !state.activeTab.isHome && state.isTopToolbarExpanded && state.isTelvovexPage -> {
                setTopToolbarExpanded(false)
                return true
            }
        }
        return false
    }

    fun goForward() {
        webViewActions?.goForward()
    }

    fun reload() {
        // The home tab is not a web page, so it is rebuilt instead of reloaded.
        if (_uiState.value.activeTab.isHome) {
            loadHome()
        } else {
            webViewActions?.reload()
        }
    }

    fun stopLoading() {
        webViewActions?.stopLoading()
    }

    fun updateAddressText(value: String) {
        _uiState.update { it.copy(addressText = value) }
    }

    fun switchSection(section: BrowserSection) {
        _uiState.update { it.copy(selectedSection = section) }
    }

    fun showBrowserSection() {
        _uiState.update { it.copy(selectedSection = BrowserSection.Browser) }
    }

    fun setTopToolbarExpanded(expanded: Boolean) {
        _uiState.update { it.copy(isTopToolbarExpanded = expanded) }
    }

    /**
     * Hiding clears the query and the page highlights. Showing again keeps the last query.
     */
    fun setFindBarVisible(visible: Boolean) {
        _uiState.update {
            it.copy(
                isFindBarVisible = visible,
                findText = if (visible) it.findText else ""
            )
        }
        if (!visible) webViewActions?.clearFind()
    }

    fun updateFindText(value: String) {
        _uiState.update { it.copy(findText = value) }
        // Blank text runs no search and leaves earlier highlights in place.
        if (value.isNotBlank()) webViewActions?.findInPage(value)
    }

    fun shareCurrentPage() {
        val page = _uiState.value
        // With no current URL, the Telvovex home URL is shared. A missing sharer counts as a failure.
        val currentUrl = page.currentUrl ?: page.telvovexHomeUrl
        val shared = pageSharer?.share(currentUrl) == true
        if (!shared) {
            _uiState.update { it.copy(statusMessage = "分享失败，请稍后重试") }
        }
    }

    fun copyCurrentPageLink() {
        val state = _uiState.value
        val url = state.currentUrl
        // The home tab has no copyable link even when currentUrl is set.
        if (state.activeTab.isHome || url.isNullOrBlank()) {
            _uiState.update { it.copy(statusMessage = "当前页面没有可复制的链接") }
            return
        }
        val clipboard = getApplication<Application>().getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText("链接", url))
        _uiState.update { it.copy(statusMessage = "已复制链接") }
    }

    fun setSearchEngine(searchEngine: SearchEngine) {
        // The UI changes at once. The engine is stored by its constant name in the background, so
        // renaming a constant changes what is stored.
        _uiState.update { it.copy(searchEngine = searchEngine) }
        viewModelScope.launch {
            preferences.setSearchEngine(searchEngine.name)
        }
    }

    fun clearStatusMessage() {
        _uiState.update { it.copy(statusMessage = null) }
    }

    fun onPageStarted(url: String?) {
        updateActiveTab {
            it.copy(
                url = url ?: it.url,
                isHome = false,
                isLoading = true,
                progress = 0f,
                errorMessage = null
            )
        }
        // A non-null URL expands the top toolbar unless it is a Telvovex URL, where it collapses. A
        // null URL keeps both the address text and the toolbar state.
        _uiState.update {
            it.copy(
                addressText = url ?: it.addressText,
                isTopToolbarExpanded = url?.let { value -> !TelvovexBridgeAccessPolicy.isTelvovexUrl(value) }
                    ?: it.isTopToolbarExpanded
            )
        }
    }

    fun onPageFinished(url: String?, title: String?) {
        // A null URL or blank title keeps the tab's previous value.
        updateActiveTab { tab ->
            val nextUrl = url ?: tab.url
            tab.copy(
                title = title?.takeIf { it.isNotBlank() } ?: tab.title,
                url = nextUrl,
                isLoading = false,
                progress = 1f
            )
        }
        rememberHistory(url = url, title = title)
        mergeActiveTabIntoDuplicateIfNeeded(url = url)
        notifyTelvovexLoginIfNeeded()
    }

    fun onProgressChanged(progress: Int) {
        // Clamped to 0..100, then scaled to 0..1, so 45 gives 0.45f and 150 gives 1f.
        updateActiveTab { it.copy(progress = progress.coerceIn(0, 100) / 100f) }
    }

    fun onNavigationStateChanged(canGoBack: Boolean, canGoForward: Boolean) {
        updateActiveTab { it.copy(canGoBack = canGoBack, canGoForward = canGoForward) }
    }

    fun onPageError(message: String) {
        updateActiveTab { it.copy(isLoading = false, errorMessage = message) }
    }

    fun clearPageError() {
        updateActiveTab { it.copy(errorMessage = null) }
    }

    /**
     * Returning true keeps the WebView from loading an external-app URL even when it cannot be
     * opened; the page shows an error instead.
     */
    fun shouldOverrideUrlLoading(url: String): Boolean {
        if (!NavigationPolicy.isExternalAppUrl(url)) return false
        val opened = externalUrlOpener?.open(url) == true
        if (!opened) {
            onPageError(NavigationPolicy.unavailableMessage(url))
        }
        return true
    }

    /**
     * Pages on a Telvovex URL send every message to bridgeCoordinator. Other pages reach it only with
     * "closePage"; every other action, including a null one from an envelope that fails to decode,
     * goes to miniBrowserBridgeCoordinator.
     */
    fun handleBridgeMessage(
        tabId: String,
        currentUrl: String?,
        message: String
    ) {
        val action = TelvovexBridgeMessageParser.decodeEnvelope(message)?.action
        if (TelvovexBridgeAccessPolicy.isTelvovexUrl(currentUrl)) {
            bridgeCoordinator.handleMessage(tabId, currentUrl, message)
            return
        }
        if (action == "closePage") {
            bridgeCoordinator.handleMessage(tabId, currentUrl, message)
            return
        }
        if (action == "page.close") {
            miniBrowserBridgeCoordinator.handleMessage(tabId, currentUrl, message)
            return
        }
        miniBrowserBridgeCoordinator.handleMessage(tabId, currentUrl, message)
    }

    fun handleLegacyAndroidWechatLogin(
        tabId: String,
        currentUrl: String?,
        state: String?,
        appid: String?
    ) {
        bridgeCoordinator.handleLegacyAndroidWechatLogin(tabId, currentUrl, state, appid)
    }

    fun handleLegacyAndroidQQLogin(
        tabId: String,
        currentUrl: String?,
        callback: String?
    ) {
        bridgeCoordinator.handleLegacyAndroidQQLogin(tabId, currentUrl, callback)
    }

    fun handleLegacyAndroidPay2Web(
        tabId: String,
        currentUrl: String?,
        paySubmitUrl: String?,
        referer: String?
    ) {
        bridgeCoordinator.handleLegacyAndroidPay2Web(tabId, currentUrl, paySubmitUrl, referer)
    }

    fun download(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?
    ) {
        // The status is shown before the download controller is called.
        _uiState.update { it.copy(statusMessage = "正在准备下载文件") }
        downloadController.download(url, userAgent, contentDisposition, mimeType)
    }

}
