/*
 * Handles taps on the popup menu for a shared folder entry in the expanded share group. Two items
 * call ShareService to remove the share, either for the one invited email or for every recipient.
 * A third item passes the row's item to Helper.showShare. Each delete takes a success and an error
 * callback, and both move to the fragment's UI thread. There, success shows a toast and reloads
 * the group list, and failure shows a dialog.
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

/**
 * The fragment and shareId satisfy PopupMenuListener, while currentItem and email come from the
 * tapped row and decide what the delete calls act on.
 */
internal class AllShareFolderGroupExpandedFolderPopupMenu(override val fragment: AllShareFolderGroupExpandedFragment, private val currentItem: BaseItem, override val shareId: String, private val email: String) : PopupMenu.OnMenuItemClickListener, PopupMenuListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.delete_sharelink_for_one -> {
                // The view model resolves the invite id from shareId plus email, so this delete
                // targets the invite matched to that one recipient.
                ShareService.deleteShareForOneUser(fragment.shareFolderViewModel.getInviteId(shareId, email), {
                    fragment.activity.runOnUiThread {
                        Toast.makeText(DowApplication.applicationContext(), R.string.success_delete, Toast.LENGTH_SHORT).show()
                        // Reloading with the fragment's folderId and type redraws the group, and
                        // the empty lambda ignores the completion.
                        fragment.shareFolderViewModel.refreshAllShareGroupItems(fragment.folderId, shareId, fragment.type) { }
                    }
                }) { errorMessage: String? ->
                    fragment.activity.runOnUiThread {
                        MessageBox.showDialogMessage(fragment, fragment.getString(R.string.failed), errorMessage!!) { }
                    }
                }
                return true
            }
            R.id.delete_sharelink_for_all -> {
                // Requires currentItem to be a SharedUserItem, because its id together with
                // shareId names the folder share removed for everyone.
                ShareService.deleteShareFolder((currentItem as SharedUserItem).id, shareId, {
                    fragment.activity.runOnUiThread {
                        Toast.makeText(DowApplication.applicationContext(), R.string.success_delete, Toast.LENGTH_SHORT).show()
                        fragment.shareFolderViewModel.refreshAllShareGroupItems(fragment.folderId, shareId, fragment.type) { }
                    }
                }
                ) { errorMessage: String? -> fragment.activity.runOnUiThread { MessageBox.showDialogMessage(fragment, fragment.getString(R.string.failed), errorMessage!!) {} } }
                return true
            }
            R.id.add_person_to_share -> {
                Helper.showShare(fragment, currentItem)
                return true
            }
        }
        // Returning true marks the click as consumed, and any other menu id returns false so
        // PopupMenu treats it as unhandled.
        return false
    }
}
