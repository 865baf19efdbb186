/*
 * Holds a multi-item selection over a folder listing. Folder contents come from either
 * ExplorerService or PublicFolderService and go to refreshServerItems. The selection lives in a
 * LiveData. After each change it is passed to the callback's updateSelectedView, and the view
 * model hands that call's returned list back to its own caller. The coroutine scope is cancelled
 * when the view model is cleared.
 */
package de.pririrel.driveonweb.main.models.mutliSelect

import android.app.Application

import androidx.lifecycle.MutableLiveData

import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.BaseViewModel
import de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService.ExplorerService
import de.pririrel.driveonweb.services.dow.operation_services.dowDoc.PublicFolderService
import de.pririrel.driveonweb.services.dow.validator_service.OnActivityResultService

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import org.json.JSONArray

class MultiSelectViewModel(application: Application, callback: MultiSelectViewModel.SelectedItemsInterface) : BaseViewModel(application, callback),
    CoroutineScope {

    private var parentJob = Job()
    override val coroutineContext: CoroutineContext
        get() = parentJob + Dispatchers.Main
    override fun onCleared() {
        super.onCleared()
        parentJob.cancel()
    }
    override fun getParentId(): String {
        return ""
    }

    var items = java.util.ArrayList<BaseItem>()
        private set

    private var allExplorerItems: MutableLiveData<List<BaseItem>> = MutableLiveData()
    private var selectedItems: MutableLiveData<ArrayList<BaseItem>> = MutableLiveData()

    fun refreshAllExplorerItems(id: String){
        items = java.util.ArrayList()
        ExplorerService.getExplorerItems(id, { files ->
            refreshServerItems(files)
        }, {
            OnActivityResultService.activity.onBackpressedToMain()
        })
    }

    /**
     * Loads a published folder's contents. Unlike refreshAllExplorerItems, a failure triggers no
     * navigation and leaves the list as it was.
     */
    fun refreshAllOpenFolderItems(id: String){
        items = java.util.ArrayList()
        PublicFolderService.getPublish(id, { files ->
            refreshServerItems(files)
        }, {
            print("")
        })
    }

    /**
     * Items match by id. With [A, B] selected, B with override false gives [A]. With override
     * true, B is removed and added back, giving [A, B] with B last. C gives [A, B, C]. With no
     * selection yet, the result is [item].
     */
    fun addSelectedItem(item: BaseItem, override: Boolean): ArrayList<BaseItem> {
        var actualSelectedItems = selectedItems.value
        if(actualSelectedItems != null) {
            // an already selected item is toggled off unless it is forced to stay selected
            if(!actualSelectedItems.removeIf { x -> x.id.equals(item.id) } || override)
                actualSelectedItems.add(item)
        }else {
            actualSelectedItems = arrayListOf(item)
        }
        selectedItems.value = actualSelectedItems
        return (callback as SelectedItemsInterface).updateSelectedView(actualSelectedItems)
    }
    fun setSelectedItems(items: ArrayList<BaseItem>): ArrayList<BaseItem> {
        selectedItems.value = items
        return (callback as MultiSelectViewModel.SelectedItemsInterface).updateSelectedView(selectedItems.value!!)
    }

    /**
     * selectedItems must first have been set by addSelectedItem or setSelectedItems; otherwise the
     * !! throws a NullPointerException.
     */
    fun getSelectedItems(): ArrayList<BaseItem> {
        return (callback as MultiSelectViewModel.SelectedItemsInterface).updateSelectedView(selectedItems.value!!)
    }
    fun getExplorerItems(): MutableLiveData<List<BaseItem>> {
        return allExplorerItems
    }
    fun setExplorerItems(allExplorerItems: ArrayList<BaseItem>) {
        this.allExplorerItems.value = allExplorerItems
    }
    /**
     * Copies only the current value of the given LiveData, so later changes to it are not
     * followed.
     */
    fun setExplorerItemsAll(allPublishItems: MutableLiveData<ArrayList<BaseItem>>) {
        this.allExplorerItems.value = allPublishItems.value
    }
    /**
     * Receives the full current selection and returns the list that addSelectedItem,
     * setSelectedItems and getSelectedItems pass back to their callers.
     */
    interface SelectedItemsInterface: BaseViewModel.BaseViewModelCallbackWithFailed {
        fun updateSelectedView(selectedItems: ArrayList<BaseItem>): ArrayList<BaseItem>
    }
}
