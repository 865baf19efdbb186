/*
 * Binds a favorite row of thumbnail and name. Image items with a thumbnail URL are loaded over the
 * network through the shared Glide helper, and other items show their drawable resource. Detaching
 * the row from the window cancels any pending load.
 */
package de.pririrel.driveonweb.main.adapters.viewHolder

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.adapters.BaseRecyclerAdapter
import de.pririrel.driveonweb.main.adapters.viewHolder.ItemViewHolder.Companion.cancelImagePreviewRequest
import de.pririrel.driveonweb.main.adapters.viewHolder.ItemViewHolder.Companion.glideLoadThumbnail
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.imagePreview.ImageItem

class FavoriteViewHolder(override val view: View) : BaseRecyclerAdapter.ItemHolder(view) {
    private val imageView: ImageView = view.findViewById(R.id.imageView)
    private val nameView: TextView = view.findViewById(R.id.nameView)

    override fun bindItem(item: Any) {
        if (item is ImageItem) {
            glideLoadThumbnail(item, view, imageView)
        } else
            imageView.setImageResource((item as BaseItem).image)
        // The name is set after both branches, so every item passed here has to be castable to
        // BaseItem.
        nameView.text = (item as BaseItem).name
    }

    override fun itemDetachedFromWindow(view: View) {
        cancelImagePreviewRequest(view)
    }
}
