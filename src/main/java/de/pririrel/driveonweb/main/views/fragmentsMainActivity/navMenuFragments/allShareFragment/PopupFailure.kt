/*
 * Handles a failed popup-menu call by posting a dialog to the UI thread, titled with the failed
 * string and showing the error. The error must not be null, since it is asserted with !!.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.allShareFragment

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.services.helper.MessageBox

class PopupFailure(private val menu : PopupMenuListener) : (String?) -> Unit {
    override fun invoke(error: String?) {
        menu.fragment.activity.runOnUiThread {
            MessageBox.showDialogMessage(
                menu.fragment,
                menu.fragment.getString(R.string.failed),
                error!!
            ) {}
        }
    }
}
