package com.telvovex.MiniBrowser.bridge

/**
 * Arguments of goBrowser and browser.openExternal; url is always http or https.
 */
data class TelvovexBridgeExternalBrowserPayload(
    val url: String,
)
