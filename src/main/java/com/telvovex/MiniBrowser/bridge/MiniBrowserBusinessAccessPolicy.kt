/*
 * Decides which URLs, referers and bridge actions the mini browser accepts, using fixed
 * host-suffix and action lists. Each URL check parses with TelvovexBridgeAccessPolicy.parse,
 * lowercases scheme and host, and tests the host against a suffix list with
 * TelvovexBridgeAccessPolicy.matchesHost. A failed parse or a missing scheme or host yields false
 * or null. defaultGenericReferer calls allowsGenericReferer before building an origin, so both
 * follow the same rules.
 */
package com.telvovex.MiniBrowser.bridge

object MiniBrowserBusinessAccessPolicy {
    private val remoteHomeHostSuffixes = listOf("brand-home.example", "partner-site.example", "bridge-host.example")
    /**
     * This list holds only one of the three home suffixes, so generic bridge pages are a narrower
     * set than remote home pages.
     */
    private val genericBridgeHostSuffixes = listOf("bridge-host.example")
    private val allowedGenericActions = setOf(
        "app.getInfo",
        "auth.authorize",
        "payment.open",
        "browser.openExternal",
        "page.close",
    )

    fun allowsRemoteHomeUrl(url: String?): Boolean {
        val uri = TelvovexBridgeAccessPolicy.parse(url) ?: return false
        val scheme = uri.scheme?.lowercase() ?: return false
        val host = uri.host?.lowercase() ?: return false
        return scheme == "https" && remoteHomeHostSuffixes.any { TelvovexBridgeAccessPolicy.matchesHost(host, it) }
    }

    /**
     * Like remote home URLs, generic bridge pages must use https on a listed host.
     */
    fun isGenericBridgeUrl(url: String?): Boolean {
        val uri = TelvovexBridgeAccessPolicy.parse(url) ?: return false
        val host = uri.host?.lowercase() ?: return false
        return uri.scheme.equals("https", ignoreCase = true) && genericBridgeHostSuffixes.any { TelvovexBridgeAccessPolicy.matchesHost(host, it) }
    }

    fun allowsGenericAction(action: String): Boolean {
        return action in allowedGenericActions
    }

    fun allowsGenericReferer(url: String?): Boolean {
        val uri = TelvovexBridgeAccessPolicy.parse(url) ?: return false
        val scheme = uri.scheme?.lowercase() ?: return false
        val host = uri.host?.lowercase() ?: return false
        // Unlike isGenericBridgeUrl, this check also accepts plain http.
        return (scheme == "http" || scheme == "https") &&
            genericBridgeHostSuffixes.any { TelvovexBridgeAccessPolicy.matchesHost(host, it) }
    }

    fun defaultGenericReferer(url: String?): String? {
        val uri = TelvovexBridgeAccessPolicy.parse(url) ?: return null
        if (!allowsGenericReferer(url)) return null
        val scheme = uri.scheme?.lowercase() ?: return null
        val host = uri.host?.lowercase() ?: return null
        val port = uri.port.takeIf { it > 0 }
        val origin = when (port) {
            null -> "$scheme://$host"
            else -> "$scheme://$host:$port"
        }
        return "$origin/"
    }
}
