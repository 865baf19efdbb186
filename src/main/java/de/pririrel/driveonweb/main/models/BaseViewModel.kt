package de.pririrel.driveonweb.main.models

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.android.volley.VolleyError

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.explorer.ExplorerFileItem
import de.pririrel.driveonweb.main.models.explorer.ExplorerItem
import de.pririrel.driveonweb.main.models.favorite.FavoriteItem
import de.pririrel.driveonweb.main.models.imagePreview.ImageGalleryDetailItem
import de.pririrel.driveonweb.main.models.imagePreview.ImageGalleryItem
import de.pririrel.driveonweb.main.models.imagePreview.ImageItem
import de.pririrel.driveonweb.services.helper.Arrays

import org.json.JSONArray

/**
 * This base class of view models models are responsible to collect all necessary information
 * that needs to be show from activities and fragments.
 *
 * The view models use a callback to redirect all requested and information. These
 * implement this base view model for refreshing the views.
 *
 * @param application AndroidViewModel requires it
 * @param callback Callback from view models that required this View Model.
 */
abstract class BaseViewModel(application: Application, internal var callback: BaseViewModelCallback) : AndroidViewModel(application) {

    /**
     * Replaced with a new list on every refresh, never appended to across refreshes.
     */
    private var currentItems = ArrayList<BaseItem>()

    /**
     * Holds the images and gallery pictures of the list, for the preview's pager.
     */
    var imageList = ArrayList<ImageItem>()

    /**
     * A new LiveData instance is created on every refresh, so the callback receives the current
     * instance each time.
     */
    private var allItems = MutableLiveData<List<BaseItem>>()

    /**
     * current parent id for the qurrent instance. This is used for the upload the selected file to server
     *
     * @return the parent id in the string formar
     */
    abstract fun getParentId(): String

    /**
     * list() is called once at the end of every refreshServerItems, even when nothing was parsed.
     */
    interface BaseViewModelCallback {
        // Interface for callback
        fun list(list: MutableLiveData<List<BaseItem>>)
    }

    interface BaseViewModelCallbackWithFailed : BaseViewModelCallback {
        // Interface for callback
        fun failed(error: VolleyError, list: MutableLiveData<List<BaseItem>>, parentFolderID: Int)
    }

    /**
     * Updates the array inside the view model and will call the callback to refresh
     * the views.
     */
    private fun updateAllItems(currentItems: ArrayList<BaseItem>){
        // Both lists are re-sorted on every update; the sorted image list replaces the old one.
        imageList = Arrays.sortImage(imageList)
        val sortedData = Arrays.sortList(currentItems)
        // LiveData's value setter must run on the main thread, so refreshServerItems must be
        // called there too.
        this.allItems.value = sortedData
        callback.list(this.allItems)
    }

    /**
     * Clean all items in the view model
     */
    private fun clearItems(){
        currentItems = ArrayList<BaseItem>()
        imageList = ArrayList<ImageItem>()
        allItems = MutableLiveData()
    }

