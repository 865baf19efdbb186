/*
 * Watches the sync folders for media changes and uploads new or newer images and videos to the
 * server. When photo or video sync is on, onStartJob registers one ContentObserver on every local
 * path of every sync folder, starts a folder synchronization, and returns true so the job keeps
 * running. Each change event passes through synchronizedUpload, which uses urisInProgress to block
 * duplicate uploads of the same path, and then through getUploadItemForUploadIfItISAllowed, which
 * builds an image or video item from MediaStore columns and drops it if the database already holds
 * a record that is as new or newer. Uploads run on their own threads, and after a success the path
 * stays blocked for ten seconds. onStopJob unregisters the observer and clears the blocked set.
 */
package de.pririrel.driveonweb.services.dow.background_services

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.ContentResolver
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import androidx.documentfile.provider.DocumentFile
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.database.DatabaseManager
import de.pririrel.driveonweb.services.database.SharedPreferencesService
import de.pririrel.driveonweb.services.dow.operation_services.DowServerCommunicationService
import de.pririrel.driveonweb.services.dow.operation_services.HttpRequest
import de.pririrel.driveonweb.services.helper.Helper
import de.pririrel.driveonweb.main.views.activities.BaseActivity

class DOWJobService : JobService() {
    /**
     * Replaced by updatesReceiver and unregistered by onStopJob; it stays null until the first
     * registration.
     */
    var observer: ContentObserver? = null
    private var stopped = false
    /**
     * Holds the encoded paths whose upload is queued or has just finished. Additions happen inside
     * synchronized methods, and the delayed removal locks the same service object.
     */
    val urisInProgress = HashSet<String>()

    override fun onStartJob(params: JobParameters?): Boolean {
        // SyncService is given this service before any of its other calls made here.
        SyncService.init(this@DOWJobService)
        if(SharedPreferencesService.getPhotoSync() || SharedPreferencesService.getVideoSync()) {
            updatesReceiver()
            SyncService.synchronizeFolders()
            return true
        }else{
            stopped = true
            this@DOWJobService.onStopJob(null)
        }


        // With sync disabled, returning false reports the job as finished at once.
        return false
    }

