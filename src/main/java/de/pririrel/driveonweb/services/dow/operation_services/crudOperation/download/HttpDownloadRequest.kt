/*
 * Downloads a list of server items, one after another, into a folder the user picked through the
 * Storage Access Framework. download resolves the tree URI and starts a worker thread;
 * downloadEachFile picks a URL from the item's type and calls itself with the next index once that
 * item reports success. Folders and galleries are zipped on the server first: downloadZip polls
 * the zip job about once a second, then downloadZipPollingJob fetches the finished archive. Single
 * files and archives are written by downloadFileToFilesystem, which creates the target file and
 * copies the HTTPS stream in chunks through copyStream. Progress goes to the shared
 * progressInterface, and a transfer stops once the target folder's URI appears in
 * HttpRequest.canceledRequestSet.
 */
package de.pririrel.driveonweb.services.dow.operation_services.crudOperation.download

import android.net.Uri
import android.widget.Toast

import androidx.documentfile.provider.DocumentFile

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.OkHttpResponseAndJSONObjectRequestListener

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.explorer.ExplorerItem
import de.pririrel.driveonweb.main.models.imagePreview.ImageGalleryDetailItem
import de.pririrel.driveonweb.main.models.imagePreview.ImageGalleryItem
import de.pririrel.driveonweb.main.views.activities.BaseActivity
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.dow.operation_services.DowServerCommunicationService
import de.pririrel.driveonweb.services.dow.operation_services.HttpRequest
import de.pririrel.driveonweb.services.dow.operation_services.crudOperation.upload.UploadService
import de.pririrel.driveonweb.services.dow.operation_services.dowDoc.PublicFolderService
import de.pririrel.driveonweb.services.dow.validator_service.OnActivityResultService

import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

import javax.net.ssl.HttpsURLConnection

import okhttp3.Response

import org.json.JSONObject

object HttpDownloadRequest {

    /**
     * Shared by every running download chain. A later download() call replaces it, so progress
     * from an earlier chain goes to the newer activity from then on. Reading it before the first
     * download() throws UninitializedPropertyAccessException.
     */
    internal lateinit var progressInterface: UploadService.ProgressInterface

    /**
     * Starts downloading the given items into the folder at folderUri
     * @param activity: activity which also receives the progress updates
     * @param listofItems: list of explorerItems/publicItems which will be downloaded
     * @param folderUri: tree uri of the target folder
     *
     */
    @Synchronized
    fun download(activity: BaseActivity, listofItems: ArrayList<BaseItem>, folderUri: Uri) {
        // The activity must implement UploadService.ProgressInterface, because all later steps
        // report through this field.
        progressInterface = activity
        // fromTreeUri returns null if the URI cannot be opened as a tree. In that case nothing is
        // started and nothing is reported.
        val documentFile: DocumentFile? = DocumentFile.fromTreeUri(activity, folderUri)
        if (documentFile != null) {
            // Network and stream I/O must stay off the main thread, so the chain starts on a new
            // thread, always at index 0.
            Thread {
                downloadEachFile(0, documentFile, listofItems)
            }.start()
        }
    }

