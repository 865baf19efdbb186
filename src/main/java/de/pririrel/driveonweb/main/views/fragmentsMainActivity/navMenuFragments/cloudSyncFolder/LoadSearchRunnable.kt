/*
 * Does the same split as the explorer load, but for search results, which are never null here. It
 * posts through `requireActivity()`, so it throws if the fragment is no longer attached. It skips
 * the toolbar visibility step.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.cloudSyncFolder

import de.pririrel.driveonweb.main.models.DefaultItem
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.imagePreview.ImageItem

internal class LoadSearchRunnable (private val folder: CloudSyncFolder, private val items: ArrayList<BaseItem>, private val newList: ArrayList<DefaultItem>, private val images: ArrayList<ImageItem>, private val videos: ArrayList<BaseItem>)  : Runnable {
    override fun run() {

        // `folder.filter` receives the result items together with the three lists it is given.
        folder.filter(items, newList, images, videos)
        folder.requireActivity().runOnUiThread {
            CloudSyncFolder.getExplorerViewModel(folder).imageList = images
            CloudSyncFolder.getExplorerViewModel(folder).videos = videos
        }
        folder.setRecycler(newList, images.size, videos.size)
    }
}
