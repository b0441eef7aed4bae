package com.telvovex.MiniBrowser.storage

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class BrowserPreferencesSpecialMap2(
  private val upstream: Flow<Preferences>,
  private val browserPreferences: BrowserPreferences,
) : Flow<String> {
  /**
   * Each collect call starts its own upstream collection and emits one search engine name per
   * snapshot.
   */
  public override suspend fun collect(collector: FlowCollector<String>) {
    upstream.collect(BrowserPreferencesSpecialMap2Collector(collector, browserPreferences))
  }
}
