/*
 * Fetches the shares of one folder or gallery through ShareService, turns each JSON entry into a
 * SharedUserItem and publishes the sorted rows through allShareItems for a list screen.
 * refreshAllSharedItems builds the top-level list, in which entries sharing one share id collapse
 * into a single group row, while refreshAllShareGroupItems lists only the members of one share.
 * Both handlers keep the last non-empty JSON result in shareArray or shareArrayGallery, and
 * getshareId and getInviteId later search those cached arrays. A refresh therefore has to finish
 * before either lookup can find anything.
 */
package de.pririrel.driveonweb.main.models.allShareOrPublish

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.adapters.allshareFolderItems.BaseRecyclerAdapterAllShareFolder
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.share.SharedUserItem
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.dow.operation_services.roleService.ShareService
import de.pririrel.driveonweb.services.helper.Arrays
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.json.JSONArray
import kotlin.coroutines.CoroutineContext

/**
 * Doubles as a CoroutineScope, so coroutines launched from it run on the main dispatcher and end
 * with the view model.
 */
class AllShareFolderViewModel(application: Application) : AndroidViewModel(application), CoroutineScope {

    /**
     * Parent of every coroutine started in this scope; cancelling it cancels all of them together.
     */
    private val parentJob = Job()

    override val coroutineContext: CoroutineContext
        get() = parentJob + Dispatchers.Main

    override fun onCleared() {
        super.onCleared()
        // Runs when the view model is destroyed, so no child coroutine outlives the screen.
        parentJob.cancel()
    }

    /**
     * Working list that each result handler rebuilds; outside code can only read it.
     */
    var items: ArrayList<BaseItem> = ArrayList()
        private set
    /**
     * Assigned only when getshareId finds a match; reading it before any assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var shareId: String
    /**
     * Last non-empty result whose first entry has a "folder" object; shareArrayGallery holds the
     * gallery counterpart.
     */
    private var shareArray: JSONArray? = null
    private var shareArrayGallery: JSONArray? = null

    /**
     * Observed by the screen; it keeps its previous value whenever a handler skips publishing.
     */
    var allShareItems: MutableLiveData<List<BaseItem>> = MutableLiveData()


    /**
     * A type of "folder" selects the folder endpoint and any other value the gallery endpoint. On
     * success the callback runs after the rows are published; on failure it runs with the old
     * LiveData value untouched.
     */
    fun refreshAllSharedItems(id: String, type: String, fragmentCallback: () -> Unit) {
        items.clear()

        if (type == "folder") {
            ShareService.getShareFoldersForFolder(id, {
                resultToExplorerItem(it) { fragmentCallback.invoke() }
            }, {
                print("")
                fragmentCallback.invoke()
            })

        } else {
            ShareService.getShareFoldersForGallery(id, {
                resultToExplorerItem(it) { fragmentCallback.invoke() }
            }, {
                print("")
                fragmentCallback.invoke()
            })
        }

    }

    /**
     * Uses the same endpoints as refreshAllSharedItems but keeps only the entries whose share id
     * equals shareId.
     */
    fun refreshAllShareGroupItems(folderId: String, shareId: String, type: String, fragmentCallback: () -> Unit) {
        items.clear()

        if (type == "folder") {
            ShareService.getShareFoldersForFolder(folderId, {
                resultToShareGroup(shareId, it) { fragmentCallback.invoke() }
            }, { fragmentCallback.invoke() })

        } else {
            ShareService.getShareFoldersForGallery(folderId, {
                resultToShareGroup(shareId, it) { fragmentCallback.invoke() }
            }, { fragmentCallback.invoke() })
        }

    }


    val shareItems: MutableLiveData<List<BaseItem>>
        get() = allShareItems

    /**
     * Sets the value directly, which LiveData permits only on the main thread.
     */
    fun setShareItems(allSharedItems: ArrayList<BaseItem>) {
        allShareItems.value = allSharedItems
    }


