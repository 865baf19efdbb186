/*
 * A view model that requests all galleries from GalerieService and passes the results to
 * refreshServerItems. It exposes the list as LiveData. parentFolderId is private and never
 * assigned here, so getParentId returns an empty string. The scope's coroutines run on the main
 * dispatcher and are cancelled in onCleared.
 */
package de.pririrel.driveonweb.main.models.galerie

import android.app.Application

import androidx.lifecycle.MutableLiveData

import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.BaseViewModel
import de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService.GalerieService

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

open class GalerieViewModel(
    application: Application, callback: BaseViewModelCallback
) : BaseViewModel(application, callback), CoroutineScope
{
    private val parentJob = Job()
    private var parentFolderId: String = ""

    override val coroutineContext: CoroutineContext
        get() = parentJob + Dispatchers.Main

    override fun getParentId(): String
        = parentFolderId

    // The value is a read-only List, so callers update it by replacing the whole list.
    private val allGalerieItems: MutableLiveData<List<BaseItem>> = MutableLiveData()
    private var list: List<BaseItem> = ArrayList()


    override fun onCleared() {
        super.onCleared()
        parentJob.cancel()
    }

    // The list is reset before each request, and only a success callback is supplied.
    fun refreshAllGallerys() {
        list = ArrayList()
        GalerieService.getAllGaleries({ strings ->
            refreshServerItems(strings)
        })
    }

    fun getGalerieItems(): MutableLiveData<List<BaseItem>> = allGalerieItems

    // The ArrayList is stored as a List, and setValue must be called on the main thread.
    fun setGalerieItems(allGalerieItems: ArrayList<BaseItem>) {
        this.allGalerieItems.value = allGalerieItems
    }

    fun setGalerieItemsAll(allGalerieItems: MutableLiveData<List<BaseItem>>) {
        // This copies the current value once and does not observe the source afterwards.
        this.allGalerieItems.value = allGalerieItems.value
    }
}
