/*
 * Shows a failure dialog with the rename error text for the nested menu, with no "cancel" check
 * and no switch to the UI thread.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.cloudSyncFolder

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.services.helper.MessageBox

internal class NestedRenameFailureCallback(private val listener: NestedMenuListener) : (String) -> Unit {
    override fun invoke(it: String) {
        MessageBox.showDialogMessage(listener.wrapper.listener.folder, listener.wrapper.listener.folder.getString(R.string.failed), it, NoOpAction3)
    }
}
