/*
 * Runs the storage server's trash operations: listing the trash, deleting or restoring one item by
 * id, and emptying or restoring the whole trash. Each operation has two stages. A first request
 * under rest/trash/ answers with a resultUrl for a server job, and a matching pollJob method then
 * requests that URL once a second until the reply reports jobState "DONE". The Authorization value
 * is built once per operation, with the "bearer " prefix, and is handed unchanged to every poll
 * round. Results and errors go back through the caller's complete and failure callbacks, and many
 * error paths also show a toast.
 */
package de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService

import android.widget.Toast
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.OkHttpResponseAndJSONObjectRequestListener
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.dow.operation_services.DowServerCommunicationService
import de.pririrel.driveonweb.utils.ErrorHandling
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no fields, so calls share no state. The only shared input is
 * DowServerCommunicationService.authorization, which each method reads when it starts.
 */
object TrashService
{
    // Starts the trash listing job and hands its result to pollJobGetAllTrashItems, so complete
    // receives the trashResult array only after the job finishes. Failure always receives a
    // readable message, never the raw ANError.
    fun getAllTrashItems(complete: (JSONArray) -> Unit, failure: (String) -> Unit)
    {
        // Every public method calls initialize itself, so none of them depends on another having
        // run first.
        AndroidNetworking.initialize(DowApplication.applicationContext())
        val api = "https://storage.driveonweb.de/rest/trash/"
        // The header is built here, once, and passed to every poll round as token. A later change
        // to authorization does not affect a poll that is already running.
        val h2 = "bearer " + DowServerCommunicationService.authorization
        AndroidNetworking.get(api)
            .addHeaders("Authorization", h2)
            .build()
            .getAsOkHttpResponseAndJSONObject(object : OkHttpResponseAndJSONObjectRequestListener
            {
                override fun onError(anError: ANError)
                {
                    failure(ErrorHandling.handleError(anError))
                }

                override fun onResponse(okHttpResponse: Response, response: JSONObject)
                {
                    // isSuccessful covers the OkHttp 2xx range. A 3xx or 4xx status that still
                    // carries a JSON body takes the else branch.
                    if (okHttpResponse.isSuccessful)
                    {
                        // resultUrl must be present and at least one character long, or getString
                        // or substring throws inside this callback. For example, "/rest/job/7"
                        // becomes "rest/job/7", which the poll appends after the host's trailing
                        // slash to give a single slash.
                        val jobUrl = response.getString("resultUrl").substring(1)
                        val token: String = h2
                        // This lambda only forwards the array to complete, so the caller sees
                        // exactly what the poll parsed.
                        pollJobGetAllTrashItems(jobUrl, token, {
                            jsResultArray ->
                            complete(jsResultArray)
                        }, failure)
                    }
                    else
                    {
                        // A 403 maps to the localized forbidden text. Any other unsuccessful
                        // status passes on the server's HTTP reason phrase as it is.
                        if (okHttpResponse.code() == 403)
                        {
                            failure(DowApplication.applicationContext().getString(R.string.error_forbidden))
                        }
                        else
                        {
                            failure(okHttpResponse.message())
                        }
                    }
                }
            })
    }

