/*
 * Holds the browser's entire UI state in one MutableStateFlow of BrowserUiState and turns UI
 * gestures, WebView callbacks and bridge requests into copies of that state. Most tab-changing
 * methods end by calling persistBrowserSessionSoon, which writes a debounced JSON snapshot through
 * BrowserPreferences; decodeBrowserSession reads such a snapshot back when restoreBrowserSession
 * is called. Privacy consent gates the rest: startBackgroundInitialization reads the stored
 * choice, and only after acceptance does startAfterPrivacyConsent register the native login
 * listener, start the preference collectors, begin remote config polling and report the launch.
 * Messages from page JavaScript are routed to one of two bridge coordinators depending on the page
 * URL and action, and the view model answers them as their Host by running scripts in the tab's
 * WebView. Native login results are first matched against a pending browser-level login state
 * before either coordinator sees them.
 */
package com.telvovex.MiniBrowser.browser

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebStorage
import android.webkit.WebView
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telvovex.MiniBrowser.bridge.TelvovexBridgeAccessPolicy
import com.telvovex.MiniBrowser.bridge.TelvovexBridgeCoordinator
import com.telvovex.MiniBrowser.bridge.TelvovexBridgeMessageParser
import com.telvovex.MiniBrowser.bridge.TelvovexBridgeSavedAccount
import com.telvovex.MiniBrowser.bridge.TelvovexLoginSession
import com.telvovex.MiniBrowser.bridge.MiniBrowserBridgeCoordinator
import com.telvovex.MiniBrowser.config.TelvovexConfigService
import com.telvovex.MiniBrowser.login.NativeLoginAuthResponse
import com.telvovex.MiniBrowser.login.NativeLoginDispatcher
import com.telvovex.MiniBrowser.login.NativeLoginStartResult
import com.telvovex.MiniBrowser.login.QQLoginService
import com.telvovex.MiniBrowser.login.WechatLoginService
import com.telvovex.MiniBrowser.stats.AppLaunchReporter
import com.telvovex.MiniBrowser.storage.BrowserPreferences
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.LazyThreadSafetyMode
import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements both bridge Host interfaces, so the two coordinators read URLs and sessions and open,
 * close or script tabs only through the overrides further down in this class.
 */
