/*
 * Wraps the server's account calls: password and refresh-token grants against the token URL,
 * password and user-id reset requests, a profile update and an authenticated folders fetch. The
 * Volley requests all take the shared retry policy from DowServerCommunicationService and go on
 * DowVolleyService's queue. The AndroidNetworking calls build a bearer header from
 * DowServerCommunicationService.authorization instead. No method returns data; callers get results
 * through the callbacks they pass, once the request finishes.
 */
package de.pririrel.driveonweb.services.dow.operation_services.login_register

import android.util.Base64

import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.OkHttpResponseListener

import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.database.SharedPreferencesService
import de.pririrel.driveonweb.services.dow.operation_services.DowServerCommunicationService
import de.pririrel.driveonweb.services.dow.operation_services.DowVolleyService
import de.pririrel.driveonweb.utils.ErrorHandling

import org.json.JSONObject

import java.net.URLEncoder

object AuthService {

    /**
     * Shared by loginUser and refreshToken, which post to it with the same client header and
     * differ only in their grant parameters.
     */
    const val url: String = "https://api.service.example/oauth/token"

    /**
     * Sends the username as a query parameter with no body. Success hands the raw response text to
     * complete. Any Volley error reaches failure as error.toString(), not through ErrorHandling as
     * in the other Volley calls.
     */
    fun resetPassword(userId: String, complete: (result: String) -> Unit, failure: (result: String) -> Unit) {


        // URLEncoder stops characters such as & or + in userId from splitting or changing the
        // query; for example, a+b is sent as a%2Bb.
        val postRequest: StringRequest = object : StringRequest(
            Method.POST, "https://api.service.example/rest/users/requestNewPasswordUsername?username=" + URLEncoder.encode(userId, "UTF-8"),
            Response.Listener { response -> complete(response!!) },

            Response.ErrorListener { error -> failure(error.toString()) }

        ) {
            // No getParams or getBody override, so the request carries no body and the username
            // travels only in the query string.
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()

                headers["Content-Type"] = "application/json"
                return headers
            }

            override fun getBodyContentType(): String {
                return "application/json;charset=UTF-8"
            }
        }