    /**
     *
     * @param index: index of the file which is downloaded now
     * @param listofItems: list of explorerItems/publicItems which will be downloaded
     * @param documentFile: target folder
     *
     */
    @Synchronized
    internal fun downloadEachFile(
        index: Int,
        documentFile: DocumentFile,
        listofItems: ArrayList<BaseItem>
    ) {
        // runCatching catches every exception in this step, including a ClassCastException from
        // the casts below or a bad id in toLong(). It is reported through finished() and the
        // chain stops.
        runCatching {
            // Bytes of this item only. It is declared per call, so each item's count starts again
            // at 0, and the progress lambdas below add each chunk's size to it.
            var globalUploadedBytes: Long = 0
            // Once index reaches the list size the chain simply ends; no final callback is sent
            // from here.
            if (index < listofItems.size) {
                // Every element must be an ExplorerItem; any other BaseItem throws
                // ClassCastException, which the surrounding runCatching reports as a failed
                // download.
                val item: ExplorerItem = listofItems[index] as ExplorerItem

                // compute server url
                var targetUrl = ""
                // Public items get the public endpoints without further checks on the name;
                // folders are fetched as a zip and single files or pictures directly.
                if (item.type == "publicFolder" || item.type == "publicFile" || item.type == "gallerypublicpicture") {
                    targetUrl = when (item.type) {
                        "publicFolder" -> {
                            "https://api.cloudfiles.example/rest/public/folders/" + item.id + "/zip"
                        }
                        "publicFile", "gallerypublicpicture" -> {
                            "https://api.cloudfiles.example/rest/public/files/" + item.id + "/download"
                        }
                        else -> {
                            ""
                        }
                    }
                } else if (item.name != "") {
                    // Named items: a gallery uses its folderId and a gallery picture its fileId,
                    // both read through casts to the gallery model classes.
                    targetUrl = when (item.type) {
                        "folder" -> {
                            "https://api.cloudfiles.example/rest/folders/" + item.id + "/zip"
                        }
                        "gallery" -> {
                            "https://api.cloudfiles.example/rest/" + "galleries/" + (item as ImageGalleryItem).folderId + "/zip"
                        }
                        "gallerypicture" -> {
                            "https://api.cloudfiles.example/rest/files/" + (item as ImageGalleryDetailItem).fileId + "/download"
                        }
                        else -> {
                            "https://api.cloudfiles.example/rest/files/" + item.id + "/download"
                        }
                    }
                } else {
                    // Items with an empty name use item.id for every type. For a gallery picture
                    // the id is parsed as a number and lowered by one, so id "42" gives
                    // .../files/41/download; a non-numeric id throws NumberFormatException, which
                    // runCatching reports.
                    targetUrl = when (item.type) {
                        "folder" -> {
                            "https://api.cloudfiles.example/rest/folders/" + item.id + "/zip"
                        }
                        "gallery" -> {
                            "https://api.cloudfiles.example/rest/galleries/" + item.id + "/zip"
                        }
                        "gallerypicture" -> {
                            "https://api.cloudfiles.example/rest/files/" + (item.id.toLong() - 1) + "/download"
                        }
                        else -> {
                            "https://api.cloudfiles.example/rest/files/" + item.id + "/download"
                        }
                    }
                }

                // Used as the title of the progress entry for this item.
                val title: String = item.name

                // The item counter shown to the user is 1-based, so the first item appears as 1.
                if (targetUrl.isNotEmpty()) {

                    progressInterface.init(
                        title, index + 1, DowApplication.applicationContext().getString(
                            R.string.prepare_download
                        ), DowApplication.applicationContext().getString(
                            R.string.notification_content, item.name
                        ), null, null, null
                    )

                    // Only private folders and galleries go through the server-side zip job; every
                    // other type is streamed directly or handed to PublicFolderService.
                    if (item.type == "folder" || item.type == "gallery") {
                        // The token is read at this moment, and the same header value is reused
                        // for every poll of this item's zip job.
                        val authorization = "bearer " + DowServerCommunicationService.authorization
                        AndroidNetworking.get(targetUrl)
                            .addHeaders("Authorization", authorization).build()
                            .getAsOkHttpResponseAndJSONObject(object :
                                    OkHttpResponseAndJSONObjectRequestListener {
                                    override fun onResponse(
                                        okHttpResponse: Response?,
                                        responseSearch: JSONObject?
                                    ) {
                                        // The callback runs later on the networking library's
                                        // thread, outside this runCatching block. A null body or a
                                        // missing "resultUrl" throws there instead of being
                                        // reported by onFailure.
                                        val resultUrl = responseSearch!!.getString("resultUrl")
                                        // Drops the first character of the job path because
                                        // downloadZip adds a slash after the base URL; "/jobs/7"
                                        // becomes "jobs/7".
                                        val substring = resultUrl.substring(1)
                                        Toast.makeText(
                                            DowApplication.applicationContext(),
                                            R.string.wait,
                                            Toast.LENGTH_SHORT
                                        ).show()

                                        // The archive is saved under the item name plus ".zip",
                                        // for example "Photos" becomes "Photos.zip".
                                        downloadZip(
                                            documentFile,
                                            substring,
                                            item.name + ".zip",
                                            authorization, { uploadedBytes, totalBytes ->
                                                run {
                                                    // The lambda receives single chunk sizes, not a
                                                    // running total. With chunks of 1048576 and 500000
                                                    // bytes it reports 1048576 and then 1548576 against
                                                    // the zip's Content-Length.
                                                    globalUploadedBytes += uploadedBytes
                                                    progressInterface.progress(
                                                        globalUploadedBytes,
                                                        totalBytes,
                                                        index + 1,
                                                        listofItems.size,
                                                        DowApplication.applicationContext().getString(
                                                            R.string.download_in_progress,
                                                            (index + 1).toString(),
                                                            "" + listofItems.size
                                                        ),
                                                        DowApplication.applicationContext().getString(
                                                            R.string.notification_content,
                                                            item.name
                                                        ),
                                                        documentFile.uri,
                                                        null,
                                                        null
                                                    )
                                                }
                                            }, { exception: Any?, _: Int? ->
                                                if (exception is Exception) {
                                                    progressInterface.finished(
                                                        DowApplication.applicationContext().getString(
                                                            R.string.download_failed
                                                        ), item.name + ": " + exception.message,
                                                        documentFile.uri,
                                                        null, null
                                                    )
                                                } else {
                                                    // Success is reported per item before the next item
                                                    // starts, so the user sees one "ends" message for
                                                    // each finished item.
                                                    progressInterface.finished(
                                                        DowApplication.applicationContext().getString(
                                                            R.string.download_ends
                                                        ), item.name,
                                                        documentFile.uri, null, null
                                                    )
                                                    // The next item runs on the thread that finished
                                                    // this one, so the chain advances only through this
                                                    // callback. A failed item stops all items after it.
                                                    downloadEachFile(
                                                        index + 1,
                                                        documentFile,
                                                        listofItems
                                                    )
                                                }
                                            }
                                        )
                                    }

                                    // The zip job could not be requested; the chain stops here and
                                    // the items after this one are not downloaded.
                                    override fun onError(anError: ANError?) {
                                        println(anError)
                                        progressInterface.finished(
                                            DowApplication.applicationContext().getString(
                                                R.string.download_failed
                                            ),
                                            anError?.message + "", documentFile.uri, null, null
                                        )
                                    }
                                })
                    } else {
                        // Public folders leave this class: PublicFolderService.downloadFolder gets
                        // the index and list, so whether the chain goes on depends on that call.
                        if (item.type != "publicFolder") {
                            downloadFileToFilesystem(
                                documentFile, targetUrl, item.name,
                                { exception: Any?, _: Int? ->
                                    if (exception is Exception) {
                                        progressInterface.finished(
                                            DowApplication.applicationContext().getString(
                                                R.string.download_failed
                                            ), exception.message + "",
                                            documentFile.uri, null, null
                                        )
                                    } else {
                                        progressInterface.finished(
                                            DowApplication.applicationContext().getString(
                                                R.string.download_ends
                                            ), item.name, documentFile.uri, null, null
                                        )
                                        // Same hand-off as for zips: the next item starts only
                                        // after this file closed without an exception.
                                        downloadEachFile(
                                            index + 1, documentFile, listofItems
                                        )
                                    }
                                }, { uploadedBytes, totalBytes ->
                                    run {
                                        // Adds each chunk size to the running total for this item,
                                        // the same way as the zip branch above.
                                        globalUploadedBytes += uploadedBytes
                                        progressInterface.progress(
                                            globalUploadedBytes,
                                            totalBytes,
                                            index + 1,
                                            listofItems.size,
                                            DowApplication.applicationContext().getString(
                                                R.string.download_in_progress,
                                                (index + 1).toString(),
                                                "" + listofItems.size
                                            ),
                                            DowApplication.applicationContext().getString(
                                                R.string.notification_content,
                                                item.name
                                            ),
                                            documentFile.uri,
                                            null,
                                            null
                                        )
                                    }
                                }
                            )
                        } else {
                            // globalUploadedBytes is still 0 here, since nothing in this branch
                            // has added to it yet.
                            PublicFolderService.downloadFolder(
                                targetUrl,
                                documentFile,
                                item,
                                index,
                                listofItems,
                                globalUploadedBytes
                            )
                        }
                    }
                }
            }
        }.onFailure { exception ->
            progressInterface.finished(
                DowApplication.applicationContext().getString(
                    R.string.download_failed
                ), exception.message + "", documentFile.uri, null, null
            )
        }
    }

