package com.telvovex.MiniBrowser.storage

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BrowserPreferencesSearchEngineFlow(
  private val upstream: Flow<Preferences>,
  private val browserPreferences: BrowserPreferences,
) : Flow<String> {
  /**
   * Each collect call starts its own upstream collection and emits one search engine name per
   * snapshot.
   */
  override suspend fun collect(collector: FlowCollector<String>) {
    upstream.collect(BrowserPreferencesSearchEngineFlowCollector(collector, browserPreferences))
  }
}
