/*
 * Settings screen built from the login preferences resource. It sets the app bar title, hides the
 * main activity's items, then finds the biometric switch and attaches the change listener to it.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.settingsFragment

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.views.activities.MainActivity

class ListViewLoginSettingsFragment : PreferenceFragmentCompat() {

    var biometric: SwitchPreference? = null

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.login_preferences, rootKey)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as MainActivity).changeTopTitle(getString(R.string.loginsettings))
        (activity as MainActivity).hideItems()
        // setView must run first: setListener uses biometric, which stays null until it is found,
        // and a null switch gets no listener.
        setView()
        setListener()
    }

    private fun setListener() {
        biometric?.onPreferenceChangeListener = BiometricPreferenceChangeListener(this)
    }

    private fun setView() {
        biometric = findPreference(getString(R.string.biometric))
    }
}
