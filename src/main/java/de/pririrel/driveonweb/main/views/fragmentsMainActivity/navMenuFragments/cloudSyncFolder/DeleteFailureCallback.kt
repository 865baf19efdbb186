/*
 * Reports a failed delete from the folder menu by showing a failure dialog on the UI thread,
 * unless the result is the "cancel" string.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.cloudSyncFolder

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.services.helper.MessageBox

internal class DeleteFailureCallback(private val listener: CloudSyncFolderMenuListener) : (String) -> Unit {
    override fun invoke(result: String) {

        listener.folder.activity.runOnUiThread {

            if(result != "cancel") {
                MessageBox.showDialogMessage(listener.folder, listener.folder.getString(R.string.failed), result, NoOpAction2)
            }

        }
    }
}
