/*
 * Records a queued login for a tab, with an optional request id.
 */
package com.telvovex.MiniBrowser.bridge

data class TelvovexBridgePendingLoginRequest(
    val tabId: String,
    val action: String,
    val requestId: String?,
)
