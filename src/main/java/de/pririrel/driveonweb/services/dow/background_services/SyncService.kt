/*
 * Uploads the device's photos and videos to cloud sync folders. synchronizeFolders registers this
 * object as the database callback and asks for all sync items, and the database answers through
 * listOfSyncFolder with the folders and the already uploaded files, keyed by content URI. For each
 * folder, every local path gets a new thread that runs startUploadThread. That method loads the
 * matching MediaStore rows, and forEachFile then uploads, one at a time through suspendable and
 * upload, the files that are new or newer than their record. Cancellation is shared state: the
 * CLOUDSYNC_CANCELED entry in HttpRequest.canceledRequestSet and folder ids in
 * HttpRequest.cancelCloudSync. init must run before any upload thread starts.
 */
package de.pririrel.driveonweb.services.dow.background_services

import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore
import android.util.Log

import de.pririrel.driveonweb.main.models.cloudSettings.SyncFileItem
import de.pririrel.driveonweb.main.models.cloudSettings.SyncFolderItem
import de.pririrel.driveonweb.main.views.activities.BaseActivity
import de.pririrel.driveonweb.main.views.activities.MainActivity
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.database.DatabaseManager
import de.pririrel.driveonweb.services.database.SharedPreferencesService
import de.pririrel.driveonweb.services.dow.operation_services.DowServerCommunicationService
import de.pririrel.driveonweb.services.dow.operation_services.HttpRequest
import de.pririrel.driveonweb.services.dow.operation_services.crudOperation.upload.HttpUploadRequest
import de.pririrel.driveonweb.utils.CLOUDSYNC_CANCELED
import de.pririrel.driveonweb.utils.ErrorHandling

import java.util.HashMap
import java.util.concurrent.CancellationException

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.suspendCancellableCoroutine

import org.json.JSONObject

object SyncService : DatabaseManager.DatabaseCallbacks {

    private var currentbytes: Long = 0

    /**
     * Set by init and read by startUploadThread; reading it before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var fileObserverService: DOWJobService

    fun init(fileObserverService: DOWJobService) {
        this.fileObserverService = fileObserverService
    }

    /**
     * Returns at once; the sync items arrive later through listOfSyncFolder. When databaseManager
     * is null nothing is requested, but the button is still animated.
     */
    fun synchronizeFolders() {
        val databaseInstance = DatabaseManager.databaseManager
        databaseInstance?.updateCallbackListener(this)
        if (databaseInstance != null) {
            databaseInstance.getAllSyncItems()
        }
        animateButton(true)
    }

    /**
     * Common fields that forEachFile and upload read; getImages and getVideos fill modified and
     * created in milliseconds, so they compare directly with SyncFileItem.lastModified.
     */
    abstract class Media(
        open var uri: Uri,
        open var name: String,
        open var size: Int,
        open var modified: Long,
        open var created: Long
    )

    /**
     * getVideos never reads a duration column and always passes 0 here.
     */
    data class Videos(
        override var uri: Uri,
        override var name: String,
        val duration: Int,
        override var size: Int,
        override var modified: Long,
        override var created: Long
    ) : Media(uri, name, size, modified, created)

    data class Images(
        override var uri: Uri,
        override var name: String,
        override var size: Int,
        override var modified: Long,
        override var created: Long
    ) : Media(uri, name, size, modified, created)

    /**
     * Callback from DatabaseManager; allSyncFiles is keyed by the content-URI string that
     * addImageUploaded stores. With no folders it returns without touching the button.
     */
    override fun listOfSyncFolder(
        allSyncFolders: HashMap<String, SyncFolderItem>,
        allSyncFiles: HashMap<String, SyncFileItem>
    ) {
        runBlocking {
            if (!allSyncFolders.any()) {
                return@runBlocking
            }

            // The callback runs once per local path, when that path's upload thread has worked
            // through its files.
            forEachCloudFolder(allSyncFolders, allSyncFiles) {
                animateButton(false)
            }
        }
    }

    private suspend fun forEachCloudFolder(
        allSyncFolders: HashMap<String, SyncFolderItem>,
        allSyncFiles: HashMap<String, SyncFileItem>,
        finished: () -> Unit
    ) {
        allSyncFolders.values.forEach { value ->
            val folder = value
            // forEachLocalFolder starts plain threads rather than child coroutines, so this scope
            // has nothing to wait for and the loop moves on to the next folder immediately.
            supervisorScope {
                forEachLocalFolder(folder, allSyncFiles) {
                    finished()
                }
            }
        }
    }

