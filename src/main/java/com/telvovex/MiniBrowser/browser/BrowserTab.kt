/*
 * Immutable snapshot of one tab's page and navigation state, where each new tab gets a random UUID
 * id and starts as home.
 */
package com.telvovex.MiniBrowser.browser

import java.util.UUID

data class BrowserTab(
    val id: String = UUID.randomUUID().toString(),
    val title: String = "黑兔浏览器",
    val url: String? = null,
    val requestHeaders: Map<String, String> = emptyMap(),
    val isHome: Boolean = true,
    val canGoBack: Boolean = false,
    val canGoForward: Boolean = false,
    val isLoading: Boolean = false,
    val progress: Float = 0f,
    val errorMessage: String? = null
)
