package com.telvovex.MiniBrowser.browser

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telvovex.MiniBrowser.bridge.TelvovexBridgeAccessPolicy
import com.telvovex.MiniBrowser.bridge.TelvovexBridgeCoordinator
import com.telvovex.MiniBrowser.bridge.MiniBrowserBridgeCoordinator
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class BrowserViewModel(application: Application) :
    AndroidViewModel(application),
    TelvovexBridgeCoordinator.Host,
    MiniBrowserBridgeCoordinator.Host {

    private val _uiState: MutableStateFlow<BrowserUiState>
    private val bridgeCoordinator: TelvovexBridgeCoordinator
    private val miniBrowserBridgeCoordinator: MiniBrowserBridgeCoordinator

    private var customQuickLinks: List<HomeQuickLink>? = null
    private var hasLoadedCustomQuickLinks: Boolean = false
    private val fallbackQuickLinks: List<HomeQuickLink>
    private var configuredQuickLinks: List<HomeQuickLink>
    private var sessionPersistJob: Job? = null

    private fun reportAppLaunch() {
        viewModelScope.launch {
            // Launch-report failures are swallowed so they never crash the scope.
            runCatching { getLaunchReporter().reportForegroundIfNeeded() }
        }
    }

    private fun ensureActiveTab(transform: (BrowserTab) -> BrowserTab) {
        updateActiveTab(transform)
    }

    private fun updateActiveTab(transform: (BrowserTab) -> BrowserTab) {
        // Only the tab whose id equals activeTabId is transformed; if none matches, the tab list
        // is unchanged.
        _uiState.update { state ->
            state.copy(
                tabs = state.tabs.map { tab ->
                    if (tab.id == state.activeTabId) transform(tab) else tab
                },
            )
        }
    }

    private fun rememberHistory(url: String?, title: String?) {
        if (!NavigationPolicy.isHttpOrHttps(url)) return
        val pageUrl = url!!
        val cleanTitle = title?.takeIf { it.isNotBlank() } ?: hostTitle(pageUrl)
        val item = BrowserHistoryItem(title = cleanTitle, url = pageUrl)
        val canonicalUrl = NavigationPolicy.canonicalWebUrlKey(item.url)
        // Newest entry first, older visits of the same page dropped, capped at 100 entries.
        val nextHistory = (listOf(item) + _uiState.value.browsingHistory
            .filterNot { NavigationPolicy.canonicalWebUrlKey(it.url) == canonicalUrl })
            .take(100)
        _uiState.update { state -> state.copy(browsingHistory = nextHistory) }
        viewModelScope.launch {
            getPreferences().setBrowsingHistory(encodeHistory(nextHistory))
        }
    }

    private fun findDuplicateWebTab(
        state: BrowserUiState,
        url: String?,
        excludingTabId: String? = null,
    ): BrowserTab? {
        val canonicalUrl = NavigationPolicy.canonicalWebUrlKey(url) ?: return null
        return state.tabs.firstOrNull { tab ->
            !tab.isHome &&
                tab.id != excludingTabId &&
                NavigationPolicy.canonicalWebUrlKey(tab.url) == canonicalUrl
        }
    }

    private fun deduplicateOpenTabs(
        tabs: List<BrowserTab>,
        preferredTabId: String? = null,
    ): List<BrowserTab> {
        val seenWebUrls = mutableSetOf<String>()
        val keptIds = mutableSetOf<String>()

        fun retain(tab: BrowserTab) {
            val canonicalUrl = NavigationPolicy.canonicalWebUrlKey(tab.url)
            // Set.add returns false for a URL already claimed, so later duplicates are dropped;
            // tabs with no canonical key are always kept.
            if (canonicalUrl != null && !seenWebUrls.add(canonicalUrl)) return
            keptIds += tab.id
        }

        // The preferred tab claims its URL first so it survives over earlier duplicates.
        tabs.firstOrNull { it.id == preferredTabId }?.let(::retain)
        tabs.forEach(::retain)
        return tabs.filter { it.id in keptIds }
    }

    private fun mergeActiveTabIntoDuplicateIfNeeded(url: String?) {
        val state = _uiState.value
        val activeTab = state.activeTab
        // The active tab is excluded so it never matches itself; with no url given, its own URL is
        // checked, and nothing changes when no other tab matches.
        val duplicate = findDuplicateWebTab(state, url ?: activeTab.url, activeTab.id) ?: return
        val enrichedTabs = state.tabs.map { tab ->
            if (tab.id == duplicate.id) {
                tab.copy(
                    title = activeTab.title.takeIf { it.isNotBlank() } ?: tab.title,
                    url = activeTab.url ?: tab.url,
                )
            } else {
                tab
            }
        }
        // The active tab is removed and both bridge coordinators are told it closed before focus
        // moves to the duplicate.
        val tabs = enrichedTabs.filterNot { it.id == activeTab.id }
        bridgeCoordinator.didCloseTab(activeTab.id)
        miniBrowserBridgeCoordinator.didCloseTab(activeTab.id)
        // Looked up in the merged list so the focused tab carries the title and URL copied from
        // the closed active tab; the pre-merge duplicate is only a fallback.
        val focusTab = tabs.firstOrNull { it.id == duplicate.id } ?: duplicate
        _uiState.value = state.copy(
            tabs = tabs,
            activeTabId = duplicate.id,
            url = focusTab.url ?: "黑兔浏览器首页",
            shouldExpandTopToolbar = shouldExpandTopToolbarFor(focusTab),
        )
        persistBrowserSessionSoon()
    }

    private fun notifyTelvovexLoginIfNeeded() {
        val currentTelvovexLoginSession = getCurrentTelvovexLoginSession() ?: return
        val state = _uiState.value
        // A login event goes out only when a login session exists and the current page is a Telvovex
        // page.
        if (!state.isTelvovexPage) return
        val payload = JSONObject()
            .put("type", "login")
            .put("source", "MiniBrowser")
            .put("userId", currentTelvovexLoginSession.uid)
            .put("displayName", currentTelvovexLoginSession.displayName)
            .put("provider", currentTelvovexLoginSession.provider)
            .put("providerTitle", currentTelvovexLoginSession.providerTitle)
            .put("phoneNumber", JSONObject.NULL)
            .put("loginTimestamp", currentTelvovexLoginSession.savedAt)
        dispatchLoginEvent(payload)
    }

    private fun hostTitle(url: String): String {
        return runCatching { Uri.parse(url).host }.getOrNull()?.removePrefix("www.") ?: "网页"
    }

    private fun subtitleFor(url: String): String {
        return hostTitle(url)
    }

    private fun shouldExpandTopToolbarFor(tab: BrowserTab): Boolean {
        // A tab without a URL keeps the top toolbar collapsed.
        val url = tab.url ?: return false
        return !TelvovexBridgeAccessPolicy.isTelvovexUrl(url)
    }

    private fun homeQuickLinkBase(): List<HomeQuickLink> {
        return when {
            // Once custom links are loaded, an empty custom list stays empty instead of falling
            // back to defaults.
            hasLoadedCustomQuickLinks -> customQuickLinks.orEmpty()
            else -> configuredQuickLinks.takeIf { it.isNotEmpty() } ?: fallbackQuickLinks
        }
    }

    private fun encodeHistory(items: List<BrowserHistoryItem>): String {
        return JSONArray(items.map { item ->
            JSONObject()
                .put("title", item.title)
                .put("url", item.url)
                .put("visitedAtMillis", item.visitedAtMillis)
        }).toString()
    }

    // Debounced: a newer request cancels the pending write.
    private fun persistBrowserSessionSoon() {
        sessionPersistJob?.cancel()
        sessionPersistJob = viewModelScope.launch {
            delay(150)
            // State is read after the delay, so the write holds the latest tabs rather than those
            // at call time.
            getPreferences().setBrowserSession(encodeBrowserSession(_uiState.value))
        }
    }

    fun restoreBrowserSession(raw: String) {
        // An undecodable session leaves the current state untouched.
        val session = decodeBrowserSession(raw) ?: return
        _uiState.update { state ->
            state.copy(
                tabs = session.tabs,
                activeTabId = session.activeTabId,
                recentClosedTabs = session.recentClosedTabs,
                url = session.tabs.firstOrNull { it.id == session.activeTabId }?.url
                    ?: "黑兔浏览器首页",
                shouldExpandTopToolbar = session.tabs.firstOrNull { it.id == session.activeTabId }
                    ?.url
                    ?.let { url -> !TelvovexBridgeAccessPolicy.isTelvovexUrl(url) }
                    ?: false,
            )
        }
        // The tab set was replaced wholesale, so bridge state tied to the old tabs is reset.
        bridgeCoordinator.resetSession()
        miniBrowserBridgeCoordinator.resetSession()
    }
}
