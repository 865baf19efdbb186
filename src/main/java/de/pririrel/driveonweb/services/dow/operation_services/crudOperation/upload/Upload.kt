/*
 * Starts a file upload through UploadService.upload and adapts its callbacks. The success and
 * failure callbacks each forward their result and then call finished, while total size and
 * progress values pass through unchanged.
 */
package de.pririrel.driveonweb.services.dow.operation_services.crudOperation.upload

import android.widget.Toast
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.services.DowApplication
import java.io.File
import java.io.IOException
import org.json.JSONObject

/**
 * Creates upload requests
 */
object Upload {

    fun uploadFile(
        file: File,
        parentFolderId: String,
        responseCallback: (JSONObject) -> Unit,
        failure: (String) -> Unit,
        totalBytes: (Long) -> Unit,
        progress: (Long) -> Unit,
        finished: () -> Unit
    ) {
        try {
            var uploaded = 0L
            
            UploadService.upload(
                parentFolderId,
                file,
                {
                    responseCallback.invoke(it)
                    finished.invoke()
                },
                {
                    failure.invoke(it)
                    finished.invoke()
                },
                {
                    totalBytes.invoke(it)
                },
                {
                    // Holds the latest progress value reported by UploadService.
                    uploaded = it
                    progress.invoke(uploaded)
                }
            )
            
        } catch (e: IOException) {
            // Only an IOException thrown synchronously by the upload call ends up here; it is
            // printed and shown as a short toast, without calling failure or finished.
            e.printStackTrace()
            Toast.makeText(DowApplication.applicationContext(), R.string.failed, Toast.LENGTH_SHORT).show()
        }
    }

}
