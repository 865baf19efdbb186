package de.pririrel.driveonweb.main.models

import android.app.Application

import de.pririrel.driveonweb.main.models.explorer.ExplorerViewModel
import de.pririrel.driveonweb.services.dow.operation_services.crudOperation.FolderService

/**
 * The ViewModel class retains information about the app when the UI controller, such as an activity is destroyed and recreated during a configuration change.
 */
class ShareExtensionsViewModel(application: Application, callback: BaseViewModel.BaseViewModelCallbackWithFailed) : ExplorerViewModel(application, callback) {

    /**
     * Loads the contents of folder id and replaces all current items with the returned array
     * through refreshServerItems, or reports the failure to the callback.
     */
    override fun refreshAllExplorerItems(id: String) {
        FolderService.getFolders(id, { itemsData ->
            refreshServerItems(itemsData)
        }) {
            // A failed listing reaches the screen as ExplorerViewModel's does.
            (callback as BaseViewModel.BaseViewModelCallbackWithFailed).failed(it, getExplorerItems(), id.toInt())
        }
    }
}
