/*
 * Holds the lists for trashed items and reloads them through TrashService. refreshAllTrashItems
 * empties the local list and the allTrashItems LiveData, then passes the service's result to
 * refreshServerItems from BaseViewModel. A failed request leaves both lists empty. Coroutines in
 * this scope run on the main thread and stop when the view model is cleared.
 */
package de.pririrel.driveonweb.main.models.trash

import android.app.Application

import androidx.lifecycle.MutableLiveData

import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.BaseViewModel
import de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService.TrashService

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

class TrashViewModel(application: Application, callback: BaseViewModel.BaseViewModelCallback) :  BaseViewModel(application, callback), CoroutineScope {

    val items = ArrayList<BaseItem>()

    /**
     * lateinit: reading it before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var shareId: String


    private val parentJob = Job()
    override val coroutineContext: CoroutineContext
        get() = parentJob + Dispatchers.Main


    override fun getParentId(): String = ""

    //###### LISTS
    private val allExplorerItems: MutableLiveData<List<BaseItem>> = MutableLiveData()
    fun getExplorerItems(): MutableLiveData<List<BaseItem>> = allExplorerItems

    var allTrashItems: MutableLiveData<List<BaseItem>> = MutableLiveData()
    fun getTrashItems(): MutableLiveData<List<BaseItem>> = allTrashItems
    /**
     * Copies only the current value of the given LiveData; later changes to it are not followed.
     */
    fun setTrashItemsAll(items: MutableLiveData<List<BaseItem>>) { allTrashItems.value = items.value }




    fun refreshAllTrashItems() {

        items.clear()
        // Assigning value directly requires the main thread, and clears what observers show until
        // the service responds.
        allTrashItems.value = ArrayList()

        // errors from the service are ignored
        TrashService.getAllTrashItems(
            { refreshServerItems(it) },
            {  })

    }




    override fun onCleared() {
        super.onCleared()
        parentJob.cancel()
    }


}
