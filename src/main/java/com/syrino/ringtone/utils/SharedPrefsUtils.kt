package com.syrino.ringtone.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/**
 * Reads and writes the app's default preferences, the same file the settings screen uses.
 */
object SharedPrefsUtils {
    private fun prefs(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    fun getBoolean(key: String, default: Boolean, context: Context): Boolean =
        prefs(context).getBoolean(key, default)

    fun putBoolean(key: String, value: Boolean, context: Context) =
        prefs(context).edit().putBoolean(key, value).apply()

    fun getInt(key: String, default: Int, context: Context): Int = prefs(context).getInt(key, default)

    fun putInt(key: String, value: Int, context: Context) = prefs(context).edit().putInt(key, value).apply()

    fun getLong(key: String, default: Long, context: Context): Long = prefs(context).getLong(key, default)

    fun putLong(key: String, value: Long, context: Context) = prefs(context).edit().putLong(key, value).apply()

    fun getString(key: String, default: String?, context: Context): String? =
        prefs(context).getString(key, default)

    fun putString(key: String, value: String?, context: Context) =
        prefs(context).edit().putString(key, value).apply()
}
