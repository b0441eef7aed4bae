package com.telvovex.MiniBrowser.storage

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Boolean view of the preferences flow that emits once for every upstream snapshot, repeats
 * included.
 */
class BrowserPreferencesPrivacyConsentAcceptedFlow(
  private val upstream: Flow<Preferences>,
  private val browserPreferences: BrowserPreferences,
) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    upstream.collect(BrowserPreferencesPrivacyConsentAcceptedFlowCollector(collector, browserPreferences))
  }
}
