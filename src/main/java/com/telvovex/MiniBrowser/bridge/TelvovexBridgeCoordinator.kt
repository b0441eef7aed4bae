/*
 * Routes JSON bridge messages from web pages in browser tabs to a Host implementation and sends
 * each result back to the calling tab as a response envelope. handleMessage decodes a message,
 * checks it against TelvovexBridgeSessionState for the tab and URL, then runs one action branch.
 * The session state also holds two queues. One holds requestLogin calls waiting for a later
 * saveAccount. The other holds WeChat/QQ logins, keyed by state, waiting for
 * handleNativeLoginResponse or handleIosLoginCallback. Login results go to the page twice: once as
 * a bridge response, and once as injected JavaScript that fires an event and calls a named page
 * callback.
 */
package com.telvovex.MiniBrowser.bridge

import android.os.Handler
import android.os.Looper
import com.telvovex.MiniBrowser.login.NativeLoginAuthResponse
import com.telvovex.MiniBrowser.login.NativeLoginStartResult
import java.util.UUID
import org.json.JSONObject

class TelvovexBridgeCoordinator(
    private val host: Host
) {
    /**
     * Host supplies the app data and performs every platform action. The coordinator holds no tab
     * objects and identifies tabs only by their string ids.
     */
    interface Host {
        val telvovexHomeUrl: String
        val appVersion: String
        val currentTelvovexLoginSession: TelvovexLoginSession?

        fun requestLogin()
        fun startWechatLogin(appId: String?, state: String, strictAppId: Boolean): NativeLoginStartResult
        fun startQQLogin(appId: String?, state: String): NativeLoginStartResult
        fun saveAccount(account: TelvovexBridgeSavedAccount)
        fun dispatchLoginEvent(payload: JSONObject)
        fun logout()
        fun dispatchLogoutEvent(payload: JSONObject)
        fun closeTabFromBridge(tabId: String)
        fun openExternalBrowser(url: String): Boolean
        fun openPaymentTab(url: String, referer: String?): String
        fun dispatchBridgeResponse(tabId: String, payload: JSONObject)
        fun evaluateJavaScript(tabId: String, script: String)
    }

    /**
     * Shared state across all tabs: the closable child tabs, queued requestLogin calls and pending
     * native logins. resetSession, didCloseTab and retainOpenTabIds are the only outside ways to
     * change it.
     */
    private val session = TelvovexBridgeSessionState()
    /**
     * Main-looper handler used only to delay the host.logout and host.closeTabFromBridge calls
     * until after the reply is dispatched.
     */
    private val mainHandler by lazy(LazyThreadSafetyMode.NONE) { Handler(Looper.getMainLooper()) }

    fun resetSession() {
        session.reset()
    }

    /**
     * The host calls this when a tab goes away, so the closable-tab set does not keep stale ids.
     */
    fun didCloseTab(tabId: String) {
        session.removeClosableTab(tabId)
    }

    /**
     * Keeps only ids in tabIds in the closable set. For example, marked {a, b, c} with open {a, c}
     * leaves {a, c}.
     */
    fun retainOpenTabIds(tabIds: Set<String>) {
        session.retainClosableTabs(tabIds)
    }

    /**
     * Converts the native auth response into the callback payload and reuses the same path.
     * response.state becomes wxState, which selects the pending request.
     */
    fun handleNativeLoginResponse(response: NativeLoginAuthResponse) {
        handleIosLoginCallback(
            TelvovexBridgeIosLoginCallbackPayload(
                retCode = response.retCode,
                wxCode = response.wxCode,
                content = response.content?.toJson(),
                wxState = response.state,
                wechatErrCode = response.providerErrCode,
                message = response.message
            )
        )
    }

    fun handleIosLoginCallback(callback: TelvovexBridgeIosLoginCallbackPayload) {
        // drainPendingIosLogin removes and returns the request matching wxState. An unknown or
        // null state, or a second delivery for the same state, finds nothing, and the callback is
        // dropped with no reply.
        val pending = session.drainPendingIosLogin(callback.wxState) ?: return
        // retCode 1 is the only success value. Any other code, such as 0 or -2, is reported as
        // auth_failed.
        val status = if (callback.retCode == 1) "authorized" else "auth_failed"
        val result = iosLoginResult(
            login = pending.login,
            opened = true,
            status = status,
            message = callback.message,
            callback = callback
        )
        // Only iosLogin requests from handleMessage get a bridge reply. Legacy Android logins
        // reach the page only through the JavaScript callback below.
        if (pending.respondsToBridge) {
            if (callback.retCode == 1) {
                dispatchSuccess(pending.tabId, pending.action, pending.requestId, result)
            } else {
                // Any login type other than "qq" falls back to the wechat error code, matching how
                // startIosLogin chooses a provider.
                val code = if (pending.login.type == "qq") "qq_auth_failed" else "wechat_auth_failed"
                dispatchError(pending.tabId, pending.action, pending.requestId, code, callback.message)
            }
        }
        dispatchIosLoginCallback(pending.tabId, pending.login, result)
    }

    fun handleLegacyAndroidWechatLogin(tabId: String, currentUrl: String?, state: String?, appid: String?) {
        // Each legacy entry point returns silently, with no error reply, when the tab's current
        // URL fails the access policy.
        if (!TelvovexBridgeAccessPolicy.isTelvovexUrl(currentUrl)) return
        startIosLogin(
            tabId = tabId,
            action = "android.weixinLogin",
            requestId = null,
            login = TelvovexBridgeIosLoginPayload(
                "wx",
                "loginWxCallback",
                TelvovexBridgeMessageParser.stringValue(appid),
                true,
                TelvovexBridgeMessageParser.stringValue(state),
                false
            ),
            respondsToBridge = false
        )
    }

    fun handleLegacyAndroidQQLogin(tabId: String, currentUrl: String?, callback: String?) {
        if (!TelvovexBridgeAccessPolicy.isTelvovexUrl(currentUrl)) return
        // A callback name the parser rejects (null result) stops the login before anything is
        // queued. The accepted name is later inserted into the injected script.
        val sanitizedCallback = TelvovexBridgeMessageParser.sanitizedCallbackName(callback) ?: return
        startIosLogin(
            tabId = tabId,
            action = "android.loginQQ",
            requestId = null,
            login = TelvovexBridgeIosLoginPayload(
                "qq",
                sanitizedCallback,
                null,
                true
            ),
            respondsToBridge = false
        )
    }

    fun handleLegacyAndroidPay2Web(tabId: String, currentUrl: String?, paySubmitUrl: String?, referer: String?) {
        if (!TelvovexBridgeAccessPolicy.isTelvovexUrl(currentUrl)) return
        // The parser may return null, for example for an unusable pay URL, and the call is then
        // ignored. The opened child tab is marked closable just as in the openPay branch.
        val payload = TelvovexBridgeMessageParser.legacyAndroidPaymentPayload(paySubmitUrl, referer, currentUrl) ?: return
        val childTabId = host.openPaymentTab(payload.url, payload.paydomain)
        session.markClosableTab(childTabId)
    }

    fun handleMessage(tabId: String, currentUrl: String?, rawMessage: String) {
        val envelope = TelvovexBridgeMessageParser.decodeEnvelope(rawMessage)
        // With no envelope there is no action or requestId, so the error reply uses action
        // "unknown" and a null requestId.
        if (envelope == null) {
            dispatchError(tabId, "unknown", null, "bad_request", "Bridge 请求格式错误")
            return
        }

        // Permission is checked per action, URL and tab before any branch runs. A forbidden call
        // gets the same envelope shape, with code "forbidden".
        if (!session.canHandle(envelope.action, currentUrl, tabId)) {
            dispatchError(tabId, envelope.action, envelope.requestId, "forbidden", "当前页面不允许调用该 Bridge")
            return
        }

        when (envelope.action) {
            "getAppInfo" -> dispatchSuccess(tabId, envelope.action, envelope.requestId, appInfoPayload())
            "getLoginState" -> dispatchSuccess(tabId, envelope.action, envelope.requestId, loginStatePayload())
            "requestLogin" -> {
                // If already logged in, the page gets its state at once. Otherwise the request is
                // queued and answered only when a later saveAccount drains the queue.
                val existing = host.currentTelvovexLoginSession
                if (existing != null) {
                    dispatchSuccess(tabId, envelope.action, envelope.requestId, loginStatePayload(existing))
                } else {
                    session.enqueuePendingLogin(tabId, envelope.action, envelope.requestId)
                    host.requestLogin()
                }
            }
            "saveAccount" -> {
                // The payload is parsed again from rawMessage because the envelope carries only
                // action and requestId.
                val request = TelvovexBridgeMessageParser.saveAccountPayload(rawMessage)
                if (request == null) {
                    dispatchError(tabId, envelope.action, envelope.requestId, "bad_request", "saveAccount 需要 uid 和 sign")
                    return
                }
                host.saveAccount(request)
                // Built from the request instead of read back from
                // host.currentTelvovexLoginSession. The saveAccount reply, the login event and the
                // queued requestLogin replies all use these same uid, sign and savedAt values.
                val loginSession = TelvovexLoginSession(request.uid, request.sign, request.savedAt)
                dispatchSuccess(
                    tabId,
                    envelope.action,
                    envelope.requestId,
                    JSONObject()
                        .put("saved", true)
                        .put("uid", request.uid)
                        .put("sign", request.sign)
                        .put("savedAt", request.savedAt)
                )
                host.dispatchLoginEvent(loginPayload(loginSession))
                // Every queued requestLogin from any tab is answered here with the same state. The
                // queue is emptied, so a second saveAccount does not answer them again.
                session.drainPendingLoginRequests().forEach { requester ->
                    dispatchSuccess(requester.tabId, requester.action, requester.requestId, loginStatePayload(loginSession))
                }
            }
            "iosLogin" -> {
                val request = TelvovexBridgeMessageParser.iosLoginPayload(rawMessage)
                if (request == null) {
                    dispatchError(tabId, envelope.action, envelope.requestId, "bad_request", "iosLogin 需要 type=wx 或 type=qq")
                    return
                }
                startIosLogin(tabId, envelope.action, envelope.requestId, request, respondsToBridge = true)
            }
            "logout" -> {
                // The page receives the logged-out reply first. host.logout and the logout event
                // follow 120 ms later on the main thread.
                dispatchSuccess(
                    tabId,
                    envelope.action,
                    envelope.requestId,
                    JSONObject()
                        .put("isLoggedIn", false)
                        .put("user", JSONObject.NULL)
                )
                mainHandler.postDelayed({
                    host.logout()
                    host.dispatchLogoutEvent(
                        JSONObject()
                            .put("type", "logout")
                            .put("source", "MiniBrowser")
                            .put("timestamp", nowSeconds())
                    )
                }, 120)
            }
            "closePage" -> {
                // The reply goes out while the tab still exists. The close is posted 200 ms later
                // so the response is dispatched before closeTabFromBridge removes the tab.
                dispatchSuccess(
                    tabId,
                    envelope.action,
                    envelope.requestId,
                    JSONObject()
                        .put("closed", true)
                        .put("tabId", tabId)
                )
                mainHandler.postDelayed({ host.closeTabFromBridge(tabId) }, 200)
            }
            "goBrowser" -> {
                // The parser yields null unless gourl is a usable http/https URL, which produces
                // the bad_request reply.
                val request = TelvovexBridgeMessageParser.externalBrowserPayload(rawMessage)
                if (request == null) {
                    dispatchError(tabId, envelope.action, envelope.requestId, "bad_request", "goBrowser 需要有效的 http/https gourl")
                    return
                }
                dispatchSuccess(
                    tabId,
                    envelope.action,
                    envelope.requestId,
                    JSONObject()
                        .put("opened", true)
                        .put("url", request.url)
                        .put("target", "systemBrowser")
                )
                // The Boolean returned by openExternalBrowser is not used here.
                host.openExternalBrowser(request.url)
            }
            "openPay", "openPayment", "appWxPay", "appAliPay" -> {
                // currentUrl is passed along with the message, and the parsed payload supplies
                // paydomain, which may be null.
                val payload = TelvovexBridgeMessageParser.paymentPayload(rawMessage, currentUrl)
                if (payload == null) {
                    dispatchError(tabId, envelope.action, envelope.requestId, "bad_request", "${envelope.action} 需要有效的 http/https payurl")
                    return
                }
                val childTabId = host.openPaymentTab(payload.url, payload.paydomain)
                // The child tab id from the host is recorded as closable. didCloseTab and
                // retainOpenTabIds remove it again.
                session.markClosableTab(childTabId)
                dispatchSuccess(
                    tabId,
                    envelope.action,
                    envelope.requestId,
                    JSONObject()
                        .put("opened", true)
                        .put("type", paymentType(envelope.action))
                        .put("url", payload.url)
                        .put("paydomain", payload.paydomain ?: JSONObject.NULL)
                        .put("tabId", childTabId)
                )
            }
            else -> dispatchError(tabId, envelope.action, envelope.requestId, "unsupported_action", "不支持的 Bridge action: ${envelope.action}")
        }
    }

    /**
     * Fixed identity fields plus the host's app version and home URL, returned for getAppInfo.
     */
    private fun appInfoPayload(): JSONObject {
        return JSONObject()
            .put("isMiniBrowser", true)
            .put("platform", "Android")
            .put("bridgeVersion", "1.0.0")
            .put("appVersion", host.appVersion)
            .put("appName", "黑兔浏览器")
            .put("telvovexURL", host.telvovexHomeUrl)
    }

    /**
     * The default argument is evaluated at each call, so a no-argument call reads the host's
     * current session. A null session yields isLoggedIn false and user null.
     */
    private fun loginStatePayload(session: TelvovexLoginSession? = host.currentTelvovexLoginSession): JSONObject {
        return JSONObject()
            .put("isLoggedIn", session != null)
            .put("user", session?.let { loginPayload(it) } ?: JSONObject.NULL)
    }

    /**
     * Page-facing user object, also used as the login event payload. phoneNumber is always null,
     * and loginTimestamp is the session's savedAt.
     */
    private fun loginPayload(session: TelvovexLoginSession): JSONObject {
        return JSONObject()
            .put("type", "login")
            .put("source", "MiniBrowser")
            .put("userId", session.uid)
            .put("displayName", session.displayName)
            .put("provider", session.provider)
            .put("providerTitle", session.providerTitle)
            .put("phoneNumber", JSONObject.NULL)
            .put("loginTimestamp", session.savedAt)
    }

    /**
     * Shared by the iosLogin action and both legacy Android entry points. respondsToBridge decides
     * whether a bridge reply is sent in addition to the JavaScript callback.
     */
    private fun startIosLogin(
        tabId: String,
        action: String,
        requestId: String?,
        login: TelvovexBridgeIosLoginPayload,
        respondsToBridge: Boolean
    ) {
        // Use the page-supplied state when present, otherwise generate a unique one
        val state = login.requestedState?.trim()?.takeIf { it.isNotEmpty() }
            ?: "telvovex_${login.type}_${UUID.randomUUID().toString().replace("-", "")}"
        // Registered before the provider starts, so handleIosLoginCallback can find the request by
        // state whenever the response arrives.
        session.enqueuePendingIosLogin(
            TelvovexBridgePendingIosLoginRequest(
                tabId = tabId,
                action = action,
                requestId = requestId,
                login = login,
                state = state,
                respondsToBridge = respondsToBridge
            )
        )

        // Only type "qq" starts QQ. Every other type goes to WeChat, with strictAppId forwarded.
        val result = if (login.type == "qq") {
            host.startQQLogin(login.appid, state)
        } else {
            host.startWechatLogin(login.appid, state, login.strictAppId)
        }

        if (!result.started) {
            // A failed start removes the queued entry, so a late callback with this state is
            // ignored. The provider's error code is used, or "open_failed" when it gives none.
            session.removePendingIosLogin(state)
            val code = result.errorCode ?: "open_failed"
            val message = result.message ?: "${login.providerTitle}授权请求发送失败"
            val failed = iosLoginResult(login, opened = false, status = code, message = message, state = state)
            if (respondsToBridge) {
                dispatchError(tabId, action, requestId, code, message)
            }
            dispatchIosLoginCallback(tabId, login, failed)
            return
        }

        // A successful start means only that the request was sent. The final result arrives later
        // through handleIosLoginCallback.
        val waiting = iosLoginResult(
            login = login,
            opened = true,
            status = "waiting_auth",
            message = "${login.providerTitle}授权请求已发送，等待返回 code",
            state = state
        )
        if (respondsToBridge) {
            dispatchSuccess(tabId, action, requestId, waiting)
        }
    }

    /**
     * Builds the result object shared by the waiting, failed and final callback states. Callback
     * fields fall back to null, and retCode falls back to 0, when there is no callback yet.
     */
    private fun iosLoginResult(
        login: TelvovexBridgeIosLoginPayload,
        opened: Boolean,
        status: String,
        message: String?,
        state: String? = null,
        callback: TelvovexBridgeIosLoginCallbackPayload? = null
    ): JSONObject {
        // Examples: waiting_auth with opened true gives true. authorized with retCode 1 gives
        // true. auth_failed or a start error code such as open_failed gives false.
        val success = if (status == "waiting_auth") opened else status == "authorized" && callback?.retCode == 1
        return JSONObject()
            .put("success", success)
            .put("opened", opened)
            .put("status", status)
            .put("type", login.type)
            .put("appid", login.appid ?: JSONObject.NULL)
            .put("target", login.bridgeTarget)
            .put("scheme", login.urlScheme)
            .put("loginHandledBy", login.loginHandledBy)
            .put("retCode", callback?.retCode ?: 0)
            .put("wxCode", callback?.wxCode ?: JSONObject.NULL)
            .put("content", callback?.content ?: JSONObject.NULL)
            .put("wxState", callback?.wxState ?: state ?: JSONObject.NULL)
            .put("wechatErrCode", callback?.wechatErrCode ?: JSONObject.NULL)
            .put("message", message)
            .put("timestamp", nowSeconds())
            .put("usesLegacyCallback", login.usesLegacyCallback)
    }

    // Delivers the login result both as a DOM event and by calling the page's named callback function
    private fun dispatchIosLoginCallback(tabId: String, login: TelvovexBridgeIosLoginPayload, result: JSONObject) {
        // A login with no callback name produces no script.
        val callback = login.callback ?: return
        // Turns a dotted name into a JavaScript array literal. For example, app.onLogin becomes
        // ['app', 'onLogin'], which the script walks from window.
        val callbackPath = callback.split(".").joinToString(prefix = "[", postfix = "]") { "'$it'" }
        // The script stores the payload on window, fires a CustomEvent named after the callback on
        // both window and document, then calls the resolved function. Each step sits in its own
        // try block, so an exception in the event step does not stop the function call. Legacy
        // callbacks, or functions declaring two or more parameters, receive (retCode, content or
        // wxCode, payload); all others receive payload only.
        val script = """
            (function() {
              var payload = $result;
              window.__MiniBrowserLastIOSLoginPayload = payload;
              try {
                var event = new CustomEvent('$callback', { detail: payload });
                event.wxcode = payload.wxCode || '';
                event.content = payload.content || payload.wxCode || '';
                window.dispatchEvent(event);
                document.dispatchEvent(event);
              } catch (error) {}
              try {
                var path = $callbackPath;
                var target = window;
                for (var i = 0; i < path.length; i++) target = target && target[path[i]];
                if (typeof target === 'function') {
                  var secondArgument = payload.content || payload.wxCode || '';
                  if (payload.usesLegacyCallback || target.length >= 2) target(payload.retCode, secondArgument, payload);
                  else target(payload);
                }
              } catch (error) {}
            })();
        """.trimIndent()
        host.evaluateJavaScript(tabId, script)
    }

    /**
     * Success envelope: the data object is set and error is JSON null. A missing requestId becomes
     * JSON null so the page can still match the reply by action.
     */
    private fun dispatchSuccess(tabId: String, action: String?, requestId: String?, data: JSONObject) {
        host.dispatchBridgeResponse(
            tabId,
            JSONObject()
                .put("requestId", requestId ?: JSONObject.NULL)
                .put("action", action)
                .put("success", true)
                .put("data", data)
                .put("error", JSONObject.NULL)
        )
    }

    /**
     * Error envelope: data is JSON null, and error carries the code and message. Envelope keys are
     * the same as on success, so pages can check the success field alone.
     */
    private fun dispatchError(tabId: String, action: String?, requestId: String?, code: String, message: String?) {
        host.dispatchBridgeResponse(
            tabId,
            JSONObject()
                .put("requestId", requestId ?: JSONObject.NULL)
                .put("action", action)
                .put("success", false)
                .put("data", JSONObject.NULL)
                .put(
                    "error",
                    JSONObject()
                        .put("code", code)
                        .put("message", message)
                )
        )
    }

    /**
     * Only the two app payment actions get a named type. openPay and openPayment, and any other
     * value, report "web".
     */
    private fun paymentType(action: String?): String {
        return when (action) {
            "appWxPay" -> "wechat"
            "appAliPay" -> "alipay"
            else -> "web"
        }
    }

    /**
     * Whole seconds using integer division. For example, 12_345 ms gives 12.
     */
    private fun nowSeconds(): Long {
        return System.currentTimeMillis() / 1000L
    }
}
