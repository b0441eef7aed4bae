package com.telvovex.MiniBrowser.storage

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each preferences snapshot to the stored device id, forwarding one value per upstream
 * emission.
 */
class BrowserPreferencesStatsDeviceIdFlow(
  private val upstream: Flow<Preferences>,
  private val browserPreferences: BrowserPreferences,
) : Flow<String?> {
  override suspend fun collect(collector: FlowCollector<String?>) {
    upstream.collect(BrowserPreferencesStatsDeviceIdFlowCollector(collector, browserPreferences))
  }
}
