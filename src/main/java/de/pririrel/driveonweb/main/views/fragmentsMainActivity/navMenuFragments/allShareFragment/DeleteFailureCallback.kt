/*
 * Shows a "failed" dialog with the delete error text, on the UI thread, after a share delete
 * fails.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.allShareFragment

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.services.helper.MessageBox

class DeleteFailureCallback(private val fragment: AllShareFolderFragment): (String?)->Unit {
    override fun invoke(errorText: String?)  {
        fragment.activity.runOnUiThread {
            val caption = fragment.getString(R.string.failed)
            // errorText must be non-null here, or the call aborts with an exception.
            MessageBox.showDialogMessage(fragment, caption ,errorText!!){}
        }
    }
}
