/*
 * Holds a logged-in session; uid 42 gets the display name 黑兔用户42.
 */
package com.telvovex.MiniBrowser.bridge

data class TelvovexLoginSession(
    val uid: String,
    val sign: String,
    val savedAt: Long,
) {
    val displayName: String = "黑兔用户$uid"
    val provider: String = "telvovex"
    val providerTitle: String = "黑兔"
}
