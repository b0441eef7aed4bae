/*
 * Keeps browser settings and account, login, history and session strings as key-value pairs in the
 * Preferences DataStore reached through context.miniBrowserDataStore. Each read property maps the
 * store's whole data flow down to one key, so it emits again after any committed edit. Each setter
 * runs its own edit transaction. Nullable setters remove their key on null, and the matching flow
 * then yields null. clearUserData removes five keys in one transaction and leaves consent, search
 * engine, appearance, quick links and device id untouched.
 */
package com.telvovex.MiniBrowser.storage

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class BrowserPreferences(private val context: Context) {
    /**
     * The quoted names are what is stored on disk, so renaming one leaves values saved under the
     * old name unreadable through these properties.
     */
    internal val privacyConsentAcceptedKey = booleanPreferencesKey("privacyConsentAccepted")
    internal val searchEngineKey = stringPreferencesKey("searchEngine")
    internal val appearanceKey = stringPreferencesKey("appearance")
    internal val telvovexAccountKey = stringPreferencesKey("telvovexAccount")
    internal val browserAccountKey = stringPreferencesKey("browserAccount")
    internal val pendingBrowserLoginStateKey = stringPreferencesKey("pendingBrowserLoginState")
    internal val browsingHistoryKey = stringPreferencesKey("browsingHistory")
    internal val browserSessionKey = stringPreferencesKey("browserSession")
    internal val customQuickLinksKey = stringPreferencesKey("customQuickLinks")
    internal val statsDeviceIdKey = stringPreferencesKey("statsDeviceId")

    /**
     * An absent key reads as false, so consent counts as not given until
     * setPrivacyConsentAccepted(true) has been committed.
     */
    val privacyConsentAccepted: Flow<Boolean> = context.miniBrowserDataStore.data.map { preferences ->
        preferences[privacyConsentAcceptedKey] ?: false
    }

    /**
     * No default is applied here, so null means never set and the collector must choose its own
     * fallback.
     */
    val searchEngine: Flow<String?> = context.miniBrowserDataStore.data.map { preferences ->
        preferences[searchEngineKey]
    }

    val appearance: Flow<String?> = context.miniBrowserDataStore.data.map { preferences ->
        preferences[appearanceKey]
    }

    val telvovexAccount: Flow<String?> = context.miniBrowserDataStore.data.map { preferences ->
        preferences[telvovexAccountKey]
    }

    val browserAccount: Flow<String?> = context.miniBrowserDataStore.data.map { preferences ->
        preferences[browserAccountKey]
    }

    val pendingBrowserLoginState: Flow<String?> = context.miniBrowserDataStore.data.map { preferences ->
        preferences[pendingBrowserLoginStateKey]
    }

    /**
     * The history is one opaque string, and each setBrowsingHistory call replaces it whole; any
     * list structure is encoded by the caller.
     */
    val browsingHistory: Flow<String?> = context.miniBrowserDataStore.data.map { preferences ->
        preferences[browsingHistoryKey]
    }

    val browserSession: Flow<String?> = context.miniBrowserDataStore.data.map { preferences ->
        preferences[browserSessionKey]
    }

    val customQuickLinks: Flow<String?> = context.miniBrowserDataStore.data.map { preferences ->
        preferences[customQuickLinksKey]
    }

    val statsDeviceId: Flow<String?> = context.miniBrowserDataStore.data.map { preferences ->
        preferences[statsDeviceIdKey]
    }

    /**
     * edit suspends until the new preferences are written; if the write throws, the exception
     * reaches the caller and the stored value stays as before.
     */
    suspend fun setPrivacyConsentAccepted(value: Boolean) {
        context.miniBrowserDataStore.edit { preferences ->
            preferences[privacyConsentAcceptedKey] = value
        }
    }

    suspend fun setSearchEngine(value: String) {
        context.miniBrowserDataStore.edit { preferences ->
            preferences[searchEngineKey] = value
        }
    }

    suspend fun setAppearance(value: String) {
        context.miniBrowserDataStore.edit { preferences ->
            preferences[appearanceKey] = value
        }
    }

    /**
     * Null removes the key instead of storing a value, so later reads cannot tell a cleared
     * account from one that was never set.
     */
    suspend fun setTelvovexAccount(value: String?) {
        context.miniBrowserDataStore.edit { preferences ->
            if (value == null) {
                preferences.remove(telvovexAccountKey)
            } else {
                preferences[telvovexAccountKey] = value
            }
        }
    }

    suspend fun setBrowserAccount(value: String?) {
        context.miniBrowserDataStore.edit { preferences ->
            if (value == null) {
                preferences.remove(browserAccountKey)
            } else {
                preferences[browserAccountKey] = value
            }
        }
    }

    suspend fun setPendingBrowserLoginState(value: String?) {
        context.miniBrowserDataStore.edit { preferences ->
            if (value == null) {
                preferences.remove(pendingBrowserLoginStateKey)
            } else {
                preferences[pendingBrowserLoginStateKey] = value
            }
        }
    }

    suspend fun setBrowsingHistory(value: String?) {
        context.miniBrowserDataStore.edit { preferences ->
            if (value == null) {
                preferences.remove(browsingHistoryKey)
            } else {
                preferences[browsingHistoryKey] = value
            }
        }
    }

    suspend fun setBrowserSession(value: String?) {
        context.miniBrowserDataStore.edit { preferences ->
            if (value == null) {
                preferences.remove(browserSessionKey)
            } else {
                preferences[browserSessionKey] = value
            }
        }
    }

    suspend fun setCustomQuickLinks(value: String?) {
        context.miniBrowserDataStore.edit { preferences ->
            if (value == null) {
                preferences.remove(customQuickLinksKey)
            } else {
                preferences[customQuickLinksKey] = value
            }
        }
    }

    /**
     * This takes only a non-null value, so no method shown here can remove the device id, and
     * clearUserData leaves it in place.
     */
    suspend fun setStatsDeviceId(value: String) {
        context.miniBrowserDataStore.edit { preferences ->
            preferences[statsDeviceIdKey] = value
        }
    }

    /**
     * All removals run inside one edit, so they commit together and a collector never sees a
     * half-cleared state; removing an absent key has no effect.
     */
    suspend fun clearUserData() {
        context.miniBrowserDataStore.edit { preferences ->
            preferences.remove(telvovexAccountKey)
            preferences.remove(browserAccountKey)
            preferences.remove(pendingBrowserLoginStateKey)
            preferences.remove(browsingHistoryKey)
            preferences.remove(browserSessionKey)
        }
    }
}
