/*
 * Keeps one PublishItem for a publish screen, built from a JSON result by resultToPublishItem or
 * assigned directly. Reading publishItem before either has happened throws, because its getter
 * force-unwraps the private field. Coroutines started in this scope run on the main thread and are
 * cancelled together when the view model is cleared.
 */
package de.pririrel.driveonweb.main.models.publish

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import org.json.JSONObject

class PublishViewModel(application: Application) : AndroidViewModel(application), CoroutineScope {

    private var item: PublishItem? = null
    var publishItem: PublishItem
        get() = item!!
        set(publishItem) { item = publishItem }

    private val parentJob = Job()

    override val coroutineContext: CoroutineContext
        get() = parentJob + Dispatchers.Main


    /**
     * Replaces any earlier item; a missing url, canEdit, passwordEnabled or type key throws
     * JSONException before the field changes.
     */
    fun resultToPublishItem(js: JSONObject) {
        val url = js.getString("url")
        val canEdit = js.getBoolean("canEdit")
        val passwordEnabled = js.getBoolean("passwordEnabled")
        val type = js.getString("type")

        // isNull is true for an absent key as well as for JSON null, so both become Kotlin null
        // here.
        val expirationDate = if (js.isNull("expirationDate")) null else js.getString("expirationDate")
        val message = if (js.isNull("message")) null else js.getString("message")
        val password = if (js.isNull("password")) null else js.getString("password")
        val publishedDate = if (js.isNull("publishedDate")) null else js.getString("publishedDate")
        val publisher = if (js.isNull("publisher")) null else js.getString("publisher")

        item = PublishItem(url, canEdit, passwordEnabled, type, expirationDate, message, password, publishedDate, publisher)
    }


    override fun onCleared() {
        super.onCleared()
        parentJob.cancel()
    }

}
