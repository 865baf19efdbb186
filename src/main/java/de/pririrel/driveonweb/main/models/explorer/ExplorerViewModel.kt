package de.pririrel.driveonweb.main.models.explorer

import android.app.Application

import androidx.lifecycle.MutableLiveData

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.BaseViewModel
import de.pririrel.driveonweb.main.models.imagePreview.ImageItem
import de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService.ExplorerService
import de.pririrel.driveonweb.services.helper.Arrays

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import org.json.JSONArray

/**
 * ViewModel of the explorer items
 *
 *@param application is important for initializing the ViewModel
 */
open class ExplorerViewModel(application: Application, callback: BaseViewModel.BaseViewModelCallbackWithFailed)
    : BaseViewModel(application, callback), CoroutineScope {

    //job: CompletableJob which represents the parent of a coroutine hierarchy
    private var parentJob: CompletableJob = Job()

    //coroutineContext: CoroutineContext is an indexed set of Elements which is referred to
    // as a context.defines the context to be used in coroutines
    override val coroutineContext: CoroutineContext
        get() = parentJob + Dispatchers.Main

    //private parent folder id
    private var parentFolderId: String = ""

    //override method from BaseViewModel
    override fun getParentId(): String {
        return parentFolderId
    }

    //defines the list of videos
    lateinit var videos: ArrayList<BaseItem>
    //defines if the activity was new navigated or not
    var navigated: Boolean = false
    //defines if the array was reversed
    var reversed: Boolean = false
    //defines the position of the selected file
    var position: Int = 0
    //id of the share, initialized later
    lateinit var shareId: String
    val items:ArrayList<BaseItem> = ArrayList()
    //live data of the ExplorerItems
    private var allExplorerItems: MutableLiveData<List<BaseItem>> = MutableLiveData()


    //OnCleared function of the ViewModelClass
    override fun onCleared() {
        // After the base cleanup, cancelling the parent job stops coroutines launched in this
        // scope along with the ViewModel.
        super.onCleared()
        //cancels the job
        parentJob.cancel()
    }

    /**
     * loading the Items first time
     *
     * @param id is the current parent folder id
     */
    fun initialLoadAllExplorerItems(id: String){
        // Fetches only when the id differs from the one last loaded, so repeated calls with the
        // same folder do not hit the server again.
        if (parentFolderId != id){
            parentFolderId = id
            refreshAllExplorerItems(id)
        }
    }

    /**
     * is called on the onResume() method to load same list
     *
     * @param id is the current parent folder id
     */
    fun onResumeLoadAllExplorerItems(id: String){
        // Unlike the initial load, this always overwrites the id and fetches again.
        parentFolderId = id
        refreshAllExplorerItems(id)
    }

    /**
     * function to reverse an array
     */
    fun reversedArray() {
        // Expects the live data to already hold a list; items and image list are both reversed so
        // they stay in the same order.
        setExplorerItems(Arrays.sortArrayReversed(getExplorerItems().value as ArrayList<BaseItem>))
        imageList = Arrays.sortImageArrayReversed(imageList)
    }

    /**
     * function for load all explorerItems from server with the help of ExplorerService
     *
     * @param id is the current parent folder id
     */
    open fun refreshAllExplorerItems(id: String){
        // Success goes through refreshServerItems; failure hands the live data and numeric folder
        // id to the failure callback.
        ExplorerService.getExplorerItems(id,
            { json -> refreshServerItems(json) },
            {
                // An empty folder id becomes "0" before toInt(), which throws on an empty string;
                // a non-numeric id would still throw there.
                if (parentFolderId.isEmpty()){
                    parentFolderId = "0"
                }
                (callback as BaseViewModel.BaseViewModelCallbackWithFailed).failed(it, allExplorerItems, parentFolderId.toInt())
            })
    }

    /**
     * getter of the ExplorerItems
     */
    fun getExplorerItems(): MutableLiveData<List<BaseItem>> {
        return allExplorerItems
    }

    /**
     * setter for the array of BaseItems which defines the setter of allExplorerItems
     */
    fun setExplorerItems(allExplorerItems: ArrayList<BaseItem>) {
        // LiveData.setValue must be called on the main thread.
        this.allExplorerItems.value = allExplorerItems
    }

    /**
     * function to set the allExplorerItems value
     *
     * @param allExplorerItems is the array with new values
     */
    fun setExplorerItemsValue(allExplorerItems: MutableLiveData<List<BaseItem>>){
        // Copies only the current value of the given live data; later changes to it are not
        // followed.
        this.allExplorerItems.value = allExplorerItems.value
    }

    /**
     * function to poll JSONArray objects as explorerItems
     *
     * @param jsResultArray is the JSONArray which comes as response from the server
     */
    fun pollJobResult(jsResultArray: JSONArray): ArrayList<BaseItem> {
        val explorerItems = ArrayList<BaseItem>()
        val numberOfItems = jsResultArray.length()
        // An empty array yields an empty list.
        for (index in 0 until numberOfItems) {
            val jsItem = jsResultArray.getJSONObject(index)
            val pathResu = jsItem.getString("path")
            // Removes JSON escape backslashes, so "a\/b.png" becomes "a/b.png"; this full path,
            // not the file name alone, is stored as the item's name.
            val path = pathResu.replace("\\", "")
            var itemType = jsItem.getString("itemType")
            // Lowercased so "File" or "FILE" still matches "file"; every other type, not only
            // "folder", takes the folder branch below.
            itemType = itemType.toLowerCase()
            val itemId = jsItem.getString("id")
            if (itemType == "file") {
                val mime = jsItem.getString("mimeType")
                // The first matching branch wins, so this order decides the icon when a MIME type
                // contains more than one keyword.
                if (mime.startsWith("image/")) {
                    // The thumbnail URL is derived from the item id only; image items keep their
                    // MIME type only through this branch.
                    val thumburlpart = "https://storage.cloudfiles.example/rest/files/" + itemId + "/thumbnail?type=mini"
                    var itemImage: Int = R.drawable.ic_image_black_24dp
                    explorerItems.add(ImageItem(itemImage, path, itemId, itemType, 0F, "", "", "", thumburlpart))

                } else if (mime.contains("document")) {
                    val itemImage: Int =
                        R.drawable.ic_insert_drive_file_blue_24dp
                    explorerItems.add(ExplorerItem(itemImage, path, itemId, itemType, false,
                        "",
                        "", "", "")
                    )
                } else if (mime.contains("zip")) {
                    val itemImage: Int = R.drawable.zip
                    explorerItems.add(ExplorerItem(itemImage, path, itemId, itemType, false,
                        "",
                        "", "", "")
                    )
                } else if (mime.startsWith("video/")) {
                    val itemImage: Int = R.drawable.ic_ondemand_video_black_24dp
                    explorerItems.add(ExplorerItem(itemImage, path, itemId, itemType, false,
                        "",
                        "", "", "")
                    )

                } else if (mime.contains("pdf")) {
                    val itemImage: Int = R.drawable.ic_picture_as_pdf_black_24dp
                    explorerItems.add(ExplorerItem(itemImage, path, itemId, itemType, false,
                        "",
                        "", "", "")
                    )


                } else if (mime.contains("audio")) {
                    val itemImage: Int = R.drawable.ic_audiotrack_black_24dp
                    explorerItems.add(ExplorerItem(itemImage, path, itemId, itemType, false,
                        "",
                        "", "", "")
                    )

                } else {
                    val itemImage: Int = R.drawable.ic_insert_drive_file_blue_24dp
                    explorerItems.add(ExplorerItem(itemImage, path, itemId, itemType, false,
                        "",
                        "", "", "")
                    )
                }

            } else {
                var isSystemFolder = false
                val itemImage = R.drawable.ic_folder_black_24dp
                // isSystemFolder is optional in the response; a missing key leaves it false.
                if (jsItem.has("isSystemFolder")) {
                    isSystemFolder = jsItem.getBoolean("isSystemFolder")
                }
                explorerItems.add(ExplorerItem(itemImage, path, itemId, itemType, isSystemFolder,
                    "", "", "", ""))
            }
        }
        return explorerItems
    }
}