    private suspend fun forEachLocalFolder(
        cloudFolder: SyncFolderItem,
        allSyncFiles: HashMap<String, SyncFileItem>,
        finished: () -> Unit
    ) {
        // Clears the global cancel flag before this folder's paths start, so an earlier cancel
        // does not block a new run; ids in cancelCloudSync are left untouched here.
        HttpRequest.canceledRequestSet.remove(CLOUDSYNC_CANCELED)
        cloudFolder.localPaths.forEach { path ->
            supervisorScope {
                // Each local path is uploaded on its own thread
                Thread {
                    // Bridges into the suspending startUploadThread and keeps this thread busy
                    // until every file of the path has been handled.
                    runBlocking {
                        startUploadThread(cloudFolder, path.localPath, allSyncFiles) {
                            finished()
                        }
                    }
                }.start()
            }
        }
    }

    /**
     * A path that matches neither media collection, or whose photo or video setting is off,
     * uploads nothing but still reaches animateButton(false) and finished.
     */
    suspend fun startUploadThread(
        syncFolder: SyncFolderItem,
        localPath: String,
        allSyncFiles: HashMap<String, SyncFileItem>,
        finished: () -> Unit
    ) {
        fileObserverService.updatesReceiver()
        animateButton(true)
        // Each local path is a media-store address: the images one sends the photos, the videos
        // one the videos.
        if (SharedPreferencesService.getPhotoSync() && localPath == MediaStore.Images.Media.getContentUri("external").toString()) {
            val loadedMedia = getImages()
            forEachFile(loadedMedia, syncFolder, allSyncFiles)
        }

        if (SharedPreferencesService.getVideoSync() && localPath == MediaStore.Video.Media.getContentUri("external").toString()) {
            val loadedMedia = getVideos()
            forEachFile(loadedMedia, syncFolder, allSyncFiles)
        }
        animateButton(false)
        finished()
    }

    /**
     * The cast throws when BaseActivity.instance is some other activity; the exception is
     * swallowed, so the button is then simply not animated.
     */
    fun animateButton(show: Boolean) {
        try {
            val mainActivity = BaseActivity.instance as MainActivity?
            mainActivity?.userInterface?.animateButton(show)
        } catch (_: Exception) {
        }
    }

    /**
     * Works through the list in order and waits for each upload before starting the next.
     */
    private suspend fun forEachFile(
        mediaList: List<Media>,
        syncFolder: SyncFolderItem,
        allSyncFiles: HashMap<String, SyncFileItem>
    ) {
        mediaList.forEach { fileInfos ->
            val item = allSyncFiles[fileInfos.uri.toString()]
            // This return leaves forEachFile entirely, not just the lambda, so all remaining files
            // of the list are skipped.
            if(HttpRequest.canceledRequestSet.contains(CLOUDSYNC_CANCELED) || HttpRequest.cancelCloudSync.contains(syncFolder.syncFolderId)){
                print("ForEachCancel")
                return
            }
            // Only new files or files changed since the last upload are sent
            if (DowServerCommunicationService.cloudSyncUploadAllowed()
                && (item == null || fileInfos.modified > item.lastModified)
            ) {
                // Example: a record with lastModified 5000 skips a file whose modified is 5000 and
                // uploads one with 6000. When cloudSyncUploadAllowed is false only this file is
                // skipped, and the loop goes on.
                try {
                    // suspendable throws CancellationException once a cancel flag is seen;
                    // catching it lets the loop reach the cancel check above, which then returns.
                    suspendable(syncFolder, fileInfos)
                } catch (_: CancellationException) {}
            }
        }
    }

    /**
     * Wraps the callback-based upload as a suspend call. It resumes with true whenever upload
     * completes without a cancel flag set, including after failed HTTP statuses; it cancels the
     * continuation when a flag is set.
     */
    suspend fun suspendable(syncFolder: SyncFolderItem, media: Media): Boolean {
        var pause = false
        return suspendCancellableCoroutine { cont ->
            upload(syncFolder, media) {
                if (pause || HttpRequest.canceledRequestSet.contains(CLOUDSYNC_CANCELED) || HttpRequest.cancelCloudSync.contains(syncFolder.syncFolderId)) {
                    pause = true
                    cont.cancel()
                } else {
                    cont.resume(true) {}
                }
            }
        }
    }

