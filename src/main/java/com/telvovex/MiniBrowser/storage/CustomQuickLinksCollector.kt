/*
 * Adapts a collector of preferences snapshots so that the wrapped collector receives only each
 * snapshot's custom quick links string.
 */
package com.telvovex.MiniBrowser.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class CustomQuickLinksCollector(
    private val collector: FlowCollector<String?>,
    private val preferences: BrowserPreferences
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // If the key is not stored in this snapshot, null is emitted.
        collector.emit(value[preferences.customQuickLinksKey])
    }
}
