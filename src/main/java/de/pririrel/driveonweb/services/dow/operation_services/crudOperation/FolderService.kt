/*
 * Wraps the storage server's folder REST resources: reads (path, subfolders, parent, folder info,
 * publish and share settings) and writes (create, gallery create, delete, copy, move, rename,
 * publish, share). The first five methods use Volley: each builds an anonymous JsonObjectRequest
 * or JsonArrayRequest subclass whose headers carry a bearer token from
 * DowServerCommunicationService.authorization, applies the shared retry policy and enqueues it on
 * DowVolleyService.requestQueue. The remaining methods use Fast Android Networking, initializing
 * it with the application context first. They either parse JSON or hand back the raw OkHttp
 * response. Results reach the caller only through the complete and failure callbacks, with errors
 * turned into text by ErrorHandling or localized strings.
 */
package de.pririrel.driveonweb.services.dow.operation_services.crudOperation

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.JsonObjectRequest
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.OkHttpResponseListener
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.dow.operation_services.DowServerCommunicationService
import de.pririrel.driveonweb.services.dow.operation_services.DowVolleyService
import de.pririrel.driveonweb.utils.ErrorHandling
import org.json.JSONArray
import org.json.JSONObject
import java.util.HashMap

/**
 * Holds no state of its own; every call builds a fresh request, and the only shared inputs are the
 * token, retry policy and request queue from the other services.
 */
object FolderService {


    /**
     * Any error, including a missing folder or an expired token, reaches failure as text from
     * ErrorHandling.handleVolleyError.
     */
    fun getPath(id: String, complete: (res: JSONObject) -> Unit, failure: (error: String) -> Unit) {
        // GET of the folder's path resource with no request body; Volley parses the response as a
        // JSON object, so a body that is not a JSON object ends in the error listener.
        val request = object : JsonObjectRequest(Request.Method.GET, "https://storage.cloudstore.example/rest/folders/"+id+"/path", null,
            Response.Listener { res ->
                complete.invoke(res)
            },
            Response.ErrorListener {
                failure.invoke(ErrorHandling.handleVolleyError(it))
            }) {
            // Volley calls getHeaders when it performs the request, so the token read here is
            // whatever authorization holds at dispatch, not at enqueue. The returned map is the
            // full header set, so Authorization is the only custom header sent.
            override fun getHeaders(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                val token = DowServerCommunicationService.authorization
                // The scheme is written in lower case; a token "abc" gives the header value
                // "bearer abc".
                params["Authorization"] = "bearer $token"
                return params
            }

            override fun getBodyContentType(): String
            {
                return "application/json; charset=utf-8"
            }
        }
        // Tagging with the folder id lets requestQueue.cancelAll(id) cancel this request; getPath,
        // getFolders and getParentFolder use the same tag, so one cancel by id stops all of them
        // for that folder.
        request.tag = id
        // Timeouts and retry counts come from the shared policy, so changing it there changes
        // every Volley call in this object.
        request.retryPolicy = DowServerCommunicationService.volleyRetryPolicy
        DowVolleyService.requestQueue.add(request)
    }

    /**
     * Like getPath, but a failure hands the VolleyError itself to failure.
     */
    fun getFolders(id: String, complete: (res: JSONArray) -> Unit, failure: (error: VolleyError) -> Unit) {
        // Expects a JSON array of subfolders; a JSON object body fails parsing and arrives at the
        // error listener instead.
        val request = object : JsonArrayRequest(Request.Method.GET, "https://storage.cloudstore.example/rest/folders/"+id+"/folders", null,
            Response.Listener { res ->
                complete.invoke(res)
            },
            Response.ErrorListener {
                // The VolleyError is passed on unchanged, so the caller can read its
                // networkResponse status code itself rather than getting text.
                failure.invoke(it)
            }) {
            override fun getHeaders(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                val token = DowServerCommunicationService.authorization
                params["Authorization"] = "bearer $token"
                return params
            }

            override fun getBodyContentType(): String
            {
                return "application/json; charset=utf-8"
            }
        }
        request.tag = id
        request.retryPolicy = DowServerCommunicationService.volleyRetryPolicy
        DowVolleyService.requestQueue.add(request)
    }

    /**
     * A failed call arrives as an empty JSONObject.
     */
    fun getParentFolder(id: String, complete: (res: JSONObject) -> Unit) {
        val request = object : JsonObjectRequest(Request.Method.GET, "https://storage.cloudstore.example/rest/folders/"+id+"/parent", null,
            Response.Listener { res ->
                complete.invoke(res)
            },
            Response.ErrorListener {
                // The VolleyError is discarded here, so the caller cannot learn the status code or
                // tell a network failure from a server error.
                complete.invoke(JSONObject())
            }) {
            override fun getHeaders(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                val token = DowServerCommunicationService.authorization
                params["Authorization"] = "bearer $token"
                return params
            }

            override fun getBodyContentType(): String
            {
                return "application/json; charset=utf-8"
            }
        }
        request.tag = id
        request.retryPolicy = DowServerCommunicationService.volleyRetryPolicy
        DowVolleyService.requestQueue.add(request)
    }