class BrowserViewModel(
    application: Application,
) : AndroidViewModel(application), TelvovexBridgeCoordinator.Host, MiniBrowserBridgeCoordinator.Host {

    /**
     * Built on first use with no locking (LazyThreadSafetyMode.NONE), so the first access must not
     * race between threads.
     */
    internal val preferences by lazy(LazyThreadSafetyMode.NONE) { BrowserPreferences(application) }
    private val configService by lazy(LazyThreadSafetyMode.NONE) { TelvovexConfigService() }
    private val launchReporter by lazy(LazyThreadSafetyMode.NONE) {
        // The system id is supplied as a lambda, so it is computed whenever the reporter asks for
        // it rather than once at construction.
        AppLaunchReporter(systemIdProvider = { resolveLaunchSystemId(application) })
    }
    /**
     * Property initializers run in declaration order, so each coordinator receives this view model
     * before _uiState and the fields below it are set; calls back into the host are only valid
     * once construction has finished.
     */
    private val bridgeCoordinator = TelvovexBridgeCoordinator(this)
    private val miniBrowserBridgeCoordinator = MiniBrowserBridgeCoordinator(this)
    /**
     * Last-resort home links: homeQuickLinkBase returns these only when no custom list has been
     * loaded and the remote config has supplied no links.
     */
    private val fallbackQuickLinks = listOf(
        HomeQuickLink("必应", "搜索、资讯和常用服务", "https://cn.bing.com/"),
        HomeQuickLink("翻译", "必应翻译", "https://cn.bing.com/translator?ref=Edge&text=&from=auto&to=zh-Hans"),
        HomeQuickLink("163邮箱", "网易邮箱登录", "https://smart.mail.163.com/login.htm"),
        HomeQuickLink(
            "天气",
            "MSN 天气",
            "https://www.msn.cn/zh-CN/weather?loc=ewogICJ4IiA6ICIxMjAuNTQzMjM0Njc0NzM3MSIsCiAgInkiIDogIjI3LjU3MzAwNjAzMDAwMDI5Igp9&weadegreetype=C&ocid=mmx",
        ),
        HomeQuickLink("知乎", "问题、回答和社区内容", "https://www.zhihu.com/"),
    )
    /**
     * The state is first built with a blank active id and then given the id of its own first
     * default tab; first() throws if BrowserUiState's default tab list is ever empty.
     */
    internal val _uiState = MutableStateFlow(
        BrowserUiState(
            activeTabId = "",
            homeQuickLinks = fallbackQuickLinks,
        ).let { initialState -> initialState.copy(activeTabId = initialState.tabs.first().id, addressText = "黑兔浏览器首页") },
    )
    val uiState: StateFlow<BrowserUiState> = _uiState.asStateFlow()

    /**
     * Kept weakly so the view model does not hold a destroyed Activity; declinePrivacyConsent and
     * startQQLogin read it and do nothing or fail when it has been cleared.
     */
    private var activityReference: WeakReference<Activity>? = null
    var webViewActions: WebViewActions? = null
    /**
     * Lets evaluateJavaScript target one tab's page by id, whether or not that tab is the one on
     * screen.
     */
    internal var webViewsByTab: Map<String, WebView> = emptyMap()
    private var externalUrlOpener: ExternalUrlOpener? = null
    private var pageSharer: PageSharer? = null
    /**
     * The opener returns true when it has taken over the WebView callback; openFileChooser answers
     * the callback itself otherwise.
     */
    private var fileChooserOpener: ((ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams) -> Boolean)? = null
    private var webPermissionRequester: ((PermissionRequest) -> Unit)? = null
    /**
     * Written by the config polling coroutine on Dispatchers.IO and read by homeQuickLinkBase; an
     * empty list means the fallback links apply.
     */
    private var configuredQuickLinks: List<HomeQuickLink> = emptyList()

    /**
     * Download progress and errors come back as plain status messages written into the UI state.
     */
    private val downloadController by lazy(LazyThreadSafetyMode.NONE) {
        DownloadController(application, viewModelScope) { message ->
            _uiState.update { it.copy(statusMessage = message) }
        }
    }
    /**
     * These two flags make background initialization and the post-consent startup each run at most
     * once per view model.
     */
    private var didStartBackgroundInitialization = false
    private var didStartAfterPrivacyConsent = false
    /**
     * The random state of the browser-level login now in flight; consumeBrowserLoginResponse
     * claims only native responses carrying this exact value.
     */
    internal var browserLoginState: String? = null
    private var isNativeLoginListenerRegistered = false
    private var configJob: Job? = null
    private var sessionPersistJob: Job? = null
    private var qqLoginService: QQLoginService? = null
    internal var telvovexLoginSession: TelvovexLoginSession? = null
    /**
     * A null customQuickLinks together with hasLoadedCustomQuickLinks false means no user list;
     * once the flag is true, the custom list replaces configured and fallback links even when it
     * is empty.
     */
    internal var customQuickLinks: List<HomeQuickLink>? = null
    internal var hasLoadedCustomQuickLinks = false
    /**
     * A response is first offered to the pending browser login; only when that does not claim it
     * do both coordinators receive the same payload, in this order.
     */
    private val nativeLoginListener: (NativeLoginAuthResponse) -> Unit = { payload ->
        if (!consumeBrowserLoginResponse(payload)) {
            bridgeCoordinator.handleNativeLoginResponse(payload)
            miniBrowserBridgeCoordinator.handleNativeLoginResponse(payload)
        }
    }

    fun setExternalUrlOpener(opener: ExternalUrlOpener?) {
        externalUrlOpener = opener
    }

    fun setPageSharer(sharer: PageSharer?) {
        pageSharer = sharer
    }

    fun setFileChooserOpener(opener: ((ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams) -> Boolean)?) {
        fileChooserOpener = opener
    }

    fun setWebPermissionRequester(requester: ((PermissionRequest) -> Unit)?) {
        webPermissionRequester = requester
    }

    fun openFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams,
    ): Boolean {
        // The call counts as handled only when an opener is set and it returns true; a missing
        // opener gives false.
        val handled = fileChooserOpener?.invoke(filePathCallback, fileChooserParams) == true
        if (!handled) {
            // The pending WebView chooser request is answered with null so it is closed out rather
            // than left waiting.
            filePathCallback.onReceiveValue(null)
        }
        return handled
    }

    fun requestWebPermission(request: PermissionRequest) {
        val requester = webPermissionRequester
        if (requester != null) {
            requester(request)
        } else {
            // With no requester registered, every page permission request is denied.
            request.deny()
        }
    }

    fun onRendererProcessGone(tabId: String, didCrash: Boolean) {
        // Only a known tab changes: the shared webViewGeneration goes up by one, that tab's
        // progress and error reset, and the message says whether the renderer crashed or was
        // reclaimed; an unknown id returns the state unchanged.
        _uiState.update { state ->
            if (state.tabs.any { it.id == tabId }) {
                state.copy(
                    webViewGeneration = state.webViewGeneration + 1,
                    tabs = state.tabs.map { tab ->
                        if (tab.id == tabId) tab.copy(progress = 0f, errorMessage = null) else tab
                    },
                    statusMessage = if (didCrash) {
                        "网页进程异常，正在恢复当前页面"
                    } else {
                        "网页进程被系统回收，正在恢复当前页面"
                    },
                )
            } else {
                state
            }
        }
    }

    fun startBackgroundInitialization() {
        // The flag is set before the coroutine starts, so a second call made while the preference
        // read is still pending also returns here.
        if (didStartBackgroundInitialization) return
        didStartBackgroundInitialization = true
        viewModelScope.launch {
            runCatching {
                // Only the first value the consent flow emits is read; later changes to the stored
                // flag do not reach this coroutine.
                preferences.privacyConsentAccepted.first()
            }.onSuccess { accepted ->
                if (accepted) {
                    _uiState.update {
                        it.copy(
                            privacyConsentState = PrivacyConsentState.Accepted,
                            privacyConsentErrorMessage = null,
                        )
                    }
                    startAfterPrivacyConsent()
                } else {
                    _uiState.update {
                        it.copy(
                            privacyConsentState = PrivacyConsentState.Required,
                            privacyConsentErrorMessage = null,
                        )
                    }
                }
            }.onFailure {
                // A failed read is treated as "not yet accepted", so the user confirms again
                // instead of being assumed to have agreed.
                _uiState.update {
                    it.copy(
                        privacyConsentState = PrivacyConsentState.Required,
                        privacyConsentErrorMessage = "未能读取上次选择，请重新确认。",
                    )
                }
            }
        }
    }

    fun acceptPrivacyConsent() {
        val currentState = _uiState.value
        // Ignored unless consent is still Required and no save is running; setting
        // isSavingPrivacyConsent before launching drops a second tap made while the write is in
        // progress.
        if (currentState.privacyConsentState != PrivacyConsentState.Required || currentState.isSavingPrivacyConsent) {
            return
        }

        _uiState.update { it.copy(isSavingPrivacyConsent = true, privacyConsentErrorMessage = null) }
        viewModelScope.launch {
            runCatching {
                preferences.setPrivacyConsentAccepted(true)
            }.onSuccess {
                _uiState.update {
                    it.copy(
                        privacyConsentState = PrivacyConsentState.Accepted,
                        isSavingPrivacyConsent = false,
                        privacyConsentErrorMessage = null,
                    )
                }
                startAfterPrivacyConsent()
            }.onFailure {
                // On failure the state stays Required, so the consent screen remains and the user
                // can tap again.
                _uiState.update {
                    it.copy(
                        privacyConsentErrorMessage = "同意状态保存失败，请重试。",
                        isSavingPrivacyConsent = false,
                    )
                }
            }
        }
    }

    fun declinePrivacyConsent() {
        // Leaving is possible only while consent is pending; with no attached Activity nothing
        // happens.
        if (_uiState.value.privacyConsentState != PrivacyConsentState.Required) return
        activityReference?.get()?.finishAndRemoveTask()
    }

    internal var didRestoreSession = false
    /**
     * Holds a callback URL that arrived before consent and session restore were both done; a later
     * arrival overwrites an earlier one.
     */
    internal var pendingExternalCallbackUrl: String? = null
    fun openPrivacyDocument(url: String) {
        // Privacy documents open only while consent is pending and only for http or https URLs,
        // and always in an external app rather than a tab.
        if (_uiState.value.privacyConsentState != PrivacyConsentState.Required ||
            !NavigationPolicy.isHttpOrHttps(url)
        ) {
            return
        }

        if (externalUrlOpener?.open(url) == true) {
            return
        }

        _uiState.update { it.copy(privacyConsentErrorMessage = "无法打开，请稍后重试。") }
    }

    fun attachActivity(activity: Activity) {
        activityReference = WeakReference(activity)
    }

    fun detachActivity(activity: Activity) {
        // The reference is cleared only when it still points at this activity, so a newer activity
        // attached before the old one detaches stays attached.
        if (activityReference?.get() == activity) {
            activityReference = null
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returns false when no QQ login service has been created yet, leaving the result to other
        // handlers.
        return qqLoginService?.onActivityResult(requestCode, resultCode, data) == true
    }

    fun handleExternalCallbackUrl(url: String?) {
        if (!NavigationPolicy.isHttpOrHttps(url)) return
        val safeUrl = url.orEmpty()
        // The URL loads at once only when consent is accepted and the saved session has been
        // restored; otherwise it waits in pendingExternalCallbackUrl.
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

        // The trimmed text is turned into a URL using the current search engine; an empty result
        // means nothing could be resolved.
        val destination = NavigationPolicy.resolveInput(
            rawInput = trimmed,
            searchEngine = _uiState.value.searchEngine
        )
        if (destination.isEmpty()) return

        // Input that names its own scheme but resolves to a non-web destination never loads in a
        // tab: external-app URLs go to openExternalBrowser and anything else only gets a status
        // message.
        if (NavigationPolicy.hasExplicitScheme(trimmed) &&
            !NavigationPolicy.isHttpOrHttps(destination)
        ) {
            if (NavigationPolicy.isExternalAppUrl(destination)) {
                openExternalBrowser(destination)
            } else {
                _uiState.update {
                    it.copy(statusMessage = "地址栏只支持网页地址或搜索关键词")
                }
            }
            return
        }

        // Covers input with no explicit scheme that still resolved to something other than http or
        // https; it is dropped silently.
        if (!NavigationPolicy.isHttpOrHttps(destination)) return
        loadUrl(destination)
    }

    fun loadUrl(url: String) {
        // Nothing loads before consent is accepted; this also applies to calls from the bridge and
        // from requestLogin.
        if (_uiState.value.privacyConsentState != PrivacyConsentState.Accepted) return

        findDuplicateWebTab(
            state = _uiState.value,
            url = url,
            excludingTabId = _uiState.value.activeTabId
        )?.let { duplicateTab ->
            selectTab(duplicateTab.id)
            return
        }

        val shouldExpand = !TelvovexBridgeAccessPolicy.isTelvovexUrl(url)
        // The active tab's stored headers are cleared, so headers from an earlier payment page are
        // not kept for the new URL.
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
        // The WebView load happens only after the tab state is updated; Telvovex URLs get an extra
        // user-agent suffix from userAgentSuffixFor.
        webViewActions?.loadUrl(url, userAgentSuffixFor(url))
        persistBrowserSessionSoon()
    }

    fun loadHome() {
        // Only the state changes here; no call reaches the WebView, so the UI is expected to show
        // the home page from isHome.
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
        // Reuses the first home tab anywhere in the list; otherwise opens a new home tab, which
        // createNewTab refuses at the tab cap.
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
        // Deduplication runs only for web URLs with deduplicate true; a duplicate is selected only
        // when activate is true, and its id is returned either way.
        if (url != null && deduplicate) {
            findDuplicateWebTab(_uiState.value, url)?.let { duplicateTab ->
                if (activate) {
                    selectTab(duplicateTab.id)
                }
                return duplicateTab.id
            }
        }
        // At MaxTabs no tab is made: a status message is set and the current active id is
        // returned, which callers can compare against to detect the refusal.
        if (_uiState.value.tabs.size >= MaxTabs) {
            _uiState.update { it.copy(statusMessage = "已达到最多 20 个标签页") }
            return _uiState.value.activeTabId
        }

        // A null url makes a default BrowserTab, which becomes the home tab; a URL makes a web tab
        // titled by its host.
        val tab = url?.let {
            BrowserTab(
                title = hostTitle(it),
                url = it,
                requestHeaders = requestHeaders,
                isHome = false
            )
        } ?: BrowserTab()
        // An inactive new tab leaves the address text and toolbar state as they were; an active
        // one takes its URL (or the home label) and expands the toolbar only for non-Telvovex web
        // URLs.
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
        // An unknown id is ignored without any state change.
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

    fun closeTab(tabId: String) {
        val state = _uiState.value
        // Closing records the tab at the front of recentClosedTabs, trimmed to
        // MaxRecentClosedTabs.
        val closingTab = state.tabs.firstOrNull { it.id == tabId } ?: return
        val nextTabs = state.tabs.filterNot { it.id == tabId }
        val closedTab = ClosedTab(
            title = closingTab.title,
            url = closingTab.url,
            isHome = closingTab.isHome
        )
        val updatedClosedTabs = (listOf(closedTab) + state.recentClosedTabs).take(MaxRecentClosedTabs)
        // The tab list never ends up empty: closing the last tab leaves a fresh home tab in its
        // place.
        val ensuredTabs = nextTabs.ifEmpty { listOf(BrowserTab()) }
        // Only closing the active tab moves focus, and then to the first remaining tab. Example:
        // tabs A, B, C with B active; closing B makes A active.
        val nextActiveId = if (state.activeTabId == tabId) {
            ensuredTabs.first().id
        } else {
            state.activeTabId
        }
        // Both coordinators forget the tab before the new state is written.
        bridgeCoordinator.didCloseTab(tabId)
        miniBrowserBridgeCoordinator.didCloseTab(tabId)
        // The state is replaced from the snapshot read at the start of this method rather than
        // through update, so it reflects that snapshot plus these changes.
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
        // Other tabs keep their original order when recorded as closed and go ahead of the
        // existing closed entries. Example: closing 12 others with 5 already closed keeps only the
        // first 10 of the 17.
        val closedTabs = state.tabs
            .filterNot { it.id == activeTab.id }
            .map { tab ->
                ClosedTab(
                    title = tab.title,
                    url = tab.url,
                    isHome = tab.isHome
                )
            }
        // With only the active tab open this is a no-op and the coordinators are not touched.
        if (closedTabs.isEmpty()) return

        _uiState.update {
            it.copy(
                tabs = listOf(activeTab),
                activeTabId = activeTab.id,
                recentClosedTabs = (closedTabs + it.recentClosedTabs).take(MaxRecentClosedTabs)
            )
        }
        // Both coordinators are told to keep only the active tab's id.
        bridgeCoordinator.retainOpenTabIds(setOf(activeTab.id))
        miniBrowserBridgeCoordinator.retainOpenTabIds(setOf(activeTab.id))
        persistBrowserSessionSoon()
    }

    fun restoreMostRecentClosedTab() {
        val recentClosedTab = _uiState.value.recentClosedTabs.firstOrNull() ?: return
        restoreClosedTab(recentClosedTab.id)
    }

    fun restoreClosedTab(closedTabId: String) {
        // An unknown closed id is ignored, and at the tab cap the entry stays in the list for
        // later.
        val closedTab = _uiState.value.recentClosedTabs.firstOrNull { it.id == closedTabId } ?: return
        if (_uiState.value.tabs.size >= MaxTabs) {
            _uiState.update { it.copy(statusMessage = "已达到最多 20 个标签页") }
            return
        }

        // The restored URL goes through createNewTab's deduplication, so an open tab showing the
        // same page is selected instead; a null URL restores a home tab. In either case the closed
        // entry is removed below.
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
        // Only web pages qualify; the home tab and non-http(s) URLs get a refusal message.
        if (activeTab.isHome || !NavigationPolicy.isHttpOrHttps(url)) {
            _uiState.update { it.copy(statusMessage = "当前页面不能存为标签") }
            return
        }

        // This check excludes the active tab because that tab already holds the URL; createNewTab
        // is then called with deduplicate false, since its own check does not exclude the active
        // tab and would return it.
        findDuplicateWebTab(state, url, excludingTabId = activeTab.id)?.let {
            _uiState.update { it.copy(statusMessage = "当前页面已在标签页中") }
            return
        }

        // The copy opens in the background and carries the active tab's request headers.
        val savedTabId = createNewTab(
            url = url,
            activate = false,
            requestHeaders = activeTab.requestHeaders,
            deduplicate = false
        )
        // At the cap no tab is made and the active id comes back with the cap message.
        if (savedTabId == activeTab.id) return
        _uiState.update { it.copy(statusMessage = "已存入标签页") }
    }


    fun saveCurrentPageAsQuickLink() {
        val state = _uiState.value
        val tab = state.activeTab
        val url = tab.url
        // Only web pages can become quick links; the home tab and non-http(s) URLs get a refusal
        // message.
        if (tab.isHome || !NavigationPolicy.isHttpOrHttps(url)) {
            _uiState.update { it.copy(statusMessage = "当前页面不能存为书签") }
            return
        }
        // The duplicate test is an exact, case-insensitive URL match against the displayed links,
        // not the canonical key used for tabs.
        if (state.homeQuickLinks.any { it.url.equals(url, ignoreCase = true) }) {
            _uiState.update { it.copy(statusMessage = "当前页面已在常用入口中") }
            return
        }

        val title = tab.title.trim().ifBlank { null } ?: hostTitle(url!!)
        val subtitle = subtitleFor(url!!)
        // The new link goes to the front of the current base list; saveCustomQuickLinks then
        // filters, deduplicates and trims to 20, so at the limit the last old entry drops off.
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
        // A home tab is "reloaded" by resetting it through loadHome, since it has no page in the
        // WebView.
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

    fun setFindBarVisible(visible: Boolean) {
        // Hiding the bar clears the query and the WebView's highlighted matches; showing it again
        // keeps any earlier query.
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
        // Blank text is stored but starts no search.
        if (value.isNotBlank()) webViewActions?.findInPage(value)
    }

    fun shareCurrentPage() {
        val state = _uiState.value
        // With no current URL, the Telvovex home URL is shared. A missing sharer counts as a failure.
        val currentUrl = state.currentUrl ?: state.telvovexHomeUrl
        val shared = pageSharer?.share(currentUrl) == true
        if (!shared) {
            _uiState.update { it.copy(statusMessage = "分享失败，请稍后重试") }
        }
    }

    fun copyCurrentPageLink() {
        val state = _uiState.value
        val url = state.currentUrl
        // The home tab and tabs without a URL have nothing to copy and get a message instead.
        if (state.activeTab.isHome || url.isNullOrBlank()) {
            _uiState.update { it.copy(statusMessage = "当前页面没有可复制的链接") }
            return
        }
        val clipboard = getApplication<Application>().getSystemService(ClipboardManager::class.java)
        // The clipboard service may be unavailable; the "copied" message is shown in that case
        // too.
        clipboard?.setPrimaryClip(ClipData.newPlainText("链接", url))
        _uiState.update { it.copy(statusMessage = "已复制链接") }
    }

    fun setSearchEngine(searchEngine: SearchEngine) {
        // The UI changes at once and the choice is written to preferences afterwards in the
        // background.
        _uiState.update { it.copy(searchEngine = searchEngine) }
        viewModelScope.launch {
            preferences.setSearchEngine(searchEngine.name)
        }
    }

    fun clearStatusMessage() {
        _uiState.update { it.copy(statusMessage = null) }
    }

    fun onPageStarted(url: String?) {
        // Applies to whichever tab is active; a null URL keeps the tab's previous URL while
        // marking it as a loading web page.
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
        // A blank or null title keeps the previous one, and progress is forced to 1 even if the
        // last progress callback was lower.
        updateActiveTab { tab ->
            val nextUrl = url ?: tab.url
            tab.copy(
                title = title?.takeIf { it.isNotBlank() } ?: tab.title,
                url = nextUrl,
                isLoading = false,
                progress = 1f
            )
        }
        // History is recorded before the duplicate merge, which may remove the active tab, and the
        // login notice comes last so it sees the tab that ends up active.
        rememberHistory(url = url, title = title)
        mergeActiveTabIntoDuplicateIfNeeded(url = url)
        notifyTelvovexLoginIfNeeded()
    }

    fun onProgressChanged(progress: Int) {
        // Progress is clamped to 0..100 and scaled to a fraction: 42 gives 0.42, 150 gives 1.0 and
        // -5 gives 0.
        updateActiveTab { it.copy(progress = progress.coerceIn(0, 100) / 100f) }
    }

    fun onNavigationStateChanged(canGoBack: Boolean, canGoForward: Boolean) {
        updateActiveTab { it.copy(canGoBack = canGoBack, canGoForward = canGoForward) }
    }

    fun onPageError(message: String) {
        // Stops the loading indicator and keeps the message on the active tab until clearPageError
        // or the next page start.
        updateActiveTab { it.copy(isLoading = false, errorMessage = message) }
    }

    fun clearPageError() {
        updateActiveTab { it.copy(errorMessage = null) }
    }

    fun shouldOverrideUrlLoading(url: String): Boolean {
        // Ordinary URLs return false so the WebView loads them itself.
        if (!NavigationPolicy.isExternalAppUrl(url)) return false
        val opened = externalUrlOpener?.open(url) == true
        // For external-app URLs the return is true even when nothing opened them, so the WebView
        // never tries to load that scheme; the failure shows as a page error instead.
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
        // Forwarded unchanged to bridgeCoordinator whatever the current URL; the same holds for
        // the other two legacy entry points below.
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
        // The message is shown before the controller starts, which replaces it with its own
        // messages.
        _uiState.update { it.copy(statusMessage = "正在准备下载文件") }
        downloadController.download(url, userAgent, contentDisposition, mimeType)
    }


    fun clearWebsiteData() {
        // Cookies are removed without waiting for the result callback and then flushed to storage.
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        WebStorage.getInstance().deleteAllData()
        // A temporary WebView is created only to call clearCache(true); the WebView cache is
        // shared by the app, so this clears it for all tabs.
        WebView(getApplication()).clearCache(true)
        // Deleting the cache directory may partly fail; any error is swallowed.
        runCatching { getApplication<Application>().cacheDir.deleteRecursively() }
        viewModelScope.launch { preferences.clearUserData() }
        // Only the browser-level login is forgotten here; the Telvovex session in
        // telvovexLoginSession, the open tabs and quick links are left as they are.
        browserLoginState = null
        _uiState.update {
            it.copy(
                browsingHistory = emptyList(),
                browserAccount = null,
                browserLoginInProgress = false,
                statusMessage = "已清除隐私数据"
            )
        }
    }

    fun clearBrowsingHistory() {
        _uiState.update {
            it.copy(
                statusMessage = "已清除浏览历史",
                browsingHistory = emptyList()
            )
        }
        // The in-memory list empties at once; the stored copy is cleared afterwards in the
        // background.
        viewModelScope.launch {
            preferences.setBrowsingHistory(null)
        }
    }

    fun saveCustomQuickLinks(links: List<HomeQuickLink>) {
    // 这里只接受有标题的 HTTP/HTTPS 地址，按地址（忽略大小写）去重，最多保留 20 个。
        val cleanLinks = links
            .filter { it.title.isNotBlank() && NavigationPolicy.isHttpOrHttps(it.url) }
            .distinctBy { it.url.lowercase() }
            .take(MaxHomeQuickLinks)
        // Marking the list as loaded makes it override configured and fallback links even when
        // cleanLinks is empty, and the UI is refreshed before the write to preferences finishes.
        hasLoadedCustomQuickLinks = true
        customQuickLinks = cleanLinks
        applyHomeQuickLinks()
        viewModelScope.launch {
            preferences.setCustomQuickLinks(encodeQuickLinks(cleanLinks))
        }
    }

    fun addQuickLink(title: String, urlText: String) {
        val normalizedTitle = title.trim()
        // The URL text is resolved the same way as address-bar input, so only a result that is
        // http or https is accepted.
        val url = NavigationPolicy.resolveInput(urlText.trim(), _uiState.value.searchEngine)
        if (normalizedTitle.isBlank() || !NavigationPolicy.isHttpOrHttps(url)) {
            _uiState.update { it.copy(statusMessage = "请输入有效的入口名称和 http/https 地址") }
            return
        }
        // An existing link with the same URL (ignoring case) is removed first, so re-adding it
        // moves it to the end with the new title.
        val links = _uiState.value.homeQuickLinks
            .filterNot { it.url.equals(url, ignoreCase = true) }
            .plus(HomeQuickLink(title = normalizedTitle, subtitle = subtitleFor(url), url = url))
            .take(MaxHomeQuickLinks)
        saveCustomQuickLinks(links)
        _uiState.update { it.copy(statusMessage = "已添加常用入口") }
    }

    fun removeQuickLink(url: String) {
        // This comparison is exact and case-sensitive; whatever remains becomes the saved custom
        // list, even when it matches the default links.
        val links = _uiState.value.homeQuickLinks.filterNot { it.url == url }
        saveCustomQuickLinks(links)
    }

    fun resetCustomQuickLinks() {
        // Clearing the flag makes homeQuickLinkBase fall back to remote links, or the built-in
        // ones when there are none.
        hasLoadedCustomQuickLinks = false
        customQuickLinks = null
        applyHomeQuickLinks()
        viewModelScope.launch { preferences.setCustomQuickLinks(null) }
    }

    fun startBrowserLogin(provider: BrowserLoginProvider) {
        // 登录未结束前不重复发起。
        if (_uiState.value.browserLoginInProgress) return
        // A fresh random state is made for each attempt, so a response from an earlier attempt
        // does not match this one.
        val state = newBrowserLoginState(provider)
        // 登录 state 先写入持久存储；写入失败则不发起授权。
        browserLoginState = state
        _uiState.update {
            it.copy(
                browserLoginInProgress = true,
                statusMessage = "正在打开${provider.title}授权…"
            )
        }
        viewModelScope.launch {
            // Any exception from the preference write counts as a failed save.
            val persisted = runCatching { preferences.setPendingBrowserLoginState(state) }.isSuccess
            if (!persisted) {
                // 保存失败时只清除内存中的本次 state。
                if (browserLoginState == state) browserLoginState = null
                _uiState.update {
                    it.copy(
                        browserLoginInProgress = false,
                        statusMessage = "登录状态保存失败，请重试"
                    )
                }
                return@launch
            }
            // Browser logins pass no app id; WeChat is started non-strict, so there is no app-id
            // mismatch check.
            val result = when (provider) {
                BrowserLoginProvider.Wechat -> {
                    startWechatLogin(
                        appId = null,
                        state = state,
                        strictAppId = false
                    )
                }
                BrowserLoginProvider.QQ -> startQQLogin(appId = null, state = state)
            }
            // 已成功发起时交给后续回调处理，这里不清除待完成的登录状态。
            if (result.started) return@launch
            // If the state changed while the login was starting (a response claimed it, or logout
            // or data clearing reset it), the newer outcome is left alone.
            if (browserLoginState != state) return@launch
            browserLoginState = null
            _uiState.update {
                it.copy(
                    browserLoginInProgress = false,
                    statusMessage = result.message ?: "${provider.title}登录发起失败"
                )
            }
            // The stored pending state is cleared last; a failure here is ignored.
            runCatching { preferences.setPendingBrowserLoginState(null) }
        }
    }



    fun logoutBrowserAccount() {
        // Forgetting the state means a late response from an earlier login no longer matches and
        // goes to the coordinators.
        browserLoginState = null
        _uiState.update {
            it.copy(
                browserAccount = null,
                statusMessage = "已退出登录"
            )
        }
        viewModelScope.launch {
            preferences.setBrowserAccount(null)
            preferences.setPendingBrowserLoginState(null)
        }
    }

    override fun dispatchBridgeResponse(tabId: String, payload: JSONObject) {
        // Bridge replies go only to the tab that sent the request.
        evaluateJavaScript(tabId, bridgeResponseScript(payload))
    }

    // Runs in the page of the tab that asked, shown or not, and never in another tab's page.
    override fun evaluateJavaScript(tabId: String, script: String) {
        webViewsByTab[tabId]?.evaluateJavascript(script, null)
    }

    override fun dispatchLoginEvent(payload: JSONObject) {
        // Unlike bridge replies, login and logout events go through webViewActions, not to a tab
        // picked by id.
        webViewActions?.evaluateJavaScript(loginEventScript(payload))
    }

    override fun dispatchLogoutEvent(payload: JSONObject) {
        webViewActions?.evaluateJavaScript(logoutEventScript(payload))
    }

    override val telvovexHomeUrl: String
        get() = _uiState.value.telvovexHomeUrl

    override fun requestLogin() {
        val telvovexHomeUrl = _uiState.value.telvovexHomeUrl
        val currentUrl = _uiState.value.currentUrl
        // The Telvovex home page is loaded only when the current page is not a Telvovex URL, so a login
        // page already open is not reloaded.
        val shouldLoadTelvovexHome = !TelvovexBridgeAccessPolicy.isTelvovexUrl(currentUrl)
        if (shouldLoadTelvovexHome) {
            loadUrl(telvovexHomeUrl)
        }
        // The browser section is shown and the hint set whether or not the home page was loaded.
        _uiState.update {
            it.copy(
                selectedSection = BrowserSection.Browser,
                statusMessage = "请在黑兔页面完成登录",
            )
        }
    }

    override val currentTelvovexLoginSession: TelvovexLoginSession?
        get() = telvovexLoginSession

    override val appVersion: String
        get() = "0.1.2"

    override fun saveAccount(account: TelvovexBridgeSavedAccount) {
        // The in-memory session updates at once, so currentTelvovexLoginSession sees it before the
        // stored copy is written.
        telvovexLoginSession = TelvovexLoginSession(
            uid = account.uid,
            sign = account.sign,
            savedAt = account.savedAt
        )
        // The JSON holds the same three fields that decodeTelvovexSession reads back.
        val encoded = JSONObject()
            .put("uid", account.uid)
            .put("sign", account.sign)
            .put("savedAt", account.savedAt)
            .toString()
        viewModelScope.launch {
            preferences.setTelvovexAccount(encoded)
        }
    }

    override fun logout() {
        telvovexLoginSession = null
        viewModelScope.launch {
            preferences.setTelvovexAccount(null)
        }
        // After forgetting the session the active tab returns to the home page.
        loadHome()
    }

    override fun openPaymentTab(url: String, referer: String?): String {
        // A referer becomes the only request header of the new tab; without one the tab gets no
        // extra headers.
        val requestHeaders = referer?.let { mapOf("Referer" to it) }.orEmpty()
        // Payment pages skip deduplication, so they get a new tab even when the same URL is
        // already open; at the tab cap the active id comes back instead.
        return createNewTab(url, activate = true, requestHeaders = requestHeaders, deduplicate = false)
    }

    override fun openExternalBrowser(url: String): Boolean {
        // Returns false when no opener is registered.
        return externalUrlOpener?.open(url) ?: false
    }

    override fun closeTabFromBridge(tabId: String) {
        closeTab(tabId)
    }

    override fun startWechatLogin(appId: String?, state: String, strictAppId: Boolean): NativeLoginStartResult {
        val configuredAppId = "YOUR_WECHAT_APP_ID".trim()
        // A blank configured id stops the login with an error code instead of starting it.
        if (configuredAppId.isBlank()) {
            return NativeLoginStartResult(
                started = false,
                errorCode = "wechat_not_configured",
                message = "微信登录未配置 Android AppID"
            )
        }
        // A differing caller id (case ignored) is rejected only when strictAppId is true;
        // otherwise the configured id is used regardless of the caller's.
        if (!appId.isNullOrBlank() && !appId.equals(configuredAppId, ignoreCase = true) && strictAppId) {
            return NativeLoginStartResult(
                started = false,
                errorCode = "wechat_appid_mismatch",
                message = "微信登录 AppID 不一致，请使用 $configuredAppId"
            )
        }
        return WechatLoginService.startAuth(
            context = getApplication(),
            appId = configuredAppId,
            state = state
        )
    }

    override fun startQQLogin(appId: String?, state: String): NativeLoginStartResult {
        val configuredAppId = "YOUR_QQ_APP_ID".trim()
        if (configuredAppId.isBlank()) {
            return NativeLoginStartResult(
                started = false,
                errorCode = "qq_not_configured",
                message = "QQ 登录未配置 Android AppID"
            )
        }
        // QQ always rejects a caller id that differs from the configured one (case ignored); a
        // null or blank caller id is accepted.
        if (!appId.isNullOrBlank() && !appId.equals(configuredAppId, ignoreCase = true)) {
            return NativeLoginStartResult(
                started = false,
                errorCode = "qq_appid_mismatch",
                message = "QQ 登录 AppID 不一致，请使用 $configuredAppId"
            )
        }
        // QQ authorization needs a live Activity; with none attached the call fails without
        // creating the service.
        val activityForLogin = activityReference?.get()
            ?: return NativeLoginStartResult(
                started = false,
                errorCode = "missing_activity",
                message = "QQ 登录无法获取当前 Activity"
            )
        return ensureQQLoginService().startAuth(
            activity = activityForLogin,
            appId = configuredAppId,
            state = state
        )
    }

    private fun ensureQQLoginService(): QQLoginService {
        // The service is created once and kept, so onActivityResult can hand it later activity
        // results.
        return qqLoginService ?: QQLoginService(getApplication()).also {
            qqLoginService = it
        }
    }

    // Returns false when the response does not belong to the pending browser login.
    private fun consumeBrowserLoginResponse(response: NativeLoginAuthResponse): Boolean {
        val expectedState = browserLoginState ?: return false
        if (response.state != expectedState) {
            return false
        }
        // The pending state is cleared before the result is read, so a repeated response with the
        // same state is no longer claimed.
        browserLoginState = null
        _uiState.update { it.copy(browserLoginInProgress = false) }
        viewModelScope.launch {
            preferences.setPendingBrowserLoginState(null)
        }
        // A retCode of 1 takes the success path; any other value shows the response's message and
        // still counts as handled.
        if (response.retCode == 1) {
            val provider = BrowserLoginProvider.fromId(response.provider)
            // An unrecognized provider id ends the login with an error message, but the response
            // is still claimed so the coordinators do not see it.
            if (provider == null) {
                _uiState.update {
                    it.copy(
                        statusMessage = "登录返回的账号类型无效"
                    )
                }
                return true
            }
            val account = BrowserAccount(
                provider = provider,
                openId = response.content?.openId
            )
            _uiState.update {
                it.copy(
                    browserAccount = account,
                    statusMessage = "${provider.title}登录成功"
                )
            }
            viewModelScope.launch {
                preferences.setBrowserAccount(encodeBrowserAccount(account))
            }
            return true
        }
        _uiState.update {
            it.copy(
                statusMessage = response.message
            )
        }
        return true
    }


    private fun observeStoredState() {
        // Each stored value is followed in its own coroutine for as long as viewModelScope lives;
        // the collectors receive this view model and act on its internal members.
        viewModelScope.launch {
            preferences.searchEngine.collect(SearchEngineCollector(this, this@BrowserViewModel))
        }
        viewModelScope.launch {
            preferences.browsingHistory.collect(HistoryCollector(this@BrowserViewModel))
        }
        viewModelScope.launch {
            preferences.telvovexAccount.collect(TelvovexSessionCollector(this@BrowserViewModel))
        }
        viewModelScope.launch {
            preferences.browserAccount.collect(BrowserAccountCollector(this@BrowserViewModel))
        }
        viewModelScope.launch {
            preferences.pendingBrowserLoginState.collect(LoginStateCollector(this@BrowserViewModel))
        }
        viewModelScope.launch {
            preferences.browserSession.collect(SessionRestoreCollector(this@BrowserViewModel))
        }
        viewModelScope.launch {
            preferences.customQuickLinks.collect(QuickLinksCollector(this@BrowserViewModel))
        }
    }

    private fun startConfigUpdates() {
        // Any earlier polling loop is cancelled before a new one starts, so only one runs at a
        // time.
        configJob?.cancel()
        configJob = viewModelScope.launch(Dispatchers.IO) {
            var failureCount = 0
            // The loop runs until the job is cancelled; each pass waits the config's interval
            // after success or the backoff after a failure.
            while (true) {
                val intervalSeconds = try {
                    val config = configService.fetch()
                    failureCount = 0
                    // Remote links replace the configured list only when the config has at least
                    // one; an empty list keeps the previous links.
                    config.quickLinks.takeIf { it.isNotEmpty() }?.let { remoteLinks ->
                        configuredQuickLinks = remoteLinks.map { link ->
                            HomeQuickLink(
                                title = link.title,
                                subtitle = subtitleFor(link.url),
                                url = link.url,
                                icon = link.icon
                            )
                        }
                    }
                    _uiState.update { state ->
                        state.copy(telvovexHomeUrl = config.homeUrl ?: state.telvovexHomeUrl)
                    }
                    applyHomeQuickLinks()
                    config.reloadIntervalSeconds
                } catch (_: Exception) {
                    failureCount++
                    // Exponential backoff: 2, 4, ... 32 minutes, capped at one hour.
                    minOf(60L * (1L shl minOf(failureCount, 5)), 60L * 60L)
                }
                // The interval is in seconds, converted to milliseconds for delay.
                delay(intervalSeconds * 1000L)
            }
        }
    }

    /**
     * Returns a suffix only for URLs that TelvovexBridgeAccessPolicy accepts. All other URLs get
     * null.
     */
    fun userAgentSuffixFor(url: String): String? {
        return if (TelvovexBridgeAccessPolicy.isTelvovexUrl(url) && "QunheiApp/2/9/3/2/htbrowser/ver".isNotBlank()) {
            "QunheiApp/2/9/3/2/htbrowser/ver"
        } else {
            null
        }
    }

    override fun onCleared() {
        // The dispatcher is reached statically and outlives this view model, so the listener must
        // be removed here or it keeps a cleared view model reachable.
        if (isNativeLoginListenerRegistered) {
            NativeLoginDispatcher.removeListener(nativeLoginListener)
            isNativeLoginListenerRegistered = false
        }
        super.onCleared()
    }

    /** 隐私协议同意后启动联网与初始化逻辑；重复调用自动忽略。 */
    private fun startAfterPrivacyConsent() {
        if (didStartAfterPrivacyConsent) return
        didStartAfterPrivacyConsent = true
        // Registration has its own flag, so the listener is added at most once even though
        // onCleared is the only place that removes it.
        if (!isNativeLoginListenerRegistered) {
            NativeLoginDispatcher.addListener(nativeLoginListener)
            isNativeLoginListenerRegistered = true
        }
        // The listener is registered before the collectors and config polling start.
        observeStoredState()
        startConfigUpdates()
        reportAppLaunch()
    }

    fun onAppForeground() {
        // Launches are reported only after consent has been accepted.
        if (_uiState.value.privacyConsentState != PrivacyConsentState.Accepted) return
        reportAppLaunch()
    }

    fun onAppBackground() {
        launchReporter.onAppBackground()
    }

    private fun reportAppLaunch() {
        viewModelScope.launch {
            // Reporting errors are swallowed so they never reach the caller or the scope.
            runCatching { launchReporter.reportForegroundIfNeeded() }
        }
    }

    private fun ensureActiveTab(transform: (BrowserTab) -> BrowserTab) {
        // Same as updateActiveTab: it never creates a tab, and if no tab matches activeTabId
        // nothing changes.
        updateActiveTab(transform)
    }

    private fun updateActiveTab(transform: (BrowserTab) -> BrowserTab) {
        // Only the tab whose id equals activeTabId is transformed; the rest pass through
        // unchanged.
        _uiState.update { state ->
            state.copy(
                tabs = state.tabs.map { tab ->
                    if (tab.id == state.activeTabId) transform(tab) else tab
                },
            )
        }
    }

    private fun rememberHistory(url: String?, title: String?) {
        // Only http and https pages are recorded; null and other schemes are skipped.
        if (!NavigationPolicy.isHttpOrHttps(url)) return
        val pageUrl = url!!
        // A blank or missing title becomes the host name, as in hostTitle.
        val cleanTitle = title?.takeIf { it.isNotBlank() } ?: hostTitle(pageUrl)
        val item = BrowserHistoryItem(title = cleanTitle, url = pageUrl)
        val canonicalUrl = NavigationPolicy.canonicalWebUrlKey(item.url)
        // Newest entry first, older visits of the same page dropped, capped at 100 entries.
        val nextHistory = (listOf(item) + _uiState.value.browsingHistory
            .filterNot { NavigationPolicy.canonicalWebUrlKey(it.url) == canonicalUrl })
            .take(100)
        // The list is computed from the state read above and then written, and a copy is saved in
        // the background.
        _uiState.update { state -> state.copy(browsingHistory = nextHistory) }
        viewModelScope.launch {
            preferences.setBrowsingHistory(encodeHistory(nextHistory))
        }
    }

    private fun findDuplicateWebTab(
        state: BrowserUiState,
        url: String?,
        excludingTabId: String? = null,
    ): BrowserTab? {
        // A URL with no canonical web key, such as null or a non-web URL, never matches any tab.
        val canonicalUrl = NavigationPolicy.canonicalWebUrlKey(url) ?: return null
        // Home tabs and the excluded id are skipped, and the first match in tab order is returned.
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
        // Tabs whose URL has no canonical key, such as home tabs, are never considered duplicates
        // and are all kept.
        val seenWebUrls = mutableSetOf<String>()
        val keptIds = mutableSetOf<String>()

        fun retain(tab: BrowserTab) {
            val canonicalUrl = NavigationPolicy.canonicalWebUrlKey(tab.url)
            if (canonicalUrl != null && !seenWebUrls.add(canonicalUrl)) return
            keptIds += tab.id
        }

        // The preferred tab claims its URL first so it survives over earlier duplicates.
        tabs.firstOrNull { it.id == preferredTabId }?.let(::retain)
        tabs.forEach(::retain)
        // The result keeps the input order. Example: tabs A and C on the same page, B on another,
        // preferred C; the result is B, C.
        return tabs.filter { it.id in keptIds }
    }

    private fun mergeActiveTabIntoDuplicateIfNeeded(url: String?) {
        val state = _uiState.value
        val activeTab = state.activeTab
        // When the URL that just finished is already shown in another web tab, the active tab is
        // merged into it.
        val duplicate = findDuplicateWebTab(state, url ?: activeTab.url, activeTab.id) ?: return
        // The surviving tab takes the active tab's non-blank title and non-null URL.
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
        val tabs = enrichedTabs.filterNot { it.id == activeTab.id }
        bridgeCoordinator.didCloseTab(activeTab.id)
        miniBrowserBridgeCoordinator.didCloseTab(activeTab.id)
        val focusTab = tabs.firstOrNull { it.id == duplicate.id } ?: duplicate
        // The state is replaced from the snapshot read at the start of this method, not through
        // update.
        _uiState.value = state.copy(
            tabs = tabs,
            activeTabId = duplicate.id,
            addressText = focusTab.url ?: "黑兔浏览器首页",
            isTopToolbarExpanded = shouldExpandTopToolbarFor(focusTab),
        )
        persistBrowserSessionSoon()
    }

    private fun notifyTelvovexLoginIfNeeded() {
        val session = currentTelvovexLoginSession ?: return
        val state = _uiState.value
        // A login event goes out only when a login session exists and the current page is a Telvovex
        // page.
        if (!state.isTelvovexPage) return
        // phoneNumber is set to JSON null so the key is present with no value.
        val payload = JSONObject()
            .put("type", "login")
            .put("source", "MiniBrowser")
            .put("userId", session.uid)
            .put("displayName", session.displayName)
            .put("provider", session.provider)
            .put("providerTitle", session.providerTitle)
            .put("phoneNumber", JSONObject.NULL)
            .put("loginTimestamp", session.savedAt)
        dispatchLoginEvent(payload)
    }

    private fun hostTitle(url: String): String {
        return runCatching { Uri.parse(url).host }.getOrNull()?.removePrefix("www.") ?: "网页"
    }

    private fun subtitleFor(url: String): String {
        return hostTitle(url)
    }

    private fun shouldExpandTopToolbarFor(tab: BrowserTab): Boolean {
        // Tabs without a URL, such as home tabs, never expand the toolbar.
        val url = tab.url ?: return false
        return !TelvovexBridgeAccessPolicy.isTelvovexUrl(url)
    }

    private fun homeQuickLinkBase(): List<HomeQuickLink> {
        // Precedence: a loaded custom list (even an empty one), then non-empty remote links, then
        // the built-in fallback.
        return when {
            hasLoadedCustomQuickLinks -> customQuickLinks.orEmpty()
            else -> configuredQuickLinks.takeIf { it.isNotEmpty() } ?: fallbackQuickLinks
        }
    }

    private fun encodeHistory(items: List<BrowserHistoryItem>): String {
        // Writes the same three fields that decodeHistory reads.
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
            // The state is read only after the 150 ms wait, so a burst of changes produces one
            // write of the latest state. Example: selecting a tab and closing another within 100
            // ms saves once.
            delay(150)
            preferences.setBrowserSession(encodeBrowserSession(_uiState.value))
        }
    }

    fun restoreBrowserSession(raw: String?) {
        // An empty, malformed or tab-less snapshot leaves the current state untouched and does not
        // reset the coordinators.
        val session = decodeBrowserSession(raw) ?: return
        // The whole tab list is replaced; the address text and toolbar follow the restored active
        // tab.
        _uiState.update { state ->
            state.copy(
                tabs = session.tabs,
                activeTabId = session.activeTabId,
                recentClosedTabs = session.recentClosedTabs,
                addressText = session.tabs.firstOrNull { it.id == session.activeTabId }?.url
                    ?: "黑兔浏览器首页",
                isTopToolbarExpanded = session.tabs.firstOrNull { it.id == session.activeTabId }
                    ?.url
                    ?.let { url -> !TelvovexBridgeAccessPolicy.isTelvovexUrl(url) }
                    ?: false,
            )
        }
        // Both coordinators are reset so nothing tied to tabs from before the restore is kept.
        bridgeCoordinator.resetSession()
        miniBrowserBridgeCoordinator.resetSession()
    }


    private companion object {
        /**
         * The "20 个标签页" text in the cap messages matches MaxTabs and must change with it.
         */
        const val MaxTabs = 20
        const val MaxHomeQuickLinks = 20
        const val MaxRecentClosedTabs = 10
    }

    private fun encodeBrowserSession(state: BrowserUiState): String {
        // Only id, title, url and isHome are saved; headers, loading state and navigation flags
        // are lost on restore.
        val tabsJson = state.tabs.take(MaxTabs).map { tab ->
            JSONObject()
                .put("id", tab.id)
                .put("title", tab.title)
                .put("url", tab.url ?: JSONObject.NULL)
                .put("isHome", tab.isHome)
        }
        val closedJson = state.recentClosedTabs.take(MaxRecentClosedTabs).map { tab ->
            JSONObject()
                .put("id", tab.id)
                .put("title", tab.title)
                .put("url", tab.url ?: JSONObject.NULL)
                .put("isHome", tab.isHome)
                .put("closedAtMillis", tab.closedAtMillis)
        }
        return JSONObject()
            .put("activeTabId", state.activeTabId)
            .put("tabs", JSONArray(tabsJson))
            .put("recentClosedTabs", JSONArray(closedJson))
            .toString()
    }

    /**
     * Holds a validated snapshot: at least one tab, and an active id that is one of those tabs.
     */
    private data class RestoredSession(
        val tabs: List<BrowserTab>,
        val activeTabId: String,
        val recentClosedTabs: List<ClosedTab>,
    )

    private fun decodeBrowserSession(raw: String?): RestoredSession? {
        /**
         * Blank input and any parse error both give null.
         */
        if (raw.isNullOrBlank()) return null
        return runCatching {
            val root = JSONObject(raw)
            val activeTabId = root.optString("activeTabId").takeIf { it.isNotBlank() }
            val array = root.getJSONArray("tabs")
            val tabs = mutableListOf<BrowserTab>()
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                val isHome = item.optBoolean("isHome", false)
                // A JSON null read with optString comes back as the text "null", so that text is
                // treated as no URL here.
                val url = item.optString("url").takeIf { it.isNotBlank() && it != "null" }
                // Tabs that are neither home nor http(s) are dropped; a missing id gets a new
                // random UUID.
                if (!isHome && !NavigationPolicy.isHttpOrHttps(url)) continue
                val id = item.optString("id").takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
                val title = item.optString("title").takeIf { it.isNotBlank() }
                    ?: if (isHome) "黑兔浏览器" else hostTitle(url.orEmpty())
                // A tab without a URL is restored as a home tab even if it was stored as a web
                // tab.
                tabs += BrowserTab(
                    id = id,
                    title = title,
                    url = url,
                    isHome = isHome || url == null,
                )
            }
            // The stored active tab wins over earlier duplicates of its page; the rest are capped
            // at MaxTabs.
            val normalizedTabs = deduplicateOpenTabs(tabs = tabs, preferredTabId = activeTabId)
                .take(MaxTabs)
            // runCatching is inline, so this return exits decodeBrowserSession with null when no
            // usable tab is left.
            if (normalizedTabs.isEmpty()) return null
            val closedArray = root.optJSONArray("recentClosedTabs") ?: JSONArray()
            val closedTabs = mutableListOf<ClosedTab>()
            for (index in 0 until closedArray.length()) {
                val item = closedArray.getJSONObject(index)
                val isHome = item.optBoolean("isHome", false)
                val url = item.optString("url").takeIf { it.isNotBlank() && it != "null" }
                if (!isHome && !NavigationPolicy.isHttpOrHttps(url)) continue
                val id = item.optString("id").takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
                val title = item.optString("title").takeIf { it.isNotBlank() }
                    ?: if (isHome) "首页" else hostTitle(url.orEmpty())
                closedTabs += ClosedTab(
                    id = id,
                    title = title,
                    url = url,
                    isHome = isHome || url == null,
                    closedAtMillis = item.optLong("closedAtMillis", System.currentTimeMillis()),
                )
            }
            // Closed tabs are deduplicated by canonical URL, or by id when the URL has no key,
            // keeping the first one.
            val seenClosedUrls = mutableSetOf<String>()
            val restoredClosedTabs = closedTabs.filter { closedTab ->
                seenClosedUrls.add(NavigationPolicy.canonicalWebUrlKey(closedTab.url) ?: closedTab.id)
            }.take(MaxRecentClosedTabs)
            // If the stored active id is missing or was dropped, the first restored tab becomes
            // active.
            RestoredSession(
                tabs = normalizedTabs,
                activeTabId = activeTabId.takeIf { id -> normalizedTabs.any { it.id == id } }
                    ?: normalizedTabs.first().id,
                recentClosedTabs = restoredClosedTabs,
            )
        }.getOrNull()
    }

    internal fun applyHomeQuickLinks() {
        val links = homeQuickLinkBase()
        // Links are deduplicated by URL lowercased with Locale.ROOT, so the result does not depend
        // on the device language, and capped at 20.
        _uiState.update { state ->
            state.copy(
                homeQuickLinks = links
                    .distinctBy { it.url.lowercase(Locale.ROOT) }
                    .take(MaxHomeQuickLinks),
                hasCustomQuickLinks = hasLoadedCustomQuickLinks,
            )
        }
    }

    private fun encodeQuickLinks(links: List<HomeQuickLink>): String =
        JSONArray(
            links.map { link ->
                JSONObject()
                    .put("title", link.title)
                    .put("subtitle", link.subtitle)
                    .put("url", link.url)
                    .apply {
                        // The icon key is written only when the link has one.
                        link.icon?.let { put("icon", it) }
                    }
            },
        ).toString()

    internal fun decodeQuickLinks(raw: String?): List<HomeQuickLink>? {
        if (raw.isNullOrBlank()) return null
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { index ->
                val item = array.getJSONObject(index)
                val title = item.optString("title").trim()
                val url = item.optString("url").trim()
                // A blank subtitle is rebuilt from the URL's host.
                val subtitle = item.optString("subtitle").trim().ifBlank { subtitleFor(url) }
                // Icons pass through the config service's own validation before being kept.
                val icon = TelvovexConfigService.validatedIconUrl(item.optString("icon"))
                // Entries with a blank title or a non-http(s) URL are skipped rather than failing
                // the whole list.
                if (title.isBlank() || !NavigationPolicy.isHttpOrHttps(url)) {
                    null
                } else {
                    HomeQuickLink(title = title, subtitle = subtitle, url = url, icon = icon)
                }
            }
                .distinctBy { it.url.lowercase(Locale.ROOT) }
                .take(MaxHomeQuickLinks)
        }.getOrNull()
    }

    internal fun decodeHistory(raw: String?): List<BrowserHistoryItem> {
        if (raw.isNullOrBlank()) return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            val history = mutableListOf<BrowserHistoryItem>()
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                val url = item.optString("url")
                // Entries that are not http or https are skipped.
                if (!NavigationPolicy.isHttpOrHttps(url)) continue
                history += BrowserHistoryItem(
                    title = item.optString("title", hostTitle(url)),
                    url = url,
                    visitedAtMillis = item.optLong("visitedAtMillis"),
                )
            }
            val seenUrls = mutableSetOf<String>()
            // Later entries with the same canonical URL are dropped, keeping the first and
            // therefore newest one; no 100-entry cap is applied while reading.
            history.filter { item ->
                seenUrls.add(NavigationPolicy.canonicalWebUrlKey(item.url) ?: item.url)
            }
        }.getOrDefault(emptyList())
    }

    internal fun decodeTelvovexSession(raw: String?): TelvovexLoginSession? {
        if (raw.isNullOrBlank()) return null
        return runCatching {
            val json = JSONObject(raw)
            // Because runCatching is inline, this return exits decodeTelvovexSession. A missing uid
            // or sign yields null.
            val uid = json.optString("uid").takeIf { it.isNotBlank() } ?: return null
            val sign = json.optString("sign").takeIf { it.isNotBlank() } ?: return null
            // A missing savedAt gets the current time in seconds, not milliseconds.
            TelvovexLoginSession(
                uid = uid,
                sign = sign,
                savedAt = json.optLong(
                    "savedAt",
                    System.currentTimeMillis() / 1000L,
                ),
            )
        }.getOrNull()
    }

    /**
     * The payload is inserted as a JSON literal through JSONObject.toString; each of the three
     * delivery paths has its own try, so one failing does not stop the others.
     */
    private fun bridgeResponseScript(payload: JSONObject): String =
        """
            (function() {
              var payload = $payload;
              try { window.dispatchEvent(new CustomEvent('MiniBrowserBridgeResponse', { detail: payload })); } catch (error) {}
              try { document.dispatchEvent(new CustomEvent('MiniBrowserBridgeResponse', { detail: payload })); } catch (error) {}
              try {
                if (window.MiniBrowserBridge && typeof window.MiniBrowserBridge._handleResponse === 'function') {
                  window.MiniBrowserBridge._handleResponse(payload);
                }
              } catch (error) {}
            })();
        """.trimIndent()

    /**
     * The last login payload is kept on window so scripts that start later can still read it; each
     * listener call is guarded separately.
     */
    private fun loginEventScript(payload: JSONObject): String =
        """
            (function() {
              var payload = $payload;
              window.__MiniBrowserLastLoginPayload = payload;
              try { window.dispatchEvent(new CustomEvent('MiniBrowserLogin', { detail: payload })); } catch (error) {}
              try { document.dispatchEvent(new CustomEvent('MiniBrowserLogin', { detail: payload })); } catch (error) {}
              try { if (window.MiniBrowser && typeof window.MiniBrowser.onLogin === 'function') window.MiniBrowser.onLogin(payload); } catch (error) {}
              try { if (typeof window.onMiniBrowserLogin === 'function') window.onMiniBrowserLogin(payload); } catch (error) {}
            })();
        """.trimIndent()

    /**
     * The stored login payload is cleared before the logout event is delivered by the same three
     * paths as the login event.
     */
    private fun logoutEventScript(payload: JSONObject): String =
        """
            (function() {
              var payload = $payload;
              window.__MiniBrowserLastLoginPayload = null;
              try { window.dispatchEvent(new CustomEvent('MiniBrowserLogout', { detail: payload })); } catch (error) {}
              try { document.dispatchEvent(new CustomEvent('MiniBrowserLogout', { detail: payload })); } catch (error) {}
              try { if (window.MiniBrowser && typeof window.MiniBrowser.onLogout === 'function') window.MiniBrowser.onLogout(payload); } catch (error) {}
              try { if (typeof window.onMiniBrowserLogout === 'function') window.onMiniBrowserLogout(payload); } catch (error) {}
            })();
        """.trimIndent()

}
