package io.flutter.plugins.sharedpreferences

import androidx.datastore.preferences.core.PreferencesKeys
import androidx.datastore.preferences.core.edit

suspend fun SharedPreferencesPlugin.setIntValue(key: String, value: Long) {
    // Dart ints are 64-bit, so values are stored under a long key, not an int key.
    val preferencesKey = PreferencesKeys.longKey(key)
    context.sharedPreferencesDataStore
        .edit { preferences -> preferences[preferencesKey] = value }
}
