/*
 * Sends authenticated calls to a file storage REST API and turns each outcome into one of two
 * callbacks. Every method initializes AndroidNetworking, builds a bearer header from the current
 * authorization value of DowServerCommunicationService, and starts one asynchronous request. The
 * two read methods get the body parsed as JSON. The others pass the raw OkHttp Response to
 * complete on a 2xx status. Other statuses and library errors reach failure as a message string,
 * and some statuses are mapped to localized resource texts.
 */
package de.pririrel.driveonweb.services.dow.operation_services.crudOperation

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.OkHttpResponseListener

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.dow.operation_services.DowServerCommunicationService
import de.pririrel.driveonweb.utils.ErrorHandling

import okhttp3.Response

import org.json.JSONObject

object FileService {

    /**
     * GETs the record for fileId; complete receives the parsed JSON body, and failure receives the
     * text ErrorHandling builds from the ANError.
     */
    fun getFile(
        fileId: String,
        complete: (JSONObject) -> Unit,
        failure: (String) -> Unit
    ) {
        // Runs before every request, so the library has a context whichever method of this object
        // is called first.
        AndroidNetworking.initialize(DowApplication.applicationContext())
        // Read at call time, so a token replaced in DowServerCommunicationService is used from the
        // next request on; for authorization "abc" the header value is "bearer abc".
        val APIKey = "bearer " + DowServerCommunicationService.authorization
        AndroidNetworking.get("https://storage.files.example/rest/files/" + fileId)
            .addHeaders("Authorization", APIKey)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    complete(response)
                }

