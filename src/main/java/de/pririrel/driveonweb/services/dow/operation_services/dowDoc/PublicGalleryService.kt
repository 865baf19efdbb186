/*
 * Fetches public shared-link metadata and gallery picture lists from a storage REST service, and
 * downloads a shared folder as a zip file. downloadFolder asks the server for a zip job and reads
 * a relative job URL from the reply. downloadZip polls that URL once per second until the job
 * reports DONE, then downloadZipPollingJob streams the resulting zip into the given DocumentFile
 * directory. Progress and completion go to HttpDownloadRequest.progressInterface. After a
 * successful zip, downloadEachFile is called with the next index, so the items in listofItems are
 * handled one after another.
 */
package de.pririrel.driveonweb.services.dow.operation_services.dowDoc

import android.widget.Toast

import androidx.documentfile.provider.DocumentFile

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.OkHttpResponseAndJSONObjectRequestListener

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.dow.operation_services.crudOperation.download.HttpDownloadRequest
import de.pririrel.driveonweb.utils.ErrorHandling

import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state of its own; each call carries its own callbacks, so separate calls share only the
 * networking library and progressInterface.
 */
object PublicGalleryService {
    fun getLinkInfo(
        folderId: String, complete: (response: JSONObject) -> Unit,
        failure: (message: String) -> Unit
    ) {
        // Initializes the networking library before each request; downloadFolder does not do this,
        // so it depends on initialization having already happened.
        AndroidNetworking.initialize(DowApplication.applicationContext())
        AndroidNetworking.get("https://storage.cloudfiles.example/rest/public/linkInfo?")
            .addQueryParameter("linkHashValue", folderId)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    // The !! means a null response throws here instead of reaching failure.
                    complete(response!!)
                }

