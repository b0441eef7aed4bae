/*
 * Holds a saved browser login, and savedAtMillis defaults to the moment of construction.
 */
package com.telvovex.MiniBrowser.browser

data class BrowserAccount(
    val provider: BrowserLoginProvider,
    val openId: String? = null,
    val savedAtMillis: Long = System.currentTimeMillis(),
)
