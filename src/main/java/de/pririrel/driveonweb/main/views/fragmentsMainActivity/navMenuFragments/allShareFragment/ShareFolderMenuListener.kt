/*
 * Handles taps in the popup menu of a shared folder entry. One choice opens the share dialog, and
 * the other two ask ShareService to revoke access for one invitee or for everyone. Each revocation
 * reports back through success and failure callbacks. These run on the UI thread and then either
 * show a toast and reload the fragment's shared items or show an error dialog.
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
 * The constructor takes email before shareId, while SharedUserMenuListener takes them the other
 * way round; both are Strings, so swapped arguments still compile.
 */
internal class ShareFolderMenuListener(
    private val fragment: AllShareFolderFragment,
    private val currentItem: BaseItem,
    private val email: String,
    private val shareId: String
) : PopupMenu.OnMenuItemClickListener {


    /**
     * Returns true for the three handled ids, so the click counts as consumed; any other id
     * returns false.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean = when (item.itemId) {
        R.id.add_person_to_share -> {
            Helper.showShare(fragment, currentItem)
            true
        }
        R.id.delete_sharelink_for_one -> {
            // The invite id is looked up in the view model by shareId and email, so only that one
            // recipient loses access.
            ShareService.deleteShareForOneUser(fragment.shareFolderViewModel.getInviteId(shareId, email), {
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

        R.id.delete_sharelink_for_all -> {
            // currentItem must be a SharedUserItem or this cast throws; its id is passed first
            // and, together with the email, also used to look up the share id.
            ShareService.deleteShareFolder((currentItem as SharedUserItem).id, fragment.shareFolderViewModel.getshareId(currentItem.id,email), {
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
