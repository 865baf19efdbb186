/*
 * Handles clicks on the popup menu of an expanded share-group item: it can open the share dialog,
 * remove the whole share, or remove one user's invitation. The two delete actions call
 * ShareService with a success callback and an error callback. Work from those callbacks that
 * touches the UI is posted to the fragment's activity UI thread. Ids are resolved from the
 * fragment's shareFolderViewModel using the email and shareId this listener was built with.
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

class AllShareFolderGroupExpandedFragmentPopupMenuListener(internal val fragment: AllShareFolderGroupExpandedFragment, internal val currentItem: BaseItem, internal val email: String, internal val shareId: String) :
    PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Returns true for the three handled ids to consume the click; any other id returns false.
        return when (item.itemId) {
            R.id.add_person_to_share -> {
                Helper.showShare(fragment, currentItem)
                true
            }
            R.id.delete_sharelink_for_all ->{
                // Requires currentItem to be a SharedUserItem, since the cast throws otherwise;
                // the share id is looked up by item id and email.
                ShareService.deleteShareFolder(
                    (currentItem as SharedUserItem).id,
                    fragment.shareFolderViewModel.getshareId(currentItem.id, email),
                    AllShareFolderGroupExpandedPopupMenuDeleteRefresh(this),
                    {
                        // Service callbacks may arrive off the main thread, so the failure dialog
                        // is posted through runOnUiThread.
                        errorMessage: String? ->
                            fragment.activity.runOnUiThread{
                                MessageBox.showDialogMessage(fragment, fragment.getString(R.string.failed), errorMessage!!, {})
                            }
                    }
                )
                true
            }
            R.id.delete_sharelink_for_one  -> {
                // Only this user's invite, found by shareId and email, is removed, not the whole
                // share.
                ShareService.deleteShareForOneUser(
                    fragment.shareFolderViewModel.getInviteId(shareId, email),
                    {
                        fragment.activity.runOnUiThread{
                            Toast.makeText(DowApplication.applicationContext(), R.string.success_delete, Toast.LENGTH_SHORT).show()
                            // Reloads the group's items with the fragment's folderId and type so
                            // the removed user disappears; the completion block is empty.
                            fragment.shareFolderViewModel.refreshAllShareGroupItems(fragment.folderId, shareId, fragment.type)
                            {
                            }
                        }

                    },
                    {
                        errorMessage: String? ->
                            fragment.activity.runOnUiThread{
                                MessageBox.showDialogMessage(fragment, fragment.getString(R.string.failed), errorMessage!!, {})
                            }
                    }
                )
                true
            }
            else -> false
        }
    }
}
