/*
 * Reports a failed swipe delete on the share list in a message dialog, shown on the activity's UI
 * thread.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.allShareFragment

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.services.helper.MessageBox

class SwipeDeleteFailure4(val fragment : AllShareFolderFragment) : (String?) -> Unit {
    override fun invoke(message : String?) {
        fragment.requireActivity().runOnUiThread {
            // The message becomes the dialog body under the failed title, and closing the dialog
            // runs nothing.
            MessageBox.showDialogMessage(fragment, fragment.getString(R.string.failed), message!!){}
        }
    }
}
