/*
 * Holds a nullable string and, when invoked on mutable DataStore preferences, writes it under the
 * pending browser login state key taken from BrowserPreferences.
 */
package com.telvovex.MiniBrowser.storage

import androidx.datastore.preferences.core.MutablePreferences

internal class BrowserPreferencesSetPendingBrowserLoginStateEdit(
    private val value: String?,
    private val browserPreferences: BrowserPreferences,
) : suspend (MutablePreferences) -> Unit {
  override suspend fun invoke(preferences: MutablePreferences) {
    // A null value removes the key, so no pending state remains stored.
    if (value == null) {
      preferences.remove(browserPreferences.pendingBrowserLoginStateKey)
    } else {
      preferences[browserPreferences.pendingBrowserLoginStateKey] = value
    }
  }
}
