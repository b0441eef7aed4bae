/*
 * Holds the target URL, optional channel and optional referer for payment.open.
 */
package com.telvovex.MiniBrowser.bridge

data class MiniBrowserBridgePaymentPayload(
    val url: String,
    val channel: String?,
    val referer: String?,
)
