package com.telvovex.MiniBrowser.browser

/**
 * The Boolean result reports whether a share sheet could be shown for the URL.
 */
fun interface PageSharer {
    fun share(url: String): Boolean
}
