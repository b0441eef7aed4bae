/*
 * Holds a saved account's uid, sign and Long savedAt value.
 */
package com.telvovex.MiniBrowser.bridge

data class TelvovexBridgeSavedAccount(
    val uid: String,
    val sign: String,
    val savedAt: Long,
)
