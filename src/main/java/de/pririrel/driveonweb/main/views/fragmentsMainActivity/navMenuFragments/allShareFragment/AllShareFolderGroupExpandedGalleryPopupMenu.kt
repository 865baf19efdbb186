/*
 * Handles taps on the popup menu for a shared gallery entry. It matches the folder variant except
 * that delete-for-all calls ShareService.deleteShareGallery with the item's galleryId. The
 * one-user delete resolves an invite id from shareId and email, and the add item passes the item
 * to Helper.showShare. Every service result is posted to the fragment's UI thread, where success
 * shows a toast and reloads the group and failure opens a dialog.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.allShareFragment

import android.view.MenuItem
import android.widget.PopupMenu
import android.widget.Toast
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.share.SharedUserItem
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.dow.operation_services.roleService.ShareService
import de.pririrel.driveonweb.services.helper.Helper
import de.pririrel.driveonweb.services.helper.MessageBox

class AllShareFolderGroupExpandedGalleryPopupMenu(override val fragment: AllShareFolderGroupExpandedFragment, private val currentItem: BaseItem, override val shareId: String, private val email: String) : PopupMenu.OnMenuItemClickListener, PopupMenuListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.delete_sharelink_for_one -> {
                // Uses the same invite lookup as for folders, where shareId with the row's email
                // gives the single invite to drop.
                ShareService.deleteShareForOneUser(fragment.shareFolderViewModel.getInviteId(shareId, email), {
                    fragment.activity.runOnUiThread {
                        Toast.makeText(DowApplication.applicationContext(), R.string.success_delete, Toast.LENGTH_SHORT).show()
                        fragment.shareFolderViewModel.refreshAllShareGroupItems(fragment.folderId, shareId, fragment.type) { }
                    }
                }) { errorMessage: String? ->
                    fragment.activity.runOnUiThread {
                        // The error text is shown under the localized failed title, and the
                        // trailing empty lambda passes no follow-up action.
                        MessageBox.showDialogMessage(fragment, fragment.getString(R.string.failed), errorMessage!!) {}
                    }
                }
                return true
            }
            R.id.delete_sharelink_for_all -> {
                // currentItem must be a SharedUserItem with a non-null galleryId, since both the
                // cast and the !! are evaluated before the request is made.
                ShareService.deleteShareGallery((currentItem as SharedUserItem).galleryId!!, shareId, {
                    fragment.activity.runOnUiThread {
                        Toast.makeText(DowApplication.applicationContext(), R.string.success_delete, Toast.LENGTH_SHORT).show()
                        fragment.shareFolderViewModel.refreshAllShareGroupItems(fragment.folderId, shareId, fragment.type) { }
                    }
                }, { errorMessage: String? ->
                    fragment.activity.runOnUiThread {
                        MessageBox.showDialogMessage(fragment, fragment.getString(R.string.failed), errorMessage!!) { }
                    }
                }
                )
                return true
            }
            R.id.add_person_to_share -> {
                Helper.showShare(fragment, currentItem)
                return true
            }
        }
        // Unmatched ids return false, which leaves the click unhandled.
        return false
    }
}
