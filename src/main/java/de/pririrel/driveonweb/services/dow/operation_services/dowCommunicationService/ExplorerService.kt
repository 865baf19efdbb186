/*
 * Fetches the items of one folder from the storage REST API through the shared Volley queue,
 * sending the current bearer token and passing the JSON array or the error to the caller's
 * callbacks.
 */
package de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService

import android.widget.Toast
import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonArrayRequest
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.dow.operation_services.DowServerCommunicationService
import de.pririrel.driveonweb.services.dow.operation_services.DowVolleyService
import de.pririrel.driveonweb.utils.ErrorHandling
import org.json.JSONArray
import java.util.HashMap

object ExplorerService{

    fun getExplorerItems(id: String, complete: (JSONArray)-> Unit, failure: (VolleyError)-> Unit){

        val array = object : JsonArrayRequest(Request.Method.GET, "https://storage.cloudapp.example/rest/folders/" + id + "/items", null,
                Response.Listener { response -> complete(response) },
                Response.ErrorListener { error ->
                    Toast.makeText(DowApplication.applicationContext(), ErrorHandling.handleVolleyError(error), Toast.LENGTH_LONG).show()
                    // On error the user sees a long toast, then complete gets an empty array
                    // before failure gets the error, so both callbacks run and complete alone does
                    // not mean success.
                    complete(JSONArray())
                    failure(error)
                }){
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                // Volley reads headers when it sends each attempt, so the token is taken then, not
                // when getExplorerItems is called.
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
        // Tagging with the folder id lets pending loads for that folder be cancelled with the
        // queue's cancelAll(tag).
        array.tag = id
        array.retryPolicy = DowServerCommunicationService.volleyRetryPolicy
        DowVolleyService.requestQueue.add(array)
    }
}
