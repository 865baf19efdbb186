package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.settingsFragment

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.views.activities.MainActivity

/**
 * The settings menu opened from the drawer: app settings, account settings and cloud sync. Each
 * entry names a fragment, so a tap goes to MainActivity.onPreferenceStartFragment, which navigates
 * by the entry's title.
 */
class ListViewAllSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.all_settings_preferences, rootKey)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as MainActivity).changeTopTitle(getString(R.string.settings))
        (activity as MainActivity).hideItems()
    }
}
