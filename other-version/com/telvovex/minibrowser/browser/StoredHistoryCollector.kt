/*
 * Collects stored history strings and, on each emission, replaces browsingHistory in the view
 * model's UI state with the decoded result.
 */
package com.telvovex.minibrowser.browser

import com.telvovex.MiniBrowser.browser.BrowserViewModel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class StoredHistoryCollector(
    private val viewModel: BrowserViewModel
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel._uiState.update { it.copy(browsingHistory = viewModel.decodeHistory(value)) }
    }
}
