package com.telvovex.MiniBrowser.bridge

import org.json.JSONObject

/**
 * A native login result for a waiting iosLogin; retCode 1 means authorized.
 */
data class TelvovexBridgeIosLoginCallbackPayload(
    val retCode: Int,
    val wxCode: String?,
    val content: JSONObject?,
    val wxState: String?,
    val wechatErrCode: Int?,
    val message: String?,
)
