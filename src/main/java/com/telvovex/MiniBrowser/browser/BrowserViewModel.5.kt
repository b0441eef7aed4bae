package com.telvovex.MiniBrowser.browser

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telvovex.MiniBrowser.bridge.TelvovexBridgeAccessPolicy
import com.telvovex.MiniBrowser.bridge.TelvovexBridgeCoordinator
import com.telvovex.MiniBrowser.bridge.TelvovexBridgeSavedAccount
import com.telvovex.MiniBrowser.bridge.TelvovexLoginSession
import com.telvovex.MiniBrowser.bridge.MiniBrowserBridgeCoordinator
import com.telvovex.MiniBrowser.login.NativeLoginAuthResponse
import com.telvovex.MiniBrowser.login.NativeLoginStartResult
import com.telvovex.MiniBrowser.login.QQLoginService
import com.telvovex.MiniBrowser.login.WechatLoginService
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class BrowserViewModel(application: Application) : AndroidViewModel(application), TelvovexBridgeCoordinator.Host, MiniBrowserBridgeCoordinator.Host {
    private val _uiState = MutableStateFlow(
        BrowserUiState(
            currentTabId = calendarTabId,
            tabs = listOf(
                createTab(
                    id = calendarTabId,
                    kind = BrowserTabKind.Calendar,
                    isPinned = true,
                    canClose = false,
                    senderHost = "calendar"
                )
            ),
            selectedSection = BrowserSection.Calendar,
            homeNoticeText = "请登录后再使用",
            taskProgressMap = emptyMap()
        )
    )
    private var browserLoginState: String? = null

    private var webViewActions: WebViewActions? = null
    /**
     * Held weakly so this ViewModel never keeps an Activity alive past its lifecycle.
     */
    private var activityReference: WeakReference<Activity>? = null
    private var qqLoginService: QQLoginService? = null
    private var externalUrlOpener: ExternalUrlOpener? = null

    private var telvovexLoginSession: TelvovexLoginSession? = null

    fun logoutBrowserAccount() {
        // Clearing the pending state makes consumeBrowserLoginResponse reject any login response
        // that arrives after logout.
        browserLoginState = null
        _uiState.update {
            it.copy(
                browserAccount = null,
                isBrowserLoginBannerDismissed = false,
                homeNoticeText = "已退出登录"
            )
        }
        viewModelScope.launch {
            preferences.setBrowserAccount(null)
            preferences.setPendingBrowserLoginState(null)
        }
    }

    override fun dispatchBridgeResponse(tabId: String, payload: JSONObject) {
        webViewActions?.evaluateJavaScript(bridgeResponseScript(payload))
    }

    override fun evaluateJavaScript(script: String) {
        webViewActions?.evaluateJavaScript(script)
    }

    override fun dispatchLoginEvent(payload: JSONObject) {
        webViewActions?.evaluateJavaScript(loginEventScript(payload))
    }

    override fun dispatchLogoutEvent(payload: JSONObject) {
        webViewActions?.evaluateJavaScript(logoutEventScript(payload))
    }

    override fun getTelvovexHomeUrl(): String {
        return _uiState.value.telvovexHomeUrl
    }

    override fun requestLogin() {
        val telvovexHomeUrl = _uiState.value.telvovexHomeUrl
        val currentUrl = _uiState.value.currentUrl
        // The Telvovex home page is loaded only when the current page is not a Telvovex URL, so a login
        // page already open is not reloaded.
        val shouldLoadTelvovexHome = !TelvovexBridgeAccessPolicy.isTelvovexUrl(currentUrl)
        if (shouldLoadTelvovexHome) {
            loadUrl(telvovexHomeUrl)
        }
        _uiState.update {
            it.copy(
                selectedSection = BrowserSection.Browser,
                homeNoticeText = "请在黑兔页面完成登录",
                isHomeNoticeError = false
            )
        }
    }

    override fun getCurrentTelvovexLoginSession(): TelvovexLoginSession? {
        return telvovexLoginSession
    }

    override fun getAppVersion(): String {
        return "0.1.2"
    }

    override fun saveAccount(account: TelvovexBridgeSavedAccount) {
        // The in-memory session updates at once; the JSON copy with uid, sign and savedAt is
        // written to preferences asynchronously.
        telvovexLoginSession = TelvovexLoginSession(
            uid = account.uid,
            sign = account.sign,
            savedAt = account.savedAt
        )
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
        // The session is cleared before loadHome so the reloaded page already sees no login.
        telvovexLoginSession = null
        viewModelScope.launch {
            preferences.setTelvovexAccount(null)
        }
        loadHome()
    }

    override fun openPaymentTab(url: String, referer: String?): String {
        // The Referer header is sent only when a referer is given; otherwise there are no extra
        // headers.
        val requestHeaders = referer?.let { mapOf("Referer" to it) }.orEmpty()
        // Deduplication is off, so every payment request opens its own new tab.
        return createNewTab(url, activate = true, requestHeaders = requestHeaders, deduplicate = false)
    }

    override fun openExternalBrowser(url: String): Boolean {
        // Returns false when no opener is attached.
        return externalUrlOpener?.open(url) ?: false
    }

    override fun closeTabFromBridge(tabId: String) {
        closeTab(tabId)
    }

    override fun startWechatLogin(appId: String?, state: String, strictAppId: Boolean): NativeLoginStartResult {
        val configuredAppId = "YOUR_WECHAT_APP_ID".trim()
        if (configuredAppId.isBlank()) {
            return NativeLoginStartResult(
                ok = false,
                errorCode = "wechat_not_configured",
                errorMessage = "微信登录未配置 Android AppID"
            )
        }
        // A mismatched non-blank appId is rejected only when strictAppId is set; a null or blank
        // appId always falls back to the configured one.
        if (!appId.isNullOrBlank() && !appId.equals(configuredAppId, ignoreCase = true) && strictAppId) {
            return NativeLoginStartResult(
                ok = false,
                errorCode = "wechat_appid_mismatch",
                errorMessage = "微信登录 AppID 不一致，请使用 $configuredAppId"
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
                ok = false,
                errorCode = "qq_not_configured",
                errorMessage = "QQ 登录未配置 Android AppID"
            )
        }
        // Unlike WeChat, QQ rejects any non-blank appId that differs from the configured one.
        if (!appId.isNullOrBlank() && !appId.equals(configuredAppId, ignoreCase = true)) {
            return NativeLoginStartResult(
                ok = false,
                errorCode = "qq_appid_mismatch",
                errorMessage = "QQ 登录 AppID 不一致，请使用 $configuredAppId"
            )
        }
        // QQ auth needs a live Activity; the weak reference returns null once that Activity is
        // gone, and the call then fails with missing_activity.
        val activityForLogin = activityReference?.get()
            ?: return NativeLoginStartResult(
                ok = false,
                errorCode = "missing_activity",
                errorMessage = "QQ 登录无法获取当前 Activity"
            )
        return ensureQQLoginService().startAuth(
            activity = activityForLogin,
            appId = configuredAppId,
            state = state
        )
    }

    private fun ensureQQLoginService(): QQLoginService {
        // Created once on first use, then reused.
        return qqLoginService ?: QQLoginService(getApplication()).also {
            qqLoginService = it
        }
    }

    // Returns false when the response does not belong to the pending browser login.
    private fun consumeBrowserLoginResponse(response: NativeLoginAuthResponse): Boolean {
        // A response counts only when a browser login is pending and its state matches exactly;
        // anything else returns false so other handlers can try it.
        val expectedState = browserLoginState ?: return false
        if (response.state != expectedState) {
            return false
        }
        // The pending state is cleared before the result is checked, so a repeated or late
        // response with the same state is no longer accepted.
        browserLoginState = null
        viewModelScope.launch {
            preferences.setPendingBrowserLoginState(null)
        }
        // A retCode of 1 means success; any other code shows the response message and still
        // returns true, because the pending login was used up.
        if (response.retCode == 1) {
            val provider = BrowserLoginProvider.fromId(response.provider)
            // An unknown provider still counts as handled: the state is already spent and no
            // account is stored.
            if (provider == null) {
                _uiState.update {
                    it.copy(
                        isBrowserLoginBannerDismissed = false,
                        homeNoticeText = "登录返回的账号类型无效"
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
                    isBrowserLoginBannerDismissed = false,
                    homeNoticeText = "${provider.title}登录成功"
                )
            }
            viewModelScope.launch {
                preferences.setBrowserAccount(encodeBrowserAccount(account))
            }
            return true
        }
        _uiState.update {
            it.copy(
                isBrowserLoginBannerDismissed = false,
                homeNoticeText = response.message
            )
        }
        return true
    }

}
