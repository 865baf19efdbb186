/*
 * Shows one page of the full-screen image preview in a zoomable PhotoView. Binding an image item
 * with a thumbnail URL applies its stored rotation and builds two authorized requests, one for the
 * small rendition and one for the larger rendition. Both go into a single Glide load, where the
 * small image stands in until the larger one arrives. Pages detached from the window have their
 * load cancelled through the shared helper.
 */
package de.pririrel.driveonweb.main.adapters.viewHolder

import android.view.View

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.github.chrisbanes.photoview.PhotoView

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.adapters.imagepreviewItems.ImagePagerAdapter
import de.pririrel.driveonweb.main.adapters.viewHolder.ItemViewHolder.Companion.cancelImagePreviewRequest
import de.pririrel.driveonweb.main.models.DefaultItem
import de.pririrel.driveonweb.main.models.imagePreview.ImageItem
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.dow.operation_services.DowServerCommunicationService

class ImagePreviewItemHolder(val view: View) : ImagePagerAdapter.ViewHolder(view) {
    private val imageView: PhotoView = view.findViewById(R.id.previewImage)

    override fun bindItem(item: DefaultItem) {
        if (item is ImageItem) {
            // Non-image items and items with an empty thumbnail URL bind nothing here.
            if (item.imageThumbnailUrl.count() > 0) {
                imageView.rotation = item.rotation
                // larger "midi" rendition, the small thumbnail is shown while it loads
                val slowUrl = GlideUrl(
                    item.imageThumbnailUrl.replace("mini", "midi"),
                    LazyHeaders.Builder()
                        .addHeader("Authorization", "bearer " + DowServerCommunicationService.authorization)
                        .build()
                )
                // For example, a thumbnail URL ending in /mini/42 gives /midi/42 for the slow
                // request, while this fast request keeps /mini/42. Every occurrence of mini in the
                // string is replaced, not only the path segment.
                val fastUrl = GlideUrl(
                    item.imageThumbnailUrl,
                    LazyHeaders.Builder()
                        .addHeader("Authorization", "bearer " + DowServerCommunicationService.authorization)
                        .build()
                )
                val circularProgress = CircularProgressDrawable(DowApplication.applicationContext())
                circularProgress.strokeWidth = 5f
                circularProgress.centerRadius = 30f
                circularProgress.start()
                val requestOption = RequestOptions()
                    .timeout(20000)
                synchronizedLoadImages(fastUrl, slowUrl, circularProgress, requestOption, item)
            }
        }
    }

    override fun itemDetachedFromWindow(view: View) {
        cancelImagePreviewRequest(view)
    }

    /**
     * Loads the larger rendition into the PhotoView with a cross-fade. The smaller one runs as a
     * thumbnail request that shows the spinner until it arrives, and a failed large load falls
     * back to the small URL. Both requests use lastOpened as their signature, so a new value
     * misses the cached copies and fetches again.
     */
    private fun synchronizedLoadImages(fastUrl : GlideUrl, slowUrl : GlideUrl, circularProgress : CircularProgressDrawable, requestOption : RequestOptions, defaultItem : ImageItem) {
        Glide.with(this.view)
            .load(slowUrl)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .transition(DrawableTransitionOptions.withCrossFade())
            .signature(ObjectKey(defaultItem.lastOpened))
            .thumbnail(Glide.with(this.view).load(fastUrl)
                .signature(ObjectKey(defaultItem.lastOpened))
                .placeholder(circularProgress))
            .apply(requestOption)
            .error(
                Glide.with(this.view).load(fastUrl)
            )
            .into(imageView)
    }

}
