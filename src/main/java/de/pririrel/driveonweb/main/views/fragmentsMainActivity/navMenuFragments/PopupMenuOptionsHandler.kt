/*
 * Takes the server's JSON list of operations allowed on one item and adjusts a popup menu to match
 * it. It disables rename when "PUT" is missing, delete and move when "DELETE" is missing, and
 * publish when "PUBLISH" is missing. It then installs a click listener that sends each entry to
 * its action. All of this happens only when the response arrives, so the menu has no listener from
 * this class until then.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments

import android.Manifest
import android.widget.PopupMenu

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.services.helper.Helper
import de.pririrel.driveonweb.services.helper.InfoView
import de.pririrel.driveonweb.services.helper.MessageBox

import org.json.JSONObject

/**
 * Disables the options menu items the server doesn't allow for a certain item.
 *
 * Setting up listener for each of the context menu items.
 *
 * @param fragment The fragment showing the options menu.
 * @param popupMenu The options menu.
 * @param currentItem The file or folder, on which the context menu is called
 */
class PopupMenuOptionsHandler(private val fragment: ExplorerFragment,
                              private val popupMenu: PopupMenu,
                              private val currentItem: BaseItem
) : (JSONObject) -> Unit {
    override operator fun invoke(json: JSONObject) {
        // The menu is changed only on the UI thread; if the fragment has no activity, nothing is
        // disabled and no listener is set.
        fragment.activity?.runOnUiThread {
            // getJSONArray throws if "options" is missing or is not an array.
            val options = json.getJSONArray("options")
            val size = options.length()
            // These 0/1 flags act as booleans, duplicates simply set 1 again, and unknown strings
            // are ignored. For example, ["GET","DELETE"] leaves iPut and iPublish at 0, so rename
            // and publish are disabled while delete and move stay enabled.
            var iPut = 0
            var iDelete = 0
            var iPublish = 0
            for (i in 0 until size) {
                when (options.getString(i)) {
                    "PUT" -> {
                        iPut = 1
                    }
                    "DELETE" -> {
                        iDelete = 1
                    }
                    "PUBLISH" -> {
                        iPublish = 1
                    }
                }
            }

            if (iPut == 0) {
                // The menu must contain each of these ids, because the lookup result is used
                // without a null check.
                this.popupMenu.menu.findItem(R.id.rename).isEnabled = false
            }
            if (iDelete == 0) {
                this.popupMenu.menu.findItem(R.id.delete).isEnabled = false
                // Move depends on the same "DELETE" permission as delete.
                this.popupMenu.menu.findItem(R.id.move).isEnabled = false
            }
            if (iPublish == 0) {
                this.popupMenu.menu.findItem(R.id.publish).isEnabled = false
            }


            // This replaces any listener set on this popup earlier. Unlike
            // PopupMenuItemClickListener, it offers send_copy and has no share or favorite
            // entries.
            this.popupMenu.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.rename -> {
                        // A failed rename is shown straight away as a "failed" message box.
                        MessageBox.showDialogRename(fragment, currentItem) {
                            MessageBox.showDialogMessage(fragment,
                                    fragment.getString(R.string.failed), it) {}
                        }
                    }
                    R.id.send_copy -> {
                        // sendCopy is resolved in the fragment's scope.
                        with(fragment) { sendCopy(currentItem) }
                    }
                    R.id.infoMenu -> {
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
                                    // On success, the explorer list is reloaded for the current
                                    // parent folder.
                                    fragment.getViewModel().refreshAllExplorerItems(fragment.getParentId())
                                }) {
                                    // The text "cancel" marks a dismissed dialog, so no error is
                                    // shown for it.
                                    if (it != "cancel") {
                                        MessageBox.showDialogMessage(fragment,
                                                fragment.getString(R.string.failed), it) {}
                                    }
                                }
                    }
                    R.id.download -> {
                        fragment.mainActivity.setItems(arrayListOf(currentItem))
                        // Uses the same request code, 2202, as the download entry in
                        // PopupMenuItemClickListener.
                        fragment.mainActivity.askPermission(
                                2202,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                fragment
                        )
                    }
                    else -> return@setOnMenuItemClickListener false
                }
                // true marks the click as consumed; only the else branch reports false.
                true
            }
        }
    }
}
