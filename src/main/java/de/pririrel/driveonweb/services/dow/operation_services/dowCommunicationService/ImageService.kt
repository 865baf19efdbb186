/*
 * Asks the storage server to rotate one picture by POSTing {"rotateLeft": true} to that picture's
 * rotate endpoint, authorized with the bearer token from
 * DowServerCommunicationService.authorization. Neither callback receives any data, so the caller
 * learns only which path was taken.
 */
package de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.OkHttpResponseListener

import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.dow.operation_services.DowServerCommunicationService

import okhttp3.Response

import org.json.JSONObject

////////////////////////
// provides functions for handling images in api
////////////////////////
object ImageService {

    fun rotateImage(id: String, complete: () -> Unit, failed: () -> Unit){

        AndroidNetworking.initialize(DowApplication.applicationContext())
        val authHeader = "bearer ${DowServerCommunicationService.authorization}"

        AndroidNetworking.post("https://storage.example/rest/pictures/${id}/rotate")
            .addHeaders("Authorization", authHeader)
            .addJSONObjectBody(JSONObject().put("rotateLeft", true))
            .build()
            .getAsOkHttpResponse(object : OkHttpResponseListener {
                // complete runs for any response that reaches onResponse, without checking its
                // status as the gallery calls do with isSuccessful. failed runs only for errors
                // reported as ANError.
                override fun onResponse(okHttpResponse: Response?) {
                    System.out.print("")
                    complete()
                }

                override fun onError(anError: ANError?) {
                    System.out.print("")
                    failed()
                }
            })
    }

}
