/*
 * Shows a failure message to the user in a dialog titled with the failed string and hosted by the
 * listener's fragment; dismissing it does nothing.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.services.helper.MessageBox

class ErrorCallback(private val listener: PopupMenuItemClickListener) : (String) -> Unit {
    override fun invoke(message: String) {
        MessageBox.showDialogMessage(
            listener.fragment,
            listener.fragment.getString(R.string.failed),
            message
        ) {}
    }
}
