/*
 * After a delete succeeds, reloads the explorer items for the folder's parent id on the UI thread
 * and ignores the response.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.cloudSyncFolder

import okhttp3.Response

internal class DeleteSuccessCallback(private val listener: CloudSyncFolderMenuListener): (Response?) -> Unit {
    override fun invoke(response: Response?) {
        listener.folder.activity.runOnUiThread {
            listener.folder.getViewModel().refreshAllExplorerItems(listener.folder.getParentId())
        }
    }
}
