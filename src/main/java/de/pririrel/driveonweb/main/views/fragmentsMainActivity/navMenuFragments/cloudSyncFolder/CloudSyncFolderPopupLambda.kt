/*
 * Takes a JSON response for a cloud item's popup and passes it, together with this object's
 * folder, menu and item, to a runnable on the activity's UI thread.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.cloudSyncFolder

import android.widget.PopupMenu
import de.pririrel.driveonweb.main.models.BaseItem
import org.json.JSONObject

internal class CloudSyncFolderPopupLambda(internal val folder: CloudSyncFolder, val popupMenu: PopupMenu, internal val currentItem: BaseItem) : (JSONObject) -> Unit {
    // updates the popup menu on the UI thread
    override fun invoke(json: JSONObject) {
        folder.mainActivity.runOnUiThread(CloudSyncFolderPopupRunnable(this, json))
    }
}
