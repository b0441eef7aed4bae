/*
 * Maps each stored search engine name to a SearchEngine constant and writes it into the view
 * model's UI state.
 */
package com.telvovex.minibrowser.browser

import com.telvovex.MiniBrowser.browser.BrowserViewModel
import com.telvovex.MiniBrowser.browser.SearchEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class StoredSearchEngineCollector(
    private val scope: CoroutineScope,
    private val viewModel: BrowserViewModel
) : FlowCollector<String> {
    /**
     * valueOf needs the exact constant name, so a name that differs only in letter case still
     * throws and takes the fallback.
     */
    override suspend fun emit(value: String) {
        // Unknown stored names fall back to Bing.
        val storedEngine = runCatching { SearchEngine.valueOf(value) }
            .getOrDefault(SearchEngine.Bing)
        viewModel._uiState.update { it.copy(searchEngine = storedEngine) }
    }
}
