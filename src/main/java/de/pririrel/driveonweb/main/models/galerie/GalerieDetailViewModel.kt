/*
 * A view model that loads one gallery's detail by folder id through GalerieService and passes the
 * results to refreshServerItems. parentFolderId records the last id loaded through
 * initialLoadAllGalleryDetailItems, and getParentId reports it. Coroutines in this scope run on
 * the main dispatcher and are cancelled in onCleared.
 */
package de.pririrel.driveonweb.main.models.galerie

import android.app.Application

import androidx.lifecycle.MutableLiveData

import de.pririrel.driveonweb.main.models.BaseViewModel
import de.pririrel.driveonweb.main.models.imagePreview.ImageGalleryDetailItem
import de.pririrel.driveonweb.main.models.imagePreview.ImageItem
import de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService.GalerieService

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

class GalerieDetailViewModel(
    application: Application, callback: BaseViewModelCallback
) : BaseViewModel(application, callback), CoroutineScope
{
    private val parentJob = Job()
    private var parentFolderId: String = ""

    override val coroutineContext: CoroutineContext
        get() = parentJob + Dispatchers.Main

    override fun getParentId(): String
        = parentFolderId
    // This list is replaced with an empty one at the start of every refresh.
    private var detailItems: ArrayList<ImageGalleryDetailItem> = ArrayList()
    private val allGalerieDetailItems: MutableLiveData<ArrayList<ImageItem>> =
        MutableLiveData()

    override fun onCleared() {
        super.onCleared()
        parentJob.cancel()
    }

    fun initialLoadAllGalleryDetailItems(id: String) {
        // For example, a first call with "a" loads the gallery, and a second call with "a" does
        // nothing. A direct refresh skips this check and leaves parentFolderId unchanged.
        if(parentFolderId != id) {
            parentFolderId = id
            refreshAllGalleryDetailItems(id)
        }
    }

    fun refreshAllGalleryDetailItems(id: String) {
        detailItems = ArrayList()
        // Only a success callback is passed here, so no code in this class reacts to a failed
        // request.
        GalerieService.getGalerie(id, { strings ->
            refreshServerItems(strings)
        })
    }

    fun getGalerieDetailItems(): MutableLiveData<ArrayList<ImageItem>> = allGalerieDetailItems

    fun setGalerieDetailItems(allGalerieDetailItems: MutableLiveData<ArrayList<ImageItem>>) {
        // This copies only the current value, which is null if the source LiveData was never set.
        this.allGalerieDetailItems.value = allGalerieDetailItems.value
    }

}
