/*
 * Stores an integer as a Long in the plugin's preferences DataStore, so values beyond Int range
 * fit.
 */
package io.flutter.plugins.sharedpreferences

import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.edit

suspend fun SharedPreferencesPlugin.setIntValue(key: String, value: Long) {
    val preferencesKey = longPreferencesKey(key)
    context.sharedPreferencesDataStore
        .edit { preferences -> preferences[preferencesKey] = value }
}
