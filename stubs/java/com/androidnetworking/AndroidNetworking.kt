// Stand-in for Fast Android Networking (com.androidnetworking), which no registry serves: a small
// replacement on OkHttp 3 with the members the app calls. Requests run on OkHttp's background
// threads; listeners are called on the main thread.
package com.androidnetworking

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.androidnetworking.common.ANConstants.CONNECTION_ERROR
import com.androidnetworking.common.ANConstants.PARSE_ERROR
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.DownloadListener
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.OkHttpResponseAndJSONArrayRequestListener
import com.androidnetworking.interfaces.OkHttpResponseAndJSONObjectRequestListener
import com.androidnetworking.interfaces.OkHttpResponseListener
import com.androidnetworking.interfaces.StringRequestListener
import com.androidnetworking.interfaces.UploadProgressListener
import java.io.File
import java.io.IOException
import java.net.URLConnection
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Okio
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object AndroidNetworking {
    internal val client by lazy { OkHttpClient() }

    @JvmStatic
    fun initialize(context: Context) {
        // Here the context is ignored and only the shared OkHttp client is created, whereas the
        // real AndroidNetworking.initialize uses the context to set up its own client with a
        // cache.
        client
    }

    @JvmStatic fun get(url: String) = RequestBuilder("GET", url)
    @JvmStatic fun post(url: String) = RequestBuilder("POST", url)
    @JvmStatic fun put(url: String) = RequestBuilder("PUT", url)
    @JvmStatic fun delete(url: String) = RequestBuilder("DELETE", url)
    @JvmStatic fun upload(url: String) = RequestBuilder("POST", url)
    @JvmStatic fun download(url: String, dirPath: String, fileName: String) = RequestBuilder("GET", url, File(dirPath, fileName))
}

private val JSON = MediaType.get("application/json; charset=utf-8")

private fun onMain(action: () -> Unit) {
    Handler(Looper.getMainLooper()).post(action)
}

class RequestBuilder internal constructor(private val method: String, private var url: String, private val target: File? = null) {
    private val headers = Headers.Builder()
    private val query = ArrayList<Pair<String, String?>>()
    private var body: RequestBody? = null
    private var form: MultipartBody.Builder? = null

    fun addHeaders(name: String, value: String) = apply { headers.add(name, value) }

    fun addQueryParameter(name: String, value: String?) = apply { query.add(name to value) }

    fun addQueryParameter(params: Map<String, String>) = apply { params.forEach { (k, v) -> query.add(k to v) } }

    /** Replaces "{key}" in the URL for each entry of a Map; any other object names no key. */
    fun addPathParameter(params: Any) = apply {
        (params as? Map<*, *>)?.forEach { (k, v) -> url = url.replace("{$k}", v.toString()) }
    }

    fun addJSONObjectBody(json: JSONObject) = apply { body = RequestBody.create(JSON, json.toString()) }

    fun addJSONArrayBody(json: JSONArray) = apply { body = RequestBody.create(JSON, json.toString()) }

    fun addMultipartFile(name: String, file: File) = apply {
        val type = MediaType.parse(URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream")
        form().addFormDataPart(name, file.name, RequestBody.create(type, file))
    }

    fun addMultipartParameter(name: String, value: String) = apply { form().addFormDataPart(name, value) }

    private fun form() = form ?: MultipartBody.Builder().setType(MultipartBody.FORM).also { form = it }

    fun build() = ANRequest(target) { progress ->
        val u = HttpUrl.get(url).newBuilder()
        query.forEach { (k, v) -> u.addQueryParameter(k, v) }
        var b = form?.build() ?: body
        if (b == null && (method == "POST" || method == "PUT")) b = RequestBody.create(null, ByteArray(0))
        if (b != null && progress != null) b = ProgressBody(b, progress)
        Request.Builder().url(u.build()).headers(headers.build()).method(method, b).build()
    }
}

class ANRequest internal constructor(private val target: File?, private val request: (UploadProgressListener?) -> Request) {
    private var progress: UploadProgressListener? = null

    fun setUploadProgressListener(listener: UploadProgressListener) = apply { progress = listener }

    fun getAsOkHttpResponse(listener: OkHttpResponseListener) = send(listener::onError) { r ->
        val (response, _) = read(r)
        onMain { listener.onResponse(response) }
    }

    fun getAsString(listener: StringRequestListener) =
        parsed(listener::onError, { it }) { _, v -> listener.onResponse(v) }

    fun getAsJSONObject(listener: JSONObjectRequestListener) =
        parsed(listener::onError, { JSONObject(it) }) { _, v -> listener.onResponse(v) }

    fun getAsJSONArray(listener: JSONArrayRequestListener) =
        parsed(listener::onError, { JSONArray(it) }) { _, v -> listener.onResponse(v) }

    fun getAsOkHttpResponseAndJSONObject(listener: OkHttpResponseAndJSONObjectRequestListener) =
        parsed(listener::onError, { JSONObject(it) }, listener::onResponse)

    fun getAsOkHttpResponseAndJSONArray(listener: OkHttpResponseAndJSONArrayRequestListener) =
        parsed(listener::onError, { JSONArray(it) }, listener::onResponse)

    /** Writes a successful body to the file named in AndroidNetworking.download. */
    fun startDownload(listener: DownloadListener) = send(listener::onError) { r ->
        if (r.code() >= 400) read(r).let { (response, text) -> throw ANError(response, text) }
        val file = target!!
        file.parentFile?.mkdirs()
        Okio.buffer(Okio.sink(file)).use { it.writeAll(r.body()!!.source()) }
        onMain { listener.onDownloadComplete() }
    }

    private fun <T> parsed(fail: (ANError) -> Unit, parse: (String) -> T, ok: (Response, T) -> Unit) = send(fail) { r ->
        val (response, text) = read(r)
        if (response.code() >= 400) throw ANError(response, text)
        val value = try {
            parse(text)
        } catch (e: JSONException) {
            throw ANError(e, PARSE_ERROR)
        }
        onMain { ok(response, value) }
    }

    /** Reads the whole body, so the response handed on stays readable after the call is closed. */
    private fun read(r: Response): Pair<Response, String> {
        val body = r.body()
        val text = body?.string() ?: ""
        return r.newBuilder().body(ResponseBody.create(body?.contentType(), text)).build() to text
    }

    /** Runs the call in the background; handle reads the answer there and posts the result. */
    private fun send(fail: (ANError) -> Unit, handle: (Response) -> Unit) {
        val call = try {
            AndroidNetworking.client.newCall(request(progress))
        } catch (e: Exception) {
            return onMain { fail(ANError(e, CONNECTION_ERROR)) }
        }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onMain { fail(ANError(e, CONNECTION_ERROR)) }

            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use(handle)
                } catch (e: ANError) {
                    onMain { fail(e) }
                } catch (e: Exception) {
                    onMain { fail(ANError(e, CONNECTION_ERROR)) }
                }
            }
        })
    }
}

/** Reports the bytes written so far, and the total, to the upload progress listener. */
private class ProgressBody(private val body: RequestBody, private val listener: UploadProgressListener) : RequestBody() {
    override fun contentType() = body.contentType()

    override fun contentLength() = body.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        var sent = 0L
        val counting = Okio.buffer(object : ForwardingSink(sink) {
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                sent += byteCount
                val now = sent
                onMain { listener.onProgress(now, total) }
            }
        })
        body.writeTo(counting)
        counting.flush()
    }
}
