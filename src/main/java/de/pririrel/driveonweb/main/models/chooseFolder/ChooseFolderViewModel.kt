/*
 * Loads the folders inside one folder through ExplorerService and splits them into two observable
 * lists for a folder picker. Each load replaces the backing lists. The result callback keeps only
 * non-system folders and puts a folder into selItems when its id matches one of the caller's
 * items, or into items otherwise. Both lists are sorted and published before the fragment callback
 * runs, and a failed request sends the activity back to main. The coroutine scope runs on the main
 * dispatcher and is cancelled together with the view model.
 */
package de.pririrel.driveonweb.main.models.chooseFolder

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.explorer.ExplorerItem
import de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService.ExplorerService
import de.pririrel.driveonweb.services.dow.validator_service.OnActivityResultService
import de.pririrel.driveonweb.services.helper.Arrays

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import org.json.JSONArray

import kotlin.coroutines.CoroutineContext

class ChooseFolderViewModel(application: Application) : AndroidViewModel(application), CoroutineScope {
    /**
     * The getter runs on each access, so parentJob, declared below, is already set whenever a
     * coroutine is launched.
     */
    override val coroutineContext: CoroutineContext
        get() = parentJob + Dispatchers.Main

    private val parentJob = Job()
    /**
     * Holds the last id passed to initialLoadAllExplorerItems; refreshAllExplorerItems does not
     * update it.
     */
    private var folderId: String = ""
    private var items: ArrayList<BaseItem> = ArrayList()
    private var selItems: ArrayList<BaseItem> = ArrayList()
    val allExplorerItems = MutableLiveData<List<Any>>()
    val containingItems = MutableLiveData<List<Any>>()

    override fun onCleared() {
        super.onCleared()
        parentJob.cancel()
    }

    fun initialLoadAllExplorerItems(id: String, items: ArrayList<BaseItem>, fragmentCallback: () -> Unit) {
        // Repeated calls with the same id skip the request, while refreshAllExplorerItems always
        // reloads.
        if (this.folderId != id) {
            this.folderId = id
            refreshAllExplorerItems(id, items, fragmentCallback)
        }
    }

    fun refreshAllExplorerItems(id: String, items: ArrayList<BaseItem>, fragmentCallback: () -> Unit) {
        // Starts fresh lists so that results from an earlier load are not appended to.
        this.items = ArrayList()
        this.selItems = ArrayList()
        ExplorerService.getExplorerItems(id, { result: JSONArray -> resultToExplorerItem(result, items, fragmentCallback) }, {
                OnActivityResultService.activity.onBackpressedToMain()
            })
    }

    fun getselItems(): ArrayList<BaseItem> {
        return selItems
    }

    // Folders already contained in the given items are collected separately from the selectable ones
    private fun resultToExplorerItem(result: JSONArray, items: ArrayList<BaseItem>, fragmentCallback: () -> Unit) {
        val length = result.length()
        for(i in 0 until length) {
            val resultItem = result.getJSONObject(i)
            val name = resultItem.getString("name")
            val id = resultItem.getString("id")
            val type = resultItem.getString("type")

            // Here items is the parameter, not the field. If the caller's items hold id "a" and
            // the result has folders "a" and "b", then "b" goes to this.items and "a" goes to
            // selItems.
            if(items.none { it.id == id }) {
                if (type == "folder") {
                    // A missing isSystemFolder key counts as false. System folders are left out of
                    // both lists, and entries that are not folders are skipped.
                    val isSystemFolder = if (resultItem.has("isSystemFolder")) {
                        resultItem.getBoolean("isSystemFolder")
                    } else false

                    if (!isSystemFolder) this.items.add(ExplorerItem(R.drawable.ic_folder_black_24dp, name, id, type, isSystemFolder, "", "", "", ""))
                }
            } else {
                if (type == "folder") {
                    val isSystemFolder = if (resultItem.has("isSystemFolder")) {
                        resultItem.getBoolean("isSystemFolder")
                    } else false

                    if (!isSystemFolder) this.selItems.add(ExplorerItem(R.drawable.ic_folder_black_24dp, name, id, type, isSystemFolder, "", "", "", ""))
                }
            }
        }

        // Both LiveData values are set before fragmentCallback runs, so the callback can read the
        // sorted lists.
        this.containingItems.value = Arrays.sortList(selItems)
        this.allExplorerItems.value = Arrays.sortList(this.items)
        fragmentCallback()
    }
}
