/*
 * Saves the requested switch value as the fingerprint flag; the cast throws if newValue is null or
 * not a Boolean.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.settingsFragment

import de.pririrel.driveonweb.services.database.SharedPreferencesService

internal class SaveFingerprintAction(private val newValue: Any?) : () -> Unit {
    override fun invoke() {
        SharedPreferencesService.saveFingerPrint(newValue as Boolean)
    }
}
