/*
 * Records a closed tab, with a random id and the close time by default.
 */
package com.telvovex.MiniBrowser.browser

import java.util.UUID

data class ClosedTab(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val url: String?,
    val isHome: Boolean,
    val closedAtMillis: Long = System.currentTimeMillis()
)
