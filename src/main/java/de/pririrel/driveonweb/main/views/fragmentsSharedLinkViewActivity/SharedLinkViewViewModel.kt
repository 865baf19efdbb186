/*
 * Holds the state for viewing a public shared link, whether a folder, a gallery, a single-file
 * link or a drop point. Every request method first stores the public ID, which getParentId then
 * reports to the base class. Folder and gallery responses go to refreshServerItems. Link info is
 * turned into one ExplorerItem and passed to the caller. Drop-point items build up in a local list
 * that is pushed to LiveData after each addition.
 */
package de.pririrel.driveonweb.main.views.fragmentsSharedLinkViewActivity

import android.app.Application

import androidx.lifecycle.MutableLiveData

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.BaseViewModel
import de.pririrel.driveonweb.main.models.explorer.ExplorerItem
import de.pririrel.driveonweb.services.dow.operation_services.dowDoc.PublicFolderService
import de.pririrel.driveonweb.services.dow.operation_services.dowDoc.PublicGalleryService

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

open class SharedLinkViewViewModel(application: Application, callback: BaseViewModel.BaseViewModelCallback) : BaseViewModel(application, callback), CoroutineScope {
    /**
     * Stays empty until one of the request methods is called.
     */
    private var publicID: String = ""
    private var allItems = MutableLiveData<List<BaseItem>>()
    var droppointList = arrayListOf<BaseItem>()
    var droppointItems = MutableLiveData<List<BaseItem>>()
    private val parentJob: CompletableJob = Job()
    /**
     * Coroutines started in this scope run on the main thread and are children of parentJob, so
     * cancelling that job cancels all of them.
     */
    override val coroutineContext: CoroutineContext
        get() = parentJob + Dispatchers.Main

    fun requestPublishFolder(publicID: String, failure: (String) -> Unit)
    {
        this.publicID = publicID

        PublicFolderService.getPublish(publicID, { serverResponse -> refreshServerItems(serverResponse) }) { error -> failure(error) }
    }

    fun requestPublishGallery(publicID: String, failure: (String) -> Unit)
    {
        this.publicID = publicID

        PublicGalleryService.getPublish(publicID , { serverResponse -> refreshServerItems(serverResponse) }) { error -> failure(error) }
    }

    fun requestLinkInfo(publicID: String, complete: (ExplorerItem) -> Unit, failure: (String) -> Unit) {
        this.publicID = publicID
        PublicFolderService.getLinkInfo(publicID, { serverResponse ->
            val filename = serverResponse.getString("filename")
            val objectId = serverResponse.getString("objectId")
            val username = serverResponse.getString("username")
            // The item takes its name, object ID and username from the response and is typed as
            // "publicFile" with a download icon.
            val item = ExplorerItem(R.drawable.ic_file_download_black_24dp, filename, objectId, "publicFile", false, "", "", username, "")
            complete(item)
        }, failure)
    }

    fun requestDroppoint(publicID: String)
    {
        this.publicID = publicID
        // A new list replaces the old one instead of clearing it. droppointItems keeps its
        // previous value until the next requestDroppointAdd.
        droppointList = arrayListOf()
    }

    fun requestDroppointAdd(item: BaseItem)
    {
        droppointList.add(item)
        // Assigning value must happen on the main thread. The same list instance is emitted each
        // time, now one element longer.
        droppointItems.value = droppointList
    }

    fun getItems(): MutableLiveData<List<BaseItem>> {
        return allItems
    }

    fun setItems(allExplorerItems: MutableLiveData<List<BaseItem>>) {
        // Only the current value is copied, so observers already attached to allItems stay
        // attached.
        allItems.value = allExplorerItems.value
    }

    override fun getParentId(): String {
        return publicID
    }
}
