package com.telvovex.MiniBrowser.storage

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

public class BrowserPreferencesSpecialMap2Collector(
  private val collector: FlowCollector<String>,
  private val browserPreferences: BrowserPreferences,
) : FlowCollector<Preferences> {
  public override suspend fun emit(value: Preferences) {
    val it = value[browserPreferences.searchEngineKey]
    // An unset search engine falls back to "Bing"; a stored value passes through as is.
    collector.emit(it ?: "Bing")
  }
}
