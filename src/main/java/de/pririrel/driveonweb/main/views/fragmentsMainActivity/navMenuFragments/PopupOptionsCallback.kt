/*
 * Enables entries of an item's popup menu according to the operations the server allows for that
 * item. It runs on the UI thread, first collects the listed operations into flags, and then
 * enables the matching menu items. It only ever enables items and never disables one, so the
 * menu's starting state decides what stays unavailable.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments

import android.widget.PopupMenu

import de.pririrel.driveonweb.R

import org.json.JSONObject

class PopupOptionsCallback(private val fragment: ExplorerFragment, private val popupMenu: PopupMenu) : (JSONObject) -> Unit {
    override fun invoke(result: JSONObject) {
        fragment.activity?.runOnUiThread(Runnable {
            val optionsList = result.getJSONArray("options")
            // One flag per menu-relevant operation; operation names the loop does not recognise
            // are ignored.
            var delete = false;
            var putOperation = false;
            var publish = false;
            var shareOperation = false;
            // Operation names are matched exactly and case-sensitively, so "put" would not enable
            // rename.
            for (i in 0 until optionsList.length()) {
                val serverOperation = optionsList.getString(i)
                if (serverOperation == "PUT") {
                    putOperation = true
                }
                if (serverOperation == "DELETE") {
                    delete = true
                }
                if (serverOperation == "PUBLISH") {
                    publish = true
                }
                if (serverOperation == "SHARE") {
                    shareOperation = true
                }
                if (serverOperation == "PUBLISH") {
                    publish = true
                }
            }
            // PUT permission maps to renaming the item.
            if (putOperation) {
                val rename = popupMenu.menu.findItem(R.id.rename)
                rename.isEnabled = true
            }
            // DELETE unlocks both delete and move, so a server that returns only ["DELETE"]
            // enables two menu items.
            if (delete) {
                val deleteBtn = popupMenu.menu.findItem(R.id.delete)
                deleteBtn.isEnabled = true
                val move = popupMenu.menu.findItem(R.id.move)
                move.isEnabled = true
            }
            if (publish) {
                val publisBtn = popupMenu.menu.findItem(R.id.publish)
                publisBtn.isEnabled = true
            }
            if (shareOperation) {
                val shareBtn = popupMenu.menu.findItem(R.id.share)
                shareBtn.isEnabled = true
            }
        })
    }
}
