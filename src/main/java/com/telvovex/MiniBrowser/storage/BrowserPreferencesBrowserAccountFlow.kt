/*
 * Turns a stream of Preferences snapshots into a cold stream of the browserAccountKey string, and
 * subscribes to upstream again on every collect.
 */
package com.telvovex.MiniBrowser.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BrowserPreferencesBrowserAccountFlow(
    private val upstream: Flow<Preferences>,
    private val preferences: BrowserPreferences,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each upstream snapshot gives one emission, even when the string has not changed.
        upstream.collect(BrowserPreferencesBrowserAccountFlowCollector(collector, preferences))
    }
}
