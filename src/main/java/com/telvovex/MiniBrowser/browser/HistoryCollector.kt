/*
 * Replaces the browsing history in the UI state with the model's decoding of each emitted string,
 * null included.
 */
package com.telvovex.MiniBrowser.browser

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class HistoryCollector(
    private val model: BrowserViewModel
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        model._uiState.update { it.copy(browsingHistory = model.decodeHistory(value)) }
    }
}