    /**
     * Scans both cached arrays for entries whose folder or gallery id equals id and whose user
     * firstname equals email, then stores the share id. Later matches overwrite earlier ones, so a
     * gallery match wins over a folder match.
     */
    fun getshareId(id: String, email: String): String {

        if (shareArray != null) {
            for (i in 0 until shareArray!!.length()) {

                val shareObject = shareArray!!.getJSONObject(i)

                if (shareObject.has("folder")) {
                    val folderObject = shareObject.getJSONObject("folder")
                    val userObject = shareObject.getJSONObject("user")
                    if (folderObject.getString("id") == id) {
                        if (userObject.getString("firstname") == email) {
                            val shareObject = shareObject.getJSONObject("share")
                            shareId = shareObject.getString("id")
                        }
                    }
                }
            }
        }


        if (shareArrayGallery != null) {
            for (i in 0 until shareArrayGallery!!.length()) {

                val shareObject = shareArrayGallery!!.getJSONObject(i)

                if (shareObject.has("gallery")) {
                    val folderObject = shareObject.getJSONObject("gallery")
                    val userObject = shareObject.getJSONObject("user")
                    if (folderObject.getString("id") == id) {
                        if (userObject.getString("firstname") == email) {
                            val shareObject = shareObject.getJSONObject("share")
                            shareId = shareObject.getString("id")
                        }
                    }
                }
            }
        }

        // With no match this returns whatever an earlier call stored, or throws if nothing was
        // ever stored.
        return shareId
    }

    //for invite id user
    fun getInviteId(id: String, email: String): String {
        var inviteId = ""

        if (shareArray != null) {
            for (i in 0 until shareArray!!.length()) {

                val shareObject = shareArray!!.getJSONObject(i)

                if (shareObject.has("folder")) {
                    val shareIdObject = shareObject.getJSONObject("share")
                    val userObject = shareObject.getJSONObject("user")
                    if (shareIdObject.getString("id") == id) {
                        if (userObject.getString("firstname") == email) {
                            // Last match wins, as in getshareId.
                            inviteId = shareObject.getJSONObject("user").getString("inviteId")
                        }
                    }
                }
            }
        }

        if (shareArrayGallery != null) {
            for (i in 0 until shareArrayGallery!!.length()) {

                val shareObject = shareArrayGallery!!.getJSONObject(i)

                if (shareObject.has("gallery")) {
                    val shareIdObject = shareObject.getJSONObject("share")
                    val userObject = shareObject.getJSONObject("user")
                    if (shareIdObject.getString("id") == id) {
                        if (userObject.getString("firstname") == email) {
                            inviteId = shareObject.getJSONObject("user").getString("inviteId")
                        }
                    }
                }
            }
        }

        return inviteId
    }


    /**
     * Shows the current share items in the list of [recyclerView].
     */
    fun updateAdapter(recyclerView: RecyclerView) {
        (recyclerView.adapter as BaseRecyclerAdapterAllShareFolder).setItemsCopy(allShareItems.value ?: items)
    }

    /**
     * Each share id becomes one row. Take share ids 7, 7, 9, 7: the first 7 becomes a plain row.
     * The second 7 finds its leader not yet a group, so counterGroups becomes 1 and
     * groupNumbers[7] = 1, and the leader is renamed "Group 1", member 2. The 9 adds a new row.
     * The third 7 leaves the counter at 1 and the member count becomes 3. Only the first entry of
     * each share reaches items; the others live only in the map.
     */
    private fun resultToExplorerItem(jsonItems: JSONArray, fx: () -> Unit) {
        items = ArrayList()
        val allReadySharedItemsMap = HashMap<Int, ArrayList<SharedUserItem>>()
        var counterGroups = 0
        val groupNumbers = HashMap<Int, Int>()
        for (i in 0 until jsonItems.length()) {

            val jsonObject = jsonItems.getJSONObject(i)
            val shareObject = jsonObject.getJSONObject("share")
            // Throws NumberFormatException if a share id is not an integer.
            val groupId = shareObject.getString("id").toInt()
            var id = ""
            var name = ""
            var type = ""
            var galleryId: String? = null

            if (jsonObject.has("folder")) {
                id = jsonObject.getJSONObject("folder").getString("id")
                name = jsonObject.getJSONObject("folder").getString("name")
                type = jsonObject.getJSONObject("folder").getString("type")
            }

            // When an entry has both objects, the gallery values overwrite the folder ones. The
            // gallery's folderId becomes id and its own id becomes galleryId.
            if (jsonObject.has("gallery")) {
                id = jsonObject.getJSONObject("gallery").getString("folderId")
                galleryId = jsonObject.getJSONObject("gallery").getString("id")
                name = jsonObject.getJSONObject("gallery").getString("name")
                type = jsonObject.getJSONObject("gallery").getString("type")
            }


            val invitor = jsonObject.getString("invitor")
            val email = jsonObject.getJSONObject("user").getString("firstname")

            val application = DowApplication.applicationContext()
            val item = SharedUserItem(
                    R.drawable.ic_folder_black_24dp,
                    "${name} ${application.getString(R.string.to)} ${email}\n ${application.getString(R.string.from)} ${invitor}",
                    id,
                    type,
                    false,
                    "$groupId",
                    "$email",
                    galleryId
            )


            //when share item id is already in list (group)
            if (allReadySharedItemsMap.containsKey(groupId)) {
                // Marks the later member as part of a group, but only the leader row is shown in
                // the list.
                item.isGroup = true
                allReadySharedItemsMap[groupId]!!.add(item)
                var usersArray = allReadySharedItemsMap[groupId]!!

                //get group counter
                val sharedUserObject = usersArray[0]
                // A leader that is not yet a group means this is the share's second member, so it
                // is the moment to hand out the next group number.
                if (!sharedUserObject.isGroup) {
                    counterGroups++
                    groupNumbers[groupId] = counterGroups
                }
                sharedUserObject.isGroup = true
                sharedUserObject.image = R.drawable.ic_folder_shared_black_24dp
                // The header text takes name and invitor from the newest member, and the member
                // count equals the size of the list.
                sharedUserObject.name = "${application.getString(R.string.group)} ${groupNumbers[groupId]}: $name\n${application.getString(R.string.member)} ${usersArray.size}\n${application.getString(R.string.from)} $invitor"

            } else {
                allReadySharedItemsMap[groupId] = arrayListOf(item)
                items.add(item)
            }
        }

        // Only the first entry decides which cache is replaced, and an empty result leaves both
        // caches as they were.
        if (jsonItems.length() != 0) {
            if (jsonItems.getJSONObject(0).has("folder")) {
                this.shareArray = jsonItems
            } else {
                this.shareArrayGallery = jsonItems
            }
        }


        // Publishes before the callback, so the fragment sees the new rows once it is called back.
        setShareItems(Arrays.sortList(items))

        fx.invoke()
    }


