/*
 * Turns a WeChat SDK authorization reply into the app's NativeLoginAuthResponse. The extension
 * only unpacks fields, wechatNativeResponse filters each string through validSdkValue and decides
 * success, and wechatMessage picks the user-facing text.
 */
package com.telvovex.MiniBrowser.login

import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth

fun SendAuth.Resp.toNativeResponse(): NativeLoginAuthResponse {
    return wechatNativeResponse(errCode, errStr, code, state)
}

fun wechatNativeResponse(errCode: Int, errStr: String?, code: String?, state: String?): NativeLoginAuthResponse {
    val normalizedCode = validSdkValue(code)
    // Success needs both ERR_OK and a usable code: ERR_OK with a code that validSdkValue turns
    // into null still gives retCode 0.
    val success = errCode == BaseResp.ErrCode.ERR_OK && normalizedCode != null
    return NativeLoginAuthResponse(
        provider = "wx",
        retCode = if (success) 1 else 0,
        wxCode = normalizedCode,
        state = validSdkValue(state),
        providerErrCode = errCode,
        message = wechatMessage(errCode, validSdkValue(errStr), hasCode = normalizedCode != null)
    )
}

private fun wechatMessage(errCode: Int, errStr: String?, hasCode: Boolean): String {
    if (errCode == BaseResp.ErrCode.ERR_OK && hasCode) {
        return "微信授权成功"
    }
    // SDK-supplied error text wins over the per-code defaults below; on success it is never used.
    if (errStr != null) {
        return errStr
    }
    return when (errCode) {
        BaseResp.ErrCode.ERR_USER_CANCEL -> "用户取消微信登录"
        BaseResp.ErrCode.ERR_SENT_FAILED -> "微信授权请求发送失败"
        BaseResp.ErrCode.ERR_UNSUPPORT -> "当前微信版本不支持授权登录"
        BaseResp.ErrCode.ERR_AUTH_DENIED -> "用户拒绝微信授权"
        BaseResp.ErrCode.ERR_BAN -> "微信登录被限制"
        else -> "微信登录失败"
    }
}
