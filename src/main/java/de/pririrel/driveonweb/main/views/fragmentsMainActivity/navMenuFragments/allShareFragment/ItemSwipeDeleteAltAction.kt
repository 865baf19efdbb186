/*
 * Has the same body as ItemSwipeDeleteAction. On the UI thread it shows a short success toast,
 * then reloads the fragment's share group items for the given share id.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.allShareFragment

import android.widget.Toast
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.services.DowApplication

class ItemSwipeDeleteAltAction(val callback: AllShareFolderGroupExpandedFragmentSwipeCallback, private val shareId: String): () -> Unit {
    override fun invoke() {
        callback.fragment.mainActivity.runOnUiThread {
            Toast.makeText(
                DowApplication.applicationContext(),
                R.string.success_delete,
                Toast.LENGTH_SHORT
            ).show()
            callback.fragment.shareFolderViewModel.refreshAllShareGroupItems(
                callback.fragment.folderId, shareId,
                callback.fragment.type
            ) {
                // This callback is handed to the refresh, which decides when the activity's view
                // model gets cleared.
                callback.fragment.mainActivity.clearViewModel()
            }
        }
    }
}
