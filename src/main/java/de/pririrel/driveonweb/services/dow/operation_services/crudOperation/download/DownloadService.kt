/*
 * Downloads a file into a local directory with a bearer authorization header, or reports
 * completion at once when the file is already there. downloadToCache stores the directory in the
 * shared dirPath, and download uses it as the target, so dirPath must be set before download or
 * getBitmap runs. getBitmap always downloads, then decodes the saved file into a Bitmap.
 */
package de.pririrel.driveonweb.services.dow.operation_services.crudOperation.download

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.DownloadListener
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.dow.operation_services.DowServerCommunicationService
import java.io.File

object DownloadService {

    var dirPath = ""

    fun downloadToCache(
        filepath: String,
        fileName: String,
        url: String,
        complete: () -> Unit,
        failure: () -> Unit
    ) {
        dirPath = filepath
        // Any existing file with that name counts as cached, so complete runs without a network
        // request, whatever the file holds.
        when (File(dirPath, fileName).exists()) {
            true -> complete()
            else -> download(fileName, url, complete, failure)
        }
    }

    private fun download(
        fileName: String,
        url: String,
        complete: () -> Unit,
        failure: () -> Unit
    ) {
        // The networking library is initialized with the application context on every download,
        // before the request is built.
        AndroidNetworking.initialize(DowApplication.applicationContext())
        // The token is read at each call, so a download started after it changes sends the new
        // value.
        val auth = "bearer ${DowServerCommunicationService.authorization}"
        try {
            AndroidNetworking.download(url, dirPath, fileName)
                .addHeaders("Authorization", auth)
                .build()
                .startDownload(object : DownloadListener {
                    override fun onDownloadComplete() {
                        complete()
                    }

                    override fun onError(anError: ANError?) {
                        failure()
                    }
                })
        } catch (e: Exception) {
            // Exceptions thrown while building or starting the request go to failure, the same as
            // errors reported by the listener.
            failure()
        }
    }

    fun getBitmap(
        fileName: String,
        url: String,
        complete: (Bitmap) -> Unit,
        failure: () -> Unit
    ) {
        // Skips the cache check and always downloads, then decodes the file from the dirPath
        // current at the time of the call.
        val path = dirPath
        download(fileName, url, {
            val bitmapPath = File(path, fileName).path
            val bitmap = BitmapFactory.decodeFile(bitmapPath)
            // BitmapFactory.decodeFile returns null when the file cannot be decoded, and that case
            // is routed to failure.
            if (bitmap != null) complete(bitmap) else failure()
        }, failure)
    }


}
