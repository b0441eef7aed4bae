package com.telvovex.MiniBrowser.bridge

/**
 * An iosLogin or legacy login request. type is "wx" or "qq"; callback is an already sanitized
 * function name or null. requestedState is the page's own state, used when not blank.
 */
data class TelvovexBridgeIosLoginPayload(
    val type: String,
    val callback: String?,
    val appid: String?,
    val usesLegacyCallback: Boolean = false,
    val requestedState: String? = null,
    val strictAppId: Boolean = true,
) {
    val providerTitle: String = if (type == "qq") "QQ" else "微信"
    val bridgeTarget: String = if (type == "qq") "qq" else "wechat"
    val urlScheme: String = if (type == "qq") "mqqapi" else "weixin"
    val loginHandledBy: String = "MiniBrowser"
}
