package com.telvovex.MiniBrowser.browser

/**
 * What the view model may ask of the WebView of the active tab.
 */
interface WebViewActions {
    fun loadUrl(url: String, userAgentSuffix: String?, referer: String? = null)
    fun goBack()
    fun goForward()
    fun reload()
    fun stopLoading()
    fun evaluateJavaScript(script: String)
    fun findInPage(query: String)
    fun clearFind()
}
