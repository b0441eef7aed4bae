/*
 * Turns stored engine names into a SearchEngine in the UI state.
 */
package com.telvovex.MiniBrowser.browser

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SearchEngineCollector(
    private val scope: CoroutineScope,
    private val model: BrowserViewModel
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // valueOf throws on unknown or differently cased names, and on null, which becomes empty;
        // all such cases fall back to Bing.
        val engine = runCatching { SearchEngine.valueOf(value.orEmpty()) }
            .getOrDefault(SearchEngine.Bing)
        model._uiState.update { currentUi -> currentUi.copy(searchEngine = engine) }
    }
}
