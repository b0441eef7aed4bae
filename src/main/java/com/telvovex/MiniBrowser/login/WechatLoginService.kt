/*
 * Keeps one process-wide WeChat SDK handle registered for an app id and uses it to start an
 * authorization request and to route incoming SDK intents. ensureRegistered caches the handle with
 * its app id, so startAuth and handleIntent reuse it until a different id arrives. startAuth
 * reports failure as a code and message rather than throwing. handleIntent passes SendAuth replies
 * through WechatAuthEventHandler to NativeLoginDispatcher.
 */
package com.telvovex.MiniBrowser.login

import android.content.Context
import android.content.Intent

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object WechatLoginService {
    const val SCOPE = "snsapi_userinfo"

    private var api: IWXAPI? = null
    private var registeredAppId: String? = null

    /**
     * Synchronized so concurrent callers cannot each create and register a handle or leave api and
     * registeredAppId out of step.
     */
    @Synchronized
    fun ensureRegistered(context: Context, appId: String): IWXAPI? {
        // The application context keeps the cached handle from holding an Activity.
        val appContext = context.applicationContext
        val existingApi = api
        // Reuse needs a matching id; switching from "a" to "b" builds and registers a new handle.
        if (existingApi != null && registeredAppId == appId) {
            return existingApi
        }

        val wxApi = WXAPIFactory.createWXAPI(appContext, appId, true)
        if (!wxApi.registerApp(appId)) {
            // Both fields are cleared so the next call retries instead of returning a handle
            // registered for another id.
            api = null
            registeredAppId = null
            return null
        }

        api = wxApi
        registeredAppId = appId
        return wxApi
    }

    fun startAuth(context: Context, appId: String, state: String): NativeLoginStartResult {
        val wxApi = ensureRegistered(context, appId)
            ?: return NativeLoginStartResult(false, "wechat_register_failed", "微信 SDK 注册失败，请检查 Android AppID、包名和签名配置")
        if (!wxApi.isWXAppInstalled) {
            return NativeLoginStartResult(false, "wechat_not_available", "未安装微信，无法发起微信登录")
        }

        val request = SendAuth.Req().apply {
            scope = SCOPE
            this.state = state
        }
        return if (wxApi.sendReq(request)) {
            NativeLoginStartResult(true)
        } else {
            NativeLoginStartResult(false, "open_failed", "微信授权请求发送失败")
        }
    }

    fun handleIntent(context: Context, appId: String, intent: Intent): Boolean {
        val wxApi = ensureRegistered(context, appId) ?: return false
        // False when registration fails; otherwise the SDK's own handled flag.
        return wxApi.handleIntent(intent, WechatAuthEventHandler)
    }

    private object WechatAuthEventHandler : IWXAPIEventHandler {
        override fun onReq(req: BaseReq) = Unit

        override fun onResp(resp: BaseResp) {
            // Responses other than SendAuth.Resp are ignored.
            val authResp = resp as? SendAuth.Resp ?: return
            NativeLoginDispatcher.dispatch(authResp.toNativeResponse())
        }
    }
}
