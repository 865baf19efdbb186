/*
 * Confirms a successful favorite action with a short toast, posted to the UI thread of the
 * listener's fragment activity so the callback can be called from a background thread.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments

import android.widget.Toast

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.services.DowApplication

class FavoriteCallback(private val listener: PopupMenuItemClickListener) :
    () -> Unit {
    override fun invoke() {
        listener.fragment.activity.runOnUiThread {
            Toast.makeText(
                DowApplication.applicationContext(),
                R.string.success_fav,
                Toast.LENGTH_SHORT
            ).show()

        }
    }
}
