/*
 * Handles clicks on the popup menu of one item in the cloud sync folder view, mapping each menu id
 * to an action on that item. Info, share, publish, copy and move hand the folder fragment and item
 * to InfoView, Helper or MessageBox. Rename, delete and favorite also pass callback objects that
 * hold this listener, so they can reach the same folder later. Each recognised id returns true to
 * mark the click handled, and unknown ids return false.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.cloudSyncFolder

import android.Manifest
import android.annotation.SuppressLint
import android.view.MenuItem
import android.widget.PopupMenu
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.services.dow.operation_services.DowServerCommunicationService
import de.pririrel.driveonweb.services.helper.Helper
import de.pririrel.driveonweb.services.helper.InfoView
import de.pririrel.driveonweb.services.helper.MessageBox

/**
 * Lint is silenced here because R.id values are used as when branch constants.
 */
@SuppressLint("NonConstantResourceId")
internal class CloudSyncFolderMenuListener(internal val folder: CloudSyncFolder, internal val currentItem: BaseItem) : PopupMenu.OnMenuItemClickListener {

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        // A null item throws NullPointerException here instead of returning false.
        return when(item!!.itemId) {

            R.id.infoMenu -> {

                InfoView.show(folder.activity, currentItem)
                true
            }

            R.id.share -> {

                Helper.showShare(folder, currentItem)
                true
            }

            R.id.publish -> {

                Helper.showPublish(folder, currentItem)
                true
            }

            R.id.copy -> {
                MessageBox.showDialogCopy(folder, currentItem)
                true
            }

            R.id.move -> {
                MessageBox.showDialogMove(folder, currentItem)
                true
            }

            R.id.rename -> {

                MessageBox.showDialogRename(folder, currentItem, RenameFailureCallback(this))
                true
            }

            R.id.save -> {

                // The item list is set on the activity before askPermission is called with code
                // 2202, so it is already stored when the request starts.
                folder.mainActivity.setItems(arrayListOf(currentItem))
                folder.mainActivity.askPermission(2202, Manifest.permission.WRITE_EXTERNAL_STORAGE, folder)
                true
            }

            R.id.delete -> {

                // Delete gets the item's id, name and type as separate values, plus separate
                // success and failure callbacks.
                MessageBox.showDialogDelete(folder, currentItem.id, currentItem.name, currentItem.type, DeleteSuccessCallback(this), DeleteFailureCallback(this))
                true
            }

            R.id.favorite -> {

                DowServerCommunicationService.addFav(currentItem, FavSuccessCallback(this))
                true
            }

            else -> false
        }
    }
}
