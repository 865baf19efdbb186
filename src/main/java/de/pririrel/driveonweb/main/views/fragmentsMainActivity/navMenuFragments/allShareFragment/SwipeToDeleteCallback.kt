/*
 * Turns a swipe on a share-list row into a delete request and paints the swipe feedback. onSwiped
 * reads the swiped SharedUserItem from the fragment's adapter. It then picks the gallery, folder
 * or single-user delete in ShareService and passes the matching nested success and failure
 * callbacks. Those callbacks post to the UI thread and either show a toast and refresh the shared
 * items, or show a "failed" dialog. Each one hands updateAdapter on the fragment's list to the
 * refresh or dialog call.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.allShareFragment

import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.widget.Toast

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.adapters.allshareFolderItems.BaseRecyclerAdapterAllShareFolder
import de.pririrel.driveonweb.main.models.share.SharedUserItem
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.dow.operation_services.roleService.ShareService
import de.pririrel.driveonweb.services.helper.MessageBox

internal class  SwipeToDeleteCallback(private val fragment: AllShareFolderFragment, private val swipeBackground: ColorDrawable, dragDirs:Int, swipeDirs:Int) : ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {
    /**
     * Dragging never reorders rows; only swipes are acted on.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        return false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val adapter = fragment.recyclerview.adapter as BaseRecyclerAdapterAllShareFolder
        val o = adapter.items[viewHolder.adapterPosition]
        // A swiped item that is not a SharedUserItem sends no delete request.
        if (o is SharedUserItem) {
            val item: SharedUserItem = o
            val email = item.email
            val shareId = item.shareId
            // Group shares are removed as a whole, by galleryId when type is "gallery" and by item
            // id otherwise; galleryId must be set for galleries.
            if (item.isGroup) {
                if (item.type == "gallery")
                    ShareService.deleteShareGallery(item.galleryId!!, shareId, GallerySwipeSuccess(this), GallerySwipeFailure(this))
                else
                    ShareService.deleteShareFolder(item.id, shareId, FolderSwipeSuccess(this), FolderSwipeFailure(this))
            } else {
                // A non-group row removes one person's invite, found from shareId and email.
                ShareService.deleteShareForOneUser(fragment.shareFolderViewModel.getInviteId(shareId, email), UserSwipeSuccess(this), UserSwipeFailure(this))
            }
        }
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                             dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        val itemView = viewHolder.itemView

        // Centers the icon vertically: a 120 px row with a 48 px icon gives a 36 px margin, which
        // is also used as the left inset.
        val iconMarginVertical = (itemView.height - fragment.deleteIcon.intrinsicHeight) / 2

        // Bounds change only for a rightward swipe, and the background then runs from the row's
        // left edge to x = dX.
        if (dX > 0) {
            swipeBackground.setBounds(itemView.left, itemView.top, dX.toInt(), itemView.bottom)
            // With a 36 px margin, the icon spans left+36 to left+84 horizontally and top+36 to
            // bottom-36 vertically, which is its full 48 px height.
            fragment.deleteIcon.setBounds(itemView.left+iconMarginVertical, itemView.top + iconMarginVertical,itemView.left+iconMarginVertical+fragment.deleteIcon.intrinsicWidth, itemView.bottom - iconMarginVertical)

        }

        swipeBackground.draw(c)

        // Only show the delete icon over the part of the row that has been swiped away
        if (dX > 0)
            c.clipRect(itemView.left, itemView.top, dX.toInt(), itemView.bottom)

        fragment.deleteIcon.draw(c)



        c.restore()



        // The default drawing then shifts the row by dX over the painted background.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }

    /**
     * On a successful gallery delete, shows a toast and then refreshes the shared items, with
     * updateAdapter as the follow-up block.
     */
    private class GallerySwipeSuccess(private val callback: SwipeToDeleteCallback):()->Unit{

        override fun invoke()  {

            // Posted to the main thread, since toasts and view updates belong there whichever
            // thread ShareService calls back on.
            callback.fragment.activity.runOnUiThread {
                Toast.makeText(DowApplication.applicationContext(),R.string.success_delete, Toast.LENGTH_SHORT).show()
                callback.fragment.shareFolderViewModel.refreshAllSharedItems(callback.fragment.folderId, callback.fragment.type,{callback.fragment.shareFolderViewModel.updateAdapter(callback.fragment.recyclerview)})

            }
        }
    }

    /**
     * On a failed gallery delete, shows the error dialog and gives MessageBox a block that
     * re-syncs the adapter with the list; errorText must be non-null.
     */
    private class GallerySwipeFailure(private val callback:SwipeToDeleteCallback):(String?)->Unit{
        override fun invoke(errorText: String?)  {
            callback.fragment.activity.runOnUiThread {
                val caption = callback.fragment.getString(R.string.failed)
                MessageBox.showDialogMessage(callback.fragment, caption ,errorText!!){callback.fragment.shareFolderViewModel.updateAdapter(callback.fragment.recyclerview)}
            }
        }
    }

    /**
     * Follows the same steps as GallerySwipeSuccess, for folder shares.
     */
    private class FolderSwipeSuccess(private val callback: SwipeToDeleteCallback):()->Unit {
        override fun invoke() {

            callback.fragment.activity.runOnUiThread {
                Toast.makeText(DowApplication.applicationContext(),R.string.success_delete, Toast.LENGTH_SHORT).show()
                callback.fragment.shareFolderViewModel.refreshAllSharedItems(callback.fragment.folderId, callback.fragment.type,{callback.fragment.shareFolderViewModel.updateAdapter(callback.fragment.recyclerview)})

            }


        }


    }

    /**
     * Follows the same steps as GallerySwipeFailure, for folder shares.
     */
    private class FolderSwipeFailure(private val callback: SwipeToDeleteCallback): (String?)->Unit{
        override fun invoke(errorText: String?) {
            callback.fragment.activity.runOnUiThread {
                val caption = callback.fragment.getString(R.string.failed)
                MessageBox.showDialogMessage(callback.fragment, caption ,errorText!!){callback.fragment.shareFolderViewModel.updateAdapter(callback.fragment.recyclerview)}
            }
        }


    }

    /**
     * Follows the same steps as GallerySwipeSuccess, after one user's invite is removed.
     */
    private class UserSwipeSuccess(private val callback: SwipeToDeleteCallback):()->Unit {
        override fun invoke() {

            callback.fragment.activity.runOnUiThread {
                Toast.makeText(DowApplication.applicationContext(),R.string.success_delete, Toast.LENGTH_SHORT).show()
                callback.fragment.shareFolderViewModel.refreshAllSharedItems(callback.fragment.folderId, callback.fragment.type,{callback.fragment.shareFolderViewModel.updateAdapter(callback.fragment.recyclerview)})

            }


        }


    }

    /**
     * Follows the same steps as GallerySwipeFailure, after removing one user's invite fails.
     */
    private class UserSwipeFailure(private val callback: SwipeToDeleteCallback): (String?)->Unit{
        override fun invoke(errorText: String?) {
            callback.fragment.activity.runOnUiThread {
                val caption = callback.fragment.getString(R.string.failed)
                MessageBox.showDialogMessage(callback.fragment, caption ,errorText!!){callback.fragment.shareFolderViewModel.updateAdapter(callback.fragment.recyclerview)}
            }
        }


    }


}
