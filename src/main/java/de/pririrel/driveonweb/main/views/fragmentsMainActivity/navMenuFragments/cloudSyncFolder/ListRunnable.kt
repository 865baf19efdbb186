/*
 * Adds a created date to each listed item and then hands the sorted result back to the UI. Each
 * item's date is looked up in the database by its numeric id. The items are then sorted by
 * `folder.sortItems`. On the UI thread, the sorted list is stored in the explorer view model and
 * `loadExplorerData` runs.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.cloudSyncFolder

import androidx.lifecycle.MutableLiveData

import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.explorer.ExplorerItem
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.database.DatabaseManager

import org.jetbrains.anko.runOnUiThread

internal class ListRunnable(private val folder: CloudSyncFolder, private val list: MutableLiveData<List<BaseItem>>) : Runnable {
    override fun run() {
        // The view model's `reversed` flag is set before `sortItems` is called.
        CloudSyncFolder.getExplorerViewModel(folder).reversed = true
        val result = list.value
        if (result != null) {
            for (item in result) {
                // A null result leaves the item's current date in place. This happens when there
                // is no database manager or no stored date.
                val createdDate = DatabaseManager.databaseManager?.getCreatedDateByDowId(item.id.toInt())
                if (createdDate != null) {
                    (item as ExplorerItem).createdDate = createdDate.toString()
                }
            }
        }
        val resultSort: ArrayList<BaseItem> = folder.sortItems(list)
        // The view model and the folder's loading step are touched only inside this UI-thread
        // block.
        DowApplication.applicationContext().runOnUiThread {
            CloudSyncFolder.getExplorerViewModel(folder).setExplorerItems(resultSort)
            folder.loadExplorerData()
        }
    }
}
