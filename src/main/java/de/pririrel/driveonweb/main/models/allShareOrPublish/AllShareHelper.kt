/*
 * Groups share entries from a JSON array by the folder they belong to. Folder entries are keyed by
 * folder.id and gallery entries by gallery.folderId, so folder and gallery shares of the same
 * folder land in one list.
 */
package de.pririrel.driveonweb.main.models.allShareOrPublish

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.share.SharedUserItem

import org.json.JSONArray
import org.json.JSONObject

object AllShareHelper {

    private var allInfoItems: HashMap<Int, ArrayList<JSONObject>>? = null

    /**
     * Returns a new map on every call. A missing key throws JSONException, and an id that is not
     * numeric makes toInt throw NumberFormatException.
     */
    fun analyse(jsonItems: JSONArray): HashMap<Int, ArrayList<SharedUserItem>> {

        allInfoItems = HashMap<Int, ArrayList<JSONObject>>()


        val itemHashMap = HashMap<Int, ArrayList<SharedUserItem>>()
        for (i in 0 until jsonItems.length()) {
            var key = 0
            lateinit var data: SharedUserItem
            val item = jsonItems.getJSONObject(i)
            if (item.has("folder")) {
                key = item.getJSONObject("folder").getString("id").toInt()
                // Folder entries get type "folder" and a null galleryId.
                data = SharedUserItem(
                    R.drawable.ic_folder_black_24dp,
                    item.getJSONObject("folder").getString("name"),
                    key.toString(),
                    "folder",
                    true,
                    item.getJSONObject("share").getString("id"),
                    item.getJSONObject("user").getString("firstname"),
                    null
                )

            } else if (item.has("gallery")) {
                // A gallery with folderId "7" gets key 7, the same key as folder 7, and keeps its
                // own id as galleryId.
                key = item.getJSONObject("gallery").getString("folderId").toInt()
                data = SharedUserItem(
                    R.drawable.ic_folder_black_24dp,
                    item.getJSONObject("gallery").getString("name"),
                    key.toString(),
                    "gallery",
                    true,
                    item.getJSONObject("share").getString("id"),
                    item.getJSONObject("user").getString("firstname"),
                    item.getJSONObject("gallery").getString("id")
                )
            }
            // Appending keeps the input order, so the first entry of each list is the first entry
            // for that folder in the merged array.
            if (itemHashMap.containsKey(key)) {
                itemHashMap[key]!!.add(data)
            } else {
                itemHashMap[key] = arrayListOf(data)
            }
        }


        return itemHashMap
    }
}