                override fun onError(anError: ANError?) {
                    // ErrorHandling.handleError turns the library error into the text handed to
                    // failure.
                    val errorMessage = ErrorHandling.handleError(anError!!)
                    failure(errorMessage)
                }
            })
    }


    fun getPublish(
        folderId: String, complete: (response: JSONArray) -> Unit,
        failure: (message: String) -> Unit
    ) {
        AndroidNetworking.initialize(DowApplication.applicationContext())
        // folderId is placed directly into the path, so the caller must pass a value that is valid
        // in a URL segment.
        AndroidNetworking.get("https://storage.cloudfiles.example/rest/public/galleries/$folderId/pictures")
            .build()
            .getAsJSONArray(object : JSONArrayRequestListener {
                override fun onResponse(response: JSONArray?) {
                    complete(response!!)
                }

                override fun onError(anError: ANError?) {
                    val errorMessage = ErrorHandling.handleError(anError!!)
                    failure(errorMessage)
                }
            })
    }

    /**
     * index is the position of item in listofItems, and current is the byte count already reported
     * before this item starts.
     */
    fun downloadFolder(
        targetUrl: String,
        documentFile: DocumentFile,
        item: BaseItem,
        index: Int,
        listofItems: ArrayList<BaseItem>,
        current: Long
    ) {
        AndroidNetworking.get(targetUrl)
            .build()
            .getAsOkHttpResponseAndJSONObject(object : OkHttpResponseAndJSONObjectRequestListener {
                override fun onResponse(okHttpResponse: Response?, response: JSONObject?) {
                    // The reply must contain resultUrl, otherwise getString throws on the callback
                    // thread.
                    val downloadLink = response!!.getString("resultUrl")
                    // Drops the first character, taken to be a leading slash: "/rest/job/7"
                    // becomes "rest/job/7", which downloadZip then appends after the host and its
                    // own slash.
                    val urlWithOutStartingSlash = downloadLink.substring(1)
                    Toast.makeText(
                        DowApplication.applicationContext(),
                        R.string.wait, Toast.LENGTH_SHORT
                    ).show()
                    // The lambda captures and updates this variable, so each progress value is
                    // added as an increment: starting at 0, reports of 500 and then 300 give
                    // totals of 500 and 800.
                    var currentBytes =
                        current // Current progress in bytes
                    downloadZip(
                        documentFile,
                        urlWithOutStartingSlash,
                        "${item.name}.zip",
                        { progress, max ->
                            currentBytes += progress // Add the recent progress to total progress
                            // Shown positions are 1-based: index 0 in a list of 3 is displayed as
                            // 1 of 3.
                            HttpDownloadRequest.progressInterface.progress(
                                currentBytes,
                                max,
                                index + 1,
                                listofItems.size,
                                DowApplication.applicationContext()
                                    .getString(
                                        R.string.download_in_progress,
                                        (index + 1).toString(),
                                        listofItems.size.toString()
                                    ),
                                DowApplication.applicationContext()
                                    .getString(R.string.notification_content, item.name),
                                documentFile.uri,
                                null,
                                item.name
                            )
                        }
                    ) { response, responseCode ->
                        if (response is Exception) {
                            // An Exception result ends the sequence here, because downloadEachFile
                            // is only called on the success branch.
                            HttpDownloadRequest.progressInterface.finished(
                                DowApplication.applicationContext()
                                    .getString(R.string.download_failed),
                                "${item.name}: ${response.message}",
                                null,
                                null,
                                item.name
                            )
                        } else {
                            HttpDownloadRequest.progressInterface.finished(
                                DowApplication.applicationContext().getString(R.string.download_ends),
                                item.name,
                                documentFile.uri,
                                null,
                                item.name
                            )
                            // Starts the next item; the list therefore advances only after each
                            // zip has finished successfully.
                            HttpDownloadRequest.downloadEachFile(
                                index + 1,
                                documentFile,
                                listofItems
                            )
                        }
                    }
                }

                override fun onError(anError: ANError?) {
                    // The null-safe call plus an empty-string concatenation turns a missing
                    // message into the text "null" rather than throwing.
                    println(anError)
                    HttpDownloadRequest.progressInterface.finished(
                        DowApplication.applicationContext().getString(R.string.download_failed),
                        anError?.message + "",
                        null,
                        null,
                        item.name
                    )
                }
            })
    }


    private fun downloadZip(
        documentFile: DocumentFile,
        url: String,
        filename: String,
        progress: (progress: Long, max: Long) -> Unit,
        finished: (response: Any?, responseCode: Int) -> Unit
    ) {
        AndroidNetworking.initialize(DowApplication.applicationContext())
        // url is a path relative to the storage host, as prepared by downloadFolder.
        AndroidNetworking.get("https://storage.cloudfiles.example/$url")
            .build()
            .getAsOkHttpResponseAndJSONObject(object : OkHttpResponseAndJSONObjectRequestListener {
                override fun onResponse(okHttpResponse: Response?, responseSearch: JSONObject?) {
                    // The job is complete only when jobState is present and equals "DONE". If it
                    // is DONE but has no zipResult, neither branch runs and finished is never
                    // called.
                    if (responseSearch!!.has("jobState") && responseSearch.getString("jobState") == "DONE") {
                        if (responseSearch.has("zipResult")) {
                            // Sleeping on a new thread keeps the networking callback thread from
                            // blocking for the one-second delay.
                            Thread {
                            Thread.sleep(1000) // wait 1 sec
                            val url =
                                "https://storage.cloudfiles.example/rest/public/files/${responseSearch.getString("zipResult")}/download"
                            downloadZipPollingJob(
                                documentFile, url, filename, progress, finished
                            )
                            }.start()
                        }
                    } else {
                        // Any other state, or a missing jobState, polls the same URL again after
                        // one second, with no limit on the number of attempts.
                        Thread {
                        Thread.sleep(1000) // wait 1 sec
                        downloadZip(
                            documentFile, url, filename, progress, finished
                        )
                        }.start()
                    }
                }

                override fun onError(anError: ANError) {
                    // A request error stops polling and reports -1 as the response code.
                    finished(anError, -1)
                }
            })
    }

    private fun downloadZipPollingJob(
        documentFile: DocumentFile,
        url: String,
        filename: String,
        progress: (progress: Long, max: Long) -> Unit,
        finished: (response: Any?, responseCode: Int) -> Unit
    ) {

        // Runs the transfer on its own thread, and any exception thrown by the call is reported
        // through finished with code -1.
        Thread {
            try {
                // A null responseCode from the download is passed on as -1, so finished always
                // receives an Int.
                HttpDownloadRequest.downloadFileToFilesystem(
                    documentFile,
                    url,
                    filename,
                    { response, responseCode ->
                        finished(response, responseCode ?: -1)

                    },
                    { progressRead, progressTotal ->
                        progress(progressRead, progressTotal)

                    },
                )
            } catch (e: Exception) {
                finished(e, -1)
            }
        }.start()
    }

}
