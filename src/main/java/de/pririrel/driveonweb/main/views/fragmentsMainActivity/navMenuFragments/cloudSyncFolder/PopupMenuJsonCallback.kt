/*
 * Receives a JSON object and posts a MenuOptionsRunnable, built from this callback and that
 * object, to the UI thread; getPopupMenu exposes the menu.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.cloudSyncFolder

import android.widget.PopupMenu
import org.json.JSONObject

internal class PopupMenuJsonCallback(internal val folder: CloudSyncFolder, internal val popupMenu: PopupMenu) : (JSONObject) -> Unit {
    fun getPopupMenu(): PopupMenu = popupMenu

    override fun invoke(it: JSONObject) {
        folder.activity.runOnUiThread(MenuOptionsRunnable(this, it))
    }
}
