/*
 * Handles the popup menu for one shared item, bound when built to that item, its shareId and an
 * email. Adding a person opens the share screen. The two delete entries ask ShareService to remove
 * the share for everyone or only for the given email. Both delete paths post their results to the
 * UI thread: on success they show a toast and refresh the list, and on failure they show a
 * "failed" dialog with the error text.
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

internal class ShareMenuItemClickListener(private val fragment: AllShareFolderFragment,private val currentItem: BaseItem, private val shareId:String,private val email:String):
        PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        // The three handled entries return true, so the click is consumed; any other id returns
        // false.
        when(item.itemId){
            R.id.add_person_to_share->{

                Helper.showShare(fragment,currentItem)

                return true
            }

            R.id.delete_sharelink_for_all->{

                // currentItem must be a SharedUserItem here, or the cast throws; its id and the
                // stored shareId name the share to drop for all members.
                ShareService.deleteShareFolder((currentItem as SharedUserItem).id,shareId, {
                    fragment.activity.runOnUiThread {
                        Toast.makeText(DowApplication.applicationContext(), R.string.success_delete, Toast.LENGTH_SHORT).show()
                        fragment.shareFolderViewModel.refreshAllSharedItems(fragment.folderId, fragment.type,{})
                    }
                },{errorText ->
                    fragment.activity.runOnUiThread {
                        val caption = fragment.getString(R.string.failed)
                        MessageBox.showDialogMessage(fragment, caption ,errorText!!,{})

                    }

                }
                )

                return true
            }
            R.id.delete_sharelink_for_one->{

                // The invite id is looked up from shareId plus email, so only that person's access
                // is removed.
                ShareService.deleteShareForOneUser(fragment.shareFolderViewModel.getInviteId(shareId, email), {
                    fragment.activity.runOnUiThread {
                        Toast.makeText(DowApplication.applicationContext(), R.string.success_delete, Toast.LENGTH_SHORT).show()
                        fragment.shareFolderViewModel.refreshAllSharedItems(fragment.folderId, fragment.type,{})

                    }


                },{ errorText ->

                    fragment.activity.runOnUiThread {
                        val caption = fragment.getString(R.string.failed)
                        MessageBox.showDialogMessage(fragment, caption ,errorText!!, {})

                    }
                })


                return true
            }
            else->return false
        }


    }
}
