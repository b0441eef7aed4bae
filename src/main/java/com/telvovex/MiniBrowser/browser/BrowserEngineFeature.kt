package com.telvovex.MiniBrowser.browser

/**
 * Names the engine capabilities that can be reported, and BrowserEngineAdapter's default set
 * includes every value except FULLSCREEN.
 */
enum class BrowserEngineFeature {
    JAVASCRIPT,
    DOM_STORAGE,
    INDEXED_DB,
    SERVICE_WORKER,
    RESPONSIVE_VIEWPORT,
    INLINE_MEDIA,
    POPUPS,
    FILE_UPLOAD,
    DOWNLOADS,
    FULLSCREEN,
    PERMISSIONS,
}