    /**
     * Unlike the top-level list, these rows use fixed English text rather than string resources,
     * and gallery rows get the collections icon.
     */
    private fun resultToShareGroup(shareId: String, shareGroupArray: JSONArray, fx: () -> Unit) {
        items.clear()

        for (i in 0 until shareGroupArray.length()) {
            val jsonObject = shareGroupArray.getJSONObject(i)

            // Entries without a "share" object are skipped instead of failing.
            if (jsonObject.has("share")) {
                val shareObject = jsonObject.getJSONObject("share")
                val groupId = shareObject.getString("id")

                if (groupId == shareId) {

                    if (jsonObject.has("folder")) {
                        val folderObject = jsonObject.getJSONObject("folder")
                        val id = folderObject.getString("id")
                        val name = folderObject.getString("name")
                        val userObject = jsonObject.getJSONObject("user")
                        val email = userObject.getString("firstname")
                        val invitor = jsonObject.getString("invitor")
                        val type = folderObject.getString("type")
                        items.add(SharedUserItem(
                                R.drawable.ic_folder_black_24dp,
                                "$name to $email\nFrom $invitor",
                                id,
                                type,
                                false,
                                shareId,
                                email,
                                null))

                    } else {
                        // Every entry without a folder object is read as a gallery; if the gallery
                        // object is missing too, getJSONObject throws JSONException.
                        val folderObject = jsonObject.getJSONObject("gallery")
                        val id = folderObject.getString("folderId")
                        val galleryId = folderObject.getString("id")
                        val name = folderObject.getString("name")
                        val userObject = jsonObject.getJSONObject("user")
                        val email = userObject.getString("firstname")
                        val invitor = jsonObject.getString("invitor")
                        val type = folderObject.getString("type")
                        items.add(SharedUserItem(
                                R.drawable.ic_collections_black_24dp,
                                "$name to $email\nFrom $invitor",
                                id,
                                type,
                                false,
                                shareId,
                                email,
                                galleryId))

                    }
                }
            }
        }

        // The caches are updated even when no entry matched shareId.
        if (shareGroupArray.length() != 0) {
            if (shareGroupArray.getJSONObject(0).has("folder")) {
                this.shareArray = shareGroupArray
            } else {
                this.shareArrayGallery = shareGroupArray
            }
        }


        // With no matching entry, items stays empty but LiveData keeps its previous rows.
        if (items.size != 0) {
            setShareItems(Arrays.sortList(items))
        }

        // Runs whether or not anything was published.
        fx.invoke()
    }


}
