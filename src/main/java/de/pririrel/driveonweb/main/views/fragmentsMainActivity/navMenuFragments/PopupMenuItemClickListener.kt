/*
 * Runs the action that belongs to the chosen entry of an item's options menu, for the file or
 * folder the menu was opened on. Each recognised menu id hands the item to a dialog, share,
 * publish, info or server helper, and unknown ids are reported as not handled. Deleting is the
 * only case that handles its outcome here: a success reloads the list of the current parent
 * folder, and any failure except a cancel shows an error box, both on the UI thread.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments

import android.Manifest
import android.view.MenuItem
import android.widget.PopupMenu

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.services.dow.operation_services.DowServerCommunicationService
import de.pririrel.driveonweb.services.helper.Helper
import de.pririrel.driveonweb.services.helper.InfoView
import de.pririrel.driveonweb.services.helper.MessageBox

/**
 * Handling the clicks on the options menu items for a certain item.
 *
 * Creates a PopupMenuItemClickListener.
 *
 * @param fragment The fragment showing the options menu.
 * @param currentItem The file or folder, on which the context menu is called.
 */
class PopupMenuItemClickListener(val fragment: ExplorerFragment,
                                 private val currentItem: BaseItem
) : PopupMenu.OnMenuItemClickListener {
    /**
     * Returns true once an id has matched; the else branch returns false so that an unmatched id
     * is not consumed.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.rename -> {
                // A failed rename is routed through ErrorCallback, which wraps this listener.
                MessageBox.showDialogRename(fragment, currentItem, ErrorCallback(this))
            }
            R.id.share -> {
                Helper.showShare(fragment, currentItem)
            }
            R.id.favorite -> {
                DowServerCommunicationService.addFav(currentItem, FavoriteCallback(this))
            }
            R.id.infoMenu -> {
                // The !! throws if the fragment is no longer attached to an activity.
                InfoView.show(fragment.activity!!, currentItem)
            }
            R.id.publish -> {
                Helper.showPublish(fragment, currentItem)
            }
            R.id.copy -> {
                MessageBox.showDialogCopy(fragment, currentItem)
            }
            R.id.move -> {
                MessageBox.showDialogMove(fragment, currentItem)
            }
            R.id.delete -> {
                MessageBox.showDialogDelete(fragment,
                        currentItem.id,
                        currentItem.name,
                        currentItem.type,
                        {
                            // Both delete callbacks move their work to the UI thread, and ?. skips
                            // that work when the fragment has been detached.
                            fragment.activity?.runOnUiThread {
                                fragment.getViewModel().refreshAllExplorerItems(fragment.getParentId())
                            }
                        }) {
                            fragment.activity?.runOnUiThread {
                                // The text "cancel" marks a dismissed dialog, so no error box is
                                // shown for it.
                                if (it != "cancel") {
                                    MessageBox.showDialogMessage(fragment,
                                            fragment.getString(R.string.failed), it) {}
                                }
                            }
                        }
            }
            R.id.download -> {
                // The item is stored on the main activity first, so the selection is in place
                // before the permission request is made.
                fragment.mainActivity.setItems(arrayListOf(currentItem))
                fragment.mainActivity.askPermission(
                        2202,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        fragment
                )
            }
            else -> return false
        }
        return true
    }
}
