/*
 * Provides one app-wide preferences DataStore that any Context can reach.
 */
package com.telvovex.MiniBrowser.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate shares a single instance, and the name picks the backing file, so renaming it would
 * leave earlier values unread.
 */
internal val Context.miniBrowserDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "mini_browser"
)
