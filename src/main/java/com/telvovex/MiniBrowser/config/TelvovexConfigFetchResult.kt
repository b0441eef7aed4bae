/*
 * Carries the fetched home URL, reload interval in seconds and quick links.
 */
package com.telvovex.MiniBrowser.config

data class TelvovexConfigFetchResult(
    val homeUrl: String?,
    val reloadIntervalSeconds: Long,
    val quickLinks: List<TelvovexConfigQuickLink>,
)
