/*
 * Applies each stored quick-links value to the view model by recording whether one exists,
 * decoding it, then refreshing the home quick links.
 */
package com.telvovex.minibrowser.browser

import com.telvovex.MiniBrowser.browser.BrowserViewModel
import kotlinx.coroutines.flow.FlowCollector

private class StoredQuickLinksCollector(
    private val viewModel: BrowserViewModel
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // A null or blank value counts as none loaded, and both fields are set before
        // applyHomeQuickLinks runs.
        viewModel.hasLoadedCustomQuickLinks = !value.isNullOrBlank()
        viewModel.customQuickLinks = viewModel.decodeQuickLinks(value)
        viewModel.applyHomeQuickLinks()
    }
}
