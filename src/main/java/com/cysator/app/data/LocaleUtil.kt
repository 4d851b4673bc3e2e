package com.cysator.app.data

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** Applies the in-app language choice ([Prefs.appLanguage]) to a context. */
object LocaleUtil {
    /** A context whose configuration carries the chosen language; "" leaves the system locale. */
    fun wrap(c: Context): Context {
        val tag = Prefs.appLanguage(c)
        if (tag.isEmpty()) return c
        val config = Configuration(c.resources.configuration).apply { setLocale(Locale.forLanguageTag(tag)) }
        return c.createConfigurationContext(config)
    }
}
