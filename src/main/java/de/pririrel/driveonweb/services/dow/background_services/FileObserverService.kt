/*
 * Watches the media locations of every configured sync folder and uploads new or changed images
 * and videos to them. onStartCommand either keeps the service running, registering one
 * ContentObserver over all folder paths through updatesReceiver and initUri, or stops it. Each
 * change notification for a non-empty, non-pending file goes to synchronizedUpload, which uses
 * urisInProgress under the service's monitor so that only one upload per path runs at a time, and
 * builds the item from the MediaStore row via getUploadItemForUploadIfItISAllowed. onDestroy
 * unregisters the observer and, unless the stop was deliberate, broadcasts to Restarter.
 */
package de.pririrel.driveonweb.services.dow.background_services

import android.app.Service
import android.content.Intent
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.IBinder
import android.provider.MediaStore
import androidx.documentfile.provider.DocumentFile
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.cloudSettings.SyncFileItem
import de.pririrel.driveonweb.main.models.cloudSettings.SyncFolderItem
import de.pririrel.driveonweb.main.views.activities.BaseActivity
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.database.DatabaseManager
import de.pririrel.driveonweb.services.database.SharedPreferencesService
import de.pririrel.driveonweb.services.dow.operation_services.DowServerCommunicationService
import de.pririrel.driveonweb.services.dow.operation_services.HttpRequest
import de.pririrel.driveonweb.services.helper.Helper
import java.util.HashSet

class FileObserverService : Service() {

    var observer: ContentObserver? = null
    private var stopped: Boolean = false
    /**
     * Encoded paths of uris that are being uploaded or are still in their post-upload hold; it is
     * read and written only while holding this service's lock.
     */
    private val urisInProgress = HashSet<String>()

    override fun onCreate() {
        super.onCreate()
        stopped = false
    }

