/*
 * Handles popup menu taps on a shared user entry in AllShareFolderFragment: add a person, remove
 * one invitee, or remove the share for everyone. Unlike the folder variant, removing for everyone
 * deletes a gallery share, using the item's galleryId and the shareId given at construction with
 * no lookup.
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
 * The constructor takes shareId before email, the reverse of ShareFolderMenuListener.
 */
internal class SharedUserMenuListener(
    private val fragment: AllShareFolderFragment,
    private val currentItem: BaseItem,
    private val shareId: String,
    private val email: String
) : PopupMenu.OnMenuItemClickListener {


    override fun onMenuItemClick(item: MenuItem): Boolean = when (item.itemId) {
        R.id.add_person_to_share -> {
            Helper.showShare(fragment, currentItem)
            true
        }
        // Resolves the invite id for this shareId and email, then deletes only that invite.
        R.id.delete_sharelink_for_one -> {
            ShareService.deleteShareForOneUser(fragment.shareFolderViewModel.getInviteId(shareId, email), {
                // The callback is wrapped in runOnUiThread because it shows a Toast and refreshes
                // the list by the fragment's folderId and type.
                fragment.activity!!.runOnUiThread {
                    Toast.makeText(DowApplication.applicationContext(), R.string.success_delete, Toast.LENGTH_SHORT).show()
                    fragment.shareFolderViewModel.refreshAllSharedItems(
                        fragment.folderId,
                        fragment.type
                    ) {}
                }
            }, {
                // The failure message is unwrapped with !!, so the service must pass non-null text
                // on error.
                fragment.activity!!.runOnUiThread {
                    MessageBox.showDialogMessage(
                        fragment,
                        fragment.getString(R.string.failed),
                        it!!
                    ) {}
                }
            })
            true
        }

        R.id.delete_sharelink_for_all -> {
            // Requires currentItem to be a SharedUserItem; its galleryId is turned into a string
            // with toString() for the service call.
            ShareService.deleteShareGallery((currentItem as SharedUserItem).galleryId.toString(), shareId, {
                fragment.activity!!.runOnUiThread {
                    Toast.makeText(DowApplication.applicationContext(), R.string.success_delete, Toast.LENGTH_SHORT).show()
                    fragment.shareFolderViewModel.refreshAllSharedItems(
                        fragment.folderId,
                        fragment.type
                    ) {}
                }
            }, {
                fragment.activity!!.runOnUiThread {
                    MessageBox.showDialogMessage(
                        fragment,
                        fragment.getString(R.string.failed),
                        it!!
                    ) {}
                }
            })
            true
        }
        else -> false

    }

}