    /**
     * Synchronized on the SyncService object, so calls from the parallel path threads, and
     * addImageUploaded, never run their bodies at the same time.
     */
    @Synchronized
    fun upload(syncFolder: SyncFolderItem, it: Media, complete: () -> Unit) {
        animateButton(true)
        val url =
            "https://storage.example/rest/folders/" + syncFolder.syncFolderId + "/files"

        // complete is still called without sending a request, so suspendable sees the same flag
        // and cancels.
        if (HttpRequest.canceledRequestSet.contains(CLOUDSYNC_CANCELED) || HttpRequest.cancelCloudSync.contains(syncFolder.syncFolderId)) {
            print("uploadCancel")
            complete()
            return
        }
        HttpUploadRequest.uploadFileToServer(
            true,
            it.uri,
            it.name,
            url,
            syncFolder.syncFolderId,
            null,
            { result: Any?, statusCode: Int? ->
                if (statusCode != null && statusCode in 200..299) {
                    if (result is JSONObject) {
                        val jResult = result
                        Log.e("Upload", jResult.toString(3))
                        addImageUploaded(
                            syncFolder,
                            it.uri.toString(),
                            jResult.getInt("id"),
                            it.created
                        )
                    } else if (result is Exception) {
                        ErrorHandling.handleError(statusCode) {
                            HttpRequest.canceledRequestSet.add(CLOUDSYNC_CANCELED)
                        }
                    }
                } else {
                    if (statusCode is Int) {
                        val resultCode = statusCode
                        ErrorHandling.handleError(resultCode) {
                            HttpRequest.canceledRequestSet.add(CLOUDSYNC_CANCELED)
                        }
                    }
                }
                // Reached in every branch, so the waiting suspendable always resumes or cancels.
                complete()
            }
        ) { }
    }

    /**
     * The record is keyed by the folder's indexID and the URI string, which is what forEachFile
     * later looks up. A swallowed exception leaves the file unrecorded, so it is offered again on
     * the next run.
     */
    @Synchronized
    private fun addImageUploaded(
        syncFolder: SyncFolderItem,
        filePath: String,
        dowId: Int,
        createdDate: Long
    ) {
        try {
            Log.d("UPLOADED", filePath)
            val databaseInstance = DatabaseManager.databaseManager
            databaseInstance?.updateFile(syncFolder.indexID, filePath, dowId, createdDate)
        } catch (_: Exception) {
        }
    }


    /**
     * Reads the whole external video collection sorted by display name; a SecurityException, for
     * example without read permission, yields an empty list and so no uploads.
     */
    private fun getVideos(): List<Media> {
        val response: MutableList<Media> = mutableListOf()
        try {
            val projection = arrayOf(
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.VideoColumns.SIZE,
                MediaStore.Files.FileColumns.DATE_MODIFIED,
                MediaStore.Files.FileColumns.DATE_ADDED
            )
            val sortOrder = "${MediaStore.Video.Media.DISPLAY_NAME} ASC"

            val query = DowApplication.applicationContext().contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                sortOrder
            ) ?: return mutableListOf()

            query.use { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
                val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.SIZE)
                val dateModifiedColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED)
                val dateAddedColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED)

                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idColumn)

                    // Concatenating with "" turns a null display name into the text "null", which
                    // the check below uses to skip the row.
                    val name = "" + cursor.getString(nameColumn)
                    if (name == "null") {
                        continue
                    }
                    val size = cursor.getInt(sizeColumn)
                    val modified = cursor.getLong(dateModifiedColumn)
                    // MediaStore stores these dates in seconds; multiplying gives milliseconds,
                    // for example 1,600,000,000 becomes 1,600,000,000,000.
                    val added = cursor.getLong(dateAddedColumn) * 1000

                    // The per-item content URI is both the upload source and the key into
                    // allSyncFiles.
                    val contentUri: Uri = ContentUris.withAppendedId(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        id
                    )
                    response.add(Videos(contentUri, name, 0, size, modified * 1000, added))
                }
            }
            return response
        } catch (e: SecurityException) {
            return mutableListOf()
        }
    }

    /**
     * Same steps as getVideos, applied to the external images collection and producing Images
     * entries.
     */
    private fun getImages(): List<Media> {
        val response: MutableList<Media> = mutableListOf()
        try {
            val projection = arrayOf(
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.ImageColumns.SIZE,
                MediaStore.Files.FileColumns.DATE_MODIFIED,
                MediaStore.Files.FileColumns.DATE_ADDED
            )
            val sortOrder = "${MediaStore.Images.Media.DISPLAY_NAME} ASC"

            val query = DowApplication.applicationContext().contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                sortOrder
            ) ?: return mutableListOf()

            query.use { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
                val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.SIZE)
                val dateModifiedColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED)
                val dateAddedColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED)

                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idColumn)

                    val name = "" + cursor.getString(nameColumn)
                    if (name == "null") {
                        continue
                    }
                    val size = cursor.getInt(sizeColumn)
                    val modified = cursor.getLong(dateModifiedColumn)
                    val added = cursor.getLong(dateAddedColumn) * 1000

                    val contentUri: Uri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        id
                    )
                    // The modified time is converted to milliseconds only here, matching the
                    // conversion of added above.
                    response.add(Images(contentUri, name, size, modified * 1000, added))
                }
            }
            return response
        } catch (e: SecurityException) {
            return mutableListOf()
        }
    }
}
