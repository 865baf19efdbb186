/*
 * Shows a failure dialog with the rename error text for the folder menu on the invoking thread,
 * with no "cancel" check.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.cloudSyncFolder

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.services.helper.MessageBox

internal class RenameFailureCallback(private val listener: CloudSyncFolderMenuListener): (String) -> Unit {
    override fun invoke(it: String) {
        MessageBox.showDialogMessage(listener.folder, listener.folder.getString(R.string.failed), it, NoOpAction)
    }
}