    // Makes one GET on the job URL per call and calls itself again until the reply is ready. url
    // must be relative with no leading slash, and token must already carry the "bearer " prefix,
    // because neither is changed here.
    fun pollJobGetAllTrashItems(url: String, token: String, complete: (JSONArray) -> Unit, failure: (String) -> Unit)
    {
        AndroidNetworking.initialize(DowApplication.applicationContext())
        // Plain concatenation, so a url that still starts with "/" would produce a double slash in
        // the request path.
        val api = "https://storage.driveonweb.de/$url"
        AndroidNetworking.get(api)
            .addHeaders("Authorization", token)
            .build()
            .getAsOkHttpResponseAndJSONObject(object : OkHttpResponseAndJSONObjectRequestListener
            {
                override fun onError(anError: ANError)
                {
                    failure(ErrorHandling.handleError(anError))
                    // The toast comes after failure, so the caller's handler runs before the
                    // message appears.
                    Toast.makeText(DowApplication.applicationContext(), R.string.failed, Toast.LENGTH_SHORT).show()
                }

                override fun onResponse(okHttpResponse: Response, responseSearch: JSONObject)
                {
                    if (okHttpResponse.isSuccessful)
                    {
                        // A reply counts as ready only when all three checks hold. For example,
                        // {"jobState":"RUNNING"} waits, and so does {"jobState":"DONE"} without
                        // trashResult. Only {"jobState":"DONE","trashResult":[...]} goes on to
                        // complete.
                        if (!(responseSearch.has("jobState") && responseSearch.getString("jobState") == "DONE" && responseSearch.has("trashResult")))
                        {
                            Toast.makeText(DowApplication.applicationContext(), R.string.wait, Toast.LENGTH_SHORT).show()
                            // Waits one second on a thread of its own, not on the thread that
                            // delivered this callback, before the next round. Rounds continue
                            // with no count limit until the job is DONE or a request fails.
                            Thread {
                                Thread.sleep(1000)
                                // The same url, token and callbacks are passed on. Each round
                                // therefore ends in exactly one of three outcomes: another round,
                                // complete or failure.
                                pollJobGetAllTrashItems(url, token, complete, failure)
                            }.start()
                            return
                        }
                        // getJSONArray throws if trashResult holds something other than a JSON
                        // array, so a server that returns an object here fails inside the
                        // callback.
                        val jsResultArray = responseSearch.getJSONArray("trashResult")
                        complete(jsResultArray)
                    }
                    else
                    {
                        if (okHttpResponse.code() == 403)
                        {
                            failure(DowApplication.applicationContext().getString(R.string.error_forbidden))
                        }
                        else
                        {
                            // Unlike the first stage, a non-403 failure here reports the generic
                            // failed string instead of the reason phrase.
                            failure(DowApplication.applicationContext().getString(R.string.failed))
                        }
                    }
                }
            })
    }

