package com.telvovex.MiniBrowser.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BrowserPreferencesNullableAppearanceFlow(
    private val upstream: Flow<Preferences>,
    private val preferences: BrowserPreferences,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Every collect re-collects upstream with a fresh collector, so nothing is shared or
        // cached.
        upstream.collect(BrowserPreferencesAppearanceFlowCollector(collector, preferences))
    }
}
