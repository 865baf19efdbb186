/*
 * Turns a right swipe on a row of the expanded share-group list into a delete of that share. While
 * the row moves, onChildDraw paints a coloured background and the fragment's delete icon behind
 * it. When the swipe completes, onSwiped reads the row's item and calls ShareService. Group shares
 * go to the gallery or folder delete, and a single user goes to a per-invite delete. The fragment
 * supplies the list, the icon, the view model and the UI thread for every callback.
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

class AllShareFolderGroupExpandedFragmentSwipeCallback(
    internal val fragment: AllShareFolderGroupExpandedFragment,
    private val swipeBackground : ColorDrawable, dragDirs: Int, swipeDirs: Int) : ItemTouchHelper.SimpleCallback(
    dragDirs, swipeDirs) {
    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // Rows can never be dragged to a new place, so swiping is the only gesture that has an
        // effect.
        return false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val adapter = fragment.recyclerview.adapter as BaseRecyclerAdapterAllShareFolder
        val item = adapter.items[viewHolder.adapterPosition]
        // The swiped row is drawn again at once; only the reload after a successful delete drops it.
        adapter.notifyItemChanged(viewHolder.adapterPosition)
        // Rows whose item is not a SharedUserItem are only redrawn, and nothing is deleted.
        if (item is SharedUserItem) {
            val email = item.email
            val shareId = item.shareId
            if (item.isGroup) {
                // A gallery group needs galleryId, which is asserted non-null. Any other group
                // type is deleted as a folder share by item.id, and an inline lambda shows its
                // error dialog.
                if (item.type == "gallery") ShareService.deleteShareGallery(item.galleryId!!, shareId, ItemSwipeDeleteAction(this,shareId), ItemSwipeErrorAction(this))
                else ShareService.deleteShareFolder(item.id, shareId, ItemSwipeDeleteAltAction(this,shareId)) { error ->
                    fragment.activity.runOnUiThread { MessageBox.showDialogMessage(
                        fragment,
                        fragment.getString(R.string.failed),
                        error!!
                    ) {} } }
            } else {
                // The view model turns shareId and email into the invite id for this one user. On
                // success the fragment navigates back instead of reloading the list.
                ShareService.deleteShareForOneUser(fragment.shareFolderViewModel.getInviteId(shareId, email),
                {
                    // The service callback's thread is not assumed, so the toast and the back
                    // navigation are posted to the UI thread.
                    fragment.activity.runOnUiThread {
                        Toast.makeText(DowApplication.applicationContext(),R.string.success_delete, Toast.LENGTH_SHORT).show()
                        fragment.onBackpressed()
                    }
                })
                { error ->
                    fragment.activity.runOnUiThread { MessageBox.showDialogMessage(
                        fragment,
                        fragment.getString(R.string.failed),
                        error!!
                    ) {} } }
            }
        }
    }

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        val itemView = viewHolder.itemView
        // This margin centres the icon vertically and is reused as the left inset. For example, a
        // 120 px row with a 48 px icon gives 36, so the icon spans left+36 to left+84.
        val iconMarginVertical = (itemView.height - fragment.deleteIcon.intrinsicHeight) / 2
        // New bounds are set only for a right swipe, where dX is greater than 0. For zero or a
        // left swipe, the background and icon keep their previous bounds and are still drawn.
        when (dX > 0) {
            true -> {
                // The right edge is dX itself, not left plus dX, so the background reaches x=200
                // when dX is 200.
                swipeBackground.setBounds(itemView.left, itemView.top, dX.toInt(), itemView.bottom)
                fragment.deleteIcon.setBounds(
                    itemView.left + iconMarginVertical,
                    itemView.top + iconMarginVertical,
                    itemView.left + iconMarginVertical + fragment.deleteIcon.intrinsicWidth,
                    itemView.bottom - iconMarginVertical
                )
            }
            false -> {}
        }
        swipeBackground.draw(c)

        // Keep the clip local to the delete icon
        c.save()
        when (dX > 0) {
            // The clip hides the icon until the swipe uncovers it. With left at 0 and the example
            // above, the icon is fully shown once dX reaches 84.
            true -> c.clipRect(itemView.left, itemView.top, dX.toInt(), itemView.bottom)
            false -> {}
        }
        fragment.deleteIcon.draw(c)

        c.restore()
        // The base class then draws the row itself, shifted by dX, over the background.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }
}
