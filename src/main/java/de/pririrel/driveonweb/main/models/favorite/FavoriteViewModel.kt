/*
 * A view model that loads favorites from FavoriteService through success and failure callbacks. It
 * passes results to the base class's refreshServerItems and keeps the favorite list in LiveData
 * for observers. It is also a coroutine scope on the main dispatcher, and onCleared cancels that
 * scope when the view model is destroyed.
 */
package de.pririrel.driveonweb.main.models.favorite

import android.app.Application

import androidx.lifecycle.MutableLiveData

import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.BaseViewModel
import de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService.FavoriteService

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

class FavoriteViewModel(
    application: Application, callback: BaseViewModelCallback
) :
    BaseViewModel(application, callback), CoroutineScope {

    /**
     * This is the parent of every coroutine launched in this scope, so one cancel stops them all.
     */
    private val parentJob = Job()

    override val coroutineContext: CoroutineContext
        get() = parentJob + Dispatchers.Main

    override fun getParentId(): String
        = ""

    private val allFavoriteItems: MutableLiveData<ArrayList<BaseItem>> = MutableLiveData()

    override fun onCleared() {
        super.onCleared()
        parentJob.cancel()
    }

    /**
     * The initial load has no guard of its own, so each call sends a new request.
     */
    fun initialLoadAllFavoriteItems(fragmentCallback: () -> Unit) {
        refreshAllFavoriteItems(fragmentCallback)
    }

    /**
     * fragmentCallback runs after the items are refreshed, and also when the request fails.
     */
    fun refreshAllFavoriteItems(fragmentCallback: () -> Unit) {
        // refreshServerItems runs before fragmentCallback, so the fragment sees the updated state
        // when the callback runs.
        FavoriteService.getFavoriteItems({ strings -> run {
            refreshServerItems(strings)
            fragmentCallback()
        } }, { _ -> run {
            // The error value is ignored, and the fragment gets the same callback as on success.
            fragmentCallback()
        } })
    }

    fun getFavoriteItems(): MutableLiveData<ArrayList<BaseItem>> = allFavoriteItems

    fun setFavoriteItems(allFavoriteItems: ArrayList<BaseItem>) {
        // LiveData.setValue must be called on the main thread.
        this.allFavoriteItems.value = allFavoriteItems
    }

    fun setFavoriteItemsAll(allFavoriteItems: MutableLiveData<ArrayList<BaseItem>>) {
        // This copies the other LiveData's current value once and does not keep observing it. If
        // that LiveData has no value yet, this sets null.
        this.allFavoriteItems.value = allFavoriteItems.value
    }

}
