/*
 * Wraps the gallery REST endpoints of the storage server in callback-style calls. The two listing
 * calls go through Volley's shared request queue and hand back a JSONArray. The rename, delete,
 * publish and share calls use AndroidNetworking and hand back either the OkHttp response, a parsed
 * JSON object or an error string. Every request reads the bearer token from
 * DowServerCommunicationService.authorization when it is built, so that token must be set before
 * any call. Results arrive asynchronously through the complete and failure lambdas, and no method
 * returns anything directly.
 */
package de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService

import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.OkHttpResponseListener

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.dow.operation_services.DowServerCommunicationService
import de.pririrel.driveonweb.services.dow.operation_services.DowVolleyService
import de.pririrel.driveonweb.utils.ErrorHandling

import okhttp3.Response as OkHttpResponse

import org.json.JSONArray
import org.json.JSONObject

object GalerieService {

    // get images from a gallery
    fun getGalerie(id: String, complete: (response: JSONArray) -> Unit) {
        val url = "https://storage.example/rest/galleries/${id}/pictures"

        // The error listener drops the error and passes an empty array, so a caller sees the same
        // result for a failed request as for a gallery with no pictures.
        val request = object : JsonArrayRequest (
            Method.GET, url, null,
            Response.Listener { response ->
                complete(response)
            },
            Response.ErrorListener { error ->
                complete(JSONArray())
            }
        ) {
            // Volley asks for headers when it performs the request, so the token current at send
            // time is the one used.
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["Authorization"] = "bearer ${DowServerCommunicationService.authorization}"
                return headers
            }

            override fun getBodyContentType(): String {
                return "application/json; charset=utf-8"
            }
        }