    /**
     * Polls the server's zip job at url, which is relative to the API base. It asks again about
     * once a second until jobState is "DONE", then downloads the archive named by "zipResult". A
     * cancel on the target folder ends the polling with an ANError through finished.
     */
    @Synchronized
    private fun downloadZip(
        documentFile: DocumentFile,
        url: String,
        filename: String,
        auth: String,
        progress: (Long, Long) -> Unit,
        finished: (Any?, Int?) -> Unit
    ) {
        // Runs again on every poll, so the library is set up even when this is reached from a
        // fresh polling thread.
        AndroidNetworking.initialize(DowApplication.applicationContext())
        // url has no leading slash here because downloadEachFile removed it, so joining with "/"
        // gives a single slash.
        val urlJober = "https://api.cloudfiles.example/$url"

        AndroidNetworking.get(urlJober).addHeaders("Authorization", auth).build()
            .getAsOkHttpResponseAndJSONObject(object : OkHttpResponseAndJSONObjectRequestListener {
                override fun onResponse(okHttpResponse: Response?, responseSearch: JSONObject?) {
                    // Cancellation is keyed by the target folder's URI string, so cancelling that
                    // folder stops every item that writes into it.
                    if (!HttpRequest.canceledRequestSet.contains(documentFile.uri.toString())) {
                        if (responseSearch == null) {
                            // This exception is thrown inside the library callback, not passed to
                            // finished.
                            throw NullPointerException()
                        }
                        // Only a finished job that also names a zipResult leads on to the file
                        // download.
                        if (responseSearch.has("jobState") && responseSearch.getString("jobState") == "DONE") {
                            if (responseSearch.has("zipResult")) {
                                // The download gets its own thread so it can sleep and block on
                                // stream I/O without holding up the networking callback.
                                Thread {
                                    Thread.sleep(1000)
                                    val zipFileUrl =
                                        "https://api.cloudfiles.example/rest/files/" + responseSearch.getString(
                                            "zipResult"
                                        ) + "/download"
                                    downloadZipPollingJob(
                                        documentFile, zipFileUrl, filename, progress, finished
                                    )
                                }.start()
                            }
                        } else {
                            // Any state other than "DONE" schedules another poll after a
                            // one-second pause. There is no limit on the number of polls; only the
                            // cancel check above or an error ends them.
                            Thread {
                                Thread.sleep(1000)
                                downloadZip(documentFile, url, filename, auth, progress, finished)
                            }.start()
                        }
                    } else {
                        // ANError is an Exception, so downloadEachFile reports this as a failed
                        // download.
                        finished(
                            ANError(
                                DowApplication.applicationContext().getString(
                                    R.string.download_canceled
                                )
                            ), null
                        )
                    }
                }

                // Status -1 marks a failure that has no HTTP status, the same value used by
                // downloadZipPollingJob.
                override fun onError(anError: ANError?) {
                    finished(anError, -1)
                }
            })
    }

