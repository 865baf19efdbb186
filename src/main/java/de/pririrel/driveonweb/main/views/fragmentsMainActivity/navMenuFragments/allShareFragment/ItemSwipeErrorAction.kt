/*
 * Reports a failed swipe action by showing a dialog on the activity's UI thread, titled with the
 * failed string and showing the given message.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.allShareFragment

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.services.helper.MessageBox

class ItemSwipeErrorAction(val callback: AllShareFolderGroupExpandedFragmentSwipeCallback): (String?) -> Unit {
    override fun invoke(message: String?) {
        callback.fragment.mainActivity.runOnUiThread {
            // The message must not be null, because !! throws inside this UI-thread block.
            MessageBox.showDialogMessage(
                callback.fragment, callback.fragment.getString(R.string.failed),
                message!!
            ) {}
        }
    }
}
