/*
 * Runs remote folder searches over HTTP with AndroidNetworking, sending the token as a bearer
 * Authorization header. search queries a folder's search endpoint and hands the JSON reply to the
 * caller, while pollJob keeps fetching a result path until the reply reports a finished job with a
 * search result. On failure the user only sees a short toast and the caller's callback is never
 * invoked.
 */
package de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService

import android.widget.Toast

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.OkHttpResponseAndJSONObjectRequestListener

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.services.DowApplication

import okhttp3.Response

import org.json.JSONObject

object SearchService {

    /**
     * The lock covers only building and enqueuing the request; the listener runs later, after the
     * lock is released.
     */
    @Synchronized
    fun search(
        folderId: Int, token: String, query: String, response: (searchResponse: JSONObject) -> (Unit)
    ){
        AndroidNetworking.initialize(DowApplication.applicationContext())
        val url = "https://storage.filehub.example/rest/folders/${folderId}/search"
        AndroidNetworking.get(url)
            .addHeaders("Authorization", "bearer ${token}")
            .addQueryParameter("search", "*${query}*")
            .build().getAsOkHttpResponseAndJSONObject(object: OkHttpResponseAndJSONObjectRequestListener {
                override fun onResponse(okHttpResponse: Response?, response1: JSONObject?) {
                    println(okHttpResponse.toString())
                    response(response1!!)
                }
                override fun onError(anError: ANError?) {
                    // HTTP 409 shows the wait message; every other error shows the generic failure
                    // text.
                    if(anError?.errorCode == 409)
                        Toast.makeText(DowApplication.applicationContext(), R.string.wait, Toast.LENGTH_SHORT).show()
                    else
                        Toast.makeText(DowApplication.applicationContext(), R.string.failed, Toast.LENGTH_SHORT).show()
                }
            })
    }

    // Polls the search job until it reports DONE with a search result
    @Synchronized
    fun pollJob(resultUrl: String, token: String, response: (searchResponse: JSONObject) -> (Unit)){
        val url = "https://storage.filehub.example/${resultUrl}"
        AndroidNetworking.get(url)
            .addHeaders("Authorization", "bearer ${token}")
            .build().getAsOkHttpResponseAndJSONObject(object: OkHttpResponseAndJSONObjectRequestListener {
                override fun onResponse(okHttpResponse: Response?, responseSearch: JSONObject?) {
                    // A reply lacking jobState or searchResult, or with any state other than DONE,
                    // sends the same request again at once with the same callback, with no delay
                    // or attempt limit.
                    if(responseSearch!!.has("jobState") &&
                        responseSearch.getString("jobState") == "DONE" && responseSearch.has("searchResult"))
                        response(responseSearch)
                    else
                        pollJob(resultUrl, token, response)
                }
                override fun onError(anError: ANError?) {
                    Toast.makeText(DowApplication.applicationContext(), R.string.failed, Toast.LENGTH_SHORT).show()
                }
            })
    }
}
