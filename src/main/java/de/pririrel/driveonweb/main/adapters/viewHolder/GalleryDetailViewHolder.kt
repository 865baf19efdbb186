/*
 * Binds gallery detail cells whose layouts may lack the image or name view, so both lookups are
 * nullable and every write goes through a null check. An image item with a non-empty thumbnail URL
 * is loaded through the shared Glide helper. Other base items show their resource image, and
 * anything else is shown as text in the name view.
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

class GalleryDetailViewHolder(override val view: View) : BaseRecyclerAdapter.ItemHolder(view) {

    private val imageView: ImageView? = view.findViewById(R.id.galleryImage)
    private val nameView: TextView? = view.findViewById(R.id.nameView)

    override fun bindItem(item: Any) {
        if (item is ImageItem) {
            // An image item with an empty URL, or a cell without an image view, drops through to
            // the resource-image path below.
            if (imageView != null && item.imageThumbnailUrl.count() > 0) {
                glideLoadThumbnail(item, view, imageView)
                nameView?.text = item.name
                return
            }
        }

        if (item is BaseItem) {
            imageView?.setImageResource(item.image)
            nameView?.text = item.name

        } else {
            nameView?.text = item as String
        }
    }

    override fun itemDetachedFromWindow(view: View) {
        cancelImagePreviewRequest(view)
    }
}