    fun create(
        parentFolderId: String,
        folderName: String,
        complete: (res: JSONObject) -> Unit,
        failure: (error: String) -> Unit) {

        // The parent id is sent both in the body and in the URL. isParent and description are
        // stored as the strings "false", not JSON booleans, and only name comes from the caller.
        val folder = JSONObject()
        folder.put("parentId", parentFolderId)
        folder.put("isParent", "false")
        folder.put("timestamp", "")
        folder.put("description", "false")
        folder.put("name", folderName)

        // POST to the parent folder's subfolder collection; no tag is set, so cancelAll with a
        // folder id does not cancel it.
        val request = object : JsonObjectRequest(Request.Method.POST, "https://storage.cloudstore.example/rest/folders/"+parentFolderId+"/folders", folder,
            Response.Listener { res ->
                complete.invoke(res)
            },
            Response.ErrorListener { error ->
                failure.invoke(ErrorHandling.handleVolleyError(error!!))
            }) {
            override fun getHeaders(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                val token = DowServerCommunicationService.authorization
                params["Authorization"] = "bearer $token"
                return params
            }

            override fun getBodyContentType(): String
            {
                return "application/json;charset=UTF-8"
            }
        }
        // Uses the same shared retry policy, so a timed-out POST may be sent again under that
        // policy.
        request.retryPolicy = DowServerCommunicationService.volleyRetryPolicy
        DowVolleyService.requestQueue.add(request)
    }

    fun createGallery(
        galleryName: String,
        complete: (res: JSONObject) -> Unit,
        failure: (error: String) -> Unit) {

        // Nested settings object placed under galleryInfo; both flags are sent as the string
        // "true".
        val galleryInfo = JSONObject()
        galleryInfo.put("hasDel", "true")
        galleryInfo.put("hasRw", "true")

        // Only name comes from the caller; every other gallery field is sent with a fixed value.
        val gallery = JSONObject()
        gallery.put("coverId", "")
        gallery.put("createdDate", "")
        gallery.put("folderId", "")
        gallery.put("galleryInfo", galleryInfo)
        gallery.put("name", galleryName)
        gallery.put("ownerUser", "")
        gallery.put("sharedLink", "")

        // POST to the galleries collection, which is not under any folder, so no folder id is
        // involved and no tag is set.
        val request = object : JsonObjectRequest(
            Request.Method.POST,
            "https://storage.cloudstore.example/rest/galleries",
            gallery,
            Response.Listener { res ->
                complete.invoke(res)
            },
            Response.ErrorListener { error ->
                failure.invoke(ErrorHandling.handleVolleyError(error!!))
            }) {
            override fun getHeaders(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                val token = DowServerCommunicationService.authorization
                params["Authorization"] = "bearer $token"
                return params
            }

            override fun getBodyContentType(): String {
                return "application/json;charset=UTF-8"
            }
        }
        request.retryPolicy = DowServerCommunicationService.volleyRetryPolicy
        DowVolleyService.requestQueue.add(request)
    }

    /**
     * The fileId parameter is placed in the folders path, so it must be a folder id.
     */
    fun delete(fileId: String, complete: (res: okhttp3.Response) -> Unit, failure: (error: String) -> Unit) {
        // Initializing on each call lets the method work even when nothing set up Fast Android
        // Networking earlier.
        AndroidNetworking.initialize(DowApplication.applicationContext())
        // Unlike the Volley methods, the token is read once here at call time, not at dispatch.
        val token = "bearer ${DowServerCommunicationService.authorization}"

        // An empty JSON object is sent as the DELETE body.
        val folder = JSONObject()

        AndroidNetworking.delete("https://storage.cloudstore.example/rest/folders/"+fileId+ "/")
            .addHeaders("Authorization", token)
            .addJSONObjectBody(folder)
            .build()
            .getAsOkHttpResponse(object : OkHttpResponseListener {
                override fun onResponse(response: okhttp3.Response?) {
                    // isSuccessful is true for codes 200 to 299; a 204 goes to complete, while a
                    // 404 takes the else branch.
                    if (response!!.isSuccessful) {
                        // The response is handed over with its body still open, so complete is
                        // responsible for reading or closing it.
                        complete.invoke(response)
                    } else {
                        // The body is closed because only text leaves on failure; an unclosed
                        // OkHttp body would keep its connection from being reused.
                        response.body()?.close()
                        // A 403 maps to the localized delete_forbidden_systemfolder text; any
                        // other failure passes the reason phrase, e.g. "Not Found" for a 404.
                        if (response.code() == 403) {
                            failure.invoke(DowApplication.applicationContext().getString(R.string.delete_forbidden_systemfolder))
                        }else{
                            failure.invoke(response.message())
                        }
                    }
                }
                // onError covers failures where no usable response was delivered, and
                // ErrorHandling.handleError turns them into text.
                override fun onError(anError: ANError?) {
                    failure.invoke(ErrorHandling.handleError(anError!!))
                }
            })
    }

