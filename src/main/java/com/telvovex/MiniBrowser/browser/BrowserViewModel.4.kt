package com.telvovex.MiniBrowser.browser

import android.app.Application
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telvovex.MiniBrowser.bridge.TelvovexBridgeCoordinator
import com.telvovex.MiniBrowser.bridge.MiniBrowserBridgeCoordinator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class BrowserViewModel(application: Application) : AndroidViewModel(application),
    TelvovexBridgeCoordinator.Host,
    MiniBrowserBridgeCoordinator.Host {
    private var browserLoginState: String? = null
    private var hasLoadedCustomQuickLinks = false
    private var customQuickLinks: List<HomeQuickLink>? = null
    private val _uiState = MutableStateFlow(BrowserUiState())

    fun clearWebsiteData() {
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        WebStorage.getInstance().deleteAllData()
        WebView(getApplication()).clearCache(true)
        // Wrapped so an I/O failure does not stop the state reset below.
        runCatching { getApplication<Application>().cacheDir.deleteRecursively() }
        viewModelScope.launch { preferences.clearUserData() }
        // Dropping the state makes any in-flight login coroutine fail its state check, so it will
        // not overwrite the cleared UI.
        browserLoginState = null
        _uiState.update {
            it.copy(
                bookmarks = emptyList(),
                historyItems = emptyList(),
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
                historyItems = emptyList()
            )
        }
        viewModelScope.launch {
            preferences.setBrowsingHistory(null)
        }
    }

    fun saveCustomQuickLinks(links: List<HomeQuickLink>) {
    // 这里只接受有标题的 HTTP/HTTPS 地址，按地址（忽略大小写）去重，最多保留 20 个。
        val cleanLinks = links
            .filter { it.title.isNotBlank() && NavigationPolicy.isHttpOrHttps(it.url) }
            .distinctBy { it.url.lowercase() }
            .take(20)
        // An empty cleaned list still counts as a loaded custom list; only the reset below clears
        // this flag.
        hasLoadedCustomQuickLinks = true
        customQuickLinks = cleanLinks
        applyHomeQuickLinks()
        viewModelScope.launch {
            preferences.setCustomQuickLinks(encodeQuickLinks(cleanLinks))
        }
    }

    fun addQuickLink(title: String, urlText: String) {
        val normalizedTitle = title.trim()
        val url = NavigationPolicy.resolveInput(urlText.trim(), _uiState.value.searchEngine)
        if (normalizedTitle.isBlank() || !NavigationPolicy.isHttpOrHttps(url)) {
            _uiState.update { it.copy(statusMessage = "请输入有效的入口名称和 http/https 地址") }
            return
        }
        // Removing a case-insensitive URL match first means re-adding an existing URL moves it to
        // the end with the new title.
        val links = _uiState.value.homeQuickLinks
            .filterNot { it.url.equals(url, ignoreCase = true) }
            .plus(HomeQuickLink(title = normalizedTitle, subtitle = subtitleFor(url), url = url))
            .take(20)
        saveCustomQuickLinks(links)
        _uiState.update { it.copy(statusMessage = "已添加常用入口") }
    }

    fun removeQuickLink(url: String) {
        // Matches the URL exactly, case included.
        val links = _uiState.value.homeQuickLinks.filterNot { it.url == url }
        saveCustomQuickLinks(links)
    }

    fun resetCustomQuickLinks() {
        hasLoadedCustomQuickLinks = false
        customQuickLinks = null
        applyHomeQuickLinks()
        viewModelScope.launch { preferences.setCustomQuickLinks(null) }
    }

    fun startBrowserLogin(provider: BrowserLoginProvider) {
        // 登录未结束前不重复发起。
        if (_uiState.value.browserLoginInProgress) return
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
            // A storage exception becomes a false flag instead of ending the coroutine with the
            // login still marked in progress.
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
            // A newer login or a data clear replaces or drops this state; a stale coroutine then
            // stops here so it cannot reset the newer UI or the newer pending state.
            if (browserLoginState != state) return@launch
            browserLoginState = null
            _uiState.update {
                it.copy(
                    browserLoginInProgress = false,
                    statusMessage = result.message ?: "${provider.title}登录发起失败"
                )
            }
            // A failure here is ignored; the UI is already reset.
            runCatching { preferences.setPendingBrowserLoginState(null) }
        }
    }

}