        // Adding the request to the queue returns at once; the listeners run later, when the queue
        // has dispatched the request and it has finished.
        postRequest.retryPolicy = DowServerCommunicationService.volleyRetryPolicy
        DowVolleyService.requestQueue.add(postRequest)
    }


    /**
     * Same request shape as resetPassword but keyed by email. Errors are turned into a message by
     * ErrorHandling.handleVolleyError before failure is called.
     */
    fun resetUserId(emailId: String, complete: (result: String) -> Unit, failure: (result: String) -> Unit) {

        val postRequest: StringRequest = object : StringRequest(
            Method.POST, "https://api.service.example/rest/users/requestNewPasswordEmail?email=" + URLEncoder.encode(emailId, "UTF-8"),
            Response.Listener { response -> complete(response!!) },

            Response.ErrorListener { error -> failure(ErrorHandling.handleVolleyError(error)) }

        ) {
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["Content-Type"] = "application/json"
                return headers
            }

            override fun getBodyContentType(): String {
                return "application/json;charset=UTF-8"
            }
        }

        postRequest.retryPolicy = DowServerCommunicationService.volleyRetryPolicy
        DowVolleyService.requestQueue.add(postRequest)
    }

    /**
     * PUTs jsonObject to the users path for the stored user id and passes the server's JSON reply
     * to complete.
     */
    fun changeProfile(jsonObject: JSONObject, complete: (result: JSONObject) -> Unit, failure: (result: String) -> Unit) {
        // Initialising AndroidNetworking on each call means no separate setup step has to run
        // before this request.
        AndroidNetworking.initialize(DowApplication.applicationContext())

        val authToken = DowServerCommunicationService.authorization

        val changeProfileURL = "https://api.service.example/rest/users/"

        val auth = "bearer $authToken"
        var userId = ""
        // Only the first of the eight callback values is kept. userId is read on the next line, so
        // only a value the callback has set by then ends up in the URL; otherwise the PUT goes to
        // the bare users path.
        SharedPreferencesService.getUserData { uID, _, _, _, _, _, _, _ -> userId = uID }
        AndroidNetworking.put("$changeProfileURL$userId")
                .addHeaders("Authorization", auth)
                .addJSONObjectBody(jsonObject)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        complete(response!!)
                    }

                    override fun onError(anError: ANError?) {
                        failure(ErrorHandling.handleError(anError!!))
                    }


                })
    }

    /**
     * Sends an authenticated GET to the folders endpoint. Both outcomes are only printed to
     * standard output, and callers get no callback.
     */
    fun updateLastLogin() {
        AndroidNetworking.initialize(DowApplication.applicationContext())

        val authToken = DowServerCommunicationService.authorization

        val changeProfileURL = "https://api.service.example/rest/folders"

        val auth = "bearer $authToken"
        AndroidNetworking.get(changeProfileURL)
                .addHeaders("Authorization", auth)
                .build()
                .getAsOkHttpResponse(object : OkHttpResponseListener {
                    override fun onResponse(response: okhttp3.Response?) {
                        System.out.print(response)
                    }

                    override fun onError(anError: ANError?) {
                        System.out.print(anError)
                    }
                })
    }

    /**
     * Credentials go as form fields, and the client is identified by the Basic header from
     * getAuthString. The success body is parsed into a JSONObject before complete runs, so a body
     * that is not JSON makes the constructor throw rather than calling failure.
     */
    fun loginUser(username: String, password: String, complete: (result: JSONObject) -> Unit, failure: (result: String) -> Unit) {

        val postRequest: StringRequest = object : StringRequest(
            Method.POST, url,
            Response.Listener { response -> complete(JSONObject(response!!)) },

            Response.ErrorListener { error -> failure(ErrorHandling.handleVolleyError(error)) }

        ) {
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["Authorization"] = getAuthString()
                return headers
            }

            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["grant_type"] = "password"
                params["username"] = username
                params["password"] = password
                return params
            }

            override fun getBodyContentType(): String {
                return "application/x-www-form-urlencoded"
            }
        }

        postRequest.retryPolicy = DowServerCommunicationService.volleyRetryPolicy
        DowVolleyService.requestQueue.add(postRequest)
    }

    //complete: success
    //failure1: any other error
    //failure2: refresh token rejected by the server (HTTP 400)
    fun refreshToken(refreshToken: String, complete: (result: JSONObject) -> Unit, failure1: (result: String) -> Unit, failure2: () -> Unit) {

        // Posts a refresh_token grant to the same token URL, with the same client header and form
        // encoding as loginUser.
        val postRequest: StringRequest = object : StringRequest(
            Method.POST, url,
            Response.Listener { response -> complete(JSONObject(response!!)) },

            Response.ErrorListener { error -> 
                if (error.networkResponse != null && error.networkResponse.statusCode == 400){
                    // A timeout or lost connection has no networkResponse, so it goes to failure1
                    // with a message, not to failure2.
                    failure2()
                }else {
                    failure1(ErrorHandling.handleVolleyError(error))
                }
            }

        ) {
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["Authorization"] = getAuthString()
                return headers
            }

            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["grant_type"] = "refresh_token"
                params["refresh_token"] = refreshToken
                return params
            }

            override fun getBodyContentType(): String {
                return "application/x-www-form-urlencoded"
            }
        }

        postRequest.retryPolicy = DowServerCommunicationService.volleyRetryPolicy
        DowVolleyService.requestQueue.add(postRequest)
    }


    /**
     * Builds the HTTP Basic client header by Base64-encoding the id:secret pair.
     */
    fun getAuthString(): String {
        val auth = "CLIENT_ID:CLIENT_SECRET"
        val data: ByteArray = auth.toByteArray()
        // NO_WRAP keeps line breaks out of the encoded text, since a line break would end the
        // header value early.
        val base64 = Base64.encodeToString(data, Base64.NO_WRAP)
        return "Basic $base64"
    }


}
