/*
 * Turns a URL into a short address-bar label. Empty input gives a placeholder, and http or https
 * gives the host plus any non-default port. Anything else, including unparsable text, is shown
 * unchanged.
 */
package com.telvovex.MiniBrowser.browser

import java.net.URI

object BrowserAddressDisplay {
    fun label(url: String?): String {
        val current = url?.takeIf { it.isNotBlank() } ?: return "搜索或输入网址"
        val uri = runCatching { URI(current) }.getOrNull() ?: return current
        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") return current
        val host = uri.host?.lowercase().takeIf { !it.isNullOrBlank() } ?: return current
        val defaultPort = if (scheme == "https") 443 else 80
        val port = uri.port.takeIf { it >= 0 && it != defaultPort }
        return if (port == null) host else "$host:$port"
    }
}
