package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.settingsFragment

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.views.activities.MainActivity

/**
 * The app settings menu. Its login entry names a fragment, so a tap goes to
 * MainActivity.onPreferenceStartFragment, which opens the login settings.
 */
class ListViewSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings_preferences, rootKey)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as MainActivity).changeTopTitle(getString(R.string.app_settings))
        (activity as MainActivity).hideItems()
    }
}
