/*
 * One visited page, timestamped at construction unless a time is given.
 */
package com.telvovex.MiniBrowser.browser

data class BrowserHistoryItem(
    val title: String,
    val url: String,
    val visitedAtMillis: Long = System.currentTimeMillis()
)
