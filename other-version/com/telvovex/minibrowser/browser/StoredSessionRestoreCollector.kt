/*
 * Restores the browser session from stored data at most once per view model, and later emissions
 * are ignored.
 */
package com.telvovex.minibrowser.browser

import com.telvovex.MiniBrowser.browser.BrowserViewModel
import kotlinx.coroutines.flow.FlowCollector

private class StoredSessionRestoreCollector(
    private val viewModel: BrowserViewModel
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Only the first stored session is restored.
        if (!viewModel.didRestoreSession) {
            // Setting the flag first keeps the session marked as handled even if
            // restoreBrowserSession throws.
            viewModel.didRestoreSession = true
            viewModel.restoreBrowserSession(value)
        }
    }
}
