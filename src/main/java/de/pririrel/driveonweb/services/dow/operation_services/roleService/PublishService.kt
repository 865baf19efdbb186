/*
 * Wraps the server's publish endpoints for folders, files and galleries. Three GET calls return
 * the published items of one kind as a JSON array, and three DELETE calls remove the publish link
 * of a single item by id. Each method initializes AndroidNetworking with the application context
 * and builds a bearer Authorization header from DowServerCommunicationService.authorization when
 * it is called, so the token must be set before any request. Results arrive asynchronously through
 * the complete or failure callbacks. The object keeps no state of its own.
 */
package de.pririrel.driveonweb.services.dow.operation_services.roleService

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.ANConstants
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.androidnetworking.interfaces.OkHttpResponseAndJSONArrayRequestListener
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.dow.operation_services.DowServerCommunicationService
import de.pririrel.driveonweb.utils.ErrorHandling
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

object PublishService {

    /**
     * Lists published folders: the body is parsed as a JSON array and handed to complete, while
     * network errors, error statuses and bodies that are not an array reach failure as the raw
     * ANError.
     */
    fun getAllPublishFolder(complete: (JSONArray) -> Unit, failure: (ANError?) -> Unit) {
        AndroidNetworking.initialize(DowApplication.applicationContext())

        // The token is read on every call, so a token changed between requests is picked up by the
        // next one.
        val auth = "bearer ${DowServerCommunicationService.authorization}"
        AndroidNetworking.get("https://api.fileservice.example/rest/folders/publish/")
                .addHeaders("Authorization", auth).build().getAsJSONArray(
                        object : JSONArrayRequestListener {
                            override fun onResponse(response: JSONArray?) {
                                complete(response!!)
                            }

                            override fun onError(anError: ANError?) {
                                failure(anError)
                            }
                        }
                )
    }

    /**
     * Same flow as getAllPublishFolder, against the files publish endpoint.
     */
    fun getAllPublishFiles(complete: (JSONArray) -> Unit, failure: (ANError?) -> Unit){
        AndroidNetworking.initialize(DowApplication.applicationContext())

        val auth = "bearer ${DowServerCommunicationService.authorization}"
        AndroidNetworking.get("https://api.fileservice.example/rest/files/publish/")
                .addHeaders("Authorization", auth).build().getAsJSONArray(
                        object : JSONArrayRequestListener {
                            override fun onResponse(response: JSONArray?) {
                                complete(response!!)
                            }

                            override fun onError(anError: ANError?) {
                                failure(anError)
                            }
                        }
                )
    }

    /**
     * Same flow as getAllPublishFolder, against the galleries publish endpoint.
     */
    fun getAllPublishGallery(complete: (JSONArray) -> Unit, failure: (ANError?) -> Unit){
        AndroidNetworking.initialize(DowApplication.applicationContext())
        val auth = "bearer ${DowServerCommunicationService.authorization}"
        AndroidNetworking.get("https://api.fileservice.example/rest/galleries/publish/")
                .addHeaders("Authorization", auth).build().getAsJSONArray(
                        object : JSONArrayRequestListener {
                            override fun onResponse(response: JSONArray?) {
                                complete(response!!)
                            }

                            override fun onError(anError: ANError?) {
                                failure(anError)
                            }
                        }
                )
    }

    /**
     * Removes the publish link of one folder, with folderId inserted directly into the URL path.
     * Callers only learn success or a failure message, never the response body.
     */
    fun deletePublishLink(folderId: String, complete:()-> Unit,failure: (String) -> Unit){
        AndroidNetworking.initialize(DowApplication.applicationContext())

        val auth = "bearer ${DowServerCommunicationService.authorization}"
        // An empty JSON object is sent as the DELETE body, and the response is requested as an
        // array so that both the HTTP status and any array body are available.
        AndroidNetworking.delete("https://api.fileservice.example/rest/folders/$folderId/publish/").addHeaders("Authorization",auth).
                addJSONObjectBody(JSONObject()).build().getAsOkHttpResponseAndJSONArray(object : OkHttpResponseAndJSONArrayRequestListener{
                    // Reached only when the body parsed as an array, so the HTTP status still
                    // decides the outcome.
                    override fun onResponse(okHttpResponse: Response?, response: JSONArray?) {
                        if (okHttpResponse!!.isSuccessful) {
                            complete()
                        }else {
                            // failure receives the HTTP reason phrase, for example "Not Found" for
                            // a 404.
                            failure(okHttpResponse.message())
                        }
                    }

                    override fun onError(anError: ANError?) {
                        // A response that cannot be parsed as an array counts as a successful delete
                        if (anError!!.errorDetail == ANConstants.PARSE_ERROR) {
                            complete()
                        }else{
                            // Every other error, such as a network failure or an error status, is
                            // turned into a message string by ErrorHandling.handleError.
                            failure(ErrorHandling.handleError(anError!!))
                        }
                    }

                })



    }


    /**
     * Same flow as deletePublishLink, but the id passed as folderId goes into the galleries path;
     * a parse error here also counts as success.
     */
    fun deletePublishLinkGallery(folderId: String, complete:()-> Unit,failure:  (String) -> Unit){
        AndroidNetworking.initialize(DowApplication.applicationContext())

        val auth = "bearer ${DowServerCommunicationService.authorization}"
        AndroidNetworking.delete("https://api.fileservice.example/rest/galleries/$folderId/publish/").addHeaders("Authorization",auth).
                addJSONObjectBody(JSONObject()).build().getAsOkHttpResponseAndJSONArray(object : OkHttpResponseAndJSONArrayRequestListener{
                    override fun onResponse(okHttpResponse: Response?, response: JSONArray?) {
                        if (okHttpResponse!!.isSuccessful) {
                            complete()
                        }else {
                            failure(okHttpResponse.message())
                        }
                    }

                    override fun onError(anError: ANError?) {
                        if (anError!!.errorDetail == ANConstants.PARSE_ERROR) {
                            complete()
                        }else{
                            failure(ErrorHandling.handleError(anError!!))
                        }
                    }

                })
    }


    /**
     * Same flow as deletePublishLink for a single file; a parse error on the response is again
     * reported through complete.
     */
    fun deletePublishLinkFile(fileId: String, complete: () -> Unit, failure: (String) -> Unit){
        AndroidNetworking.initialize(DowApplication.applicationContext())

        val auth = "bearer ${DowServerCommunicationService.authorization}"
        AndroidNetworking.delete("https://api.fileservice.example/rest/files/$fileId/publish/").addHeaders("Authorization",auth).
                addJSONObjectBody(JSONObject()).build().getAsOkHttpResponseAndJSONArray(object : OkHttpResponseAndJSONArrayRequestListener{
                    override fun onResponse(okHttpResponse: Response?, response: JSONArray?) {
                        if (okHttpResponse!!.isSuccessful) {
                            complete()
                        }else {
                            failure(okHttpResponse.message())
                        }
                    }

                    override fun onError(anError: ANError?) {
                        if (anError!!.errorDetail == ANConstants.PARSE_ERROR) {
                            complete()
                        }else{
                            failure(ErrorHandling.handleError(anError!!))
                        }
                    }

                })
    }
}
