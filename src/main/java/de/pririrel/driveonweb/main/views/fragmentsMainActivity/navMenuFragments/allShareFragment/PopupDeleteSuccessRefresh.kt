/*
 * Behaves exactly like PopupDeleteSuccess. On the UI thread it shows the success toast and then
 * reloads the share-group items through the view model, using the fragment's folderId and type
 * with the menu's shareId, and it passes an empty completion callback.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.allShareFragment

import android.widget.Toast
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.services.DowApplication

class PopupDeleteSuccessRefresh(private val menu : PopupMenuListener) : () -> Unit {
    override fun invoke() {
        menu.fragment.activity.runOnUiThread {
            Toast.makeText(
                DowApplication.applicationContext(),
                R.string.success_delete,
                Toast.LENGTH_SHORT
            ).show()
            menu.fragment.shareFolderViewModel.refreshAllShareGroupItems(menu.fragment.folderId,menu.shareId,menu.fragment.type) {}
        }
    }
}
