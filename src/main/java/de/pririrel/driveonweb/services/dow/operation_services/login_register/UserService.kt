/*
 * Reads and deletes the logged-in user's record on the users endpoint. Both calls send the token
 * held in DowServerCommunicationService.authorization as a bearer header. getUserData stores the
 * returned JSON through SharedPreferencesService and splits failures into token refusals and all
 * others. deleteAccount takes the user id from the stored user data, so that data must already be
 * saved before the account can be deleted.
 */
package de.pririrel.driveonweb.services.dow.operation_services.login_register

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.OkHttpResponseListener

import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.database.SharedPreferencesService
import de.pririrel.driveonweb.services.dow.operation_services.DowServerCommunicationService
import de.pririrel.driveonweb.utils.ErrorHandling

import org.json.JSONObject

/**
 * This class represents the operations on the logged-in user's record
 */
object UserService {

    /**
     * The trailing slash lets "me" or a user id be appended directly.
     */
    private const val usersURL = "https://api.service.example/rest/users/"

    /**
     * Loads the logged-in user and stores it (SharedPreferencesService.saveUserData). A refused
     * token (401) goes to [loginError], every other failure to [genericError].
     */
    fun getUserData(success: () -> Unit, genericError: (String) -> Unit, loginError: (String?) -> Unit = {}) {
        AndroidNetworking.initialize(DowApplication.applicationContext())
        AndroidNetworking.get(usersURL + "me")
                .addHeaders("Authorization", "bearer " + DowServerCommunicationService.authorization)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        // Any exception thrown while storing reaches genericError as its toString,
                        // and the early return keeps success from running as well.
                        try {
                            SharedPreferencesService.saveUserData(response!!)
                        } catch (e: Exception) {
                            genericError(e.toString())
                            return
                        }
                        success()
                    }

                    override fun onError(anError: ANError?) {
                        // Only status 401 reaches loginError, and every other error code goes to
                        // genericError; both receive the text from ErrorHandling.
                        if (anError!!.errorCode == 401) loginError(ErrorHandling.handleError(anError))
                        else genericError(ErrorHandling.handleError(anError))
                    }
                })
    }

    fun deleteAccount(success: () -> Unit, failure: (String) -> Unit) {
        AndroidNetworking.initialize(DowApplication.applicationContext())
        // The request below reads userId right after the getUserData call. It therefore carries
        // the value set by the callback only if that callback has already run.
        var userId = ""
        SharedPreferencesService.getUserData { uID, _, _, _, _, _, _, _ -> userId = uID }
        AndroidNetworking.delete(usersURL + userId)
                .addHeaders("Authorization", "bearer " + DowServerCommunicationService.authorization)
                .build()
                .getAsOkHttpResponse(object : OkHttpResponseListener {
                    override fun onResponse(response: okhttp3.Response?) {
                        // The raw OkHttp response is checked here, so a status outside the 2xx
                        // range goes to failure with the response's status message.
                        if (response!!.isSuccessful) success() else failure(response.message())
                    }

                    override fun onError(anError: ANError?) {
                        // Errors that the library reports itself are turned into text by
                        // ErrorHandling.
                        failure(ErrorHandling.handleError(anError!!))
                    }
                })
    }
}
