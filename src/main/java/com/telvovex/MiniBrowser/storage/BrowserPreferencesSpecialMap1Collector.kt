package com.telvovex.MiniBrowser.storage

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

public class BrowserPreferencesSpecialMap1Collector(
  private val collector: FlowCollector<Boolean>,
  private val browserPreferences: BrowserPreferences,
) : FlowCollector<Preferences> {
  public override suspend fun emit(value: Preferences) {
    val it = value[browserPreferences.privacyConsentAcceptedKey]
    // A missing consent key is reported as false, so absent means not accepted.
    collector.emit(it ?: false)
  }
}
