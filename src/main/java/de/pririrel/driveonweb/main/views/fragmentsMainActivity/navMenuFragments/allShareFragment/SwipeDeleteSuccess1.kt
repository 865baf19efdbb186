/*
 * Handles a successful swipe delete on the share list: on the activity's UI thread it shows a
 * short toast, then reloads the folder's shared items.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.allShareFragment

import android.widget.Toast
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.services.DowApplication

class SwipeDeleteSuccess1(val fragment: AllShareFolderFragment) : () -> Unit {
    override fun invoke() {
        fragment.requireActivity().runOnUiThread {
            Toast.makeText(DowApplication.applicationContext(), R.string.success_delete, Toast.LENGTH_SHORT).show()
            // The completion callback is empty, so nothing runs when the reload ends, unlike
            // pull-to-refresh, which clears its spinner there.
            fragment.shareFolderViewModel.refreshAllSharedItems(fragment.folderId, fragment.type) {}
        }
    }
}
