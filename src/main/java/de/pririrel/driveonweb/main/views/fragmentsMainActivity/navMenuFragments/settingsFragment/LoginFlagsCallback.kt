/*
 * Puts the saved fingerprint flag onto the fragment's biometric switch and ignores the second
 * flag.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.settingsFragment

internal class LoginFlagsCallback(private val listener : BiometricPreferenceChangeListener) : (Boolean, Boolean) -> Unit {
    override fun invoke(fingerprint: Boolean, other: Boolean) {
        listener.fragment.biometric?.isChecked = fingerprint
    }
}
