/*
 * Holds one queued login: the tab, action and requestId to reply to, and its state.
 */
package com.telvovex.MiniBrowser.bridge

data class MiniBrowserBridgePendingAuthRequest(
    val tabId: String,
    val action: String,
    val requestId: String?,
    val auth: MiniBrowserBridgeAuthPayload,
    val state: String,
)
