package com.telvovex.MiniBrowser.browser

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telvovex.MiniBrowser.bridge.TelvovexBridgeAccessPolicy
import com.telvovex.MiniBrowser.bridge.TelvovexBridgeCoordinator
import com.telvovex.MiniBrowser.bridge.MiniBrowserBridgeCoordinator
import com.telvovex.MiniBrowser.login.NativeLoginAuthResponse
import com.telvovex.MiniBrowser.login.NativeLoginDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class BrowserViewModel(
    application: Application
) : AndroidViewModel(application), TelvovexBridgeCoordinator.Host, MiniBrowserBridgeCoordinator.Host {
    private var configJob: Job? = null
    private var didStartAfterPrivacyConsent: Boolean = false
    private var configuredQuickLinks: List<HomeQuickLink>? = null
    private lateinit var customQuickLinks: List<HomeQuickLink>

    private val _uiState: MutableStateFlow<BrowserUiState>

    private val nativeLoginListener: (NativeLoginAuthResponse) -> Unit
    private var isNativeLoginListenerRegistered: Boolean = false

    private fun observeStoredState() {
        viewModelScope.launch {
            preferences.searchEngine.collect { engine ->
                _uiState.update { it.copy(selectedSearchEngine = engine) }
            }
        }
        viewModelScope.launch {
            preferences.browsingHistory.collect { history ->
                _uiState.update { it.copy(recentHistory = history.map { item -> item.toUi() }) }
            }
        }
        viewModelScope.launch {
            preferences.telvovexAccount.collect { account ->
                _uiState.update { it.copy(telvovexAccount = account?.toUi()) }
            }
        }
        viewModelScope.launch {
            preferences.browserAccount.collect { account ->
                _uiState.update { it.copy(browserAccount = account?.toUi()) }
            }
        }
        viewModelScope.launch {
            preferences.pendingBrowserLoginState.collect { loginState ->
                _uiState.update { it.copy(pendingBrowserLoginState = loginState) }
            }
        }
        viewModelScope.launch {
            preferences.browserSession.collect { session ->
                _uiState.update { it.copy(browserSession = session) }
            }
        }
        viewModelScope.launch {
            preferences.customQuickLinks.collect { customLinks ->
                customQuickLinks = customLinks
                applyHomeQuickLinks()
            }
        }
    }

    private fun startConfigUpdates() {
        // Cancel any earlier loop so that only one polling loop ever runs and updates the quick
        // links.
        configJob?.cancel()
        // Runs on IO for the network fetch. The loop only ends when this job is cancelled, either
        // here or when viewModelScope is cleared.
        configJob = viewModelScope.launch(Dispatchers.IO) {
            var failureCount = 0
            while (true) {
                val intervalSeconds = try {
                    val config = configService.fetch()
                    // A success resets the count, so the next failure waits two minutes again
                    // instead of continuing the longer wait.
                    failureCount = 0
                    // An empty remote list keeps the previously configured links rather than
                    // clearing them.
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
                // Both branches give seconds, for example 1920 after five or more failures, so
                // this converts them to milliseconds for delay.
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
        if (isNativeLoginListenerRegistered) {
            NativeLoginDispatcher.removeListener(nativeLoginListener)
            isNativeLoginListenerRegistered = false
        }
        super.onCleared()
    }

    /** 隐私协议同意后启动联网与初始化逻辑；重复调用自动忽略。 */
    private fun startAfterPrivacyConsent() {
        // Repeat calls would add duplicate collectors, polling loops and launch reports.
        if (didStartAfterPrivacyConsent) return
        didStartAfterPrivacyConsent = true
        if (!isNativeLoginListenerRegistered) {
            // The flag records this registration so that onCleared removes the listener only if it
            // was added.
            NativeLoginDispatcher.addListener(nativeLoginListener)
            isNativeLoginListenerRegistered = true
        }
        observeStoredState()
        startConfigUpdates()
        reportAppLaunch()
    }

    fun onAppForeground() {
        // Nothing is reported until privacy consent has been accepted.
        if (_uiState.value.privacyConsentState != PrivacyConsentState.Accepted) return
        reportAppLaunch()
    }

    fun onAppBackground() {
        launchReporter.onAppBackground()
    }
}
