/*
 * Handles WeChat callback intents by passing each one to WechatLoginService and then finishing the
 * activity at once, whether it arrives at launch or is re-delivered to an existing instance.
 */
package com.telvovex.MiniBrowser.wxapi

import android.app.Activity
import android.os.Bundle
import android.content.Intent
import com.telvovex.MiniBrowser.login.NativeLoginAuthResponse
import com.telvovex.MiniBrowser.login.NativeLoginDispatcher
import com.telvovex.MiniBrowser.login.WechatLoginService

class WXEntryActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleWechatIntent()
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes handleWechatIntent, which reads the intent property,
        // process this new intent rather than the one from the first launch.
        setIntent(intent)
        handleWechatIntent()
        finish()
    }

    private fun handleWechatIntent() {
        val appId = "YOUR_WECHAT_APP_ID".trim()
        // When the trimmed app ID is blank, a "wx" response carrying a not-configured message goes
        // to NativeLoginDispatcher, and the service is not called.
        if (appId.isBlank()) {
            NativeLoginDispatcher.dispatch(
                NativeLoginAuthResponse(
                    provider = "wx",
                    retCode = 0,
                    message = "微信登录未配置 Android AppID",
                ),
            )
            return
        }

        WechatLoginService.handleIntent(this, appId, intent)
    }
}
