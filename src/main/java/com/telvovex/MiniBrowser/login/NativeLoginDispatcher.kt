/*
 * Broadcasts login responses to registered callbacks. Any thread may call dispatch, but the
 * callbacks run later on the main thread.
 */
package com.telvovex.MiniBrowser.login

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet

object NativeLoginDispatcher {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The copy-on-write set lets a callback add or remove listeners during dispatch. Removal needs
     * the same lambda reference.
     */
    private val listeners = CopyOnWriteArraySet<(NativeLoginAuthResponse) -> Unit>()

    fun addListener(listener: (NativeLoginAuthResponse) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (NativeLoginAuthResponse) -> Unit) {
        listeners.remove(listener)
    }

    fun dispatch(response: NativeLoginAuthResponse) {
        mainHandler.post {
            listeners.forEach { it(response) }
        }
    }
}
