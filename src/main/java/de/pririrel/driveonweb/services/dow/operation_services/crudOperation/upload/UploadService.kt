/*
 * Uploads files to a storage REST service, either one File through the networking library or a
 * batch of content URIs taken from a ClipData. clipdataUpload walks the clip items one at a time:
 * each item goes through itemDataUpload, and the next index starts only from inside the previous
 * item's completion callback. itemDataUpload reads size and name from the content resolver and
 * announces the item through progressInterface. It then runs HttpUploadRequest on a new thread,
 * summing the chunk byte counts into progress reports. Shared state is progressInterface, replaced
 * on every item, and OnActivityResultService.id, which selects the target folder or drop point.
 */
package de.pririrel.driveonweb.services.dow.operation_services.crudOperation.upload

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.ANConstants
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.UploadProgressListener
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.views.activities.SharedLinkViewActivity
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.dow.operation_services.DowServerCommunicationService
import de.pririrel.driveonweb.services.dow.operation_services.HttpRequest
import de.pririrel.driveonweb.services.dow.validator_service.OnActivityResultService
import de.pririrel.driveonweb.utils.ErrorHandling
import org.json.JSONObject
import java.io.File

/**
 * Cursors queried below are closed in a finally block, which the lint check for unclosed
 * cursors does not follow, so it is suppressed for the whole object.
 */
@SuppressLint("Recycle")
object UploadService {
    /**
     * Assigned from the activity argument in itemDataUpload, so reading it before the first item
     * throws an uninitialized-property exception.
     */
    lateinit var progressInterface : ProgressInterface

    /**
     * Posts the file as the multipart part "file" with versioned=true to the folder's files
     * endpoint, using the bearer token from DowServerCommunicationService. Each progress event
     * reports both the total and the uploaded count.
     */
    fun upload(
        folderId: String,
        file: File,
        complete: (JSONObject) -> Unit,
        failure: (String) -> Unit,
        totalBytes: (Long) -> Unit,
        progress: (Long) -> Unit
    ) {
        // The library is initialized before the request is built.
        AndroidNetworking.initialize(DowApplication.applicationContext())
        val authorization = "bearer " + DowServerCommunicationService.authorization
        AndroidNetworking.upload("https://storage.filebox.example/rest/folders/$folderId/files")
            .addHeaders("Authorization", authorization)
            .addHeaders("User-Agent", "Android-App")
            .addMultipartFile("file", file)
            .addMultipartParameter("versioned", "true")
            .build()
            .setUploadProgressListener(object : UploadProgressListener{
                override fun onProgress(uploaded: Long, total: Long) {
                    totalBytes(total)
                    progress(uploaded)
                }
            })
            .getAsJSONObject(object : JSONObjectRequestListener {

                override fun onError(anError: ANError?) {
                    // Only the name of this File is used, to fill the failure messages below.
                    val localFile = File(DowApplication.applicationContext().applicationContext.getExternalFilesDir(null), file.name)

                    // Errors are mapped in this order: a cause mentioning "No such file" gives
                    // failed_to_upload, a connection error gives bad_internet_error, and anything
                    // else gives the ErrorHandling text with "{0}" replaced by the file name.
                    if (anError!!.cause.toString().contains("No such file")) {
                        val string =
                            DowApplication.applicationContext().getString(R.string.failed_to_upload, localFile.name)
                        failure(string)
                    } else if (anError.errorDetail == ANConstants.CONNECTION_ERROR) {
                        val string = DowApplication.applicationContext()
                            .getString(R.string.bad_internet_error)
                        failure(string)
                    } else {
                        val string = ErrorHandling.handleError(anError)
                        failure(string.replace("{0}", localFile.name))
                    }
                }

                override fun onResponse(response: JSONObject?) {
                    // The response is assumed non-null here; a null one throws.
                    complete(response!!)
                }

            })
    }

    fun clipdataUpload(
        activity: Any,
        clipData: ClipData,
        finished: (success: Any?, current: Int?, name: String, finish:Int, total: Int) -> Unit,
        progress: (name: String,currentBytes: Long, totalBytes: Long, current: Int, total: Int) -> Unit
    ){
        // Public entry point that starts the chain at the first item.
        clipdataUpload(activity,0, clipData, finished, progress)
    }

    private fun clipdataUpload(
        activity: Any,
        index: Int,
        clipData: ClipData,
        finished: (success: Any?, current: Int?, name: String, finish:Int, total: Int) -> Unit,
        progress: (name: String,currentBytes: Long, totalBytes: Long, current: Int, total: Int) -> Unit
    ){
        val max = clipData.itemCount
        // Recursion ends once index reaches itemCount. With zero items nothing is uploaded and
        // finished is never called.
        if(index <max){
            val item: ClipData.Item = clipData.getItemAt(index)
            val uri: Uri = item.uri

            // index+1 is the 1-based file number. For example, with 3 items the second one (index
            // 1) reports current 2 of total 3.
            UploadService.itemDataUpload(activity, index+1, uri,
                { data, i, name -> // finished
                    finished(data, i, name,index+1, max)
                    // The next item starts only after this one completes. If an item fails in
                    // itemDataUpload's catch, next is not called and the chain stops there.
                    clipdataUpload(activity, index+1, clipData, finished, progress)
                },{  name,currentBytes, totalBytes-> //Progress
                    progress(name, currentBytes,totalBytes,index+1, max)
                })
        }
    }

