/*
 * Records one queued iOS login for a tab, later found by its state string; respondsToBridge
 * defaults to true.
 */
package com.telvovex.MiniBrowser.bridge

data class TelvovexBridgePendingIosLoginRequest(
    val tabId: String,
    val action: String,
    val requestId: String?,
    val login: TelvovexBridgeIosLoginPayload,
    val state: String,
    val respondsToBridge: Boolean = true,
)
