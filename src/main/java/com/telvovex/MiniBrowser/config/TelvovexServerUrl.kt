package com.telvovex.MiniBrowser.config

/**
 * With the JVM system property `telvovex.server` set to a base address such as
 * http://127.0.0.1:8765, the scheme and host of [defaultUrl] are replaced by it and its path and
 * query are kept. Unset or blank, [defaultUrl] is returned as it is.
 */
fun telvovexServerUrl(defaultUrl: String): String {
    val server = System.getProperty("telvovex.server")?.trim()?.trimEnd('/')
    if (server.isNullOrEmpty()) return defaultUrl
    return defaultUrl.replaceFirst(Regex("^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*"), server)
}
