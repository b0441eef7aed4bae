/*
 * Carries one provider's login outcome: ret code, token content, echoed state and message.
 */
package com.telvovex.MiniBrowser.login

data class NativeLoginAuthResponse(
    val provider: String,
    val retCode: Int,
    val wxCode: String? = null,
    val content: NativeLoginContent? = null,
    val state: String? = null,
    val providerErrCode: Int? = null,
    val message: String
)
