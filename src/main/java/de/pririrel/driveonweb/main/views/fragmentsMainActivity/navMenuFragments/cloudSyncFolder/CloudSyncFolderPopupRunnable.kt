/*
 * Runs on the UI thread with a JSON response, reads its list of allowed options, and disables the
 * popup entries the item may not use before installing the click listener. Rename needs PUT,
 * delete and move need DELETE, and publish needs PUBLISH.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.cloudSyncFolder

import de.pririrel.driveonweb.R
import org.json.JSONObject

internal class CloudSyncFolderPopupRunnable(private val outer: CloudSyncFolderPopupLambda, private val json: JSONObject) : Runnable {
    /** The options callback that holds the folder and the item of the popup. */
    internal val listener get() = outer


    // disables the menu entries whose options are missing for the item
    override fun run() {
        // getJSONArray throws a JSONException when "options" is missing or is not an array, so the
        // response must carry it.
        val jsonArray = json.getJSONArray("options")

        // Each flag becomes true if its option appears anywhere in the array, and repeated entries
        // change nothing.
        var hasPut = false
        var hasDelete = false
        var hasPublish = false
        val len = jsonArray.length()
        for (i in 0 until len) {
            val temp = jsonArray.getString(i)
            if (temp == "PUT") {
                hasPut = true
            }
            if (temp == "DELETE") {
                hasDelete = true
            }
            if (temp == "PUBLISH") {
                hasPublish = true
            }
        }

        if (!hasPut) {
            val menuItemRename = outer.popupMenu.menu.findItem(R.id.rename)
            menuItemRename.isEnabled = false
        }
        if (!hasDelete) {
            val menuItemDelete = outer.popupMenu.menu.findItem(R.id.delete)
            menuItemDelete.isEnabled = false
            val menuItemMove = outer.popupMenu.menu.findItem(R.id.move)
            menuItemMove.isEnabled = false
        }
        if (!hasPublish) {
            val pubMenuItem = outer.popupMenu.menu.findItem(R.id.publish)
            pubMenuItem.isEnabled = false
        }

        outer.popupMenu.setOnMenuItemClickListener(NestedMenuListener(this))
    }
}
