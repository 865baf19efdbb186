/*
 * Loads the current user's roles and per-item permission data from the server. getRoles fetches
 * the role list, and checkRole turns it into three flags held in this object, which isAdmin,
 * isShareRole and isPublishRole read back. Because the flags are process-wide state, the getters
 * return false until a getRoles call has finished, and afterwards they reflect only the most
 * recent one. getBitmask and the three getOptions methods are separate requests that pass their
 * parsed result to a callback. Each request initializes AndroidNetworking and sends a bearer token
 * taken from DowServerCommunicationService.authorization.
 */
package de.pririrel.driveonweb.services.dow.operation_services.roleService

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.StringRequestListener
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.dow.operation_services.DowServerCommunicationService
import de.pririrel.driveonweb.utils.ErrorHandling
import org.json.JSONArray
import org.json.JSONObject

object RoleService {

    private var shareRole: Boolean = false
    private var publishRole: Boolean= false
    /**
     * Unlike the other two flags this one is public and writable, and getRoles also sets it
     * directly on a 405.
     */
    var adminRole: Boolean= false

    /**
     * complete runs on success and on every error, so callers always continue. On an error other
     * than 405 the flags keep whatever values they had before.
     */
    fun getRoles(complete: () -> Unit){
        AndroidNetworking.initialize(DowApplication.applicationContext())

        val auth = "bearer ${DowServerCommunicationService.authorization}"
        AndroidNetworking.get("https://api.fileservice.example/rest/app/app/roles").addHeaders("Authorization", auth).build().getAsJSONArray(object: JSONArrayRequestListener{
            override fun onResponse(response: JSONArray?) {
                checkRole(response!!) {
                    complete()
                }
            }

            override fun onError(anError: ANError?) {
                // A 405 from the roles endpoint is treated as admin access
                if (anError!!.errorCode == 405){
                    adminRole = true
                }
                complete()
            }

        })
    }


    /**
     * Sends id and type as query parameters and expects a plain-text integer body. For example,
     * "7" yields complete(7), while non-numeric text makes toInt throw instead of calling failure.
     */
    fun getBitmask(id: String, type: String, complete: (Int) -> Unit, failure: (String) -> Unit){
        AndroidNetworking.initialize(DowApplication.applicationContext())
        val auth = "bearer ${DowServerCommunicationService.authorization}"
        AndroidNetworking.get("https://api.fileservice.example/rest/app/app/bitmask").addHeaders("Authorization", auth).addQueryParameter(
        hashMapOf("id" to id,"type" to type)).build().getAsString(object: StringRequestListener {
            override fun onResponse(response: String?) {
                complete(response!!.toInt())
            }

            override fun onError(anError: ANError?) {
                failure(ErrorHandling.handleError(anError!!))
            }

        })
    }

    /**
     * The flags are reset first, so a role missing from the new list is cleared. Unknown roleType
     * values are ignored and duplicates are harmless. For example, SHARE and PUBLISH entries give
     * share and publish true and admin false. An entry without roleType makes getString throw.
     */
    fun checkRole(jsonArray: JSONArray, complete: () -> Unit){
        shareRole = false
        publishRole = false
        adminRole = false
        for (i in 0 until jsonArray.length()) {
            when (jsonArray.getJSONObject(i).getString("roleType")) {
                "PUBLISH" -> {
                    publishRole = true
                }
                "SHARE" -> {
                    shareRole = true
                }
                "ADMIN" -> {
                    adminRole = true
                }
            }
        }
        complete()
    }

    /**
     * Fetches the options object of one folder. On error the ANError is only printed, and complete
     * is not called.
     */
    fun getOptionsFolder(id: String, complete: (JSONObject) -> Unit){
        AndroidNetworking.initialize(DowApplication.applicationContext())
        val auth = "bearer ${DowServerCommunicationService.authorization}"
        AndroidNetworking.get("https://api.fileservice.example/rest/folders/$id/options").
                addHeaders("Authorization", auth).build().getAsJSONObject(object :JSONObjectRequestListener{
            override fun onResponse(response: JSONObject?) {
                complete(response!!)
            }

            override fun onError(anError: ANError?) {
                println(anError)
            }

        })
    }

    /**
     * True after an ADMIN entry in the role list or after getRoles received a 405.
     */
    fun isAdmin(): Boolean {
        return adminRole
    }

    fun isShareRole(): Boolean{
        return shareRole
    }

    fun isPublishRole(): Boolean{
        return publishRole
    }

    /**
     * Same flow as getOptionsFolder, against the galleries options endpoint.
     */
    fun getOptionsGallery(id: String, complete: (JSONObject) -> Unit){
        AndroidNetworking.initialize(DowApplication.applicationContext())
        val auth = "bearer ${DowServerCommunicationService.authorization}"
        AndroidNetworking.get("https://api.fileservice.example/rest/galleries/$id/options").
                addHeaders("Authorization", auth).build().getAsJSONObject(object :JSONObjectRequestListener{
            override fun onResponse(response: JSONObject?) {
                complete(response!!)
            }

            override fun onError(anError: ANError?) {
                println(anError)
            }

        })
    }

    /**
     * Same flow as getOptionsFolder, against the files options endpoint; errors are again only
     * printed.
     */
    fun getOptionsFile(id: String, complete: (JSONObject) -> Unit){
        AndroidNetworking.initialize(DowApplication.applicationContext())
        val auth = "bearer ${DowServerCommunicationService.authorization}"
        AndroidNetworking.get("https://api.fileservice.example/rest/files/$id/options").
                addHeaders("Authorization", auth).build().getAsJSONObject(object :JSONObjectRequestListener{
            override fun onResponse(response: JSONObject?) {
                complete(response!!)
            }

            override fun onError(anError: ANError?) {
                println(anError)
            }

        })
    }
}
