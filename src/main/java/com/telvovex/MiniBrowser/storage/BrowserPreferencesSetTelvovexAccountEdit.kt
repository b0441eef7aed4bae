/*
 * Holds a nullable string and, when invoked on mutable DataStore preferences, writes it under the
 * account key that BrowserPreferences provides.
 */
package com.telvovex.MiniBrowser.storage

import androidx.datastore.preferences.core.MutablePreferences

internal class BrowserPreferencesSetTelvovexAccountEdit(
    private val value: String?,
    private val browserPreferences: BrowserPreferences,
) : suspend (MutablePreferences) -> Unit {
  override suspend fun invoke(preferences: MutablePreferences) {
    // Null deletes the key instead of writing a value.
    if (value == null) {
      preferences.remove(browserPreferences.telvovexAccountKey)
    } else {
      preferences[browserPreferences.telvovexAccountKey] = value
    }
  }
}
