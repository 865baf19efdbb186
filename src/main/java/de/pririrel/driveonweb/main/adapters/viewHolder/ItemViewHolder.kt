/*
 * Binds generic list rows and holds the Glide helpers shared with the other holders. bindItem
 * checks four cases in order: an image item with a thumbnail URL loads from the network, a base
 * item shows its resource image, and a cloud sync group shows a year header with the image and
 * popup button hidden. Anything else is taken as a String for the name. glideLoadThumbnail builds
 * the authorized request, and cancelImagePreviewRequest clears it when rows leave the window.
 */
package de.pririrel.driveonweb.main.adapters.viewHolder

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.swiperefreshlayout.widget.CircularProgressDrawable

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.adapters.BaseRecyclerAdapter
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.cloudSettings.CloudSyncGroupedItem
import de.pririrel.driveonweb.main.models.imagePreview.ImageItem
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.dow.operation_services.DowServerCommunicationService

class ItemViewHolder(override val view: View) : BaseRecyclerAdapter.ItemHolder(view) {
    private val imageView: ImageView? = view.findViewById(R.id.imageView)
    private val nameView: TextView? = view.findViewById(R.id.nameView)
    private val groupName: TextView? = view.findViewById(R.id.groupName)

    override fun bindItem(item: Any) {
        if (item is ImageItem) {
            if (imageView != null && item.imageThumbnailUrl.count() > 0) {
                nameView?.text = item.name
                glideLoadThumbnail(item, view, imageView)
                return
            }
        }
        if (item is BaseItem) {
            if (imageView != null) imageView.setImageResource(item.image)
            nameView?.text = item.name
        } else if (item is CloudSyncGroupedItem) {
            imageView?.visibility = View.GONE
            // Looked up on each bind rather than kept as a field, so this branch needs the group
            // layout to contain button_popup.
            view.findViewById<ImageView>(R.id.button_popup).visibility = View.GONE
            groupName?.text = item.year
            groupName?.visibility = View.VISIBLE
        } else nameView?.text = item as String
    }

    override fun itemDetachedFromWindow(view: View) {
        cancelImagePreviewRequest(view)
    }

    companion object {
        /**
         * The token is read from DowServerCommunicationService at call time, so each bind sends
         * the value current at that moment. The cache key follows lastOpened through the
         * signature, so a changed value skips the cached copy. If the load fails, a second request
         * for the same URL starts and uses item.image as its placeholder and fallback.
         */
        fun glideLoadThumbnail(item: ImageItem, view: View, imageView: ImageView) {
            val imageUrl = GlideUrl(
                item.imageThumbnailUrl,
                LazyHeaders.Builder()
                    .addHeader("Authorization", "bearer " + DowServerCommunicationService.authorization)
                    .build()
            )
            val circularProgress = CircularProgressDrawable(DowApplication.applicationContext())
            circularProgress.strokeWidth = 5f
            circularProgress.centerRadius = 30f
            circularProgress.start()
            val requestOption: RequestOptions = RequestOptions()
                .centerCrop()
                .placeholder(item.image)
                .timeout(20000)

            Glide
                .with(view)
                .load(imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transition(DrawableTransitionOptions.withCrossFade())
                .signature(ObjectKey(item.lastOpened))
                .placeholder(circularProgress)
                .centerCrop()
                .apply(requestOption)
                .error(
                    Glide.with(view)
                        .load(imageUrl)
                        .placeholder(item.image)
                        .fallback(item.image)
                )
                .into(imageView)
        }

        /**
         * Clears the Glide request tied to the given view and releases its resource, so a detached
         * or recycled row does not receive a late image.
         */
        fun cancelImagePreviewRequest(view: View) {
            Glide.with(view).clear(view)
        }
    }
}
