/*
 * Reports whether a native login request was sent, or an error code and message.
 */
package com.telvovex.MiniBrowser.login

data class NativeLoginStartResult(
    val started: Boolean,
    val errorCode: String? = null,
    val message: String? = null
)
