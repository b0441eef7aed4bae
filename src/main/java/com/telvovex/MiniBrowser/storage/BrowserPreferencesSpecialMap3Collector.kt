package com.telvovex.MiniBrowser.storage

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

public class BrowserPreferencesSpecialMap3Collector(
  private val collector: FlowCollector<String>,
  private val browserPreferences: BrowserPreferences,
) : FlowCollector<Preferences> {
  public override suspend fun emit(value: Preferences) {
    val it = value[browserPreferences.appearanceKey]
    // Appearance defaults to "system" when the key has never been written or was removed.
    collector.emit(it ?: "system")
  }
}
