/*
 * Feeds an image pager from a fixed list of ImageItem. The fragment implementing
 * ImagePagerAdapterFragment creates each page's ViewHolder, and the adapter connects the page's
 * download button and optional rotate button back to that fragment before the holder draws the
 * item. The lambda passed to rotate stamps lastOpened with the current time in milliseconds and
 * rebinds the same page. The preview image is hidden when a page is recycled and shown again when
 * it is attached.
 */
package de.pririrel.driveonweb.main.adapters.imagepreviewItems

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.github.chrisbanes.photoview.PhotoView
import com.google.android.material.floatingactionbutton.FloatingActionButton

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.adapters.BaseRecyclerAdapter
import de.pririrel.driveonweb.main.models.DefaultItem
import de.pririrel.driveonweb.main.models.imagePreview.ImageItem

class ImagePagerAdapter(
    internal val parentFragment: ImagePagerAdapterFragment,
    private val mData: ArrayList<ImageItem>
) :
    RecyclerView.Adapter<ImagePagerAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Page creation is left to the fragment, which decides the layout and the concrete
        // ViewHolder subclass; viewType is not used.
        return parentFragment.getViewHolder(parent)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mData[position]

        // The rotate button may be absent from a page layout. The download button below is looked
        // up without a null check, so every page layout has to contain it.
        if (holder.itemView.findViewById<FloatingActionButton>(R.id.rotate) != null) {
            holder.itemView.findViewById<FloatingActionButton>(R.id.rotate).setOnClickListener {
                parentFragment.rotate(item) {
                    // The item is updated before rebinding, so bindItem sees the new lastOpened
                    // value.
                    item.lastOpened = System.currentTimeMillis().toString()
                    holder.bindItem(item)
                }
            }
        }

        holder.itemView.findViewById<FloatingActionButton>(R.id.download).apply {
            setOnClickListener {
                parentFragment.download(item)
            }
        }

        holder.bindItem(item)
    }

    /**
     * shows the preview image again when the view is attached
     */
    override fun onViewAttachedToWindow(holder: ViewHolder) {
        holder.itemView.findViewById<PhotoView>(R.id.previewImage).visibility = View.VISIBLE
        super.onViewAttachedToWindow(holder)
    }

    /**
     * hides the preview image when the view is recycled
     */
    override fun onViewRecycled(holder: ViewHolder) {
        holder.itemView.findViewById<PhotoView>(R.id.previewImage).visibility = View.GONE
        super.onViewRecycled(holder)
    }

    /**
     * The hosting fragment builds the pages, downloads an item, and rotates one, calling complete
     * when the rotation is done.
     */
    interface ImagePagerAdapterFragment {
        fun getViewHolder(viewGroup: ViewGroup): ViewHolder
        fun download(item: ImageItem)
        fun rotate(item: ImageItem, complete: () -> Unit)
    }

    /**
     * Page holders also implement BaseRecyclerAdapter.ItemHolderVisibility and supply bindItem,
     * which both onBindViewHolder and the rotate callback call.
     */
    abstract class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        BaseRecyclerAdapter.ItemHolderVisibility {

        abstract fun bindItem(item: DefaultItem)
    }

}
