package com.telvovex.MiniBrowser.storage

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class BrowserPreferencesSearchEngineFlowCollector(
  private val collector: FlowCollector<String>,
  private val browserPreferences: BrowserPreferences,
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    // An unset search engine falls back to "Bing"; a stored value passes through as is.
    collector.emit(value[browserPreferences.searchEngineKey] ?: "Bing")
  }
}
