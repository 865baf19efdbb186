/*
 * Sends a GET request to the given url with the password as the "publish" query parameter, then
 * passes the raw OkHttp response to complete or an ErrorHandling message to failure.
 */
package de.pririrel.driveonweb.services.dow.operation_services.dowDoc

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.OkHttpResponseListener

import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.utils.ErrorHandling

import okhttp3.Response

object DowDocService {

    fun checkIfNeedsPasswordField(url : String, passwordStr: String?, complete: (Response?) -> Unit , failure: (String) -> Unit)
    {
        // Initialization runs on every call, with the application context, before the request is
        // built.
        AndroidNetworking.initialize(DowApplication.applicationContext())
        AndroidNetworking.get(url)
            .addQueryParameter("publish", passwordStr)
            .build().getAsOkHttpResponse(object : OkHttpResponseListener {
                override fun onResponse(response: Response?) {
                    // the caller decides from the response whether a password is needed
                    complete(response)
                }
                override fun onError(anError: ANError?) {
                    // The failure callback receives only the message string built by
                    // ErrorHandling.handleError.
                    failure(ErrorHandling.handleError(anError!!))
                }
            })
    }


}
