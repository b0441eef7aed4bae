/*
 * Stores the decoded custom quick links on the model, then reapplies the home quick links.
 */
package com.telvovex.MiniBrowser.browser

import kotlinx.coroutines.flow.FlowCollector

internal class QuickLinksCollector(
    private val model: BrowserViewModel
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // A null or blank value counts as not loaded, but it is still decoded.
        model.hasLoadedCustomQuickLinks = !value.isNullOrBlank()
        model.customQuickLinks = model.decodeQuickLinks(value)
        model.applyHomeQuickLinks()
    }
}