    fun itemDataUpload(
        activity: Any,
        currentFile: Int,
        uri: Uri,
        next: (success: Any?, current: Int?, name: String) -> Unit,
        progress: (name: String,currentBytes: Long, totalBytes: Long) -> Unit
    ) {
        // Throws ClassCastException if the activity does not implement ProgressInterface. This
        // happens outside the try, so the exception reaches the caller.
        progressInterface = activity as ProgressInterface

        try {
            // takePersistableUriPermission throws SecurityException when the URI offers no
            // persistable grant, so the upload continues without one.
            OnActivityResultService.activity.contentResolver?.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (e: SecurityException) {
            //nothing to do
        }

        try {
            DowApplication.applicationContext()
                .grantUriPermission(
                    DowApplication.applicationContext().packageName,
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
        } catch (e: Exception) {
        }

        var selectedFile: Cursor? = null
        try {
            // A null projection returns all columns, so both the name and the MIME columns can be
            // probed later.
            selectedFile = OnActivityResultService.activity.contentResolver?.query(uri,null, null, null, null)

            // A null or empty cursor skips the upload without calling next or progressInterface;
            // the finally block still closes the cursor.
            if(selectedFile != null && selectedFile.moveToFirst()){
                // kept as text, parsed where the total size is needed
                val fileSize = selectedFile.getString(selectedFile.getColumnIndexOrThrow(OpenableColumns.SIZE))

                getNameFromCursor(selectedFile, { name ->
                    val attachementName = name
                    var currentBytes: Long = 0

                    progressInterface.init(
                        attachementName,
                        currentFile,
                        DowApplication.applicationContext().getString(R.string.prepare_upload),
                        DowApplication.applicationContext().getString(R.string.notification_content, attachementName),
                        uri,
                        OnActivityResultService.id,
                        attachementName
                    )
                    // The first report is 0 of the total size. A size that cannot be parsed throws
                    // into the catch below.
                    progress(attachementName,currentBytes, fileSize.toLong())

                    // Uploads from SharedLinkViewActivity go to a public drop point; all others go
                    // to the files of the folder with the same id.
                    val uploadLink: String = if (activity is SharedLinkViewActivity) {
                        "https://storage.filebox.example/rest/public/droppoints/" + OnActivityResultService.id
                    } else {
                        "https://storage.filebox.example/rest/folders/" + OnActivityResultService.id + "/files"
                    }

                    // The upload runs off the calling thread. It uses only values already copied
                    // out of the cursor, so closing the cursor in finally does not affect it.
                    Thread {
                        // Clears any cancellation mark stored under the same id-plus-name key, so
                        // an earlier cancel does not stop this upload.
                        HttpRequest.canceledRequestSet.remove( OnActivityResultService.id + attachementName)

                        // On completion the read grant is revoked before the chain is advanced
                        // through next.
                        HttpUploadRequest.uploadFileToServer(false, uri, attachementName, uploadLink,  OnActivityResultService.id, attachementName, { data, i ->
                            DowApplication.applicationContext().revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            next(data,i, attachementName)
                        },{ b ->
                            currentBytes += b.toLong()
                            progress(attachementName,currentBytes, fileSize.toLong())
                        })

                    }.start()

                }, {
                    DowApplication.applicationContext().revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // This failure callback runs synchronously inside the try, so the exception
                    // reaches the catch and is reported as upload_fail with this message.
                    throw Exception(DowApplication.applicationContext().getString(R.string.filename_not_determined))
                })
            }
        } catch (e: Exception) {
            DowApplication.applicationContext().revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val string = DowApplication.applicationContext().getString(R.string.upload_fail)
            // A null exception message becomes the text "null" through the string concatenation.
            progressInterface.finished(string, e.message+"" , null,null,null)
        } finally {
            selectedFile?.close()
        }
    }

    /**
     * Builds the name by preferring the media title plus an extension taken from the MIME type,
     * then the display name, and otherwise calls failure.
     */
    private fun getNameFromCursor(returnCursor: Cursor, success: (name: String) -> Unit, failure: () -> Unit){
        val nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        val titleIndex = returnCursor.getColumnIndex(MediaStore.Images.Media.TITLE)
        val extensionIndex = returnCursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)

        // title plus the extension derived from the MIME type
        if(extensionIndex >= 0 && titleIndex >= 0){
            val title = returnCursor.getString(titleIndex)
            val mimeType = returnCursor.getString(extensionIndex)
            // For example, title "IMG_1" with MIME type "image/jpeg" gives the extension "jpg" and
            // the name "IMG_1.jpg"; an unknown MIME type leaves the bare title.
            val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
            success(if (extension != null) "$title.$extension" else title)
        }
        // otherwise fall back to the display name
        else if(returnCursor.getString(nameIndex) != null){
            val nameIndex = returnCursor.getString(nameIndex)
            success(nameIndex)
        }else{
            failure()
        }
    }

     /**
      * Implemented by the activity passed to itemDataUpload. In this object, init is called once
      * per item before its first upload bytes, and finished is called on failure.
      */
     interface ProgressInterface {
        fun progress(
            currentkBytes: Long,
            totalkBytes: Long,
            currentFile: Int,
            totalFiles: Int,
            progressTitle: String,
            progressContent: String,
            uri: Uri?,
            folderId: String?,
            foldername: String?
        )

        fun init(
            uploadName: String,
            currentFile: Int,
            initTitle: String,
            initContent: String,
            uri: Uri?,
            folderId: String?,
            foldername: String?
        )

        /**
         * In this object it is called only from the failure path, with the upload_fail title, the
         * exception text and null uri, folder and name.
         */
        fun finished(
            successTitle: String,
            successContent: String,
            uri: Uri?,
            folderId: String?,
            foldername: String?
        )
    }

}
