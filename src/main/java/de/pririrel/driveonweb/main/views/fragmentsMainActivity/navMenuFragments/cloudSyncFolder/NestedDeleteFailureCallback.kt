/*
 * Shows the failure dialog for a nested-menu delete unless the message is "cancel", calling
 * MessageBox directly on the invoking thread rather than the UI thread.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.cloudSyncFolder

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.services.helper.MessageBox

internal class NestedDeleteFailureCallback(private val listener: NestedMenuListener) : (String) -> Unit {
    override fun invoke(it: String) {

        if(it != "cancel") {
            MessageBox.showDialogMessage(listener.wrapper.listener.folder, listener.wrapper.listener.folder.getString(R.string.failed), it, NoOpAction4)
        }
    }
}