        // Tagging with the gallery id lets every queued request for that gallery be cancelled
        // together through the queue's cancelAll(tag).
        request.tag = id
        // Retry behaviour is shared with the other server calls through
        // DowServerCommunicationService.
        request.retryPolicy = DowServerCommunicationService.volleyRetryPolicy
        // add only enqueues the request, and complete runs later when Volley delivers the result.
        DowVolleyService.requestQueue.add(request)
    }

    // get All galeries from api
    fun getAllGaleries(complete: (response: JSONArray) -> Unit) {
        val url = "https://storage.example/rest/galleries/"

        val request = object : JsonArrayRequest (
            Method.GET, url, null,
            Response.Listener { response ->
                complete(response)
            },
            Response.ErrorListener { error ->
                complete(JSONArray())
            }
        ) {
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["Authorization"] = "bearer ${DowServerCommunicationService.authorization}"
                return headers
            }

            override fun getBodyContentType(): String {
                return "application/json; charset=utf-8"
            }
        }

        // All listing requests share the fixed tag "gallery", which is distinct from the per-id
        // tags that getGalerie uses.
        request.tag = "gallery"
        request.retryPolicy = DowServerCommunicationService.volleyRetryPolicy
        DowVolleyService.requestQueue.add(request)
    }

    // rename the chosen gallery
    fun rename(folderId: String, jsonObject: JSONObject, complete: (response: OkHttpResponse) -> Unit, failure: (error: String) -> Unit){
        // Calling initialize first makes sure AndroidNetworking is set up before the request is
        // built, and each method here repeats this call.
        AndroidNetworking.initialize(DowApplication.applicationContext())

        val url = "https://storage.example/rest/galleries/${folderId}"
        val authHeader = "bearer ${DowServerCommunicationService.authorization}"

        AndroidNetworking.put(url)
            .addHeaders("Authorization", authHeader)
            .addJSONObjectBody(jsonObject)
            .build()
            .getAsOkHttpResponse(object: OkHttpResponseListener {
                override fun onResponse(response: OkHttpResponse?) {

                    // On success the open response goes to complete without being closed, so that
                    // callback owns the body. On any other status it is closed here, after failure
                    // has run.
                    if (response!!.isSuccessful) {
                        complete(response)
                    } else {
                        when {
                            // The branch is chosen from the HTTP reason phrase text, not the
                            // status code. "Conflict" (409) maps to the folder-exists message and
                            // "Bad Request" (400) to the bad-request message. Any other phrase,
                            // for example "Not Found", falls through to the forbidden message.
                            response.message() == "Conflict" -> failure(DowApplication.applicationContext().getString(R.string.folder_exists))
                            response.message() == "Bad Request" -> failure(DowApplication.applicationContext().getString(R.string.bad_request_error))
                            else -> failure(DowApplication.applicationContext().getString(R.string.error_forbidden))
                        }
                        response.close()
                    }
                }

                override fun onError(anError: ANError?) {
                    // Errors reported by the library as ANError are turned into a display string
                    // by ErrorHandling.handleError.
                    val error = ErrorHandling.handleError(anError!!)
                    failure(error)
                }
            })
    }

    // delete the chosen gallery
    fun deleteGalerie(galerieId: String, complete: (response: OkHttpResponse?) -> Unit, failure: (error: String) -> Unit) {
        AndroidNetworking.initialize(DowApplication.applicationContext())

        val url = "https://storage.example/rest/galleries/${galerieId}/"
        val authHeader = "bearer ${DowServerCommunicationService.authorization}"

        // An empty JSON object is attached, so the DELETE request carries "{}" as its body.
        val jsonObject = JSONObject()

        AndroidNetworking.delete(url)
            .addHeaders("Authorization", authHeader)
            .addJSONObjectBody(jsonObject)
            .build()
            .getAsOkHttpResponse(object: OkHttpResponseListener {
                override fun onResponse(response: OkHttpResponse?) {

                    if (response!!.isSuccessful) {

                        complete(response)
                    } else {
                        // Unlike rename, this passes on the raw reason phrase, for example "Not
                        // Found", rather than a localized string resource.
                        failure(response.message())
                        response.close()
                    }
                }

                override fun onError(anError: ANError?) {
                    val error = ErrorHandling.handleError(anError!!)
                    failure(error)
                }

            })
    }

    /**
     * Sends a GET to the same /publish path that publish writes to with PUT, and passes the
     * returned JSON object to complete.
     */
    fun getPublish(folderId: String, complete: (publishValue: JSONObject) -> Unit, failure: (error: String) -> Unit){
        AndroidNetworking.initialize(DowApplication.applicationContext())
        val url = "https://storage.example/rest/galleries/${folderId}/publish"
        val authHeader = "bearer ${DowServerCommunicationService.authorization}"

        AndroidNetworking.get(url)
            .addHeaders("Authorization", authHeader)
            .build()
            .getAsJSONObject(object: JSONObjectRequestListener {

                override fun onResponse(response: JSONObject?) {
                    // The library has already parsed the body into a JSONObject, so this listener
                    // only forwards it.
                    complete(response!!)
                }

                override fun onError(anError: ANError?) {
                    val error = ErrorHandling.handleError(anError!!)
                    failure(error)
                }
            })
    }

    // publish the chosen gallery
    fun publish(folderId: String, jsonObject: JSONObject, complete: (response: OkHttpResponse?) -> Unit, failure: (error: String) -> Unit){
        AndroidNetworking.initialize(DowApplication.applicationContext())
        // The caller supplies the JSON sent with PUT to /publish, and its content is not checked
        // here.
        val url = "https://storage.example/rest/galleries/${folderId}/publish"
        val authHeader = "bearer ${DowServerCommunicationService.authorization}"

        AndroidNetworking.put(url)
            .addHeaders("Authorization", authHeader)
            .addJSONObjectBody(jsonObject)
            .build()
            .getAsOkHttpResponse(object: OkHttpResponseListener {
                override fun onResponse(response: OkHttpResponse?) {

                    if (response!!.isSuccessful) {
                        System.out.print("")
                        complete(response)
                    } else {
                        failure(response.message())
                        response.close()
                    }
                }

                override fun onError(anError: ANError?) {
                    val error = ErrorHandling.handleError(anError!!)
                    failure(error)
                }

            })
    }

    // share the chosen gallery
    fun shares(folderId: String, jsonObject: JSONObject, complete: (response: OkHttpResponse?) -> Unit, failure: (error: String) -> Unit) {
        AndroidNetworking.initialize(DowApplication.applicationContext())
        val url = "https://storage.example/rest/galleries/${folderId}/shares"
        val authHeader = "bearer ${DowServerCommunicationService.authorization}"

        // Unlike rename and publish, which use PUT, this call POSTs the caller's JSON to the
        // /shares path.
        AndroidNetworking.post(url)
            .addHeaders("Authorization", authHeader)
            .addJSONObjectBody(jsonObject)
            .build()
            .getAsOkHttpResponse(object: OkHttpResponseListener {
                override fun onResponse(response: OkHttpResponse?) {
                    if (response!!.isSuccessful) {
                        complete(response)
                    } else {
                        failure(response.message())
                        response.close()
                    }
                }

                override fun onError(anError: ANError?) {
                    val error = ErrorHandling.handleError(anError!!)
                    failure(error)
                }
            })
    }

    // get the chosen gallery's share link
    fun getShares(folderId: String, complete: (link: JSONObject) -> Unit, failure: (error: String) -> Unit){
        AndroidNetworking.initialize(DowApplication.applicationContext())
        // The link is read from the /share path, which differs from the /shares path that shares
        // posts to.
        val url = "https://storage.example/rest/galleries/${folderId}/share"
        val authHeader = "bearer ${DowServerCommunicationService.authorization}"

        AndroidNetworking.get(url)
            .addHeaders("Authorization", authHeader)
            .build()
            .getAsJSONObject(object: JSONObjectRequestListener{
                override fun onResponse(response: JSONObject?) {
                    complete(response!!)
                }

                override fun onError(anError: ANError?) {
                    val error = ErrorHandling.handleError(anError!!)
                    failure(error)
                }
            })
    }
}
