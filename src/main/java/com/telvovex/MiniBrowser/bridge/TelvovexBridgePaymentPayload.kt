/*
 * Holds a payment URL plus an optional paydomain value.
 */
package com.telvovex.MiniBrowser.bridge

data class TelvovexBridgePaymentPayload(
    val url: String,
    val paydomain: String?,
)
