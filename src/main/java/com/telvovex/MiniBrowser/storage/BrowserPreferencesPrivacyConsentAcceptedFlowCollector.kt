package com.telvovex.MiniBrowser.storage

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class BrowserPreferencesPrivacyConsentAcceptedFlowCollector(
  private val collector: FlowCollector<Boolean>,
  private val browserPreferences: BrowserPreferences,
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    // A missing consent key is reported as false, so absent means not accepted.
    collector.emit(value[browserPreferences.privacyConsentAcceptedKey] ?: false)
  }
}
