/*
 * Sets up the WebView and describes what the engine offers. configure writes a fixed set of
 * WebSettings values. capabilities reports a fixed feature list, together with a version that
 * chromiumVersion parses from the device's default user agent.
 */
package com.telvovex.MiniBrowser.browser

import android.content.Context
import android.webkit.WebSettings

object BrowserEngineAdapter {
    /**
     * FULLSCREEN is the only BrowserEngineFeature not listed here, so supports returns false for
     * it.
     */
    private val defaultFeatures = setOf(
        BrowserEngineFeature.JAVASCRIPT,
        BrowserEngineFeature.DOM_STORAGE,
        BrowserEngineFeature.INDEXED_DB,
        BrowserEngineFeature.SERVICE_WORKER,
        BrowserEngineFeature.RESPONSIVE_VIEWPORT,
        BrowserEngineFeature.INLINE_MEDIA,
        BrowserEngineFeature.POPUPS,
        BrowserEngineFeature.FILE_UPLOAD,
        BrowserEngineFeature.DOWNLOADS,
        BrowserEngineFeature.PERMISSIONS,
    )

    /** Applies the WebView settings used by the browser. */
    fun configure(settings: WebSettings) {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.loadsImagesAutomatically = true
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        // Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
        settings.displayZoomControls = false
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.setSupportMultipleWindows(true)
        // Scripts may open windows without a gesture, but media playback still waits for a user
        // gesture.
        settings.mediaPlaybackRequiresUserGesture = true
    }

    /** Reports the engine capabilities, with the Chromium version read from the default user agent. */
    fun capabilities(context: Context): BrowserEngineCapabilities {
        val userAgent = WebSettings.getDefaultUserAgent(context)
        return BrowserEngineCapabilities(
            engine = "Android System WebView",
            version = chromiumVersion(userAgent),
            features = defaultFeatures,
        )
    }

    internal fun chromiumVersion(userAgent: String?): String {
        // The first Chrome or Chromium token wins, matched in any case. For example, "Version/4.0
        // Chrome/120.0.6099.43 Mobile" gives 120.0.6099.43, and no match gives unknown.
        val match = Regex("""(?:Chrome|Chromium)/(\d+(?:\.\d+)*)""", RegexOption.IGNORE_CASE)
            .find(userAgent.orEmpty())
        return match?.groupValues?.getOrNull(1) ?: "unknown"
    }
}
