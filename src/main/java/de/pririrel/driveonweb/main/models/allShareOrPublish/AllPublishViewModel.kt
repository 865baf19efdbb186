/*
 * Gathers published files, folders and galleries from PublishService into one shared JSON array
 * and passes it to refreshServerItems. refreshAllPublishItems runs the three fetches one after
 * another, each starting inside the previous one's callback, so entries arrive as files, then
 * folders, then galleries. A failed fetch still calls its continuation, so the refresh goes on
 * with whatever was collected. allPublishItems is the LiveData that observers read and the setters
 * write.
 */
package de.pririrel.driveonweb.main.models.allShareOrPublish

import android.app.Application

import androidx.lifecycle.MutableLiveData

import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.BaseViewModel
import de.pririrel.driveonweb.services.dow.operation_services.roleService.PublishService

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import org.json.JSONArray

class AllPublishViewModel : BaseViewModel, CoroutineScope {

    constructor(
        application: Application,
        callback: BaseViewModelCallback
    ) : super(
        application, callback
    )

    /**
     * Cancelling this job in onCleared cancels every coroutine started in this scope.
     */
    private val parentJob = Job()
    lateinit var shareId: String

    override val coroutineContext: CoroutineContext
        get() = parentJob + Dispatchers.Main

    override fun onCleared() {
        super.onCleared()
        parentJob.cancel()
    }

    override fun getParentId(): String {
        return ""
    }

    var allPublishItems = MutableLiveData<List<BaseItem>>()

    var jsonArray = JSONArray()


    fun refreshAllPublishItems() {
        // Reset first so that a repeated refresh does not append onto the previous results.
        jsonArray = JSONArray()
        getAllPublishFile {
            getAllPublishFolder {
                getAllPublishGallery {
                    refreshServerItems(jsonArray)
                }
            }
        }
    }

    internal fun getAllPublishGallery(finished: () -> Unit) {
        PublishService.getAllPublishGallery({
            // Each element of the response is appended one by one rather than the array being
            // replaced, so results from the earlier fetches stay.
            for (i in 0 until it.length()) {
                val jsonObject = it.get(i)
                jsonArray.put(jsonObject)
            }
            finished()
        }, {
            print("")
            // Calling finished on error keeps the chain going, so later fetches and the final
            // refresh still run.
            finished()
        })
    }

    internal fun getAllPublishFolder(finished: () -> Unit) {
        PublishService.getAllPublishFolder({
            for (i in 0 until it.length()) {
                val jsonObject = it.get(i)
                jsonArray.put(jsonObject)
            }
            finished()
        }, {
            print("")
            finished()
        })
    }


    private fun getAllPublishFile(finished: () -> Unit) {
        PublishService.getAllPublishFiles({
            for (i in 0 until it.length()) {
                val jsonObject = it.get(i)
                jsonArray.put(jsonObject)
            }
            finished()
        }, {
            print("")
            finished()
        })
    }

    fun getPublishItems(): MutableLiveData<List<BaseItem>> {
        return allPublishItems
    }

    fun setPublishItems(allPublishItems: ArrayList<BaseItem>) {
        this.allPublishItems.setValue(allPublishItems)
    }

    fun setPublishItemsAll(allPublishItems: MutableLiveData<List<BaseItem>>) {
        // Copies only the other LiveData's current value, not its later updates; setValue must run
        // on the main thread.
        this.allPublishItems.setValue(allPublishItems.value)
    }

}
