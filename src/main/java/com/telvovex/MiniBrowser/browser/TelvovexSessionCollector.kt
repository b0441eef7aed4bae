/*
 * Replaces the model's login session with the decoding of each emitted stored string, null
 * included.
 */
package com.telvovex.MiniBrowser.browser

import kotlinx.coroutines.flow.FlowCollector

internal class TelvovexSessionCollector(
    private val model: BrowserViewModel
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        model.telvovexLoginSession = model.decodeTelvovexSession(value)
    }
}
