package com.telvovex.MiniBrowser.storage

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class BrowserPreferencesAppearanceFlowCollector(
  private val collector: FlowCollector<String>,
  private val browserPreferences: BrowserPreferences,
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    // Appearance defaults to "system" when the key has never been written or was removed.
    collector.emit(value[browserPreferences.appearanceKey] ?: "system")
  }
}
