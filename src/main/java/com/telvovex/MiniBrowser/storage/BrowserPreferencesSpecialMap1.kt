package com.telvovex.MiniBrowser.storage

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Boolean view of the preferences flow that emits once for every upstream snapshot, repeats
 * included.
 */
public class BrowserPreferencesSpecialMap1(
  private val upstream: Flow<Preferences>,
  private val browserPreferences: BrowserPreferences,
) : Flow<Boolean> {
  public override suspend fun collect(collector: FlowCollector<Boolean>) {
    upstream.collect(BrowserPreferencesSpecialMap1Collector(collector, browserPreferences))
  }
}
