/*
 * Decodes each stored login session string and replaces the view model's session field with the
 * result, without touching the UI state.
 */
package com.telvovex.minibrowser.browser

import com.telvovex.MiniBrowser.browser.BrowserViewModel
import kotlinx.coroutines.flow.FlowCollector

private class StoredTelvovexSessionCollector(
    private val viewModel: BrowserViewModel
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel.telvovexLoginSession = viewModel.decodeTelvovexSession(value)
    }
}
