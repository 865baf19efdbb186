/*
 * Success callback for a share deletion that shows a toast and then reloads the group list for the
 * owner's folder, share id and type.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.allShareFragment

import android.widget.Toast
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.services.DowApplication

internal class AllShareFolderGroupExpandedPopupMenuDeleteRefresh(private val owner: AllShareFolderGroupExpandedFragmentPopupMenuListener) : Function0<Unit> {
    override fun invoke() {
        // Posting to the UI thread lets this run from any thread, since a Toast must be shown from
        // a looper thread.
        owner.fragment.activity.runOnUiThread {
            Toast.makeText(DowApplication.applicationContext(), R.string.success_delete, Toast.LENGTH_SHORT).show()
            owner.fragment.shareFolderViewModel.refreshAllShareGroupItems(owner.fragment.folderId, owner.shareId, owner.fragment.type) { }
        }
    }
}
