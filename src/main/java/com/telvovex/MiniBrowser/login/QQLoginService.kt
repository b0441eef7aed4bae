/*
 * Runs QQ login through the Tencent SDK and turns each SDK callback into a NativeLoginAuthResponse
 * broadcast by NativeLoginDispatcher. startAuth builds or reuses the SDK instance for the app id,
 * records the caller's state and a fresh listener, then launches login. The host must forward
 * activity results to onActivityResult so the SDK can reach that listener. Every response carries
 * the state its listener was created with, and terminal callbacks drop the stored listener.
 */
package com.telvovex.MiniBrowser.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import org.json.JSONObject

class QQLoginService(private val context: Context) {
    private var tencent: Tencent? = null
    private var configuredAppId: String? = null
    private var pendingState: String? = null
    private var loginListener: IUiListener? = null

    /**
     * A non-negative login result counts as started. A negative one yields started=false with
     * open_failed and a message chosen from the code.
     */
    fun startAuth(activity: Activity, appId: String, state: String): NativeLoginStartResult {
        val instance = ensureTencent(appId)
        Tencent.setIsPermissionGranted(true)
        pendingState = state
        val listener = LoginUiListener(state)
        loginListener = listener
        val result = instance.login(activity, SCOPE, listener)
        return if (result >= 0) {
            NativeLoginStartResult(true)
        } else {
            pendingState = null
            NativeLoginStartResult(false, "open_failed", qqStartFailureMessage(result))
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // With no login in flight, or after a terminal callback, the result is reported as
        // unhandled.
        val listener = loginListener ?: return false
        return Tencent.onActivityResultData(requestCode, resultCode, data, listener)
    }

    private fun ensureTencent(appId: String): Tencent {
        val current = tencent
        // The instance is reused only for the same app id; a different id builds and stores a new
        // one.
        if (current != null && configuredAppId == appId) {
            return current
        }
        // The authority is the package name plus ".fileprovider", so package a.b gives
        // a.b.fileprovider.
        val authority = "${context.packageName}.fileprovider"
        return Tencent.createInstance(appId, context.applicationContext, authority).also {
            tencent = it
            configuredAppId = appId
        }
    }

    /**
     * pendingState is cleared only if it still matches, so a newer login's state survives. The
     * listener is cleared either way.
     */
    private fun clearIfCurrent(state: String) {
        if (pendingState == state) {
            pendingState = null
        }
        loginListener = null
    }

    private inner class LoginUiListener(
        private val state: String
    ) : IUiListener {
        override fun onComplete(response: Any?) {
            val json = response as? JSONObject
            // A null or non-JSON reply leaves content null, which falls through to the failure
            // branch.
            val content = json?.toQQNativeContent()
            val accessToken = content?.accessToken
            val openId = content?.openId
            // retCode is 1 only when both access token and openid survive validSdkValue. A ret of
            // 0, or a missing ret (optInt yields 0), becomes a null providerErrCode.
            NativeLoginDispatcher.dispatch(
                NativeLoginAuthResponse(
                    provider = "qq",
                    retCode = if (accessToken != null && openId != null) 1 else 0,
                    content = content,
                    state = state,
                    providerErrCode = json?.optInt("ret")?.takeIf { it != 0 },
                    message = if (accessToken != null && openId != null) {
                        "QQ授权成功"
                    } else {
                        "QQ授权成功但未返回 access_token 或 openid"
                    }
                )
            )
            clearIfCurrent(state)
        }

        override fun onError(error: UiError?) {
            // The message prefers errorMessage, then errorDetail, then fixed text, skipping blank
            // or placeholder values.
            NativeLoginDispatcher.dispatch(
                NativeLoginAuthResponse(
                    provider = "qq",
                    retCode = 0,
                    state = state,
                    providerErrCode = error?.errorCode,
                    message = validSdkValue(error?.errorMessage) ?: validSdkValue(error?.errorDetail) ?: "QQ登录失败"
                )
            )
            clearIfCurrent(state)
        }

        override fun onCancel() {
            NativeLoginDispatcher.dispatch(
                NativeLoginAuthResponse(
                    provider = "qq",
                    retCode = 0,
                    state = state,
                    providerErrCode = -2,
                    message = "用户取消QQ登录"
                )
            )
            clearIfCurrent(state)
        }

        /**
         * Unlike the other callbacks, this one leaves the stored listener and state in place, so
         * later activity results still reach it.
         */
        override fun onWarning(code: Int) {
            NativeLoginDispatcher.dispatch(
                NativeLoginAuthResponse(
                    provider = "qq",
                    retCode = 0,
                    state = state,
                    providerErrCode = code,
                    message = "QQ登录警告：$code"
                )
            )
        }
    }

    companion object {
        const val SCOPE = "get_user_info"
    }
}

/**
 * A missing or non-numeric expires_in gives null expiry fields. Otherwise expirationTimestamp is
 * the current time plus that many seconds, so "3600" at 1,000,000 s gives 1,003,600. Token, openid
 * and code pass through validSdkValue, so blank entries become null.
 */
fun JSONObject.toQQNativeContent(): NativeLoginContent {
    val expiresInSeconds = optString("expires_in").toIntOrNull()
    val currentTimeSeconds = System.currentTimeMillis() / 1000
    val expirationTimestamp = expiresInSeconds?.let { currentTimeSeconds + it }?.toInt()
    return NativeLoginContent(
        accessToken = validSdkValue(optString("access_token")),
        openId = validSdkValue(optString("openid")),
        expiresIn = expiresInSeconds,
        expirationTimestamp = expirationTimestamp,
        code = validSdkValue(optString("code"))
    )
}

/**
 * Two negative codes get their own texts, and any other code is echoed in a generic message.
 */
private fun qqStartFailureMessage(resultCode: Int): String {
    return when (resultCode) {
        -20 -> "未安装 QQ 或 TIM，无法发起 QQ 登录"
        -19 -> "QQ 登录缺少必要权限"
        else -> "QQ授权请求发送失败：$resultCode"
    }
}
