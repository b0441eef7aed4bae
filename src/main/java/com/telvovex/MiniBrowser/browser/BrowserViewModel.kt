package com.telvovex.MiniBrowser.browser

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telvovex.MiniBrowser.bridge.TelvovexBridgeCoordinator
import com.telvovex.MiniBrowser.bridge.TelvovexLoginSession
import com.telvovex.MiniBrowser.bridge.MiniBrowserBridgeCoordinator
import com.telvovex.MiniBrowser.config.TelvovexConfigService
import com.telvovex.MiniBrowser.login.NativeLoginAuthResponse
import com.telvovex.MiniBrowser.login.QQLoginService
import com.telvovex.MiniBrowser.stats.AppLaunchReporter
import com.telvovex.MiniBrowser.stats.TelvovexStatsLaunchPayload
import com.telvovex.MiniBrowser.storage.BrowserPreferences
import java.lang.ref.WeakReference
import java.util.Date
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.LazyThreadSafetyMode

class BrowserViewModel(
    application: Application,
) : AndroidViewModel(application), TelvovexBridgeCoordinator.Host, MiniBrowserBridgeCoordinator.Host {

    /**
     * NONE skips locking, so the first access to each of these lazies must not race across
     * threads.
     */
    private val preferences by lazy(LazyThreadSafetyMode.NONE) { BrowserPreferences(application) }
    private val configService by lazy(LazyThreadSafetyMode.NONE) { TelvovexConfigService() }
    private val launchReporter by lazy(LazyThreadSafetyMode.NONE) {
        AppLaunchReporter(
            onLaunch = {
                val generatedVisitorId = preferences.getOrCreateStatsVisitorId()
                val generatedSessionId = preferences.nextStatsSessionId()
                TelvovexStatsLaunchPayload(
                    visitorUUID = generatedVisitorId,
                    sessionId = generatedSessionId,
                    dayKey = BrowserPreferences.dayKeyFormatter.format(Date()),
                    installDayKey = application.packageManager.getPackageInfo(application.packageName, 0)
                        .firstInstallTime
                        .let { BrowserPreferences.dayKeyFormatter.format(Date(it)) },
                )
            },
        )
    }
    private val bridgeCoordinator = TelvovexBridgeCoordinator(this)
    private val miniBrowserBridgeCoordinator = MiniBrowserBridgeCoordinator(this)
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
    private val _uiState = MutableStateFlow(
        BrowserUiState(
            activeTabId = "",
            quickLinks = fallbackQuickLinks,
        ).let { initialState -> initialState.copy(activeTabId = initialState.tabs.first().id, pageTitle = "黑兔浏览器首页") },
    )
    val uiState: StateFlow<BrowserUiState> = _uiState.asStateFlow()

    /**
     * Held weakly so the ViewModel does not keep a destroyed Activity alive.
     */
    private var activityReference: WeakReference<Activity>? = null
    var webViewActions: WebViewActions? = null
    var externalUrlOpener: ExternalUrlOpener? = null
    var pageSharer: PageSharer? = null
    var fileChooserOpener: ((ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams) -> Boolean)? = null
    var webPermissionRequester: ((PermissionRequest) -> Unit)? = null
    private var configuredQuickLinks: List<HomeQuickLink> = emptyList()
    private val maxOpenTabs = 20

    private val downloadController by lazy(LazyThreadSafetyMode.NONE) {
        DownloadController(application, viewModelScope) { message ->
            _uiState.update { it.copy(message = message) }
        }
    }
    private var didStartBackgroundInitialization = false
    private var didStartAfterPrivacyConsent = false
    private var didRestoreSession = false
    private var pendingExternalCallbackUrl: String? = null
    private var browserLoginState: String? = null
    private var isNativeLoginListenerRegistered = false
    private var configJob: Job? = null
    private var sessionPersistJob: Job? = null
    private var qqLoginService: QQLoginService? = null
    private var telvovexLoginSession: TelvovexLoginSession? = null
    private var customQuickLinks: List<HomeQuickLink>? = null
    private var hasLoadedCustomQuickLinks = false
    private val nativeLoginListener: (NativeLoginAuthResponse) -> Unit = { payload ->
        if (!consumeBrowserLoginResponse(payload)) {
            bridgeCoordinator.handleNativeLoginResponse(payload)
            miniBrowserBridgeCoordinator.handleNativeLoginResponse(payload)
        }
    }

    fun openFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams,
    ): Boolean {
        val handled = fileChooserOpener?.invoke(filePathCallback, fileChooserParams) == true
        if (!handled) {
            // WebView expects every file chooser callback to be answered. Passing null cancels the
            // pick, so the page's file input does not stay pending when no opener is attached.
            filePathCallback.onReceiveValue(null)
        }
        return handled
    }

    fun requestWebPermission(request: PermissionRequest) {
        val requester = webPermissionRequester
        if (requester != null) {
            requester(request)
        } else {
            // A permission request must be granted or denied. With no requester attached it is
            // denied, never left open.
            request.deny()
        }
    }

    fun onRendererProcessGone(tabId: String, didCrash: Boolean) {
        _uiState.update { state ->
            if (state.tabs.any { it.id == tabId }) {
                state.copy(
                    webViewGeneration = state.webViewGeneration + 1,
                    tabs = state.tabs.map { tab ->
                        if (tab.id == tabId) tab.copy(isCrashed = true, loadProgress = 0f, errorMessage = null) else tab
                    },
                    message = if (didCrash) {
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
        // This is a one-shot guard; later calls return without reading consent again.
        if (didStartBackgroundInitialization) return
        didStartBackgroundInitialization = true
        viewModelScope.launch {
            runCatching {
                // This reads the stored consent once instead of collecting later changes.
                preferences.privacyConsentAccepted.first()
            }.onSuccess { accepted ->
                if (accepted) {
                    _uiState.update {
                        it.copy(
                            privacyConsentState = PrivacyConsentState.Accepted,
                            privacyConsentError = null,
                        )
                    }
                    startAfterPrivacyConsent()
                } else {
                    _uiState.update {
                        it.copy(
                            privacyConsentState = PrivacyConsentState.Required,
                            privacyConsentError = null,
                        )
                    }
                }
            }.onFailure {
                // A failed read is treated as not yet accepted, so the user is asked again rather
                // than skipped past consent.
                _uiState.update {
                    it.copy(
                        privacyConsentState = PrivacyConsentState.Required,
                        privacyConsentError = "未能读取上次选择，请重新确认。",
                    )
                }
            }
        }
    }

    fun acceptPrivacyConsent() {
        val currentState = _uiState.value
        // This ignores taps while a save is running or once consent is no longer required, so the
        // value is written once.
        if (currentState.privacyConsentState != PrivacyConsentState.Required || currentState.isSavingPrivacyConsent) {
            return
        }

        // The saving flag is set before the coroutine starts, so a second tap is rejected by the
        // check above.
        _uiState.update { it.copy(isSavingPrivacyConsent = true, privacyConsentError = null) }
        viewModelScope.launch {
            runCatching {
                preferences.setPrivacyConsentAccepted(true)
            }.onSuccess {
                _uiState.update {
                    it.copy(
                        privacyConsentState = PrivacyConsentState.Accepted,
                        isSavingPrivacyConsent = false,
                        privacyConsentError = null,
                    )
                }
                startAfterPrivacyConsent()
            }.onFailure {
                _uiState.update {
                    it.copy(
                        privacyConsentError = "同意状态保存失败，请重试。",
                        isSavingPrivacyConsent = false,
                    )
                }
            }
        }
    }

    fun declinePrivacyConsent() {
        if (_uiState.value.privacyConsentState != PrivacyConsentState.Required) return
        // If the Activity is already gone, declining does nothing.
        activityReference?.get()?.finishAndRemoveTask()
    }

}
