/*
 * Loads the user's recently opened files for display. getLastOpenedFiles reads the stored entries
 * from LastOpenedService and fetches each file through FileService. It prefixes each file's name
 * with its parent folder and collects the files into one JSONArray. That array goes to
 * refreshServerItems once every request has answered. Replies arrive through callbacks in any
 * order, so each file is written at its entry's own index.
 */
package de.pririrel.driveonweb.main.models.lastOpened

import android.app.Application

import androidx.lifecycle.MutableLiveData

import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.BaseViewModel
import de.pririrel.driveonweb.services.dow.operation_services.crudOperation.FileService
import de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService.ExplorerService
import de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService.LastOpenedService
import de.pririrel.driveonweb.services.dow.validator_service.OnActivityResultService

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import org.json.JSONArray
import org.json.JSONObject

class LastOpenedViewModel (application: Application, callback: BaseViewModel.BaseViewModelCallback) : BaseViewModel(application, callback),
    CoroutineScope {

    private var parentJob = Job()
    /**
     * Coroutines launched in this scope run on the main thread, and all of them are cancelled
     * through parentJob when onCleared runs.
     */
    override val coroutineContext: CoroutineContext
        get() = parentJob + Dispatchers.Main
    override fun onCleared() {
        super.onCleared()
        parentJob.cancel()
    }
    override fun getParentId(): String {
        return ""
    }

    lateinit var shareId: String

    var items = java.util.ArrayList<BaseItem>()
        private set

    val lastOpenedItems = MutableLiveData<List<BaseItem>>()

    fun getLastOpenedFiles(){
        val lastOpen = LastOpenedService.getLastOpened()

        val all: JSONArray = JSONArray()
        var counter = 0
        val total = lastOpen.size

        // With nothing stored, no callback would ever fire, so the empty list and an empty array
        // are pushed here directly; the loop below then runs zero times.
        if(lastOpen.size == 0){
            lastOpenedItems.value = ArrayList()
            refreshServerItems(all)
        }
        for (i in 0..lastOpen.size-1) {
            // entries are stored as "<fileId>|<addLastOpened>"
            val currentElement = lastOpen.elementAt(i)
            val elementId = currentElement.substringBeforeLast("|")
            FileService.getFile(
                elementId,
                fun(file: JSONObject) {
                    val elementName: String = file.getString("name")
                    val fileHasFolder = file.has("parent")
                    // A missing, JSON null or Root parent adds no prefix. A parent named Docs with
                    // the name a.txt becomes "..Docs/a.txt", while a file in Root becomes
                    // "..a.txt".
                    val fileFolderName = if (fileHasFolder && file.get("parent")
                            .toString() != "null" && file.getJSONObject("parent").getString("name") != "Root"
                    )
                        file.getJSONObject("parent").getString("name") + "/"
                    else ""
                    val name = ".." + fileFolderName + elementName
                    val addLastOpened = currentElement.substringAfterLast("|")
                    file.put("id", file.getString("id"))
                    file.put("name", name)
                    file.put("parentFolderPath", fileFolderName)
                    file.put("addLastOpened", addLastOpened)
                    // Writing at index i keeps the stored order whatever order the replies come
                    // in; a failed entry leaves its index unfilled.
                    all.put(i, file)
                    // Counts successes and failures alike; results are pushed once counter reaches
                    // the number of entries requested.
                    counter++
                    if (total <= counter)
                        refreshServerItems(all)
                },
                fun(error: String) {
                    // remove wrong cached items
                    LastOpenedService.removeLastOpenedItem(currentElement)
                    counter++
                    if (total <= counter)
                        refreshServerItems(all)
                })
        }
    }
    /**
     * Clears the local list, then loads the folder's contents; if loading fails, the app returns
     * to the main screen.
     */
    fun refreshAllExplorerItems(id: String){
        items = java.util.ArrayList()
        ExplorerService.getExplorerItems(id, { files ->
            refreshServerItems(files)
        }, {
            OnActivityResultService.activity.onBackpressedToMain()
        })
    }
    /**
     * Starts from an empty items list, then rebuilds everything from the stored entries.
     */
    fun refreshLastOpen(){
        items = java.util.ArrayList()
        items.clear()
        getLastOpenedFiles()
    }
    /**
     * Copies the other LiveData's current value once; later changes to it are not followed.
     */
    fun setLastOpenedItemsAll(allExplorerItems: MutableLiveData<List<BaseItem>>) {
        this.lastOpenedItems.value = allExplorerItems.value
    }

}
