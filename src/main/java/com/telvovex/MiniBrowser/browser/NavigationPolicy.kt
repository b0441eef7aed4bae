package com.telvovex.MiniBrowser.browser

import com.telvovex.MiniBrowser.bridge.TelvovexBridgeAccessPolicy
import java.net.URI
import java.util.Locale

object NavigationPolicy {
    private val schemePattern = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:")
    // "example.com:8080/path" starts like a scheme but is a host with a port.
    private val hostWithPortPattern = Regex("^(localhost|[^\\s:/?#.]+(\\.[^\\s:/?#.]+)+):\\d+([/?#].*)?$")
    private val webAddressPattern = Regex("^(localhost|[^\\s/?#.]+(\\.[^\\s/?#.]+)+)(:\\d+)?([/?#]\\S*)?$")
    // Schemes that must never leave the browser or run from the address bar.
    private val blockedSchemes = setOf("javascript", "file", "data", "about", "content", "blob")

    fun isHttpOrHttps(url: String?): Boolean = TelvovexBridgeAccessPolicy.isHttpOrHttps(url)

    fun hasExplicitScheme(input: String): Boolean {
        val trimmed = input.trim()
        return schemePattern.containsMatchIn(trimmed) && !hostWithPortPattern.matches(trimmed)
    }

    /**
     * Input with a scheme is kept as typed, a bare web address gets https, and anything else
     * becomes a search with the chosen engine.
     */
    fun resolveInput(rawInput: String, searchEngine: SearchEngine): String {
        val input = rawInput.trim()
        if (input.isEmpty()) return ""
        if (hasExplicitScheme(input)) return input
        if (webAddressPattern.matches(input)) return "https://$input"
        return searchEngine.searchUrl(input)
    }

    fun isExternalAppUrl(url: String): Boolean {
        val scheme = schemeOf(url) ?: return false
        return scheme != "http" && scheme != "https" && scheme !in blockedSchemes
    }

    fun unavailableMessage(url: String): String {
        return "无法打开${schemeOf(url) ?: ""}链接，请确认已安装对应应用"
    }

    /**
     * Two URLs that differ only in scheme or host case, a default port, a trailing slash or the
     * fragment give the same key. Non-web URLs give null.
     */
    fun canonicalWebUrlKey(url: String?): String? {
        if (!isHttpOrHttps(url)) return null
        val uri = runCatching { URI(url!!.trim()) }.getOrNull() ?: return null
        val scheme = uri.scheme.lowercase(Locale.ROOT)
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        val defaultPort = if (scheme == "https") 443 else 80
        val port = uri.port.takeIf { it >= 0 && it != defaultPort }?.let { ":$it" }.orEmpty()
        val path = uri.rawPath.orEmpty().trimEnd('/')
        val query = uri.rawQuery?.let { "?$it" }.orEmpty()
        return "$scheme://$host$port$path$query"
    }

    private fun schemeOf(url: String): String? {
        val trimmed = url.trim()
        // Urls handed over by pages carry their scheme, so "tel:10086" is not a host with a port.
        if (!schemePattern.containsMatchIn(trimmed)) return null
        return trimmed.substringBefore(':').lowercase(Locale.ROOT)
    }
}
