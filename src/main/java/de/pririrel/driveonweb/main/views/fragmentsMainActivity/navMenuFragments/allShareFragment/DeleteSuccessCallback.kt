/*
 * After a successful share delete, shows a success toast and reloads the shared items on the UI
 * thread.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.allShareFragment

import android.widget.Toast

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.services.DowApplication

class DeleteSuccessCallback(private val fragment: AllShareFolderFragment):()->Unit {

    override fun invoke() {
        fragment.activity.runOnUiThread {
            Toast.makeText(DowApplication.applicationContext(),R.string.success_delete, Toast.LENGTH_SHORT).show()
            // Refreshes for the fragment's current folderId and type, and passes an empty
            // follow-up block.
            fragment.shareFolderViewModel.refreshAllSharedItems(fragment.folderId, fragment.type,{})
        }
    }
}
