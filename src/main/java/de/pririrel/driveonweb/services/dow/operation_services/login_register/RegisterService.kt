/*
 * Sends the details of a new account as one JSON POST to the users endpoint and reports the
 * outcome through two callbacks. On success the callback receives the request body built here,
 * while the server's response is ignored. On failure ErrorHandling.handleError turns the
 * networking error into the message text that the failure callback receives.
 */
package de.pririrel.driveonweb.services.dow.operation_services.login_register

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener

import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.utils.ErrorHandling

import org.json.JSONObject

/**
 * This class represents the registration of a new account
 */
object RegisterService {

    /**
     * Creates the account. On success [complete] gets the data that was sent (with the password),
     * which SharedPreferencesService.saveRegisterData stores for the login that follows.
     */
    fun register(username: String, email: String, password: String, accountType: String, agbAccepted: Boolean,
                 dataProtectionAccepted: Boolean, advDownloaded: Boolean, advAccepted: Boolean, newsletter: Boolean,
                 language: String, complete: (JSONObject) -> Unit, failure: (String) -> Unit) {
        // Gives the networking library the application context before the request is built, and
        // does so on every call.
        AndroidNetworking.initialize(DowApplication.applicationContext())
        // The parameter newsletter is sent under the key "newsLetter", while every other key
        // matches its parameter name.
        val body = JSONObject()
                .put("username", username)
                .put("email", email)
                .put("password", password)
                .put("accountType", accountType)
                .put("agbAccepted", agbAccepted)
                .put("dataProtectionAccepted", dataProtectionAccepted)
                .put("advDownloaded", advDownloaded)
                .put("advAccepted", advAccepted)
                .put("newsLetter", newsletter)
                .put("language", language)
        AndroidNetworking.post("https://api.service.example/rest/users")
                .addJSONObjectBody(body)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        // The response is dropped, and complete gets body, the same JSONObject
                        // that was sent, password included.
                        complete(body)
                    }

                    override fun onError(anError: ANError?) {
                        // ErrorHandling.handleError turns the error into the text that failure
                        // receives.
                        failure(ErrorHandling.handleError(anError!!))
                    }
                })
    }
}
