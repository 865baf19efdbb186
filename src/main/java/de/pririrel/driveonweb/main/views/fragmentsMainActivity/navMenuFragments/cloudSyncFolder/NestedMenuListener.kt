/*
 * Handles clicks on a second popup menu for the same item, reaching the folder and item through
 * wrapper.listener instead of holding them itself. It offers send copy but no share or favorite.
 * Its rename and delete pass Nested callback types that follow the same wrapper chain back to the
 * folder. Recognised ids return true and others return false.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.cloudSyncFolder

import android.Manifest
import android.annotation.SuppressLint
import android.view.MenuItem
import android.widget.PopupMenu
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.services.helper.Helper
import de.pririrel.driveonweb.services.helper.InfoView
import de.pririrel.driveonweb.services.helper.MessageBox

/**
 * Lint is silenced because R.id values serve as when branch constants.
 */
@SuppressLint("NonConstantResourceId")
internal class NestedMenuListener(internal val wrapper: CloudSyncFolderPopupRunnable) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem?): Boolean {

        // A null item throws NullPointerException instead of returning false.
        return when(item!!.itemId) {

            R.id.infoMenu -> {

                InfoView.show(wrapper.listener.folder.activity, wrapper.listener.currentItem)
                true
            }

            R.id.send_copy -> {

                // with makes the folder the receiver, so sendCopy is resolved against it.
                with(wrapper.listener.folder) { sendCopy(wrapper.listener.currentItem) }
                true
            }

            R.id.copy -> {

                MessageBox.showDialogCopy(wrapper.listener.folder, wrapper.listener.currentItem)
                true
            }

            R.id.move -> {

                MessageBox.showDialogMove(wrapper.listener.folder, wrapper.listener.currentItem)
                true
            }

            R.id.rename -> {

                MessageBox.showDialogRename(wrapper.listener.folder, wrapper.listener.currentItem, NestedRenameFailureCallback(this))
                true
            }

            R.id.save -> {

                // As in the folder menu, the item list is set before askPermission runs with code
                // 2202.
                wrapper.listener.folder.mainActivity.setItems(arrayListOf(wrapper.listener.currentItem))
                wrapper.listener.folder.mainActivity.askPermission(2202, Manifest.permission.WRITE_EXTERNAL_STORAGE, wrapper.listener.folder)
                true
            }

            R.id.delete -> {

                // The id, name and type go in separately, with Nested success and failure
                // callbacks.
                MessageBox.showDialogDelete(wrapper.listener.folder, wrapper.listener.currentItem.id, wrapper.listener.currentItem.name, wrapper.listener.currentItem.type, NestedDeleteSuccessCallback(this), NestedDeleteFailureCallback(this))
                true
            }

            R.id.publish -> {

                Helper.showPublish(wrapper.listener.folder, wrapper.listener.currentItem)
                true
            }

            else -> false
        }
    }
}