    /**
     * All items will be reloaded to the view model
     */
    fun refreshServerItems(jsonItems: JSONArray) {
        // Clearing first makes each server response replace the previous content instead of
        // merging with it.
        clearItems()
        for (i in 0 until jsonItems.length()){
            // Null entries are skipped; a non-object entry makes getJSONObject throw, which ends
            // the refresh without calling the callback.
            if(jsonItems.isNull(i)){ continue}
            var item = jsonItems.getJSONObject(i)

            // Is item gallery?
            if(item.has("gallery")){
                // The wrappers are unwrapped in the order gallery, folder, file, so an entry
                // nested as gallery → file reaches the inner file object.
                item = item.getJSONObject("gallery")
            }

            // Is item folder?
            if(item.has("folder")){
                item = item.getJSONObject("folder")
            }

            // Is item file?
            if(item.has("file")){
                item = item.getJSONObject("file")
            }

            // Size item
            var size = ""
            if(item.has("size")){
                // Values are read with getString, so numeric JSON values arrive as their string
                // form.
                size = item.getString("size")
            }

            // Used as last opened date unless the item has its own
            var modifiedDate = ""
            if(item.has("modifiedDate")){
                modifiedDate = item.getString("modifiedDate")
            }

            var createdDate = ""
            if(item.has("createdDate")){
                createdDate = item.getString("createdDate")
            }

            // Name item
            var name = ""
            if(item.has("name")){
                name = item.getString("name")
            }

            // Type item
            var type = ""
            if(item.has("type")){
                type = item.getString("type")
            }

            // ID item
            var id = ""
            if(item.has("id")){
                id = item.getString("id")
            }

            var mimeType = ""
            if(item.has("mimeType")){
                mimeType = item.getString("mimeType")
            }

            // Shortcut type
            if(item.has("shortcut")){
                // The shortcut value replaces type, so the dispatch below matches on it and not on
                // the original type.
                type = item.getString("shortcut")
            }

            // ParentFolderID
            var parentFolderID = ""
            if(item.has("folderId")){
                parentFolderID = item.getString("folderId")
            }

            // Gallery File ID
            var fileID = ""
            if(item.has("fileId")){
                fileID = item.getString("fileId")
            }

            var coverId = ""
            if(item.has("coverId")){
                coverId = item.getString("coverId")
            }

            var isSystemFolder = false
            if(item.has("isSystemFolder")){
                isSystemFolder = item.getBoolean("isSystemFolder")
            }

            // Different Sort number
            if(item.has("sortnumber")){
                val sortnumberString = item.getString("sortnumber")
                sortnumberString.toInt()
            }

            // ItemType
            var itemType = ""
            if(item.has("itemType")){
                itemType = item.getString("itemType")
            }

            if(item.has("createdDate")){
                createdDate = item.getString("createdDate")
            }

            var parentFolderPath = ""
            if(item.has("parentFolderPath")){
                parentFolderPath = item.getString("parentFolderPath")
            }

            if(item.has("addLastOpened")){
                // Read after modifiedDate, so addLastOpened wins when both keys are present.
                modifiedDate = item.getString("addLastOpened")
            }

            when {
                // Type matching is exact and case-sensitive; any unlisted type is silently
                // dropped.
                type.equals("shortcut") -> {
                    currentItems.add(FavoriteItem(R.drawable.ic_folder_black_24dp,name,id,type,parentFolderID))
                }
                type.equals("folder") -> { typeFolder(name, id, type, isSystemFolder, modifiedDate, createdDate, parentFolderPath) }
                type.equals("publicFolder") -> { typeFolder(name, id, type, isSystemFolder, modifiedDate, createdDate, parentFolderPath) }
                type.equals("file") -> { typeFile(size, mimeType, id, name, type, isSystemFolder, modifiedDate, createdDate, parentFolderPath) }
                type.equals("gallery") -> { typeGallery(coverId, name, id, parentFolderID, type) }
                type.equals("gallerypicture") -> { typeGalleryImage(name, id, type, fileID) }
                type.equals("gallerypublicpicture") -> { typeGalleryImage(name, id, type, fileID) }
                type.equals("publicFile") -> { typeFile(size, mimeType, id, name, type, isSystemFolder, modifiedDate, createdDate, parentFolderPath) }
                type.equals("trashItem") -> {
                    // Handle Trash Item
                    when {
                        // Trash entries keep the type "trashItem" and are routed by itemType,
                        // compared in lower case.
                        itemType.toLowerCase().equals("folder") -> { typeFolder(name, id, type, isSystemFolder, modifiedDate, createdDate, parentFolderPath) }
                        itemType.toLowerCase().equals("file") -> { typeFile(size, mimeType, id, name, type, isSystemFolder, modifiedDate, createdDate, parentFolderPath) }
                    }
                }
            }
        }
        // Runs even for an empty array, publishing an empty list.
        updateAllItems(currentItems)
    }

    /**
     * Folder Type item will be parsed in array
     */
    private fun typeFolder(name: String, id: String, type: String, isSystemFolder: Boolean, lastOpenedAt: String, createdDate: String, parentFolderPath: String){
        // Item is folder
        currentItems.add(ExplorerItem(R.drawable.ic_folder_black_24dp,name,id,type, isSystemFolder, lastOpenedAt, createdDate, parentFolderPath, ""))
    }

