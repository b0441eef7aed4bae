/*
 * Reads the pendingBrowserLoginStateKey string from each Preferences snapshot and passes it on,
 * suspending until the downstream collector has taken it.
 */
package com.telvovex.MiniBrowser.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class BrowserPreferencesPendingBrowserLoginStateFlowCollector(
    private val collector: FlowCollector<String?>,
    private val preferences: BrowserPreferences,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Emits null when the snapshot has no entry for this key.
        collector.emit(value[preferences.pendingBrowserLoginStateKey])
    }
}