    /**
     * POST to the folder's copy resource; the caller's jsonObject is sent unchanged as the body,
     * so its fields are defined by the caller.
     */
    fun copy(folderId: String, jsonObject: JSONObject, complete: (res: okhttp3.Response) -> Unit, failure: (error: String) -> Unit) {
        AndroidNetworking.initialize(DowApplication.applicationContext())
        val token = "bearer ${DowServerCommunicationService.authorization}"

        AndroidNetworking.post("https://storage.cloudstore.example/rest/folders/"+folderId+"/copy")
            .addHeaders("Authorization", token)
            .addJSONObjectBody(jsonObject)
            .build()
            .getAsOkHttpResponse(object : OkHttpResponseListener {
                override fun onResponse(response: okhttp3.Response?) {
                    if (response!!.isSuccessful) {
                        complete.invoke(response)
                    } else {
                        response.body()?.close()
                        // Here a 403 maps to the generic error_forbidden text rather than the
                        // delete-specific one.
                        if (response.code() == 403) {
                            failure.invoke(DowApplication.applicationContext().getString(R.string.error_forbidden))
                        }else{
                            failure.invoke(response.message())
                        }
                    }
                }
                override fun onError(anError: ANError?) {
                    failure.invoke(ErrorHandling.handleError(anError!!))
                }
            })
    }

    /**
     * Same flow as copy but against the move resource.
     */
    fun move(folderId: String, jsonObject: JSONObject, complete: (res: okhttp3.Response) -> Unit, failure: (error: String) -> Unit) {
        AndroidNetworking.initialize(DowApplication.applicationContext())
        val token = "bearer ${DowServerCommunicationService.authorization}"
        AndroidNetworking.post("https://storage.cloudstore.example/rest/folders/"+folderId+"/move")
            .addHeaders("Authorization", token)
            .addJSONObjectBody(jsonObject)
            .build()
            .getAsOkHttpResponse(object : OkHttpResponseListener {
                override fun onResponse(response: okhttp3.Response?) {
                    if (response!!.isSuccessful) {
                        complete.invoke(response)
                    } else {
                        response.body()?.close()
                        // Move has no 403 mapping: every non-2xx response, 403 included, reports
                        // its bare reason phrase.
                        failure.invoke(response.message())
                    }
                }
                override fun onError(anError: ANError?) {
                    failure.invoke(ErrorHandling.handleError(anError!!))
                }
            })
    }

    /**
     * PUT to the folder resource itself, the same resource getFolderInfo reads; the caller's
     * jsonObject carries the new data.
     */
    fun rename(folderId: String, jsonObject: JSONObject, complete: (res: okhttp3.Response) -> Unit, failure: (error: String) -> Unit) {
        AndroidNetworking.initialize(DowApplication.applicationContext())
        val token = "bearer ${DowServerCommunicationService.authorization}"

        AndroidNetworking.put("https://storage.cloudstore.example/rest/folders/"+folderId)
            .addHeaders("Authorization", token)
            .addJSONObjectBody(jsonObject)
            .build()
            .getAsOkHttpResponse(object : OkHttpResponseListener {
                override fun onResponse(response: okhttp3.Response?) {
                    if (response!!.isSuccessful) {
                        complete.invoke(response)
                    } else {
                        response.body()?.close()
                        // This branches on the reason phrase text; a 403 is shown as forbidden,
                        // any other phrase is passed through as is.
                        when(response.message()) {
                            "Conflict" -> {
                                // Matched on the exact, case-sensitive reason phrase: a 409 sent
                                // as "Conflict" gives folder_exists, but a 409 with another phrase
                                // falls to the else branch.
                                failure.invoke(DowApplication.applicationContext().getString(R.string.folder_exists))
                            }
                            "Bad Request" -> {
                                failure.invoke(DowApplication.applicationContext().getString(R.string.bad_request_error))
                            }
                            else -> {
                                // Example: 403 "Forbidden" matches neither phrase, falls here and
                                // yields error_forbidden; 500 "Internal Server Error" is passed
                                // through as that phrase.
                                failure.invoke(if (response.code() == 403) DowApplication.applicationContext().getString(R.string.error_forbidden) else response.message())
                            }
                        }
                    }
                }
                override fun onError(anError: ANError?) {
                    failure.invoke(ErrorHandling.handleError(anError!!))
                }
            })
    }

