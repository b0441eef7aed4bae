package com.telvovex.MiniBrowser.storage

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class BrowserPreferencesSpecialMap3(
  private val upstream: Flow<Preferences>,
  private val browserPreferences: BrowserPreferences,
) : Flow<String> {
  /**
   * Every collector gets its own upstream collection; nothing is cached or shared between
   * collectors here.
   */
  public override suspend fun collect(collector: FlowCollector<String>) {
    upstream.collect(BrowserPreferencesSpecialMap3Collector(collector, browserPreferences))
  }
}
