package com.telvovex.MiniBrowser.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each stored preferences snapshot to its custom quick links value.
internal class CustomQuickLinksFlow(
    private val flow: Flow<Preferences>,
    private val preferences: BrowserPreferences
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each collect starts a fresh upstream collection, and an unchanged value is re-emitted
        // whenever any other preference changes.
        flow.collect(CustomQuickLinksCollector(collector, preferences))
    }
}
