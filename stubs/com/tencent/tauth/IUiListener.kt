// A stand-in for the QQ OpenSDK (com.tencent.tauth), which is not served from a registry. It holds
// only what QQLoginService calls.
package com.tencent.tauth

/**
 * Receives the end of a QQ auth request from [Tencent.onActivityResultData].
 */
interface IUiListener {
    /** The returned JSON, as an org.json.JSONObject. */
    fun onComplete(response: Any?)

    fun onError(error: UiError?)

    fun onCancel()

    fun onWarning(code: Int)
}
