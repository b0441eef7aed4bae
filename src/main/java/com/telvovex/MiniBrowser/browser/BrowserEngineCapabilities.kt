package com.telvovex.MiniBrowser.browser

/**
 * Describes an engine's name, version and features, and supports is a plain membership test on
 * features.
 */
data class BrowserEngineCapabilities(
    val engine: String,
    val version: String,
    val features: Set<BrowserEngineFeature>,
) {
    fun supports(feature: BrowserEngineFeature): Boolean = feature in features
}
