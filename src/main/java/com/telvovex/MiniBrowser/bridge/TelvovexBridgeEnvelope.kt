package com.telvovex.MiniBrowser.bridge

import org.json.JSONObject

/**
 * A decoded bridge message. data is empty when the page sent none.
 */
data class TelvovexBridgeEnvelope(
    val action: String,
    val requestId: String?,
    val data: JSONObject,
)
