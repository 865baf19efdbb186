/*
 * Turns the permission verbs in a server JSON reply into enabled entries of the item's popup menu.
 * The mapping is: PUT enables rename, DELETE enables delete and move, PUBLISH enables publish, and
 * SHARE enables share. Entries are only ever enabled here, never disabled.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.cloudSyncFolder

import de.pririrel.driveonweb.R

import org.json.JSONArray
import org.json.JSONObject

internal class MenuOptionsRunnable(val parent: PopupMenuJsonCallback, val json: JSONObject) : Runnable {
    override fun run() {
        // This throws a `JSONException` when "options" is absent or is not an array.
        val optionlist = json.getJSONArray("options") as JSONArray
        var optionsNum = optionlist.length()
        var optionvalue: String

        var put=0
        var delete=0
        var publish=0
        var share = 0
        var i = 0

        // Matches are exact and case-sensitive, and unknown verbs are ignored. For example,
        // ["PUT","SHARE"] enables only rename and share.
        while (i < optionsNum) {
            optionvalue = optionlist.getString(i)
            if(optionvalue == "PUT"){ put = 1 }
            if(optionvalue == "DELETE"){ delete = 1 }
            if(optionvalue == "PUBLISH"){ publish = 1 }
            if(optionvalue == "SHARE" ){ share = 1 }
            if(optionvalue == "PUBLISH"){ publish = 1 }
            i++
        }
        if (put != 0) {
            // The popup's menu must contain each of these ids, since `findItem` returns null for
            // an absent id.
            parent.getPopupMenu().getMenu().findItem(R.id.rename).setEnabled(true);
        }
        if (delete != 0) {
            parent.getPopupMenu().getMenu().findItem(R.id.delete).setEnabled(true);
            parent.getPopupMenu().getMenu().findItem(R.id.move).setEnabled(true);
        }
        if (publish != 0) {
            parent.getPopupMenu().getMenu().findItem(R.id.publish).setEnabled(true);
        }
        if (share != 0) {
            parent.getPopupMenu().getMenu().findItem(R.id.share).setEnabled(true);
        }
    }
}
