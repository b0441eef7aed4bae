package com.telvovex.MiniBrowser.browser

import com.telvovex.MiniBrowser.bridge.TelvovexBridgeAccessPolicy
import com.telvovex.MiniBrowser.bridge.MiniBrowserBusinessAccessPolicy

object BrowserWebViewSecurityPolicy {
    /**
     * Only Telvovex or generic bridge URLs get third-party cookies; null follows both checks.
     */
    fun allowsThirdPartyCookies(url: String?): Boolean {
        return TelvovexBridgeAccessPolicy.isTelvovexUrl(url) ||
            MiniBrowserBusinessAccessPolicy.isGenericBridgeUrl(url)
    }

    /**
     * HTTPS pages never load HTTP subresources.
     */
    fun mixedContentMode(): Int = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
}
