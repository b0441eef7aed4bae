/*
 * Immutable value with title, subtitle, URL and an optional icon; equality compares all four.
 */
package com.telvovex.MiniBrowser.browser

data class HomeQuickLink(
    val title: String,
    val subtitle: String,
    val url: String,
    val icon: String? = null
)