    /**
     * GET of the folder's publish settings; the library parses the body into a JSONObject, and any
     * non-2xx status goes to onError.
     */
    fun getPublish(folderId: String, complete: (res: JSONObject) -> Unit, failure: (error: String) -> Unit) {
        AndroidNetworking.initialize(DowApplication.applicationContext())
        val token = "bearer ${DowServerCommunicationService.authorization}"
        AndroidNetworking.get("https://storage.cloudstore.example/rest/folders/"+folderId+"/publish")
            .addHeaders("Authorization", token)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    // The response is forced non-null before complete runs, so complete always
                    // receives a JSONObject.
                    complete.invoke(response!!)
                }

                override fun onError(anError: ANError?) {
                    failure.invoke(ErrorHandling.handleError(anError!!))
                }
            })
    }

    /**
     * PUT to the same publish resource that getPublish reads, sending the caller's jsonObject as
     * the new settings.
     */
    fun publish(folderId: String, jsonObject: JSONObject, complete: (res: okhttp3.Response) -> Unit, failure: (error: String) -> Unit) {
        AndroidNetworking.initialize(DowApplication.applicationContext())
        val token = "bearer ${DowServerCommunicationService.authorization}"
        AndroidNetworking.put("https://storage.cloudstore.example/rest/folders/"+folderId+"/publish")
            .addHeaders("Authorization", token)
            .addJSONObjectBody(jsonObject)
            .build()
            .getAsOkHttpResponse(object : OkHttpResponseListener {
                override fun onResponse(response: okhttp3.Response?) {
                    if (response!!.isSuccessful) {
                        complete.invoke(response)
                    } else {
                        response.body()?.close()
                        // A 403 gives error_forbidden, and any other non-2xx response gives its
                        // reason phrase.
                        if (response.code() == 403) {
                            failure.invoke(DowApplication.applicationContext().getString(R.string.error_forbidden))
                        }else{
                            failure.invoke(response.message())
                        }
                    }
                }
                override fun onError(anError: ANError?) {
                    failure.invoke(ErrorHandling.handleError(anError!!))
                }
            })
    }

    /**
     * POST to the folder's shares resource with the caller's jsonObject as body; its failure
     * mapping matches publish.
     */
    fun shares(folderId: String, jsonObject: JSONObject, complete: (res: okhttp3.Response) -> Unit, failure: (error: String) -> Unit) {
        AndroidNetworking.initialize(DowApplication.applicationContext())
        val token = "bearer ${DowServerCommunicationService.authorization}"
        AndroidNetworking.post("https://storage.cloudstore.example/rest/folders/"+folderId+"/shares")
            .addHeaders("Authorization", token)
            .addJSONObjectBody(jsonObject)
            .build()
            .getAsOkHttpResponse(object : OkHttpResponseListener {
                override fun onResponse(response: okhttp3.Response?) {
                    if (response!!.isSuccessful) {
                        complete.invoke(response)
                    } else {
                        response.body()?.close()
                        if (response.code() == 403) {
                            failure.invoke(DowApplication.applicationContext().getString(R.string.error_forbidden))
                        }else{
                            failure.invoke(response.message())
                        }
                    }
                }
                override fun onError(anError: ANError?) {
                    failure.invoke(ErrorHandling.handleError(anError!!))
                }
            })
    }

    /**
     * GET of the folder's share resource; the result arrives parsed as a JSONObject.
     */
    fun getShares(folderId: String, complete: (res: JSONObject) -> Unit, failure: (error: String) -> Unit) {
        AndroidNetworking.initialize(DowApplication.applicationContext())

        val token = "bearer ${DowServerCommunicationService.authorization}"

        AndroidNetworking.get("https://storage.cloudstore.example/rest/folders/" + folderId + "/share")
            .addHeaders("Authorization", token)
            .addPathParameter(folderId)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    complete.invoke(response!!)
                }

                override fun onError(anError: ANError?) {
                    failure.invoke(ErrorHandling.handleError(anError!!))
                }
            })
    }

    /**
     * GET of the folder resource itself, the same path rename sends its PUT to; any request or
     * parse failure reaches failure as text from ErrorHandling.handleError.
     */
    fun getFolderInfo(folderId: String, complete: (res: JSONObject) -> Unit, failure: (error: String) -> Unit) {
        AndroidNetworking.initialize(DowApplication.applicationContext())
        val token = "bearer ${DowServerCommunicationService.authorization}"
        AndroidNetworking.get("https://storage.cloudstore.example/rest/folders/"+folderId)
            .addHeaders("Authorization", token)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    complete.invoke(response!!)
                }

                override fun onError(anError: ANError?) {
                    failure.invoke(ErrorHandling.handleError(anError!!))
                }
            })
    }
}
