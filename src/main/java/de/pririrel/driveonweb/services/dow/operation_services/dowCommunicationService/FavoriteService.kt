/*
 * Reads and writes the user's shortcut list at one REST endpoint. A Volley GET through the shared
 * queue fetches it, and two PUTs sent with the AndroidNetworking library upload a list: one takes
 * a ready JSONArray and one builds the array from favorite items. Every call takes the bearer
 * token from DowServerCommunicationService.authorization when it builds headers, and each reports
 * failures to the caller as a message string.
 */
package de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.OkHttpResponseListener
import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.favorite.FavoriteItem
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.dow.operation_services.DowServerCommunicationService
import de.pririrel.driveonweb.services.dow.operation_services.DowVolleyService
import de.pririrel.driveonweb.utils.ErrorHandling
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap

object FavoriteService{

        /**
         * Unlike ExplorerService, errors reach only failure, as text from ErrorHandling, and
         * complete is never called with an empty array.
         */
        fun getFavoriteItems(complete: (JSONArray)-> Unit, failure: (String)-> Unit){
            val array = object : JsonArrayRequest(Request.Method.GET, "https://storage.cloudapp.example/rest/shortcuts", null,
                    Response.Listener { response -> complete(response) },
                    Response.ErrorListener { error ->
                        failure(ErrorHandling.handleVolleyError(error!!))
                    }){
                @Throws(AuthFailureError::class)
                override fun getHeaders(): Map<String, String> {
                    val token = DowServerCommunicationService.authorization
                    val headers = HashMap<String, String>()
                    headers["Authorization"] = "bearer " + token
                    return headers
                }

                override fun getBodyContentType(): String {
                    val requestBody = "application/json; charset=utf-8"
                    return requestBody
                }
            }
            // A fixed tag, so all pending favorite loads share one cancellation key in the queue.
            array.tag = "favorites"
            array.retryPolicy = DowServerCommunicationService.volleyRetryPolicy
            DowVolleyService.requestQueue.add(array)
        }

        fun setFavorites(jsonArray: JSONArray, complete: ()-> Unit, failure: (String)-> Unit){
        // Initialization is repeated on each call, so callers need no separate setup step before
        // these methods.
        AndroidNetworking.initialize(DowApplication.applicationContext())
        val token = "bearer " + DowServerCommunicationService.authorization
        AndroidNetworking.put("https://storage.cloudapp.example/rest/shortcuts")
                .addHeaders("Authorization", token)
                .addJSONArrayBody(jsonArray)
                .build()
                .getAsOkHttpResponse(object : OkHttpResponseListener {
                    override fun onResponse(response: okhttp3.Response?) {
                        // Closing releases the unused body; the status code and message checked
                        // next stay readable on the closed response.
                        response!!.close()
                        if(response.isSuccessful){
                            print("")
                            complete()
                        }else{
                            failure(response.message())
                        }
                    }

                    override fun onError(anError: ANError?) {
                        failure(ErrorHandling.handleError(anError!!))
                    }})
    }

        /**
         * Each item must be a FavoriteItem: the cast throws ClassCastException for any other
         * BaseItem before a request is sent. An empty list sends an empty array.
         */
        fun removeFavorites(array: MutableList<BaseItem>, complete: (okhttp3.Response)-> Unit, failure: (String)-> Unit){

            AndroidNetworking.initialize(DowApplication.applicationContext())
            val token = "bearer " + DowServerCommunicationService.authorization
            var body = JSONArray()
            for (item in array){
                    val element = item as FavoriteItem
                    val x = JSONObject()
                    x.put("id", element.id)
                    x.put("name", element.name)
                    // Every entry gets sortNo 0, so an item with id a, name n and folderId f
                    // becomes {id: a, name: n, sortNo: 0, folderId: f}.
                    x.put("sortNo", 0)
                    x.put("folderId", element.folderId)
                    body.put(x)
            }
            AndroidNetworking.put("https://storage.cloudapp.example/rest/shortcuts")
                    .addHeaders("Authorization", token)
                    .addJSONArrayBody(body)
                    .build()
                    .getAsOkHttpResponse(object : OkHttpResponseListener {
                        // The response stays open and goes to complete on success, so whoever
                        // receives it there is left to close it.
                        override fun onResponse(response: okhttp3.Response?) {
                            if(response!!.isSuccessful){
                                complete(response)
                            }else{
                                failure(response.message())
                            }
                        }

                        // Transport or library errors arrive here instead of onResponse and are
                        // turned into a message by ErrorHandling.handleError.
                        override fun onError(anError: ANError?) {
                            failure(ErrorHandling.handleError(anError!!))
                        }})
        }

}
