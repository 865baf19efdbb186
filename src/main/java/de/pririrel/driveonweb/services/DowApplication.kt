package de.pririrel.driveonweb.services

import android.app.Application
import android.content.Context
import android.content.res.Configuration

import de.pririrel.driveonweb.services.database.SharedPreferencesService
import de.pririrel.driveonweb.services.dow.operation_services.locale.LocaleManager

/**
 *  The class [DowApplication] provides the application context to all functionalities
 *  and applies the language chosen by the user.
 */
class DowApplication: Application() {
    init {

        instance = this
    }

    /**
     * Initializes the encrypted shared preferences and applies the stored language.
     */
    override fun onCreate() {
        super.onCreate()
        SharedPreferencesService.initEncryptedSharedPrefManager()
        val languagePreference = SharedPreferencesService.getLanguage()
        LocaleManager.setLocale(applicationContext, languagePreference)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Remember context
        SharedPreferencesService.init(base)
    }

    /**
     * On a configuration change the method [onConfigurationChanged]
     * sets the stored locale again
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Re-apply the stored language
        val languagePreference = SharedPreferencesService.getLanguage()
        LocaleManager.setLocale(this, languagePreference)
    }

    companion object {
        private var instance: DowApplication? = null
        fun applicationContext(): Context {
            return instance!!.applicationContext
        }
    }
}
