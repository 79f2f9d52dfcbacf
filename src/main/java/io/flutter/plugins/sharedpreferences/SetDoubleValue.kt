/*
 * Stores a double in the plugin's preferences DataStore, replacing any earlier value under that
 * key in one edit.
 */
package io.flutter.plugins.sharedpreferences

import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit

suspend fun SharedPreferencesPlugin.setDoubleValue(key: String, value: Double) {
    val preferencesKey = doublePreferencesKey(key)
    context.sharedPreferencesDataStore
        .edit { preferences -> preferences[preferencesKey] = value }
}
