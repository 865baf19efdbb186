/*
 * Streams one document from a content URI to the server as an HTTPS multipart POST and reports the
 * outcome through done. uploadFileToServer sets up the connection, writes a fixed form field and
 * the file part header, copies the content in chunks while passing each chunk's size to progress,
 * then closes the multipart body and hands the connection to response. While copying and while
 * reading the reply, HttpRequest.canceledRequestSet is checked for a key, and a match ends the
 * transfer with an exception. done receives an exception, a JSONObject or the raw reply string,
 * with the HTTP status only once a response code was read.
 */
package de.pririrel.driveonweb.services.dow.operation_services.crudOperation.upload

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.dow.operation_services.DowServerCommunicationService
import de.pririrel.driveonweb.services.dow.operation_services.HttpRequest
import de.pririrel.driveonweb.utils.CLOUDSYNC_CANCELED
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

object HttpUploadRequest {

    /**
     * @param targetUrl server upload route
     */
    @Synchronized
    fun uploadFileToServer(
        isCloudSync: Boolean,
        uri: Uri,
        filename: String,
        targetUrl: String,
        folderId: String?,
        foldername: String?,
        done: (Any, Int?) -> Unit,
        progress: (Long) -> Unit
    ) {
        val lineEnd = "\r\n"
        val twoHyphens = "--"
        // The same boundary is announced in the Content-Type header and delimits each part of the
        // body, so both uses must stay identical.
        val boundary = "*****"
        // Serves as the chunk length for chunked streaming and as the read buffer size, so each
        // progress call reports at most 1,048,576 bytes.
        val maxBufferSize = 1024 * 1024

        
        val connection: HttpsURLConnection
        val objectToWrite: DataOutputStream
        val bufferSize: Int
        var bytesRead: Int
        val buffer: ByteArray
        val progressNumber: String
        val inputStream: InputStream
        try {
            val url = URL(targetUrl)
            connection = url.openConnection() as HttpsURLConnection
            // With chunked streaming, the body is sent as it is written instead of being buffered
            // whole to compute a Content-Length.
            connection.setChunkedStreamingMode(maxBufferSize)
            setupPostRequest(boundary, connection)
            // When no DocumentFile is found, done gets an exception and no status.
            val documentFile = DocumentFile.fromSingleUri(
                DowApplication.applicationContext(),
                uri
            ) ?: return done(FileNotFoundException(uri.toString()), null)
            val fileSize = documentFile.length()

            objectToWrite = addMultipartParameter(
                boundary,
                connection,
                lineEnd,
                twoHyphens,
                fileSize
            ) ?: return done(Exception(), null)
            // Completes the file part that begins after the boundary line addMultipartParameter
            // wrote last; the blank line after it separates the part headers from the raw bytes.
            objectToWrite.writeBytes("Content-Disposition: form-data; name=\"file\";" + "filename=\"" + filename + "\"" + lineEnd)
            objectToWrite.writeBytes(lineEnd)

            val contentResolver = DowApplication.applicationContext().contentResolver
            inputStream =
                contentResolver?.openInputStream(uri) ?: throw Exception("No File found!")
            bufferSize = maxBufferSize
            buffer = ByteArray(maxBufferSize)
            // Key looked up in canceledRequestSet: the shared CLOUDSYNC_CANCELED value for cloud
            // sync, otherwise the id and name joined, so id "12" and name "docs" give "12docs",
            // and a null part becomes the text "null".
            progressNumber = if (isCloudSync) CLOUDSYNC_CANCELED else (folderId + foldername)
        } catch (e: Exception) {
            done(e, null)
            return
        }
        try {
            // read returns -1 at end of stream; each pass writes exactly bytesRead bytes, which
            // can be fewer than the buffer holds.
            while (inputStream.read(buffer, 0, bufferSize).also { bytesRead = it } != -1) {
                /**
                 * check if upload can go on
                 */
                if (HttpRequest.canceledRequestSet.contains(progressNumber))
                    // The cancellation exception lands in the catch below, which disconnects and
                    // passes it to done with no status.
                    throw Exception(DowApplication.applicationContext().getString(R.string.upload_canceled))

                progress.invoke(bytesRead.toLong())
                objectToWrite.write(buffer, 0, bytesRead)
            }
        } catch (e: Exception) {
            connection.disconnect()
            runCatching { objectToWrite.close() }
            try {
                done(e, null)
            } catch (e: Exception) {
                done(e, null)
            }
            return
        } finally {
            // The content stream is closed whether the copy finished or failed.
            runCatching { inputStream.close() }
        }
        try {
            objectToWrite.writeBytes(lineEnd)
            // A boundary followed by two more hyphens marks the end of the multipart body.
            objectToWrite.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd)
            objectToWrite.flush()
            objectToWrite.close()
            // response runs only after the body is flushed and closed, so the status it reads
            // belongs to the finished upload.
            response(connection, progressNumber, done)
        } catch (e: Exception) {
            done(e, null)
        } finally {
            // The connection is released after the reply is handled, on both success and failure.
            connection.disconnect()
        }
    }

    /**
     * setup connection properties for a post request
     *
     * @param boundary    separator between files
     * @param connection  established server connection
     */
    @Synchronized
    private fun setupPostRequest(boundary: String, connection: HttpsURLConnection): HttpsURLConnection {
        val auth = "bearer ${DowServerCommunicationService.authorization}"
        // doOutput is required before a request body can be written through this connection.
        connection.requestMethod = "POST"
        // a body is written, which URLConnection allows only with doOutput set
        connection.doOutput = true
        connection.setRequestProperty("Connection", "Keep-Alive")
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        connection.addRequestProperty("Authorization", auth)
        return connection
    }

    /**
     * adds multipart parameter
     *
     * @param boundary    separator between files
     * @param connection  established server connection
     * @param fileSize size of file in bytes
     */
    @Synchronized
    private fun addMultipartParameter(
        boundary: String,
        connection: HttpURLConnection,
        lineEnd: String,
        twoHyphens: String,
        fileSize: Long
    ): DataOutputStream? {
        // Writes the opening boundary and a plain text field named "versioned" with the value
        // "true", whose Content-Length is its 4 characters. It ends with the next boundary line,
        // so the caller continues directly with the file part headers. Getting
        // connection.outputStream here opens the request body.
        return try {
            val objectToWrite = DataOutputStream(connection.outputStream)
            objectToWrite.writeBytes(twoHyphens + boundary + lineEnd)
            objectToWrite.writeBytes("Content-Disposition: form-data; name=\"versioned\"$lineEnd")
            objectToWrite.writeBytes("Content-Type: text/plain;charset=UTF-8$lineEnd")
            objectToWrite.writeBytes("Content-Length: ${"true".length}$lineEnd")
            objectToWrite.writeBytes(lineEnd)
            objectToWrite.writeBytes("true$lineEnd")
            objectToWrite.writeBytes(twoHyphens + boundary + lineEnd)
            objectToWrite
        } catch (e: StackOverflowError) {
            null
        }
    }

    /**
     * Response from the server
     *
     * @param connection server connection
     * @throws IOException create inputStream
     */
    @Synchronized
    @Throws(IOException::class)
    private fun response(connection: HttpsURLConnection, mapValue: String, done: (Any, Int?) -> Unit) {
        // Reading responseCode waits for the server's reply; only statuses 200 to 299 have their
        // body read, and any other status yields a bare Exception together with that status.
        val status = connection.responseCode
        if (status in 200..299) {
            val input = connection.inputStream
            val buffer = ByteArrayOutputStream()
            var c: Int
            while (true) {
                // The body is read one byte at a time, and cancellation is checked before each
                // byte is kept; the exception propagates to the caller's catch.
                c = input.read()
                if (c == -1) break
                /**
                 * check if upload can go on
                 */
                if (HttpRequest.canceledRequestSet.contains(mapValue))
                    throw Exception(DowApplication.applicationContext().getString(R.string.upload_canceled))

                buffer.write(c)
            }
            val response = buffer.toString("UTF-8")
            // When the body is not a JSON object, the JSONObject constructor throws, and done gets
            // the raw string instead, so callers must check the type of the result.
            try {
                done(JSONObject(response), status)
            } catch (e: Exception) {
                done(response, status)
            }
        } else {
            done(Exception(), status)
        }
    }
}
