/*
 * Single-method functional interface, so any lambda from a URL to Boolean can implement it.
 */
package com.telvovex.MiniBrowser.browser

fun interface ExternalUrlOpener {
    fun open(url: String): Boolean
}
