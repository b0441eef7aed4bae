/*
 * Holds a nullable string and, when invoked on mutable DataStore preferences, stores it under the
 * key that the given BrowserPreferences supplies for custom quick links.
 */
package com.telvovex.MiniBrowser.storage

import androidx.datastore.preferences.core.MutablePreferences

internal class BrowserPreferencesSetCustomQuickLinksEdit(
    private val value: String?,
    private val browserPreferences: BrowserPreferences,
) : suspend (MutablePreferences) -> Unit {
  override suspend fun invoke(preferences: MutablePreferences) {
    // Null clears that entry rather than storing anything.
    if (value == null) {
      preferences.remove(browserPreferences.customQuickLinksKey)
    } else {
      preferences[browserPreferences.customQuickLinksKey] = value
    }
  }
}
