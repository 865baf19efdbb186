/*
 * Sets the biometric switch to the opposite of the requested value, undoing the toggle; the cast
 * throws unless newValue is a Boolean.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.settingsFragment

internal class RevertFingerprintAction(private val listener : BiometricPreferenceChangeListener, private val newValue : Any?) : () -> Unit {
    override fun invoke() {
        val tempSwitch = listener.fragment.biometric
        tempSwitch?.isChecked = !(newValue as Boolean)
    }
}
