/*
 * Keeps one ShareItem, exposed through the property named publishItem, plus a coroutine scope on
 * the main thread. Reading the property before assigning it throws, because its getter
 * force-unwraps the private field.
 */
package de.pririrel.driveonweb.main.models.share

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

class ShareViewModel(application: Application) : AndroidViewModel(application), CoroutineScope {

    private var item: ShareItem? = null
    var publishItem: ShareItem
        get() = item!!
        set(publishItem) { item = publishItem }

    private val parentJob = Job()

    override val coroutineContext: CoroutineContext
        get() = parentJob + Dispatchers.Main



    /**
     * Cancelling parentJob stops every coroutine launched in this scope, since coroutineContext
     * always includes it.
     */
    override fun onCleared() {
        super.onCleared()
        parentJob.cancel()
    }

}