                override fun onError(anError: ANError) {
                    failure(ErrorHandling.handleError(anError))
                }
            })
    }
    /**
     * Same flow as getFile, but against the /publish sub-resource of the id, returning whatever
     * JSON the server sends for it.
     */
    fun getPublish(
        folderId: String,
        complete: (JSONObject) -> Unit,
        failure: (String) -> Unit
    ) {
        AndroidNetworking.initialize(DowApplication.applicationContext())
        val APIKey = "bearer " + DowServerCommunicationService.authorization
        AndroidNetworking.get("https://storage.files.example/rest/files/" + folderId + "/publish")
            .addHeaders("Authorization", APIKey)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    complete(response)
                }

                override fun onError(anError: ANError) {
                    failure(ErrorHandling.handleError(anError))
                }
            })
    }
    /**
     * PUTs the given JSON to the /publish sub-resource and branches on the status in onResponse:
     * 2xx goes to complete, 403 goes to a localized forbidden text, and anything else goes to the
     * reason phrase.
     */
    fun publish(
        fileId: String,
        jsonObject: JSONObject,
        complete: (Response) -> Unit,
        failure: (String) -> Unit
    ) {
        AndroidNetworking.initialize(DowApplication.applicationContext())
        val APIKey = "bearer " + DowServerCommunicationService.authorization
        AndroidNetworking.put("https://storage.files.example/rest/files/" + fileId + "/publish")
            .addHeaders("Authorization", APIKey)
            .addJSONObjectBody(jsonObject)
            .build()
            .getAsOkHttpResponse(object : OkHttpResponseListener {
                override fun onResponse(response: Response?) {
                    // On success the body is left open and handed on, so closing it is up to the
                    // complete callback.
                    if (response!!.isSuccessful) {
                        complete(response)
                    } // data received
                    else if (response.code() == 403) {
                        // Bodies that no caller will read are closed here to release the
                        // connection; the ?. call skips a response without a body.
                        response.body()?.close()
                        // This branch uses R.string.forbidden, while delete and rename use
                        // R.string.error_forbidden.
                        failure(DowApplication.applicationContext().getString(R.string.forbidden))
                    } else {
                        response.body()?.close()
                        // Passes on the server's reason phrase, for example "Not Found" for a 404
                        // sent with that phrase.
                        failure(response.message())
                    }
                }

                // Errors the library raises instead of delivering a response are turned into text
                // by ErrorHandling.
                override fun onError(error: ANError?) {
                    failure(ErrorHandling.handleError(error!!))
                }
            })
    }
    /**
     * Sends DELETE to the id path with a trailing slash and a JSON object as body; statuses are
     * handled as in publish.
     */
    fun delete(
        fileId: String,
        complete: (Response) -> Unit,
        failure: (String) -> Unit
    ){
        AndroidNetworking.initialize(DowApplication.applicationContext())
        val APIKey = "bearer " + DowServerCommunicationService.authorization
        // Left empty, so the request body is just {}.
        val jsonObject = JSONObject()
        AndroidNetworking.delete("https://storage.files.example/rest/files/" + fileId + "/")
            .addHeaders("Authorization", APIKey)
            .addJSONObjectBody(jsonObject)
            .build()
            .getAsOkHttpResponse(object : OkHttpResponseListener {
                override fun onResponse(response: Response?) {
                    if (response!!.isSuccessful) {
                        complete(response)
                    } // data received
                    else if (response.code() == 403) {
                        response.body()?.close()
                        failure(DowApplication.applicationContext().getString(R.string.error_forbidden))
                    } else {
                        response.body()?.close()
                        failure(response.message())
                    }
                }

                override fun onError(error: ANError?) {
                    failure(ErrorHandling.handleError(error!!))
                }
            })
    }
    /**
     * POSTs the JSON to /copy; unlike publish, delete and rename, there is no special 403 text, so
     * every non-2xx status reports its reason phrase.
     */
    fun copy(
        fileId: String,
        jsonObject: JSONObject,
        complete: (Response) -> Unit,
        failure: (String) -> Unit
    ) {
        AndroidNetworking.initialize(DowApplication.applicationContext())
        val APIKey = "bearer " + DowServerCommunicationService.authorization
        AndroidNetworking.post("https://storage.files.example/rest/files/" + fileId + "/copy")
            .addHeaders("Authorization", APIKey)
            .addJSONObjectBody(jsonObject)
            .build()
            .getAsOkHttpResponse(object : OkHttpResponseListener {
                override fun onResponse(response: Response?) {
                    if (response!!.isSuccessful) {
                        complete(response)
                    } // data received
                    else {
                        response.body()?.close()
                        failure(response.message())
                    }
                }

                override fun onError(error: ANError?) {
                    failure(ErrorHandling.handleError(error!!))
                }
            })
    }

    /**
     * Same as copy, but against /move: the JSON body is sent as given, and any non-2xx status
     * yields the reason phrase.
     */
    fun move(
        fileId: String,
        jsonObject: JSONObject,
        complete: (Response) -> Unit,
        failure: (String) -> Unit
    ) {
        AndroidNetworking.initialize(DowApplication.applicationContext())
        val APIKey = "bearer " + DowServerCommunicationService.authorization
        AndroidNetworking.post("https://storage.files.example/rest/files/" + fileId + "/move")
            .addHeaders("Authorization", APIKey)
            .addJSONObjectBody(jsonObject)
            .build()
            .getAsOkHttpResponse(object : OkHttpResponseListener {
                override fun onResponse(response: Response?) {
                    if (response!!.isSuccessful) {
                        complete(response)
                    } // data received
                    else {
                        response.body()?.close()
                        failure(response.message())
                    }
                }

                override fun onError(error: ANError?) {
                    failure(ErrorHandling.handleError(error!!))
                }
            })
    }

    /**
     * PUTs the JSON onto the folder id itself; failures are mapped first by reason phrase and only
     * then by status code.
     */
    fun rename(
        folderId: String,
        jsonObject: JSONObject,
        complete: (Response) -> Unit,
        failure: (String) -> Unit
    ) {
        AndroidNetworking.initialize(DowApplication.applicationContext())
        val APIKey = "bearer " + DowServerCommunicationService.authorization
        AndroidNetworking.put("https://storage.files.example/rest/files/" + folderId)
            .addHeaders("Authorization", APIKey)
            .addJSONObjectBody(jsonObject)
            .build()
            .getAsOkHttpResponse(object : OkHttpResponseListener {
                override fun onResponse(response: Response?) {
                    if (response!!.isSuccessful) {
                        complete(response)
                    } // data received
                    else if (response.message() == "Conflict") {
                        response.body()?.close()
                        failure(DowApplication.applicationContext().getString(R.string.folder_exists))
                    } else if (response.message() == "Bad Request") {
                        response.body()?.close()
                        failure(DowApplication.applicationContext().getString(R.string.bad_request_error))
                    } else if (response.code() == 403) {
                        response.body()?.close()
                        failure(DowApplication.applicationContext().getString(R.string.error_forbidden))
                    } else {
                        response.body()?.close()
                        failure(response.message())
                    }
                }

                override fun onError(error: ANError?) {
                    failure(ErrorHandling.handleError(error!!))
                }
            })
    }
}
