package com.telvovex.MiniBrowser.storage

import androidx.datastore.preferences.core.MutablePreferences

internal class BrowserPreferencesSetPendingBrowserLoginStateEdit(
    private val `value`: String?,
    private val browserPreferences: BrowserPreferences,
) : suspend (MutablePreferences) -> Unit {
  public override suspend fun invoke(preferences: MutablePreferences) {
    // Passing null removes the pending login state, so later reads of this key find nothing
    // stored.
    if (value == null) {
      preferences.remove<String>(browserPreferences.pendingBrowserLoginStateKey)
    } else {
      preferences.set<String>(browserPreferences.pendingBrowserLoginStateKey, value)
    }
  }
}
