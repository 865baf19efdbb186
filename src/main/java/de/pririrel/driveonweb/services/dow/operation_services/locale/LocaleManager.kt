/*
 * Switches the app's language at runtime. It builds a Locale from a language code, makes it the
 * JVM default, and applies a copy of the configuration carrying that locale to the given context's
 * resources.
 */
package de.pririrel.driveonweb.services.dow.operation_services.locale

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import java.util.Locale

object LocaleManager {
    fun setLocale(c: Context, language: String) {
        updateResources(c, language)
    }

    private fun updateResources(context: Context, language: String) {
        val locale = Locale(language)
        Locale.setDefault(locale)
        val res = context.resources
        val config = res.configuration
        // Works on a copy, so the live configuration is only changed through updateConfiguration.
        val newConfig = Configuration(config)

        // Configuration.setLocale exists from API 17; older devices assign the locale field
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            newConfig.setLocale(locale)
            res.updateConfiguration(newConfig, res.displayMetrics)
        } else {
            newConfig.locale = locale
            res.updateConfiguration(newConfig, res.displayMetrics)
        }
    }
}
