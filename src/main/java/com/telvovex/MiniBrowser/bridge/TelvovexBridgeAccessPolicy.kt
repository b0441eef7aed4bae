package com.telvovex.MiniBrowser.bridge

import java.net.URI

object TelvovexBridgeAccessPolicy {
    /**
     * Host suffix of the default home URL in BrowserUiState.
     */
    private const val DEFAULT_HOME_HOST_SUFFIX = "home-portal.example"

    /**
     * Telvovex pages are https pages on the default home host or on a remote home host. Generic
     * bridge hosts never count, so their pages stay with MiniBrowserBridgeCoordinator.
     */
    fun isTelvovexUrl(url: String?): Boolean {
        if (MiniBrowserBusinessAccessPolicy.isGenericBridgeUrl(url)) return false
        if (allowsRemoteHomeUrl(url)) return true
        val uri = parse(url) ?: return false
        val host = uri.host?.lowercase() ?: return false
        return uri.scheme.equals("https", ignoreCase = true) && matchesHost(host, DEFAULT_HOME_HOST_SUFFIX)
    }

    /**
     * True only for a parsable URL with scheme http or https, in any case, and a non-blank host.
     */
    fun isHttpOrHttps(url: String?): Boolean {
        val uri = parse(url) ?: return false
        val scheme = uri.scheme?.lowercase()
        return (scheme == "http" || scheme == "https") && !uri.host.isNullOrBlank()
    }

    fun allowsRemoteHomeUrl(url: String?): Boolean {
        return MiniBrowserBusinessAccessPolicy.allowsRemoteHomeUrl(url)
    }

    /**
     * Null for a null or unparsable URL; java.net.URI rejects spaces and backslashes.
     */
    fun parse(url: String?): URI? {
        return url?.let { runCatching { URI(it) }.getOrNull() }
    }

    /**
     * Matches the suffix itself or any subdomain of it; both are expected in lower case.
     */
    fun matchesHost(host: String, suffix: String): Boolean {
        return host == suffix || host.endsWith(".$suffix")
    }
}
