/*
 * Wraps the storage service's share and invite REST calls. Each method sends one request and
 * reports the outcome only through the caller's complete and failure lambdas. Every method
 * initializes the networking library with the application context and builds a bearer
 * Authorization header from the authorization value held by DowServerCommunicationService. The
 * listing calls hand the parsed JSON array to complete. The delete and invite calls pass nothing
 * on success, and they also treat a body that fails to parse as success. Failures arrive as a
 * display string, except in getAllShareGallery, which forwards the raw ANError.
 */
package de.pririrel.driveonweb.services.dow.operation_services.roleService

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.ANConstants
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.androidnetworking.interfaces.OkHttpResponseAndJSONArrayRequestListener

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.dow.operation_services.DowServerCommunicationService
import de.pririrel.driveonweb.utils.ErrorHandling

import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no fields, so the only state its methods share is the authorization value read at each
 * call.
 */
object ShareService {

    /**
     * Fetches the shares of the gallery with the given id; id is placed into the request path as
     * is, so it must already be a usable path segment.
     */
    fun getShareFoldersForGallery(
        id: String,
        complete: (JSONArray) -> Unit,
        failure: (String) -> Unit
    ) {
        // Runs before every request, so no method here depends on another having initialized the
        // library first.
        AndroidNetworking.initialize(DowApplication.applicationContext())
        // The token is read when the method is called, so a request uses whatever authorization
        // value is current at that moment, and later changes affect only later requests.
        val bearerToken = "bearer " + DowServerCommunicationService.authorization
        AndroidNetworking.get("https://storage.service.example/rest/galleries/$id/shares")
            .addHeaders("Authorization", bearerToken)
            .build()
            .getAsOkHttpResponseAndJSONArray(object : OkHttpResponseAndJSONArrayRequestListener {
                // OkHttp counts statuses 200 to 299 as successful; for any other status, such as
                // 404, failure receives the response's reason phrase instead of the body.
                override fun onResponse(okHttpResponse: Response?, response: JSONArray?) {
                    if (okHttpResponse!!.isSuccessful) {
                        complete.invoke(response!!)
                    } else {
                        failure.invoke(okHttpResponse.message())
                    }
                }

                // Reached on connection failures and when the body cannot be parsed as a JSON
                // array; ErrorHandling turns the error into the message string passed to failure.
                override fun onError(anError: ANError?) {
                    failure.invoke(ErrorHandling.handleError(anError!!))
                }
            })
    }

    /**
     * Same request and callback flow as the gallery lookup above, but for the shares of a single
     * folder.
     */
    fun getShareFoldersForFolder(
        id: String,
        complete: (JSONArray) -> Unit,
        failure: (String) -> Unit
    ) {
        AndroidNetworking.initialize(DowApplication.applicationContext())
        val bearerToken = "bearer " + DowServerCommunicationService.authorization
        AndroidNetworking.get("https://storage.service.example/rest/folders/$id/shares")
            .addHeaders("Authorization", bearerToken)
            .build()
            .getAsOkHttpResponseAndJSONArray(object : OkHttpResponseAndJSONArrayRequestListener {
                override fun onResponse(okHttpResponse: Response?, response: JSONArray?) {
                    if (okHttpResponse!!.isSuccessful) {
                        complete.invoke(response!!)
                    } else {
                        failure.invoke(okHttpResponse.message())
                    }
                }

                override fun onError(anError: ANError?) {
                    failure.invoke(ErrorHandling.handleError(anError!!))
                }
            })
    }

    /**
     * Lists shares across all folders, so it takes no id; results and errors are handled exactly
     * as in the per-folder lookup.
     */
    fun getAllShareFolders(
        complete: (JSONArray) -> Unit,
        failure: (String) -> Unit
    ) {
        AndroidNetworking.initialize(DowApplication.applicationContext())
        val bearerToken = "bearer " + DowServerCommunicationService.authorization
        AndroidNetworking.get("https://storage.service.example/rest/folders/shares/")
            .addHeaders("Authorization", bearerToken)
            .build()
            .getAsOkHttpResponseAndJSONArray(object : OkHttpResponseAndJSONArrayRequestListener {
                override fun onResponse(okHttpResponse: Response?, response: JSONArray?) {
                    if (okHttpResponse!!.isSuccessful) {
                        complete.invoke(response!!)
                    } else {
                        failure.invoke(okHttpResponse.message())
                    }
                }

                override fun onError(anError: ANError?) {
                    failure.invoke(ErrorHandling.handleError(anError!!))
                }
            })
    }


    /**
     * Removes one share from a folder; both ids go into the path, and the request carries an empty
     * JSON object as its body.
     */
    fun deleteShareFolder(
        folderId: String,
        shareId: String,
        complete: () -> Unit,
        failure: (String) -> Unit
    ) {
        AndroidNetworking.initialize(DowApplication.applicationContext())
        val bearerToken = "bearer " + DowServerCommunicationService.authorization
        val parameter = JSONObject()

        AndroidNetworking.delete("https://storage.service.example/rest/folders/$folderId/shares/$shareId")
            .addHeaders("Authorization", bearerToken)
            .addJSONObjectBody(parameter)
            .build()
            .getAsOkHttpResponseAndJSONArray(object : OkHttpResponseAndJSONArrayRequestListener {
                // On a 2xx status any parsed array is ignored, because complete takes no arguments
                // for deletes.
                override fun onResponse(okHttpResponse: Response?, response: JSONArray?) {
                    if (okHttpResponse!!.isSuccessful) {
                        complete.invoke()
                    } else {
                        failure.invoke(okHttpResponse.message())
                    }
                }

                // Any error other than a parse error, such as a dropped connection, goes to
                // failure as the message produced by ErrorHandling.
                override fun onError(anError: ANError?) {
                    // a response that cannot be parsed as an array counts as success
                    if (anError!!.errorDetail == ANConstants.PARSE_ERROR) {
                        complete.invoke()
                    } else {
                        failure.invoke(ErrorHandling.handleError(anError))
                    }
                }
            })
    }

