/*
 * Talks to a public file-sharing REST endpoint to fetch link info and a folder's item list as
 * JSON, and to download a folder as a zip. A download runs from downloadFolder to downloadZip,
 * which re-requests the job status after one-second pauses until jobState is DONE with a
 * zipResult. It then goes to downloadZipPollingJob, which writes the file through
 * HttpDownloadRequest.downloadFileToFilesystem. Progress and results go to
 * HttpDownloadRequest.progressInterface. A finished folder calls
 * HttpDownloadRequest.downloadEachFile with index+1, so the folders in listofItems download one
 * after another.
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

object PublicFolderService {

    /**
     * Sends folderId as the linkHashValue query parameter and delivers the JSON object or a
     * handled error message.
     */
    fun getLinkInfo(folderId: String, complete: (JSONObject) -> Unit , failure: (String) -> Unit)
    {
        AndroidNetworking.initialize(DowApplication.applicationContext())
        AndroidNetworking.get("https://storage.files-portal.example/rest/public/linkInfo?")
            .addQueryParameter("linkHashValue", folderId)
            .build().getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    complete(response!!)
                }

                override fun onError(anError: ANError?) {
                    failure(ErrorHandling.handleError(anError!!))
                }
            })
    }


    /**
     * folderId is placed directly into the path, and the folder's items come back as a JSON array.
     */
    fun getPublish(folderId: String, complete: (JSONArray) -> Unit , failure: (String) -> Unit)
    {
        AndroidNetworking.initialize(DowApplication.applicationContext())
        AndroidNetworking.get("https://storage.files-portal.example/rest/public/folders/"+folderId+"/items")
            .build().getAsJSONArray(object : JSONArrayRequestListener {
                override fun onResponse(response: JSONArray?) {
                    complete(response!!)
                }
                override fun onError(anError: ANError?) {
                    failure(ErrorHandling.handleError(anError!!))
                }
            })
    }


    //download the public folder
    fun downloadFolder(targetUrl:String, documentFile: DocumentFile, item: BaseItem, index:Int,listofItems: ArrayList<BaseItem>, current: Long ) {
        // currentB starts at current and is captured by the progress lambda, which adds each
        // reported bytesDownloaded value to it.
        var currentB = current
        AndroidNetworking.get(targetUrl)
            .build()
            .getAsOkHttpResponseAndJSONObject(object : OkHttpResponseAndJSONObjectRequestListener{
                override fun onResponse(okHttpResponse: Response?, response: JSONObject?) {
                    // The first character of resultUrl is dropped because downloadZip adds its own
                    // slash after the host, e.g. "/rest/x" becomes "rest/x".
                    val url = response!!.getString("resultUrl").substring(1)
                    Toast.makeText(DowApplication.applicationContext(), R.string.wait, Toast.LENGTH_SHORT).show()
                    // The zip is named after the item. Progress shows a 1-based position, e.g.
                    // index 0 of 3 items appears as 1 of 3.
                    downloadZip(documentFile,url,item.name+".zip", {bytesDownloaded, totalBytes ->
                        currentB += bytesDownloaded
                        HttpDownloadRequest.progressInterface.progress(currentB, totalBytes, index+1, listofItems.size, DowApplication.applicationContext().getString(R.string.download_in_progress, (index+1).toString(), listofItems.size.toString()), DowApplication.applicationContext().getString(
                            R.string.notification_content, item.name), documentFile.uri, null, item.name)
                    }) {error, response ->
                        if (error is Exception){
                            // Failures arrive as an Exception (ANError or a caught exception) in
                            // the first argument. In that case the next item is not started.
                            HttpDownloadRequest.progressInterface.finished(DowApplication.applicationContext().getString(
                                R.string.download_failed), "${item.name}: ${error.message}", null, null, item.name)
                        } else {
                            HttpDownloadRequest.progressInterface.finished(DowApplication.applicationContext().getString(
                                R.string.download_ends), item.name, documentFile.uri, null, item.name)
                            HttpDownloadRequest.downloadEachFile(index + 1, documentFile, listofItems)
                        }
                    }
                }

                override fun onError(anError: ANError?) {
                    // A failure of the first request ends this item without calling
                    // downloadEachFile. A null message becomes the text "null".
                    println(anError)
                    HttpDownloadRequest.progressInterface.finished(DowApplication.applicationContext().getString(
                        R.string.download_failed), anError?.message+"", null, null, item.name)
                }
            })

    }

    /**
     * Polls the zip job status at the relative url, which must not start with a slash.
     */
    private fun downloadZip(documentFile: DocumentFile, url: String, filename: String, progress: (Long, Long) -> Unit, finished: (Any?, Int?) -> Unit)
    {
        AndroidNetworking.initialize(DowApplication.applicationContext())

        AndroidNetworking.get("https://storage.files-portal.example/"+url)
            .build()
            .getAsOkHttpResponseAndJSONObject(object : OkHttpResponseAndJSONObjectRequestListener{
                override fun onResponse(okHttpResponse: Response?, responseSearch: JSONObject?) {
                    //Status == DONE and when zipResult exists
                    if (responseSearch!!.has("jobState") && responseSearch.getString("jobState") == "DONE") {
                        //Download Zipresult
                        if (responseSearch.has("zipResult")) {
                            // The download starts on a new thread after a one-second pause, so the
                            // listener returns at once.
                            Thread {
                                Thread.sleep(1000)
                                // Builds the file address from the zipResult id, e.g. "abc" gives
                                // .../rest/public/files/abc/download.
                                val url = "https://storage.files-portal.example/rest/public/files/"+responseSearch.getString("zipResult")+"/download"
                                downloadZipPollingJob(documentFile, url, filename, progress, finished)
                            }.start()
                        }
                    } else {
                        //redo the same again with waiting of 1 second
                        // Retries with the same relative url, so every poll builds the same full
                        // address.
                        Thread {
                            Thread.sleep(1000)
                            // There is no attempt count, so polling goes on until jobState is DONE
                            // or a request fails.
                            PublicFolderService.downloadZip(documentFile,url,filename, progress, finished)
                        }.start()
                    }

                }

                override fun onError(anError: ANError?) {
                    // The -1 code marks failure, but downloadFolder checks only whether the first
                    // argument is an Exception.
                    finished(anError, -1)
                }
            })
    }

    /**
     * Runs the blocking download on its own thread and forwards the file and response code to
     * finished. A thrown exception is passed on with code -1.
     */
    private fun downloadZipPollingJob(documentFile: DocumentFile, url: String, filename: String, progress: (Long, Long) -> Unit, finished: (Any?, Int?) -> Unit){
        Thread {
            try {
                HttpDownloadRequest.downloadFileToFilesystem(documentFile, url, filename, { file, responseCode ->
                    finished(file, responseCode)
                }, progress)
            } catch (e:Exception) {
                finished(e, -1)
            }
        }.start()
    }






}
