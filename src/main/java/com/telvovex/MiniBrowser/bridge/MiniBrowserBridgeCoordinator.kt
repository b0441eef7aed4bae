/*
 * Routes JSON bridge messages from a browser tab to native actions and answers each one with a
 * reply object sent through Host.dispatchBridgeResponse. handleMessage decodes the raw string,
 * asks the session whether the action is allowed for this URL and tab, and then branches on the
 * action name. Success and error replies share one shape: requestId, action, success, data and
 * error. A login request is stored in the session under a random state string, and
 * handleNativeLoginResponse later takes the matching entry out and replies to the tab that asked.
 * Tabs opened for payment are recorded as closable so that their later page.close calls pass the
 * permission check.
 */
package com.telvovex.MiniBrowser.bridge

import android.os.Handler
import android.os.Looper
import com.telvovex.MiniBrowser.login.NativeLoginAuthResponse
import com.telvovex.MiniBrowser.login.NativeLoginStartResult
import org.json.JSONObject
import java.util.UUID

class MiniBrowserBridgeCoordinator(
    private val host: Host,
) {
    interface Host {
        val appVersion: String
        fun dispatchBridgeResponse(tabId: String, payload: JSONObject)
        fun startWechatLogin(
            appId: String?,
            state: String,
            strictAppId: Boolean = true,
        ): NativeLoginStartResult
        fun startQQLogin(appId: String?, state: String): NativeLoginStartResult
        fun openPaymentTab(url: String, referer: String?): String
        fun openExternalBrowser(url: String): Boolean
        fun closeTabFromBridge(tabId: String)
    }

    /**
     * Holds the pending logins and the closable tab ids, and every handler below reads and writes
     * it.
     */
    private val session = MiniBrowserBridgeSessionState()
    /**
     * Created on the first page.close. NONE mode means the lazy initialization itself takes no
     * lock.
     */
    private val mainHandler by lazy(LazyThreadSafetyMode.NONE) { Handler(Looper.getMainLooper()) }

    fun resetSession() {
        session.reset()
    }

    /**
     * Removes the id so it no longer allows page.close.
     */
    fun didCloseTab(tabId: String) {
        session.removeClosableTab(tabId)
    }

    /**
     * Keeps only the closable ids that are still open. For example, passing {a,b} when the
     * closable set is {b,c} leaves {b}.
     */
    fun retainOpenTabIds(tabIds: Set<String>) {
        session.retainClosableTabs(tabIds)
    }

    fun handleNativeLoginResponse(response: NativeLoginAuthResponse) {
        // Returns without any reply when no pending request matches. A null state takes the most
        // recently queued request.
        val pending = session.drainPendingAuth(response.state) ?: return
        // Only retCode 1 counts as success; every other value goes to the error branch.
        val success = response.retCode == 1
        val data = JSONObject()
            .put("success", success)
            .put("opened", true)
            .put("status", if (success) "authorized" else "auth_failed")
            .put("provider", pending.auth.provider)
            .put("code", response.wxCode ?: response.content?.code ?: JSONObject.NULL)
            .put("message", response.message)
            .put("timestamp", nowSeconds())
        if (success) {
            dispatchSuccess(pending.tabId, pending.action, pending.requestId, data)
        } else {
            // Any provider other than "qq" is reported with the WeChat error code.
            val code = if (pending.auth.provider == "qq") "qq_auth_failed" else "wechat_auth_failed"
            dispatchError(pending.tabId, pending.action, pending.requestId, code, response.message)
        }
    }

    fun handleMessage(
        tabId: String,
        currentUrl: String?,
        rawMessage: String,
    ) {
        val message = TelvovexBridgeMessageParser.decodeEnvelope(rawMessage)
        // There is no envelope to read, so the reply uses the action "unknown" and a null
        // requestId.
        if (message == null) {
            dispatchError(tabId, "unknown", null, "bad_request", "Bridge 请求格式错误")
            return
        }

        // This check runs before every action, including app.getInfo.
        if (!session.canHandle(message.action, currentUrl, tabId)) {
            dispatchError(tabId, message.action, message.requestId, "forbidden", "当前页面不允许调用该 Bridge")
            return
        }

        when (message.action) {
            "app.getInfo" -> {
                dispatchSuccess(tabId, message.action, message.requestId, appInfoPayload())
            }
            "auth.authorize" -> handleAuthorize(tabId, message, rawMessage)
            "payment.open" -> handlePayment(tabId, message, rawMessage)
            "browser.openExternal" -> handleOpenExternal(tabId, message, rawMessage)
            "page.close" -> {
                dispatchSuccess(
                    tabId,
                    message.action,
                    message.requestId,
                    JSONObject()
                        .put("closed", true)
                        .put("tabId", tabId),
                )
                // The reply is sent synchronously here, and the close is posted to the main looper
                // 200 ms later, so the reply is dispatched before the tab is closed.
                mainHandler.postDelayed({ host.closeTabFromBridge(tabId) }, 200)
            }
            else -> dispatchError(tabId, message.action, message.requestId, "unsupported_action", "不支持的 Bridge action: ${message.action}")
        }
    }

    private fun handleAuthorize(
        tabId: String,
        message: TelvovexBridgeEnvelope,
        rawMessage: String,
    ) {
        val auth = TelvovexBridgeMessageParser.miniBrowserAuthPayload(rawMessage)
        if (auth == null) {
            dispatchError(tabId, message.action, message.requestId, "bad_request", "auth.authorize 需要 provider=wechat 或 qq")
            return
        }
        // State for QQ looks like "minibrowser_qq_" followed by 32 hex characters, which is a UUID
        // with its four hyphens removed.
        val state = "minibrowser_${auth.provider}_${UUID.randomUUID().toString().replace("-", "")}"
        // The request is queued before the login starts, so the entry is in place when a response
        // is handled. It also replaces any earlier pending request from the same tab and provider.
        session.enqueuePendingAuth(
            MiniBrowserBridgePendingAuthRequest(
                tabId = tabId,
                action = message.action,
                requestId = message.requestId,
                auth = auth,
                state = state,
            ),
        )
        val start =
            when (auth.provider) {
                "qq" -> host.startQQLogin(auth.appId, state)
                else -> host.startWechatLogin(auth.appId, state, strictAppId = true)
            }
        // On failure the entry is removed so it cannot match a later response. On a successful
        // start nothing is sent here; the reply comes from handleNativeLoginResponse.
        if (!start.started) {
            session.removePendingAuth(state)
            dispatchError(
                tabId,
                message.action,
                message.requestId,
                start.errorCode ?: "open_failed",
                start.message ?: "${auth.providerTitle}授权请求发送失败",
            )
        }
    }

    private fun handlePayment(
        tabId: String,
        message: TelvovexBridgeEnvelope,
        rawMessage: String,
    ) {
        val payment = TelvovexBridgeMessageParser.miniBrowserPaymentPayload(rawMessage)
        if (payment == null) {
            dispatchError(tabId, message.action, message.requestId, "bad_request", "payment.open 需要有效的 http/https url")
            return
        }
        val paymentTabId = host.openPaymentTab(payment.url, payment.referer)
        // Marks the new tab so that its own page.close passes canHandle.
        session.markClosableTab(paymentTabId)
        dispatchSuccess(
            tabId,
            message.action,
            message.requestId,
            JSONObject()
                .put("opened", true)
                .put("channel", payment.channel ?: "web")
                .put("url", payment.url)
                .put("referer", payment.referer ?: JSONObject.NULL)
                .put("tabId", paymentTabId),
        )
    }

    private fun handleOpenExternal(
        tabId: String,
        message: TelvovexBridgeEnvelope,
        rawMessage: String,
    ) {
        val external = TelvovexBridgeMessageParser.miniBrowserExternalBrowserPayload(rawMessage)
        if (external == null) {
            dispatchError(tabId, message.action, message.requestId, "bad_request", "browser.openExternal 需要有效的 http/https url")
            return
        }
        dispatchSuccess(
            tabId,
            message.action,
            message.requestId,
            JSONObject()
                .put("opened", true)
                .put("url", external.url)
                .put("target", "systemBrowser"),
        )
        host.openExternalBrowser(external.url)
    }

    private fun appInfoPayload(): JSONObject {
        return JSONObject()
            .put("isMiniBrowser", true)
            .put("platform", "Android")
            .put("bridgeVersion", "1.0.0")
            .put("appVersion", host.appVersion)
            .put("appName", "黑兔浏览器")
    }

    /**
     * Reply envelope with error set to JSON null and the result under data.
     */
    private fun dispatchSuccess(
        tabId: String,
        action: String,
        requestId: String?,
        data: JSONObject,
    ) {
        val payload = JSONObject()
            .put("requestId", requestId ?: JSONObject.NULL)
            .put("action", action)
            .put("success", true)
            .put("data", data)
            .put("error", JSONObject.NULL)
        host.dispatchBridgeResponse(tabId, payload)
    }

    /**
     * Reply envelope with data set to JSON null. A null message is dropped by org.json, leaving
     * the error with only a code.
     */
    private fun dispatchError(
        tabId: String,
        action: String,
        requestId: String?,
        code: String,
        message: String?,
    ) {
        val payload = JSONObject()
            .put("requestId", requestId ?: JSONObject.NULL)
            .put("action", action)
            .put("success", false)
            .put("data", JSONObject.NULL)
            .put(
                "error",
                JSONObject()
                    .put("code", code)
                    .put("message", message),
            )
        host.dispatchBridgeResponse(tabId, payload)
    }

    /**
     * Integer division truncates to whole seconds, so 12,999 ms becomes 12.
     */
    private fun nowSeconds(): Long = System.currentTimeMillis() / 1000L
}
