/*
 * Splits a list of items into lists of plain entries, images and videos. It then publishes the
 * image and video lists to the explorer view model and feeds the recycler. The caller supplies the
 * three output lists, and `folder.filter` receives them with the items.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.cloudSyncFolder

import de.pririrel.driveonweb.main.models.DefaultItem
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.imagePreview.ImageItem
import de.pririrel.driveonweb.services.DowApplication

import org.jetbrains.anko.runOnUiThread

internal class LoadExplorerRunnable (private val folder: CloudSyncFolder, private val items: List<BaseItem>?, private val newList: ArrayList<DefaultItem>, private val images: ArrayList<ImageItem>, private val videos: ArrayList<BaseItem>)  : Runnable {
    override fun run() {
        // If `items` is null, the filter step is skipped and the lists are used as the caller
        // passed them.
        if (items != null) {
            folder.filter(items, newList, images, videos)
        }
        DowApplication.applicationContext().runOnUiThread {
            CloudSyncFolder.getExplorerViewModel(folder).imageList = images
            CloudSyncFolder.getExplorerViewModel(folder).videos = videos
        }
        // This call sits outside the UI block. Unless this already runs on the main thread, it can
        // happen before the view model sees the new lists.
        folder.setRecycler(newList, images.size, videos.size)
        // Toolbar items are made visible only when `id_2` is neither empty nor "0".
        if (folder.id_2.isNotEmpty() && folder.id_2!="0")
            folder.toolbarItemsVisibilityChangeOnUIThread(true)
    }
}
