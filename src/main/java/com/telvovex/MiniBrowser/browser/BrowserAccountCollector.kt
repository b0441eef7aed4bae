/*
 * Decodes each emitted stored string, null included, into the browser account field of the model's
 * UI state.
 */
package com.telvovex.MiniBrowser.browser

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class BrowserAccountCollector(
    private val model: BrowserViewModel
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // The update retries the copy if the state changes at the same time.
        model._uiState.update { current ->
            current.copy(browserAccount = decodeBrowserAccount(value))
        }
    }
}