    /**
     * Fetches the finished archive on a new thread and passes its result and progress straight
     * through to the caller's callbacks. Any exception, including a cancel found before the
     * request starts, goes to finished with status -1.
     */
    @Synchronized
    private fun downloadZipPollingJob(
        documentFile: DocumentFile,
        url: String,
        filename: String,
        progress: (Long, Long) -> Unit,
        finished: (Any?, Int?) -> Unit
    ) {
        Thread {
            try {
                // Checked once before the request; cancels during the copy are caught by
                // copyStream instead.
                if (HttpRequest.canceledRequestSet.contains(documentFile.uri.toString())) {
                    throw Exception(
                        DowApplication.applicationContext().getString(
                            R.string.download_canceled
                        )
                    )
                }
                // The wrapping lambdas only forward their arguments, so the callers' callbacks see
                // exactly what downloadFileToFilesystem reports.
                downloadFileToFilesystem(documentFile, url, filename, { data: Any?, status: Int? ->
                    finished(
                        data, status
                    )
                }, { uploadedBytes: Long, totalBytes: Long ->
                    progress(
                        uploadedBytes, totalBytes
                    )
                })
            } catch (exception: Exception) {
                finished(exception, -1)
            }
        }.start()
    }

    /**
     * Creates displayname with mimeType inside the target folder. On success it hands the new
     * file's URI to fileUri; if the provider refuses, it calls done with a FileNotFoundException
     * and status -1, and fileUri is never called.
     */
    @Synchronized
    private fun createFile(
        documentFile: DocumentFile,
        mimeType: String,
        displayname: String,
        done: (Any?, Int?) -> Unit,
        fileUri: (Uri) -> Unit
    ) {
        // DocumentFile.createFile returns null when the file cannot be created; the elvis operator
        // then calls done and leaves the method.
        val createdFileUri: DocumentFile =
            documentFile.createFile(mimeType, displayname) ?: return done(
                FileNotFoundException(),
                -1
            )
        val uri: Uri = createdFileUri.uri
        fileUri(
            uri
        )
    }

