/*
 * After a nested-menu delete, refreshes explorer items for the folder's parent id on the invoking
 * thread and ignores the response.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.cloudSyncFolder

import okhttp3.Response

internal class NestedDeleteSuccessCallback(private val listener: NestedMenuListener) : (Response?) -> Unit {
    override fun invoke(response: Response?) {
        listener.wrapper.listener.folder.getViewModel().refreshAllExplorerItems(listener.wrapper.listener.folder.getParentId())
    }
}
