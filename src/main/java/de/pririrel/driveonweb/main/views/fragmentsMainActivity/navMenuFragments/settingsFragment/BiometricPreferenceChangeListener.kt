package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.settingsFragment

import androidx.preference.Preference
import de.pririrel.driveonweb.services.crypto.Biometric
import de.pririrel.driveonweb.services.database.SharedPreferencesService

internal class BiometricPreferenceChangeListener(val fragment : ListViewLoginSettingsFragment) : Preference.OnPreferenceChangeListener {
    override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
        // Without a screen lock the switch is disabled and the change refused, so it keeps its state.
        if (!Biometric.getManagers()) {
            (fragment.biometric)?.isEnabled = false
            return false
        }
        // Show the saved flag on the switch
        try {
            SharedPreferencesService.getLoginFlags(LoginFlagsCallback(this))
        } catch (e : Exception){
            // A failure is only printed; the switch keeps its current state.
            print(e)
        }

        // The value is saved only through the success action; the other action flips the switch
        // back.
        Biometric.start(fragment.requireActivity(), SaveFingerprintAction(newValue), RevertFingerprintAction(this, newValue))
        // Returning true lets the switch show newValue immediately, before Biometric finishes.
        return true
    }
}