    /**
     * File Type item will be parsed in array
     */
    private fun typeFile(size: String, mimeType: String, id: String, name: String, type: String, isSystemFolder: Boolean, lastOpenedAt: String, createdDate: String, parentFolderPath: String){
        when {
            // The first match wins, e.g.
            // "application/vnd.openxmlformats-officedocument.wordprocessingml.document" gets the
            // document icon, and "application/zip" gets the zip icon.
            mimeType.contains("image") -> {
                // isSystemFolder and parentFolderPath are not passed on for images.
                typeImage(name, id, type, lastOpenedAt, createdDate, size)
            }
            mimeType.contains("document") -> {
                currentItems.add(ExplorerFileItem(R.drawable.ic_insert_drive_file_blue_24dp,name,id,type, isSystemFolder, lastOpenedAt, createdDate, parentFolderPath, size, mimeType))
            }
            mimeType.contains("zip") -> {
                currentItems.add(ExplorerFileItem(R.drawable.zip,name,id,type, isSystemFolder, lastOpenedAt, createdDate, parentFolderPath, size, mimeType))
            }
            mimeType.contains("video") -> {
                currentItems.add(ExplorerFileItem(R.drawable.ic_ondemand_video_black_24dp,name,id,type, isSystemFolder, lastOpenedAt, createdDate, parentFolderPath, size, mimeType))
            }
            mimeType.contains("pdf") -> {
                currentItems.add(ExplorerFileItem(R.drawable.ic_picture_as_pdf_black_24dp,name,id,type, isSystemFolder, lastOpenedAt, createdDate, parentFolderPath, size, mimeType))
            }
            // Unlike the other checks, this one needs the slash, so only "audio/..." matches; an
            // empty mimeType falls through to the generic icon.
            mimeType.contains("audio/") -> {
                currentItems.add(ExplorerFileItem(R.drawable.ic_audiotrack_black_24dp,name,id,type, isSystemFolder, lastOpenedAt, createdDate, parentFolderPath, size, mimeType))
            }
            else -> {
                currentItems.add(ExplorerFileItem(R.drawable.ic_insert_drive_file_blue_24dp,name,id,type, isSystemFolder, lastOpenedAt, createdDate, parentFolderPath, size, mimeType))
            }
        }

    }

    /**
     * Gallery Type item will be parsed in array
     */
    private fun typeGallery(coverId: String, name: String, id: String, folderID: String, type: String){
        val url = "https://files.host.example/rest/pictures/"+coverId+"/thumbnail?type=mini"
        // The parent folder id is passed before type, and the gallery's own id after 0f.
        currentItems.add(ImageGalleryItem(R.drawable.ic_collections_black_24dp,name,folderID,type, 0f,id,url))
    }

    /**
     * Gallery Type item will be parsed in array for adding to gallery
     */
    private fun typeGalleryImage(name: String, id: String, type: String, fileID: String){
        var folderType = "pictures/"
        if (type.equals("file")) {
            folderType = "files/"
        }
        var fullUrl = "https://files.host.example/rest/"+folderType+id+"/thumbnail?type=mini"
        // Public pictures use the public path and replace the URL built above.
        if (type.equals("gallerypublicpicture")) {
            fullUrl = "https://files.host.example/rest/public/pictures/"+id+"/thumbnail?type=mini"
        }
        // The dates and the size are left empty for gallery pictures.
        val picture = ImageGalleryDetailItem(R.drawable.ic_image_black_24dp, name, id, fileID, type,0f, "","", "",fullUrl)
        currentItems.add(picture)
        imageList.add(picture)
    }

    /**
     * Image Type item will be parsed in array
     */
    private fun typeImage(name: String, id: String, type: String, lastOpened: String, createdDate: String, size: String){
        var fullUrl = "https://files.host.example/rest/files/"+id+"/thumbnail?type=mini"
        if (type.equals("publicFile")) {
            // Public files need the public thumbnail path instead of the private one.
            fullUrl = "https://files.host.example/rest/public/files/"+id+"/thumbnail?type=mini"
        }
        currentItems.add(ImageItem(R.drawable.ic_image_black_24dp,name,id,type,0f,lastOpened, createdDate, size, fullUrl))

        // Also keep the image in the image list
        imageList.add(ImageGalleryDetailItem(R.drawable.ic_image_black_24dp, name, id, id, type,0f, lastOpened, createdDate, size, fullUrl))
    }
}
