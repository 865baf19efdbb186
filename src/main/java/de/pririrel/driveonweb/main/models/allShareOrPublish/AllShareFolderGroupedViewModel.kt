/*
 * Loads folder shares and gallery shares through ShareService, merges both JSON arrays into one,
 * groups the entries by folder id with AllShareHelper.analyse and publishes one SharedUserItem per
 * group as a sorted LiveData list. The raw responses are also kept, so getInviteId can only find
 * anything after refreshAllSharedItems has received data. Coroutines in this scope run on the main
 * dispatcher under parentJob, which onCleared cancels.
 */
package de.pririrel.driveonweb.main.models.allShareOrPublish

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.share.SharedUserItem
import de.pririrel.driveonweb.services.dow.operation_services.roleService.ShareService
import de.pririrel.driveonweb.services.helper.Arrays

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import org.json.JSONArray

class AllShareFolderGroupedViewModel(application: Application) : AndroidViewModel(application),
    CoroutineScope {
    private val parentJob = Job()
    override val coroutineContext: CoroutineContext
        get() = parentJob + Dispatchers.Main
    /**
     * Rebuilt on every refresh; it is cleared at the start of refreshAllSharedItems, so it ends up
     * holding one entry per folder group from the latest result.
     */
    val items = ArrayList<BaseItem>()
    var allShareItems: MutableLiveData<List<BaseItem>> = MutableLiveData()

    /**
     * Maps a folder id to all share entries found for it; refreshAllSharedItems replaces it with
     * the map that analyse returns.
     */
    var allShareFilteredByGroup = HashMap<Int, ArrayList<SharedUserItem>>()


    /**
     * Raw responses searched by getInviteId; a refresh does not reset them, so a failed request
     * leaves the previous array in place.
     */
    private var shareArray: JSONArray? = null
    private var shareArrayGallery: JSONArray? = null

    lateinit var shareId: String

    val shareItems: MutableLiveData<List<BaseItem>>
        get() = allShareItems

    fun setShareItems(allSharedItems: ArrayList<BaseItem>) {
        allShareItems.value = allSharedItems
    }

    override fun onCleared() {
        super.onCleared()
        parentJob.cancel()
    }


    fun refreshAllSharedItems(fragmentCallback: () -> Unit) {
        items.clear()
        allShareFilteredByGroup.clear()
        val array = JSONArray()
        // The result is only built once both folder and gallery shares have arrived
        val finish = object {
            var finishGallery: Boolean = false
            var finishFolder: Boolean = false
        }

        // Each response appends its entries to the shared array, so the order of the merged
        // entries depends on which response arrives first.
        ShareService.getAllShareFolders(
            complete = {
                shareArray = it
                for (i in 0 until it.length()) {
                    array.put(it.get(i))
                }
                finish.finishFolder = true
                if (finish.finishFolder && finish.finishGallery) {
                    resultToExplorerItem(array, fragmentCallback)
                }
            },
            failure = {
                finish.finishFolder = true
                if (finish.finishFolder && finish.finishGallery) {
                    resultToExplorerItem(array, fragmentCallback)
                }
            }
        )
        // A failed request counts as finished with no entries, so the list is still built and
        // fragmentCallback is called.
        ShareService.getAllShareGallery(
            complete = {
                shareArrayGallery = it
                for (i in 0 until it.length()) {
                    array.put(it.get(i))
                }
                finish.finishGallery = true
                if (finish.finishFolder && finish.finishGallery) {
                    resultToExplorerItem(array, fragmentCallback)
                }
            },
            failure = {
                finish.finishGallery = true
                if (finish.finishFolder && finish.finishGallery) {
                    resultToExplorerItem(array, fragmentCallback)
                }
            }
        )

    }

    /**
     * Scans folder entries first, then gallery entries; each match overwrites inviteId, so the
     * last match wins and a gallery match replaces a folder match. An entry matches when its share
     * id equals id and the user's firstname field equals email. Returns an empty string when
     * nothing matches or both arrays are null.
     */
    fun getInviteId(id: String, email: String): String {
        var inviteId = ""
        if (shareArray != null) {
            for (i in 0 until shareArray!!.length()) {
                val json = shareArray!!.getJSONObject(i)
                if (json.has("folder")) {
                    val share = json.getJSONObject("share")
                    val user = json.getJSONObject("user")
                    if (share.getString("id") == id && user.getString("firstname") == email) {
                        inviteId = json.getJSONObject("user").getString("inviteId")
                    }
                }
            }
        }
        if (shareArrayGallery != null) {
            for (i in 0 until shareArrayGallery!!.length()) {
                val json = shareArrayGallery!!.getJSONObject(i)
                if (json.has("gallery")) {
                    val share = json.getJSONObject("share")
                    val user = json.getJSONObject("user")
                    if (share.getString("id") == id && user.getString("firstname") == email) {
                        inviteId = json.getJSONObject("user").getString("inviteId")
                    }
                }
            }
        }
        return inviteId
    }

    private fun resultToExplorerItem(jsonItems: JSONArray, fragmentCallback: () -> Unit) {
        // Group the result by folder and add one item per group

        allShareFilteredByGroup = AllShareHelper.analyse(jsonItems)
        // analyse only creates a list when it adds an entry, so v[0] always exists. The item takes
        // its name, type, share id, email and galleryId from that first entry and the map key as
        // its id, so folder 42 shared with three users gives one item with id "42".
        allShareFilteredByGroup.forEach { (k, v) ->
            items.add(
                SharedUserItem(
                    R.drawable.ic_folder_black_24dp,
                    v[0].name,
                    k.toString(),
                    v[0].type,
                    v[0].isGroup,
                    v[0].shareId,
                    v[0].email,
                    v[0].galleryId
                )
            )
        }

        // The callback runs only after the sorted list is set, so the fragment reads the new
        // shareItems; setting value requires the main thread.
        setShareItems(Arrays.sortList(items))
        fragmentCallback()

    }


}