    // DELETE on a single item's path. Errors are reported as toasts and to failure, and complete
    // runs only after the server job is DONE. itemId is placed into the path as given, without encoding.
    fun deleteItemFromTrash(itemId: String, complete: () -> Unit, failure: () -> Unit = {})
    {
        AndroidNetworking.initialize(DowApplication.applicationContext())
        // itemId is the last path segment. An id containing "/" or "?" would change the request's
        // path or add a query.
        val api = "https://storage.driveonweb.de/rest/trash/$itemId"
        val h2 = "bearer " + DowServerCommunicationService.authorization
        // An empty JSON object is sent as the body, so the request goes out with the JSON content
        // type. The item to delete is identified only by the path.
        val jsonObject = JSONObject()
        AndroidNetworking.delete(api)
            .addHeaders("Authorization", h2)
            .addJSONObjectBody(jsonObject)
            .build()
            .getAsOkHttpResponseAndJSONObject(object : OkHttpResponseAndJSONObjectRequestListener
            {
                override fun onError(anError: ANError)
                {
                    // failure is called before the toast so the caller can update its state. The
                    // toast text comes from ErrorHandling, not from a string resource.
                    failure()
                    Toast.makeText(DowApplication.applicationContext(), ErrorHandling.handleError(anError), Toast.LENGTH_SHORT).show()
                }

                override fun onResponse(okHttpResponse: Response, response: JSONObject)
                {
                    if (okHttpResponse.isSuccessful)
                    {
                        // The same resultUrl handling as in getAllTrashItems applies: the first
                        // character is dropped, and an empty or missing value throws.
                        val jobUrl = response.getString("resultUrl").substring(1)
                        val token: String = h2
                        // Poll errors are turned into a message and shown as a toast.
                        pollJobDeleteTrashItem(jobUrl, token, {
                            complete()
                        }, failure = {e ->
                            Toast.makeText(DowApplication.applicationContext(), ErrorHandling.handleError(e), Toast.LENGTH_SHORT).show()
                            failure()
                        })
                    }
                    else
                    {
                        // Any unsuccessful status calls failure first. The status code then only
                        // selects which toast is shown.
                        failure()
                        if (okHttpResponse.code() == 403) {
                            Toast.makeText(DowApplication.applicationContext(), R.string.error_forbidden, Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(DowApplication.applicationContext(), R.string.failed, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })
    }

    // The job is finished as soon as jobState is "DONE"; no payload is read from the response. An
    // unsuccessful status shows a toast and also reaches failure.
    fun pollJobDeleteTrashItem(url: String, token: String, complete: () -> Unit, failure: (ANError) -> Unit)
    {
        AndroidNetworking.initialize(DowApplication.applicationContext())
        val api = "https://storage.driveonweb.de/$url"
        AndroidNetworking.get(api)
            .addHeaders("Authorization", token)
            .build()
            .getAsOkHttpResponseAndJSONObject(object : OkHttpResponseAndJSONObjectRequestListener {
                override fun onError(anError: ANError)
                {
                    // The raw ANError is passed on, and the caller decides how to word it.
                    // deleteItemFromTrash turns it into text through ErrorHandling.
                    failure(anError)
                    Toast.makeText(DowApplication.applicationContext(), R.string.failed, Toast.LENGTH_SHORT).show()
                }
                override fun onResponse(okHttpResponse: Response, responseSearch: JSONObject)
                {
                    if (okHttpResponse.isSuccessful)
                    {
                        // No trashResult is needed here. {"jobState":"DONE"} alone is enough to
                        // finish, and any other state, or a missing jobState, starts another
                        // round.
                        if (!(responseSearch.has("jobState") && responseSearch.getString("jobState") == "DONE"))
                        {
                            Toast.makeText(DowApplication.applicationContext(), R.string.wait, Toast.LENGTH_SHORT).show()
                            // The next round runs on a new thread that sleeps for one second. The
                            // thread that delivered this response is not blocked.
                            Thread {
                                Thread.sleep(1000)
                                pollJobDeleteTrashItem(url, token, complete, failure)
                            }.start()
                            return
                        }
                        complete()
                    }
                    else
                    {
                        // The response is wrapped in an ANError so that unsuccessful statuses and
                        // network errors reach the caller through the same failure type.
                        failure(ANError(okHttpResponse))
                        if (okHttpResponse.code() == 403) {
                            Toast.makeText(DowApplication.applicationContext(), R.string.error_forbidden, Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(DowApplication.applicationContext(), R.string.failed, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })
    }

    // POST to the same per-item path that deleteItemFromTrash sends DELETE to. Errors appear as
    // toasts and reach failure, and complete runs after the job is DONE.
    fun restoreItemFromTrash(itemId: String, complete: () -> Unit, failure: () -> Unit = {})
    {
        // The flow matches deleteItemFromTrash, but the request is a POST. The empty JSON body and
        // the unencoded itemId work the same way.
        AndroidNetworking.initialize(DowApplication.applicationContext())
        val api = "https://storage.driveonweb.de/rest/trash/$itemId"
        val h2 = "bearer " + DowServerCommunicationService.authorization
        val jsonObject = JSONObject()
        AndroidNetworking.post(api)
            .addHeaders("Authorization", h2)
            .addJSONObjectBody(jsonObject)
            .build()
            .getAsOkHttpResponseAndJSONObject(object : OkHttpResponseAndJSONObjectRequestListener
            {
                override fun onError(anError: ANError)
                {
                    // Unlike deleteItemFromTrash, the toast here shows the generic failed string,
                    // not the message from ErrorHandling.
                    failure()
                    Toast.makeText(DowApplication.applicationContext(), R.string.failed, Toast.LENGTH_SHORT).show()
                }

                override fun onResponse(okHttpResponse: Response, response: JSONObject)
                {
                    if (okHttpResponse.isSuccessful)
                    {
                        // The job URL is taken from resultUrl without its first character and
                        // polled with the same bearer header as the first request.
                        val jobUrl = response.getString("resultUrl").substring(1)
                        val token: String = h2
                        pollJobRestoreTrashItem(jobUrl, token, {
                            complete()
                        }, failure = {e ->
                            Toast.makeText(DowApplication.applicationContext(), ErrorHandling.handleError(e), Toast.LENGTH_SHORT).show()
                            failure()
                        })
                    }
                    else
                    {
                        failure()
                        if (okHttpResponse.code() == 403) {
                            Toast.makeText(DowApplication.applicationContext(), R.string.error_forbidden, Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(DowApplication.applicationContext(), R.string.failed, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })
    }

    // Same polling rules as pollJobDeleteTrashItem: done on "DONE", a one-second wait between
    // rounds, and a toast plus failure for unsuccessful statuses.
    fun pollJobRestoreTrashItem(url: String, token: String, complete: () -> Unit, failure: (ANError) -> Unit)
    {
        AndroidNetworking.initialize(DowApplication.applicationContext())
        val api = "https://storage.driveonweb.de/$url"
        AndroidNetworking.get(api)
            .addHeaders("Authorization", token)
            .build()
            .getAsOkHttpResponseAndJSONObject(object : OkHttpResponseAndJSONObjectRequestListener {
                override fun onError(anError: ANError)
                {
                    // The raw ANError goes to failure first, then the generic failed toast is
                    // shown.
                    failure(anError)
                    Toast.makeText(DowApplication.applicationContext(), R.string.failed, Toast.LENGTH_SHORT).show()
                }
                override fun onResponse(okHttpResponse: Response, responseSearch: JSONObject)
                {
                    if (okHttpResponse.isSuccessful)
                    {
                        // Only jobState "DONE" ends the polling. The response body is not read any
                        // further.
                        if (!(responseSearch.has("jobState") && responseSearch.getString("jobState") == "DONE"))
                        {
                            Toast.makeText(DowApplication.applicationContext(), R.string.wait, Toast.LENGTH_SHORT).show()
                            Thread {
                                Thread.sleep(1000)
                                pollJobRestoreTrashItem(url, token, complete, failure)
                            }.start()
                            return
                        }
                        complete()
                    }
                    else
                    {
                        // Unsuccessful statuses are wrapped in an ANError so that
                        // restoreItemFromTrash can turn them into text the same way it handles
                        // network errors.
                        failure(ANError(okHttpResponse))
                        if (okHttpResponse.code() == 403) {
                            Toast.makeText(DowApplication.applicationContext(), R.string.error_forbidden, Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(DowApplication.applicationContext(), R.string.failed, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })
    }

    // Sends DELETE to the trash root with no item id, which targets the whole trash, then polls
    // the returned job. failure takes an ANError, unlike the single-item methods.
    fun deleteAllItemFromTrash(complete: () -> Unit, failure: (ANError) -> Unit)
    {
        AndroidNetworking.initialize(DowApplication.applicationContext())
        val api = "https://storage.driveonweb.de/rest/trash/"
        val h2 = "bearer " + DowServerCommunicationService.authorization
        val jsonObject = JSONObject()
        // The body is again an empty JSON object. Only the method and the root path distinguish
        // this request from the per-item delete.
        AndroidNetworking.delete(api)
            .addHeaders("Authorization", h2)
            .addJSONObjectBody(jsonObject)
            .build()
            .getAsOkHttpResponseAndJSONObject(object : OkHttpResponseAndJSONObjectRequestListener
            {
                override fun onError(anError: ANError)
                {
                    // Here the toast is shown before failure runs, the reverse of the order used
                    // by the per-item methods.
                    Toast.makeText(DowApplication.applicationContext(), R.string.failed, Toast.LENGTH_SHORT).show()
                    failure(anError)
                }

                override fun onResponse(okHttpResponse: Response, response: JSONObject)
                {
                    if (okHttpResponse.isSuccessful)
                    {
                        // This stage reads resultUrl from the response the same way the other
                        // first stages do, so it has the same requirement that the value is
                        // present and non-empty.
                        val jobUrl = response.getString("resultUrl").substring(1)
                        val token: String = h2
                        // On poll errors, this lambda shows a toast with the message from
                        // ErrorHandling.
                        pollJobDeleteAllTrashItem(jobUrl, token, {
                            complete()
                        }, failure = {e ->
                            Toast.makeText(DowApplication.applicationContext(), ErrorHandling.handleError(e), Toast.LENGTH_SHORT).show()
                        })
                    }
                    else
                    {
                        // For unsuccessful statuses, this branch chooses only between the
                        // forbidden toast and the failed toast.
                        if (okHttpResponse.code() == 403) {
                            Toast.makeText(DowApplication.applicationContext(), R.string.error_forbidden, Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(DowApplication.applicationContext(), R.string.failed, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })
    }

    // Polls the empty-trash job until jobState is "DONE", with one-second pauses between rounds,
    // the same way as pollJobDeleteTrashItem.
    fun pollJobDeleteAllTrashItem(url: String, token: String, complete: () -> Unit, failure: (ANError) -> Unit)
    {
        AndroidNetworking.initialize(DowApplication.applicationContext())
        val api = "https://storage.driveonweb.de/$url"
        AndroidNetworking.get(api)
            .addHeaders("Authorization", token)
            .build()
            .getAsOkHttpResponseAndJSONObject(object : OkHttpResponseAndJSONObjectRequestListener {
                override fun onError(anError: ANError)
                {
                    failure(anError)
                    Toast.makeText(DowApplication.applicationContext(), R.string.failed, Toast.LENGTH_SHORT).show()
                }
                override fun onResponse(okHttpResponse: Response, responseSearch: JSONObject)
                {
                    if (okHttpResponse.isSuccessful)
                    {
                        // As with the single-item polls, the absence of jobState keeps the loop
                        // going, and so does any value other than "DONE".
                        if (!(responseSearch.has("jobState") && responseSearch.getString("jobState") == "DONE"))
                        {
                            Toast.makeText(DowApplication.applicationContext(), R.string.wait, Toast.LENGTH_SHORT).show()
                            Thread {
                                Thread.sleep(1000)
                                pollJobDeleteAllTrashItem(url, token, complete, failure)
                            }.start()
                            return
                        }
                        complete()
                    }
                    else
                    {
                        // For unsuccessful statuses, this branch chooses only between the
                        // forbidden toast and the failed toast.
                        if (okHttpResponse.code() == 403) {
                            Toast.makeText(DowApplication.applicationContext(), R.string.error_forbidden, Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(DowApplication.applicationContext(), R.string.failed, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })
    }

    // Sends POST to the trash root to restore every trashed item, then polls the returned job with
    // pollJobRestoreAllTrashItem.
    fun restoreAllItemFromTrash(complete: () -> Unit, failure: (ANError) -> Unit)
    {
        AndroidNetworking.initialize(DowApplication.applicationContext())
        val api = "https://storage.driveonweb.de/rest/trash/"
        val h2 = "bearer " + DowServerCommunicationService.authorization
        val jsonObject = JSONObject()
        AndroidNetworking.post(api)
            .addHeaders("Authorization", h2)
            .addJSONObjectBody(jsonObject)
            .build()
            .getAsOkHttpResponseAndJSONObject(object : OkHttpResponseAndJSONObjectRequestListener
            {
                override fun onError(anError: ANError)
                {
                    // A network error here reaches only the caller's failure callback, with no
                    // toast.
                    failure(anError)
                }

                override fun onResponse(okHttpResponse: Response, response: JSONObject)
                {
                    if (okHttpResponse.isSuccessful)
                    {
                        val jobUrl = response.getString("resultUrl").substring(1)
                        val token: String = h2
                        // complete runs once the restore-all job reports "DONE". Poll errors are
                        // shown as a toast with the message from ErrorHandling.
                        pollJobRestoreAllTrashItem(jobUrl, token, {
                            complete()
                        }, failure = {e ->
                            Toast.makeText(DowApplication.applicationContext(), ErrorHandling.handleError(e), Toast.LENGTH_SHORT).show()
                        })
                    }
                    else
                    {
                        if (okHttpResponse.code() == 403) {
                            Toast.makeText(DowApplication.applicationContext(), R.string.error_forbidden, Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(DowApplication.applicationContext(), R.string.failed, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })
    }

    // Polls the restore-all job once a second until jobState is "DONE". Each round issues a new
    // GET with the same url and token.
    fun pollJobRestoreAllTrashItem(url: String, token: String, complete: () -> Unit, failure: (ANError) -> Unit)
    {
        AndroidNetworking.initialize(DowApplication.applicationContext())
        val api = "https://storage.driveonweb.de/$url"
        AndroidNetworking.get(api)
            .addHeaders("Authorization", token)
            .build()
            .getAsOkHttpResponseAndJSONObject(object : OkHttpResponseAndJSONObjectRequestListener {
                override fun onError(anError: ANError)
                {
                    failure(anError)
                    Toast.makeText(DowApplication.applicationContext(), R.string.failed, Toast.LENGTH_SHORT).show()
                }
                override fun onResponse(okHttpResponse: Response, responseSearch: JSONObject)
                {
                    if (okHttpResponse.isSuccessful)
                    {
                        // Any reply other than jobState "DONE" shows the wait toast and schedules
                        // the next round one second later, so a long job shows one toast per
                        // round.
                        if (!(responseSearch.has("jobState") && responseSearch.getString("jobState") == "DONE"))
                        {
                            Toast.makeText(DowApplication.applicationContext(), R.string.wait, Toast.LENGTH_SHORT).show()
                            Thread {
                                Thread.sleep(1000)
                                pollJobRestoreAllTrashItem(url, token, complete, failure)
                            }.start()
                            return
                        }
                        complete()
                    }
                    else
                    {
                        if (okHttpResponse.code() == 403) {
                            Toast.makeText(DowApplication.applicationContext(), R.string.error_forbidden, Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(DowApplication.applicationContext(), R.string.failed, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })
    }
}
