package com.torvezo.app.helper

import android.content.Context
import android.preference.PreferenceManager

/**
 * Saves values in the app's default shared preferences.
 */
class SharedPreferencesHelper(context: Context) {
    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    fun sharedPreferencesSave(key: String, value: String) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value.
        preferences.edit().putString(key, value).apply()
    }
}
