/*
 * Carries an auth provider and optional app id; any provider but "qq" is titled 微信.
 */
package com.telvovex.MiniBrowser.bridge

data class MiniBrowserBridgeAuthPayload(
    val provider: String,
    val appId: String?,
) {
    val providerTitle: String =
        when (provider) {
            "qq" -> "QQ"
            else -> "微信"
        }
}