    /**
     * onStartJob also calls this directly with null params when sync is off.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        if(observer != null){
            val contentResolver: ContentResolver = DowApplication.applicationContext().getContentResolver()
            contentResolver.unregisterContentObserver(observer!!)
        }
        urisInProgress.clear()
        super.onDestroy()

        // A job stopped by the system is run again once its network constraint holds, which
        // registers the observer again.
        return true
    }

    @Synchronized
    fun updatesReceiver(){
        if(observer != null){
            val contentResolver: ContentResolver = DowApplication.applicationContext().getContentResolver()
            contentResolver.unregisterContentObserver(observer!!)
        }


        // With no Handler, onChange runs on the thread that delivers the notification, not on the
        // main thread.
        observer = object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                val currentDoc = DocumentFile.fromSingleUri(DowApplication.applicationContext(), uri!!)
                currentDoc?.let {
                    // Zero-length documents are skipped. An upload starts only when the
                    // Helper.isPending callback reports false.
                    if(currentDoc.length() > 0){
                        Helper.isPending(uri){
                            if(!it){
                                synchronizedUpload(uri)
                            }
                        }
                    }
                }

                super.onChange(selfChange, uri)
            }

        }
        initUri(observer!!)
    }

    @Synchronized
    fun synchronizedUpload(uri: Uri){
        // A second event for a path already in the set is ignored, for example a modification that
        // follows right after an insertion.
        if(!urisInProgress.contains(uri.encodedPath!!)){
            urisInProgress.add(uri.encodedPath!!)
            var started = false
            // The item does not depend on the folder, so a URI seen while two sync folders exist
            // starts two upload threads, one for each folder.
            DatabaseManager.databaseManager?.getAllSyncFolders()?.forEach { (key, value) ->
                try {
                    getUploadItemForUploadIfItISAllowed(uri)
                        ?.let {
                            started = true
                            // Clears any earlier cancel mark for this URI string before the new
                            // upload starts.
                            HttpRequest.canceledRequestSet.remove(uri.toString())
                            Thread {
                                SyncService.upload(value, it) {
                                    SyncService.animateButton(false)
                                    BaseActivity.instance?.finished(
                                        DowApplication.applicationContext().getString(R.string.cloudsync_upload_succeeded),
                                        DowApplication.applicationContext()
                                            .getString(R.string.notification_content, it.name),
                                        uri,
                                        value.id,
                                        it.name,
                                    )
                                    // keep the uri blocked for a while so follow-up change events don't re-upload it
                                    Thread{
                                        // Keeps the path blocked for 10 seconds after the upload
                                        // finishes.
                                        Thread.sleep(10000)
                                        synchronized(this@DOWJobService) {
                                            urisInProgress.remove(uri.encodedPath!!)
                                        }
                                    }.start()
                                }
                            }.start()
                        }
                } catch (e: Exception) {
                }
            }
            // If no folder produced an item (upload not allowed, not newer, wrong type, or an
            // exception), the path is freed at once so a later change can retry.
            if(!started){
                urisInProgress.remove(uri.encodedPath!!)
            }
        }
    }

    private fun getUploadItemForUploadIfItISAllowed(uri: Uri?): SyncService.Media? {
        return if (
            uri != null && DowServerCommunicationService.cloudSyncUploadAllowed()
        ) {
            // The database record is looked up by the full URI string. Its lastModified is
            // compared with the media's modification time below.
            val dbFile = DatabaseManager.databaseManager?.getFileByPath(uri.toString())

            val media =
                DowApplication.applicationContext().contentResolver.query(uri, null, null, null, null)
                    ?.use { cursor ->
                        if (uri.toString()
                                .contains(MediaStore.Images.Media.getContentUri("external").toString()) &&
                            SharedPreferencesService.getPhotoSync()
                        ) { // its an image
                            getImage(cursor, uri)
                        } else if (uri.toString()
                                .contains(MediaStore.Video.Media.getContentUri("external").toString()) &&
                            SharedPreferencesService.getVideoSync()
                        ) {
                            getVideo(cursor, uri)
                        } else {
                            null
                        }
                    }
            // A file with no database row is always returned. With a row, media.modified 5000
            // against lastModified 4000 returns the media, but 4000 against 4000 returns null.
            if (dbFile != null) {
                if (media != null && media.modified > dbFile.lastModified) {
                    media
                } else {
                    null
                }
            } else {

                media
            }
        } else {
            null
        }
    }


    private fun getImage(cursor: Cursor, uri: Uri): SyncService.Images {
        val nameColumn =
            cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
        val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)
        val dateColumn: Int =
            cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED)
        val dateColumn1: Int =
            cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)
        // Only the first row of the cursor is read.
        cursor.moveToFirst()
        val name = "${cursor.getString(nameColumn)}"
        val size = cursor.getInt(sizeColumn)
        // MediaStore dates are in seconds, so multiplying by 1000 gives milliseconds, which is the
        // scale used in the database comparison: 1200 becomes 1200000.
        val date = cursor.getLong(dateColumn) * 1000
        val created = cursor.getLong(dateColumn1) * 1000
        return SyncService.Images(uri, name, size, date, created)
    }

    private fun getVideo(cursor: Cursor, uri: Uri): SyncService.Videos {
        val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
        val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)
        val dateColumn: Int =
            cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED)
        val dateColumn1: Int =
            cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED)
        cursor.moveToFirst()
        val name = "${cursor.getString(nameColumn)}"
        // Duration is not read from the cursor and is always 0.
        val duration = 0
        val size = cursor.getInt(sizeColumn)
        val date = cursor.getLong(dateColumn) * 1000
        val created = cursor.getLong(dateColumn1) * 1000

        return SyncService.Videos(uri, name, duration, size, date, created)
    }

    /**
     * Registers the same observer on every local path of every sync folder, with descendants
     * included, so changes below those URIs are reported as well.
     */
    private fun initUri(observer: ContentObserver) {
        DatabaseManager.databaseManager?.getAllSyncFolders()?.forEach { (key, value) ->
            value.localPaths.forEach {
                DowApplication.applicationContext().contentResolver
                    .registerContentObserver(Uri.parse(it.localPath), true, observer)
            }
        }
    }
}
