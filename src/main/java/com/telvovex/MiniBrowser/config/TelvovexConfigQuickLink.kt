/*
 * Holds one validated quick link; icon is null when absent or rejected.
 */
package com.telvovex.MiniBrowser.config

data class TelvovexConfigQuickLink(
    val title: String,
    val url: String,
    val icon: String? = null,
)
