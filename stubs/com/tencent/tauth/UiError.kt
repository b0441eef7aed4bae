// A stand-in for the QQ OpenSDK (com.tencent.tauth), which is not served from a registry. It holds
// only what QQLoginService calls.
package com.tencent.tauth

class UiError(
    val errorCode: Int,
    val errorMessage: String?,
    val errorDetail: String?
)