    /**
     * Unlike the other lookups, this uses the plain array listener, so the status code is never
     * inspected here. Any error status arrives in onError, and failure receives the ANError
     * itself, which callers must turn into text on their own.
     */
    fun getAllShareGallery(
        complete: (JSONArray) -> Unit,
        failure: (ANError?) -> Unit
    ) {
        AndroidNetworking.initialize(DowApplication.applicationContext())
        val bearerToken = "bearer " + DowServerCommunicationService.authorization
        AndroidNetworking.get("https://storage.service.example/rest/galleries/shares/")
            .addHeaders("Authorization", bearerToken)
            .build()
            .getAsJSONArray(object : JSONArrayRequestListener {
                override fun onResponse(response: JSONArray?) {
                    complete.invoke(response!!)
                }

                // anError is passed on without a null check, which is why failure's parameter type
                // is nullable.
                override fun onError(anError: ANError?) {
                    failure.invoke(anError)
                }
            })
    }

    /**
     * Same delete flow as deleteShareFolder, but against a gallery's share; folderId here carries
     * the gallery's id.
     */
    fun deleteShareGallery(
        folderId: String,
        shareId: String,
        complete: () -> Unit,
        failure: (String) -> Unit
    ) {
        AndroidNetworking.initialize(DowApplication.applicationContext())
        val bearerToken = "bearer " + DowServerCommunicationService.authorization
        val parameter = JSONObject()

        AndroidNetworking.delete("https://storage.service.example/rest/galleries/$folderId/shares/$shareId")
            .addHeaders("Authorization", bearerToken)
            .addJSONObjectBody(parameter)
            .build()
            .getAsOkHttpResponseAndJSONArray(object : OkHttpResponseAndJSONArrayRequestListener {
                override fun onResponse(okHttpResponse: Response?, response: JSONArray?) {
                    if (okHttpResponse!!.isSuccessful) {
                        System.out.print("")
                        complete.invoke()
                    } else {
                        failure.invoke(okHttpResponse.message())
                    }
                }

                override fun onError(anError: ANError?) {
                    // a response that cannot be parsed as an array counts as success
                    if (anError!!.errorDetail == ANConstants.PARSE_ERROR) {
                        complete.invoke()
                    } else {
                        failure.invoke(ErrorHandling.handleError(anError))
                    }
                }
            })
    }



    /**
     * Deletes one invite by its id rather than a whole share; status and error handling match the
     * share deletes above.
     */
    fun deleteShareForOneUser(
        inviteId: String,
        complete: () -> Unit,
        failure: (String) -> Unit
    ) {
        AndroidNetworking.initialize(DowApplication.applicationContext())
        val bearerToken = "bearer " + DowServerCommunicationService.authorization
        val parameter = JSONObject()

        // The path holds only the invite id, so no folder, gallery or share id is needed for this
        // call.
        AndroidNetworking.delete("https://storage.service.example/rest/invites/$inviteId")
            .addHeaders("Authorization", bearerToken)
            .addJSONObjectBody(parameter)
            .build()
            .getAsOkHttpResponseAndJSONArray(object : OkHttpResponseAndJSONArrayRequestListener {
                override fun onResponse(okHttpResponse: Response?, response: JSONArray?) {
                    if (okHttpResponse!!.isSuccessful) {
                        complete.invoke()
                    } else {
                        failure.invoke(okHttpResponse.message())
                    }
                }

                override fun onError(anError: ANError?) {
                    // a response that cannot be parsed as an array counts as success
                    if (anError!!.errorDetail == ANConstants.PARSE_ERROR) {
                        complete.invoke()
                    } else {
                        failure.invoke(ErrorHandling.handleError(anError))
                    }
                }
            })
    }

    /**
     * Posts the given JSON object as the request body for the share with shareId; the object is
     * sent unchanged, so its contents are up to the caller.
     */
    fun addInvite(
        shareId: String,
        jsonObject: JSONObject,
        complete: () -> Unit,
        failure: (String) -> Unit
    ) {
        AndroidNetworking.initialize(DowApplication.applicationContext())
        val bearerToken = "bearer " + DowServerCommunicationService.authorization

        AndroidNetworking.post("https://storage.service.example/rest/invites/$shareId/addInvite")
            .addHeaders("Authorization", bearerToken)
            .addJSONObjectBody(jsonObject)
            .build()
            .getAsOkHttpResponseAndJSONArray(object : OkHttpResponseAndJSONArrayRequestListener {
                override fun onResponse(okHttpResponse: Response?, response: JSONArray?) {
                    if (okHttpResponse!!.isSuccessful) {
                        complete.invoke()
                    } else {
                        // A 403 is reported with the app's localized forbidden string, while any
                        // other failing status, such as 400, still passes the raw reason phrase.
                        if(okHttpResponse.code() == 403){
                            failure.invoke(DowApplication.applicationContext().getString(R.string.error_forbidden))
                        } else {
                            failure.invoke(okHttpResponse.message())
                        }
                    }
                }

                // Errors other than a parse error go through ErrorHandling, the same as in the
                // listing calls.
                override fun onError(anError: ANError?) {
                    // a response that cannot be parsed as an array counts as success
                    if (anError!!.errorDetail == ANConstants.PARSE_ERROR) {
                        complete.invoke()
                    } else {
                        failure.invoke(ErrorHandling.handleError(anError))
                    }
                }
            })
    }
}
