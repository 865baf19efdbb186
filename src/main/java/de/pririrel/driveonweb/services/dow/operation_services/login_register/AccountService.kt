/*
 * Fetches account data as JSON from the storage REST endpoint with a bearer token and reports the
 * outcome through callbacks. A successful response goes to the caller and is then saved through
 * SharedPreferencesService; a failure is turned into a message by ErrorHandling.
 */
package de.pririrel.driveonweb.services.dow.operation_services.login_register

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.database.SharedPreferencesService
import de.pririrel.driveonweb.services.dow.operation_services.DowServerCommunicationService
import de.pririrel.driveonweb.utils.ErrorHandling
import org.json.JSONObject

/**
 * This class represents the operations to get the user's account
 */
object AccountService {

    fun getAccountInfo(complete: (JSONObject) -> Unit, failure: (String) -> Unit) {
        AndroidNetworking.initialize(DowApplication.applicationContext())
        // The token is read from DowServerCommunicationService on each call and sent as "bearer "
        // followed by it.
        val bearerAuthorizationKey: String = "bearer " + DowServerCommunicationService.authorization
        AndroidNetworking
                .get("https://storage.service.example/rest/account")
                .addHeaders("Authorization", bearerAuthorizationKey)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        // The caller's callback runs before the account rate is saved to
                        // preferences.
                        complete(response!!)
                        SharedPreferencesService.saveAccountRate(response)
                    }

                    override fun onError(anError: ANError?) {
                        failure(ErrorHandling.handleError(anError!!))
                    }
                })
    }
}
