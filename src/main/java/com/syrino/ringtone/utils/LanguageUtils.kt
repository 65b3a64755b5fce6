package com.syrino.ringtone.utils

import android.content.Context
import androidx.core.os.ConfigurationCompat

object LanguageUtils {
    /**
     * The language code of the system locale, e.g. "zh" or "en".
     */
    fun getSystemLanguage(context: Context): String =
        ConfigurationCompat.getLocales(context.resources.configuration)[0]?.language ?: "zh"
}