    /**
     * Downloads targetUrl over HTTPS into a new file named filename in documentFile. done is
     * called with null and the HTTP status on success, or with the exception and whatever status
     * was known. The whole copy runs on the caller's thread and holds this object's lock.
     */
    @Synchronized
    fun downloadFileToFilesystem(
        documentFile: DocumentFile,
        targetUrl: String,
        filename: String,
        done: (Any?, Int?) -> Unit,
        progress: (Long, Long) -> Unit
    ) {
        // Stays -1 if the connection or the status read fails, so done gets -1 for errors that
        // happen before any response.
        var status = -1
        val connection: HttpsURLConnection
        try {
            val url = URL(targetUrl)

            connection = (url.openConnection() as HttpsURLConnection).apply {
                doInput = true
                setupGetRequest(this)
                connect()
            }
            // Reading responseCode waits for the response headers, so a failure on the network
            // side shows up in the catch below.
            status = connection.responseCode
        } catch (exception: Exception) {
            return done(exception, status)
        }
        // Only 200 is accepted; any other code, such as 404 or a 3xx redirect, goes to the else
        // branch with that code as status.
        if (status == HttpURLConnection.HTTP_OK) {
            val contentLength: Long
            try {
                // A response without Content-Length makes the !! throw, so such a download fails
                // with status 200 before any file is created.
                val value = connection.getHeaderField("Content-Length")
                contentLength = value!!.toLong()
            } catch (exception: Exception) {
                connection.disconnect()
                return done(exception, status)
            }
            var outputStream: OutputStream? = null
            var inputStream: InputStream? = null
            var streamsException: Throwable? = null
            try {
                var type: String = connection.contentType
                // Keeps only the media type, so "application/zip; charset=binary" becomes
                // "application/zip". A response without a Content-Type header fails the String
                // assignment above and ends in the catch.
                type = type.substringBefore(";")

                // A refused file is kept as the failure, so done below reports it once and not
                // a success after it.
                createFile(
                    documentFile, type, filename, { exception, _ -> streamsException = exception as Throwable }
                ) { fileUri: Uri ->
                    outputStream = OnActivityResultService.activity.contentResolver?.openOutputStream(
                        fileUri
                    ) ?: throw FileNotFoundException()
                    // The body is read only after the target file is open, so a file that cannot
                    // be created never starts the transfer.
                    inputStream = connection.inputStream

                    // Cancellation or a read or write error throws out of copyStream and lands in
                    // the catch below.
                    copyStream(
                        inputStream!!, outputStream!!, contentLength, documentFile.uri, progress
                    )

                    // short pause after copying, before the streams get closed
                    Thread.sleep(1000)
                }
            } catch (exception: Throwable) {
                streamsException = exception
            }
            // Both streams are closed before the result is reported, so done is called once the
            // file is complete or has failed.
            try {
                inputStream?.close()
                outputStream?.close()
                // Rethrowing the stored failure sends it into the catch, so a failed copy or a
                // refused file is reported as an exception and not as success.
                streamsException?.let { throw it }
                // A success here lets downloadEachFile start the next item while still inside this
                // call.
                done(null, status)
            } catch (exception: Exception) {
                return done(exception, status)
            }
        } else {
            // The error message is the generic download string; only the status tells the caller
            // which code came back.
            connection.disconnect()
            return done(
                Exception(
                    DowApplication.applicationContext().getString(R.string.download)
                ), status
            )
        }
    }

    /**
     * Sets up a GET with a kept-alive connection and the bearer token as it stands at this moment.
     * It returns the same connection object it was given.
     */
    @Synchronized
    private fun setupGetRequest(connection: HttpsURLConnection): HttpsURLConnection {
        // Read fresh on every request, so a token replaced between items is used for the next
        // file.
        val authorization = DowServerCommunicationService.authorization
        connection.run {
            requestMethod = "GET"
            setRequestProperty("Connection", "Keep-Alive")
            addRequestProperty("Authorization", "bearer " + authorization)
            // No streaming mode: a GET sends no body, and a connection in streaming mode tries to
            // write one before it reads the answer.
            return connection
        }
    }

    /**
     * Copies input to output in chunks of up to 1 MiB until the stream ends. Before each write it
     * checks whether uri has been cancelled, and it reports the size of each chunk against
     * totalsize.
     */
    @Synchronized
    private fun copyStream(
        input: InputStream,
        output: OutputStream,
        totalsize: Long,
        uri: Uri,
        progress: (Long, Long) -> Unit
    ) {
        // 1048576 bytes is 1 MiB; read may fill less than that, so chunk sizes depend on the
        // network.
        val buffer = ByteArray(1048576)
        var size: Int
        // The assignment inside also stores the byte count; -1 marks the end of the stream.
        while (input.read(buffer).also { size = it } != -1) {
            // The cancel check comes after each read, so the chunk just read is dropped and the
            // file is left with only the chunks written before it.
            if (HttpRequest.canceledRequestSet.contains(uri.toString())) {
                throw Exception(
                    DowApplication.applicationContext().getString(
                        R.string.download_canceled
                    )
                )
            }
            // Progress is reported before the chunk is written, with the chunk size and not a
            // running total; callers add these up themselves.
            progress(size.toLong(), totalsize)
            output.write(buffer, 0, size)
        }
    }
}