    @Synchronized
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The service runs when the start came with "buttonPressed" true or when photo or video
        // sync is enabled; a null intent, as on a sticky restart, is decided by the settings
        // alone.
        if (intent?.getBooleanExtra("buttonPressed", false) == true ||
            SharedPreferencesService.getPhotoSync() ||
            SharedPreferencesService.getVideoSync()) {
            updatesReceiver()
            SyncService.synchronizeFolders()
        } else {
            // Set before stopping so that this deliberate shutdown does not send the restart
            // broadcast from onDestroy.
            stopped = true
            stopSelf()
        }
        // START_STICKY asks the system to recreate the service after it is killed, and in that
        // case the intent is null.
        return START_STICKY
    }

    override fun onBind(arg0: Intent?): IBinder? {
        return null
    }

    @Synchronized
    override fun onDestroy() {
        super.onDestroy()
        // The observer goes with the service; a restart registers a new one.
        if (observer != null) {
            DowApplication.applicationContext().contentResolver.unregisterContentObserver(observer!!)
        }
        // stopped is false for any destroy the service did not request itself, so those cases send
        // the restart broadcast.
        if (!stopped) {
            val broadcastIntent = Intent()
            broadcastIntent.action = "restartservice"
            broadcastIntent.setClass(this, Restarter::class.java)
            this.sendBroadcast(broadcastIntent)
        }
    }

    @Synchronized
    fun updatesReceiver() {
        // Unregistering the previous observer first keeps repeated start commands from leaving
        // several observers registered at once.
        if (observer != null) {
            DowApplication.applicationContext().contentResolver.unregisterContentObserver(observer!!)
        }
        // With a null handler, onChange is called on a binder thread instead of being posted to a
        // looper.
        observer = object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                val fromURI = DocumentFile.fromSingleUri(DowApplication.applicationContext(), uri!!)
                val length = fromURI?.length()
                // length is null when no DocumentFile could be built, and a zero length is skipped
                // as well, so neither case reaches the upload.
                if (length != null && length > 0L) {
                    // Helper.isPending answers through a callback, and only entries it reports as
                    // not pending are uploaded.
                    Helper.isPending(uri) { isPending ->
                        if (!isPending) {
                            synchronizedUpload(uri)
                        }
                    }
                }
                super.onChange(selfChange, uri)
            }
        }
        observer?.let {
            initUri(it)
        }
    }

    @Synchronized
    fun synchronizedUpload(uri: Uri) {
        // The encoded path is the key that drops repeated notifications for the same file while it
        // is queued, uploading or in its hold.
        if (!urisInProgress.contains(uri.encodedPath!!)) {
            urisInProgress.add(uri.encodedPath!!)
            var started = false
            // The item is looked up again for each sync folder and uploaded to that folder on its
            // own thread, so with two folders one change can start two uploads.
            DatabaseManager.databaseManager?.getAllSyncFolders()?.forEach { map: Map.Entry<String, SyncFolderItem> ->
                val syncedFolder = map.value
                try {
                    val mediaToUpload: SyncService.Media? = getUploadItemForUploadIfItISAllowed(uri)
                    mediaToUpload?.let {
                        started = true
                        HttpRequest.canceledRequestSet.remove(uri.toString())
                        // The upload leaves the caller's thread, which holds the service lock, and
                        // the lambda runs when SyncService.upload invokes it.
                        Thread{
                            SyncService.upload(syncedFolder, mediaToUpload) {
                                SyncService.animateButton(false)
                                val instance = BaseActivity.instance
                                if (instance != null) {
                                    instance.finished(
                                        DowApplication.applicationContext()
                                            .getString(R.string.cloudsync_upload_succeeded),
                                        DowApplication.applicationContext()
                                            .getString(R.string.notification_content, mediaToUpload.name),
                                        uri,
                                        syncedFolder.id,
                                        mediaToUpload.name
                                    )
                                }
                                // keep the uri blocked for a while after the upload
                                Thread{
                                    // After 10000 ms the path is released, so later changes to the
                                    // same file can upload again; the removal takes the service
                                    // lock because HashSet is not thread-safe.
                                    Thread.sleep(10000L)
                                    synchronized(this@FileObserverService) {
                                        urisInProgress.remove(uri.encodedPath!!)
                                    }
                                }.start()
                            }
                        }.start()
                    }
                } catch (ex: Exception) {
                }
            }
            // When no folder yielded an item (upload not allowed, filtered out, or an exception),
            // the path is released at once instead of after the hold.
            if (!started) {
                urisInProgress.remove(uri.encodedPath!!)
            }
        }
    }

    /**
     * Returns null for a null uri, when the server does not allow uploads, or when the uri matches
     * neither the external images uri with photo sync on nor the external videos uri with video
     * sync on. Files already in the local database are returned only if changed since they were
     * stored.
     */
    private fun getUploadItemForUploadIfItISAllowed(uri: Uri?): SyncService.Media? {
        var item: SyncService.Media? = null
        if (uri != null) {
            if (DowServerCommunicationService.cloudSyncUploadAllowed()) {
                //find the file in the local database
                val fileItem: SyncFileItem? = DatabaseManager.databaseManager?.getFileByPath(uri.toString())
                if (fileItem == null) {
                    //unknown file: read the media entry
                    DowApplication.applicationContext().contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                        if (uri.toString().contains(MediaStore.Images.Media.getContentUri("external").toString()) && SharedPreferencesService.getPhotoSync()) {
                            item = getImage(cursor, uri)
                        }else if (uri.toString().contains(MediaStore.Video.Media.getContentUri("external").toString()) && SharedPreferencesService.getVideoSync()) {
                            item = getVideo(cursor, uri)
                        }
                    }
                } else {
                    //known file: keep the media only if it is newer than the file in the local database
                    DowApplication.applicationContext().contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                        if (uri.toString().contains(MediaStore.Images.Media.getContentUri("external").toString()) && SharedPreferencesService.getPhotoSync()) {
                            item = getImage(cursor, uri)
                        }else if (uri.toString().contains(MediaStore.Video.Media.getContentUri("external").toString()) && SharedPreferencesService.getVideoSync()) {
                            item = getVideo(cursor, uri)
                        }

                        // The stored file is kept only if the MediaStore time is strictly newer:
                        // with a stored lastModified of 5000, modified 6000 uploads and 5000 does
                        // not.
                        if (item == null || item!!.modified <= fileItem.lastModified) {
                            item = null
                        }
                    }
                }
            }
        }
        return item
    }

    /**
     * Reads the cursor's first row. MediaStore keeps DATE_ADDED and DATE_MODIFIED in seconds, so
     * multiplying by 1000 gives milliseconds, e.g. 1600000000 becomes 1600000000000. A missing
     * column or an empty row throws, and the try in synchronizedUpload catches it.
     */
    private fun getImage(cursor: Cursor, uri: Uri): SyncService.Images {
        val displayNameColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
        val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
        val dateAddedColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED)
        val dateModifiedColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)
        cursor.moveToFirst()
        // The template yields the text "null" when the display name column is null.
        val name: String = "${cursor.getString(displayNameColumn)}"
        val size: Int = cursor.getInt(sizeColumn)
        val added: Long = cursor.getLong(dateAddedColumn) * 1000
        val modified: Long = cursor.getLong(dateModifiedColumn) * 1000
        return SyncService.Images(uri, name, size, modified, added)
    }

    /**
     * Reads the same columns and conversions as getImage but builds a Videos item.
     */
    private fun getVideo(cursor: Cursor, uri: Uri): SyncService.Videos {
        val displayNameColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
        val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
        val dateAddedColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED)
        val dateModifiedColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)
        cursor.moveToFirst()
        val name: String = "${cursor.getString(displayNameColumn)}"
        val size: Int = cursor.getInt(sizeColumn)
        val added: Long = cursor.getLong(dateAddedColumn) * 1000
        val modified: Long = cursor.getLong(dateModifiedColumn) * 1000
        return SyncService.Videos(uri, name, 0, size, modified, added)
    }

    /**
     * Registers the one observer with notifyForDescendants true on every local path of every sync
     * folder, so changes below those uris also reach onChange.
     */
    private fun initUri(observer: ContentObserver) {
        DatabaseManager.databaseManager?.getAllSyncFolders()?.forEach { syncedFolder ->
            syncedFolder.value.localPaths.forEach {
                DowApplication.applicationContext().contentResolver.registerContentObserver(Uri.parse(it.localPath), true, observer)
            }
        }
    }
}
