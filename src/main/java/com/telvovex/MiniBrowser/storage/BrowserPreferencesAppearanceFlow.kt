package com.telvovex.MiniBrowser.storage

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BrowserPreferencesAppearanceFlow(
  private val upstream: Flow<Preferences>,
  private val browserPreferences: BrowserPreferences,
) : Flow<String> {
  /**
   * Every collector gets its own upstream collection; nothing is cached or shared between
   * collectors here.
   */
  override suspend fun collect(collector: FlowCollector<String>) {
    upstream.collect(BrowserPreferencesAppearanceFlowCollector(collector, browserPreferences))
  }
}
