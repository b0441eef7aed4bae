package com.telvovex.MiniBrowser.storage

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class BrowserPreferencesStatsDeviceIdFlowCollector(
  private val collector: FlowCollector<String?>,
  private val browserPreferences: BrowserPreferences,
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    // No default here: a missing device id key is passed downstream as null.
    collector.emit(value[browserPreferences.statsDeviceIdKey])
  }
}
