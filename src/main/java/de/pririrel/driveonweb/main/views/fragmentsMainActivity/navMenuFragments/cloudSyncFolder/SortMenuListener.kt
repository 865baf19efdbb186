/*
 * Opens a popup anchored to the sort view when the sort menu item is clicked. The popup filters
 * the shown items to all entries, images only or videos only. "All" reloads the explorer data. The
 * image and video choices pass the lists stored in the explorer view model to `loadFiltered`.
 * Before the popup is shown, reflection tries to force the menu icons to be visible.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.cloudSyncFolder

import android.view.MenuItem
import android.widget.ImageView
import android.widget.PopupMenu

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.DefaultItem
import de.pririrel.driveonweb.main.models.imagePreview.ImageItem

internal class SortMenuListener(private val folder: CloudSyncFolder) : MenuItem.OnMenuItemClickListener {
    override fun onMenuItemClick(it: MenuItem): Boolean {
        // The activity must hold a view with the `R.id.sort` id to serve as the anchor.
        val popupMenu = PopupMenu(folder.context, folder.activity.findViewById<ImageView>(R.id.sort))
        popupMenu.inflate(R.menu.filter_menu_cloudsync)
        popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {

            override fun onMenuItemClick(item: MenuItem): Boolean {
                val id = item.itemId
                var returnValue = true

                when (id) {
                    R.id.all -> {
                        folder.loadExplorerData()
                    }
                    R.id.image -> {
                        // The image list must already be set in the view model, because casting
                        // null to this non-null type throws. Type erasure means the element type
                        // is not checked at runtime.
                        val images: ArrayList<ImageItem>? = CloudSyncFolder.getExplorerViewModel(folder).imageList //images
                        folder.loadFiltered(images as ArrayList<DefaultItem>)
                    }
                    R.id.video -> {
                        // The video list must likewise be set beforehand, or the cast throws.
                        val videos: ArrayList<BaseItem>? = CloudSyncFolder.getExplorerViewModel(folder).videos //videos
                        folder.loadFiltered(videos as ArrayList<DefaultItem>)
                    }
                    else -> returnValue = false
                }
                // False is returned for ids this popup does not handle.
                return returnValue
            }
        })
        try {
            // This reads `PopupMenu`'s private `mPopup` field and calls `setForceShowIcon(true)`
            // on it. If the field or method is missing, the exception is swallowed and the menu
            // appears without icons.
            val mPopup = PopupMenu::class.java.getDeclaredField("mPopup")
            mPopup.isAccessible = true
            val popupMenuItem = mPopup.get(popupMenu)
            popupMenuItem.javaClass
                    .getDeclaredMethod("setForceShowIcon", Boolean::class.javaPrimitiveType)
                    .invoke(popupMenuItem, true)
        } catch (ignored: Exception) {
        } finally {
            // The `finally` block shows the popup whether or not the reflection step worked.
            popupMenu.show()
        }

        // The outer click is always reported as handled.
        return true
    }
}
