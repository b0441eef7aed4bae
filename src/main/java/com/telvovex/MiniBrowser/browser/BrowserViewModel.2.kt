package com.telvovex.MiniBrowser.browser

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import com.telvovex.MiniBrowser.bridge.TelvovexBridgeAccessPolicy
import com.telvovex.MiniBrowser.bridge.TelvovexBridgeCoordinator
import com.telvovex.MiniBrowser.bridge.MiniBrowserBridgeCoordinator
import com.telvovex.MiniBrowser.login.QQLoginService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import java.lang.ref.WeakReference

// This file holds one section of the view model: tab handling, URL loading,
// closing and restoring tabs, and saving the current page as a tab. The other
// sections live in separate files. The members below are declared elsewhere
// and are used here:
//   private val bridgeCoordinator: TelvovexBridgeCoordinator
//   private val miniBrowserBridgeCoordinator: MiniBrowserBridgeCoordinator
//   fun openExternalBrowser(url: String): Boolean
//   fun userAgentSuffixFor(url: String): String
//   private fun ensureActiveTab(transform: (BrowserTab) -> BrowserTab)
//   private fun findDuplicateWebTab(state: BrowserUiState, url: String, excludingTabId: String? = null): BrowserTab?
//   private fun hostTitle(url: String): String
//   private fun shouldExpandTopToolbarFor(tab: BrowserTab): Boolean
//   private fun persistBrowserSessionSoon()
class BrowserViewModel(application: Application) : AndroidViewModel(application),
    TelvovexBridgeCoordinator.Host,
    MiniBrowserBridgeCoordinator.Host {

    private val maxOpenTabs = 20
    internal val _uiState = MutableStateFlow(BrowserUiState())
    private var webViewActions: WebViewActions? = null
    private var externalUrlOpener: ExternalUrlOpener? = null
    private var qqLoginService: QQLoginService? = null
    private var activityReference: WeakReference<Activity>? = null
    internal var didRestoreSession = false
    internal var pendingExternalCallbackUrl: String? = null
    fun openPrivacyDocument(url: String) {
        // This only works while consent is still required, and only for http or https links.
        // Otherwise the call does nothing.
        if (_uiState.value.privacyConsentState != PrivacyConsentState.Required ||
            !NavigationPolicy.isHttpOrHttps(url)
        ) {
            return
        }

        if (externalUrlOpener?.open(url) == true) {
            return
        }

        _uiState.update { it.copy(privacyConsentMessage = "无法打开，请稍后重试。") }
    }

    fun attachActivity(activity: Activity) {
        activityReference = WeakReference(activity)
    }

    /**
     * Only the matching activity is cleared, so a late detach from an old activity cannot drop a
     * newer one.
     */
    fun detachActivity(activity: Activity) {
        if (activityReference?.get() == activity) {
            activityReference = null
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returns false when no login service is set.
        return qqLoginService?.onActivityResult(requestCode, resultCode, data) == true
    }

    /**
     * Non-http(s) callbacks are ignored. Until consent is accepted and the session has been
     * restored, the url is parked in pendingExternalCallbackUrl, and a later callback replaces an
     * earlier one.
     */
    fun handleExternalCallbackUrl(url: String?) {
        if (!NavigationPolicy.isHttpOrHttps(url)) return
        val safeUrl = url.orEmpty()
        if (_uiState.value.privacyConsentState == PrivacyConsentState.Accepted &&
            didRestoreSession
        ) {
            loadUrl(safeUrl)
        } else {
            pendingExternalCallbackUrl = safeUrl
        }
    }

    fun loadInput(input: String) {
        val trimmed = input.trim()
        if (trimmed.isEmpty()) return

        val destination = NavigationPolicy.resolveInput(
            rawInput = trimmed,
            searchEngine = _uiState.value.searchEngine
        )
        if (destination.isEmpty()) return

        // An explicit non-web scheme is handed to an external app if allowed, otherwise rejected
        // with a message. Input without a scheme that still resolves to a non-web url is dropped
        // silently.
        if (NavigationPolicy.hasExplicitScheme(trimmed) &&
            !NavigationPolicy.isHttpOrHttps(destination)
        ) {
            if (NavigationPolicy.isExternalAppUrl(destination)) {
                openExternalBrowser(destination)
            } else {
                _uiState.update {
                    it.copy(message = "地址栏只支持网页地址或搜索关键词")
                }
            }
            return
        }

        if (!NavigationPolicy.isHttpOrHttps(destination)) return
        loadUrl(destination)
    }

    fun loadUrl(url: String) {
        if (_uiState.value.privacyConsentState != PrivacyConsentState.Accepted) return

        // If another tab already shows this url, the view switches to that tab and nothing is
        // loaded into the active one.
        findDuplicateWebTab(
            state = _uiState.value,
            url = url,
            excludingTabId = _uiState.value.activeTabId
        )?.let { duplicateTab ->
            selectTab(duplicateTab.id)
            return
        }

        // Pages served by the bridge keep the top toolbar collapsed.
        val shouldExpand = !TelvovexBridgeAccessPolicy.isTelvovexUrl(url)
        // Request headers are cleared, so headers from a previous load are not sent with the new
        // url.
        ensureActiveTab { tab ->
            tab.copy(
                title = hostTitle(url),
                url = url,
                requestHeaders = emptyMap(),
                isHome = false,
                errorMessage = null
            )
        }
        _uiState.update {
            it.copy(isTopToolbarExpanded = shouldExpand)
        }
        webViewActions?.loadUrl(url, userAgentSuffixFor(url))
        persistBrowserSessionSoon()
    }

    fun loadHome() {
        ensureActiveTab { tab ->
            tab.copy(
                title = "黑兔浏览器",
                url = null,
                isHome = true,
                canGoBack = false,
                canGoForward = false,
                isLoading = false,
                progress = 0f
            )
        }
        _uiState.update {
            it.copy(
                addressText = "黑兔浏览器首页",
                isTopToolbarExpanded = false
            )
        }
        persistBrowserSessionSoon()
    }

    fun openHomePreservingCurrentTab() {
        // The first existing home tab is reused, and a new one is created only when none exists.
        val existingHomeTab = _uiState.value.tabs.firstOrNull { it.isHome }
        if (existingHomeTab != null) {
            selectTab(existingHomeTab.id)
        } else {
            createNewTab()
        }
    }

    fun createNewTab(
        url: String? = null,
        activate: Boolean = true,
        requestHeaders: Map<String, String> = emptyMap(),
        deduplicate: Boolean = true
    ): String {
        // A duplicate web tab is reused and its id returned, and it is only selected when activate
        // is true. Calls with a null url (home tabs) never deduplicate.
        if (url != null && deduplicate) {
            findDuplicateWebTab(_uiState.value, url)?.let { duplicateTab ->
                if (activate) {
                    selectTab(duplicateTab.id)
                }
                return duplicateTab.id
            }
        }
        // At the cap, no tab is created and the current active id is returned, so callers get an
        // existing id either way.
        if (_uiState.value.tabs.size >= maxOpenTabs) {
            _uiState.update { it.copy(message = "已达到最多 20 个标签页") }
            return _uiState.value.activeTabId
        }

        val tab = url?.let {
            BrowserTab(
                title = hostTitle(it),
                url = it,
                requestHeaders = requestHeaders,
                isHome = false
            )
        } ?: BrowserTab()
        _uiState.update {
            it.copy(
                tabs = it.tabs + tab,
                activeTabId = if (activate) tab.id else it.activeTabId,
                addressText = if (activate) tab.url ?: "黑兔浏览器首页" else it.addressText,
                isTopToolbarExpanded = if (activate) {
                    tab.url != null && !TelvovexBridgeAccessPolicy.isTelvovexUrl(tab.url)
                } else {
                    it.isTopToolbarExpanded
                }
            )
        }
        persistBrowserSessionSoon()
        return tab.id
    }

    fun selectTab(tabId: String) {
        // Unknown ids are ignored.
        val tab = _uiState.value.tabs.firstOrNull { it.id == tabId } ?: return
        _uiState.update {
            it.copy(
                activeTabId = tabId,
                addressText = tab.url ?: "黑兔浏览器首页",
                isTopToolbarExpanded = tab.url != null && !TelvovexBridgeAccessPolicy.isTelvovexUrl(tab.url)
            )
        }
        persistBrowserSessionSoon()
    }

    /**
     * The closed tab is pushed to the front of the recently closed list, which keeps at most 10
     * entries. If the last tab closes, a fresh default tab takes its place so the list is never
     * empty. If the active tab closes, the first remaining tab becomes active.
     */
    fun closeTab(tabId: String) {
        val state = _uiState.value
        val closingTab = state.tabs.firstOrNull { it.id == tabId } ?: return
        val nextTabs = state.tabs.filterNot { it.id == tabId }
        val closedTab = ClosedTab(
            title = closingTab.title,
            url = closingTab.url,
            isHome = closingTab.isHome
        )
        val updatedClosedTabs = (listOf(closedTab) + state.recentClosedTabs).take(10)
        val ensuredTabs = nextTabs.ifEmpty { listOf(BrowserTab()) }
        val nextActiveId = if (state.activeTabId == tabId) {
            ensuredTabs.first().id
        } else {
            state.activeTabId
        }
        // Both bridge coordinators learn of the close before the new state is published.
        bridgeCoordinator.didCloseTab(tabId)
        miniBrowserBridgeCoordinator.didCloseTab(tabId)
        _uiState.value = state.copy(
            tabs = ensuredTabs,
            activeTabId = nextActiveId,
            addressText = ensuredTabs.firstOrNull { it.id == nextActiveId }?.url ?: "黑兔浏览器首页",
            recentClosedTabs = updatedClosedTabs,
            isTopToolbarExpanded = ensuredTabs.firstOrNull { it.id == nextActiveId }?.let(::shouldExpandTopToolbarFor)
                ?: false
        )
        persistBrowserSessionSoon()
    }

    fun closeOtherTabs() {
        val state = _uiState.value
        val activeTab = state.activeTab
        val closedTabs = state.tabs
            .filterNot { it.id == activeTab.id }
            .map { tab ->
                ClosedTab(
                    title = tab.title,
                    url = tab.url,
                    isHome = tab.isHome
                )
            }
        // With only the active tab open there is nothing to close, and the state is left as it is.
        if (closedTabs.isEmpty()) return

        _uiState.update {
            it.copy(
                tabs = listOf(activeTab),
                activeTabId = activeTab.id,
                recentClosedTabs = (closedTabs + it.recentClosedTabs).take(10)
            )
        }
        bridgeCoordinator.retainOpenTabIds(setOf(activeTab.id))
        miniBrowserBridgeCoordinator.retainOpenTabIds(setOf(activeTab.id))
        persistBrowserSessionSoon()
    }

    fun restoreMostRecentClosedTab() {
        val recentClosedTab = _uiState.value.recentClosedTabs.firstOrNull() ?: return
        restoreClosedTab(recentClosedTab.id)
    }

    fun restoreClosedTab(closedTabId: String) {
        val closedTab = _uiState.value.recentClosedTabs.firstOrNull { it.id == closedTabId } ?: return
        // Checked here as well, so a restore refused at the cap leaves the entry in the recently
        // closed list.
        if (_uiState.value.tabs.size >= maxOpenTabs) {
            _uiState.update { it.copy(message = "已达到最多 20 个标签页") }
            return
        }

        // A closed home tab has a null url and comes back as a default tab. Saved request headers
        // are not kept in ClosedTab, so they are not restored.
        createNewTab(
            url = closedTab.url,
            activate = true
        )
        _uiState.update {
            it.copy(recentClosedTabs = it.recentClosedTabs.filterNot { recentTab -> recentTab.id == closedTabId })
        }
        persistBrowserSessionSoon()
    }

    fun saveCurrentPageAsTab() {
        val state = _uiState.value
        val activeTab = state.activeTab
        val url = activeTab.url
        if (activeTab.isHome || !NavigationPolicy.isHttpOrHttps(url)) {
            _uiState.update { it.copy(message = "当前页面不能存为标签") }
            return
        }

        findDuplicateWebTab(state, url, excludingTabId = activeTab.id)?.let {
            _uiState.update { it.copy(message = "当前页面已在标签页中") }
            return
        }

        createNewTab(
            url = url,
            activate = false,
            requestHeaders = activeTab.requestHeaders
        )
        _uiState.update { it.copy(message = "已存入标签页") }
    }

}
