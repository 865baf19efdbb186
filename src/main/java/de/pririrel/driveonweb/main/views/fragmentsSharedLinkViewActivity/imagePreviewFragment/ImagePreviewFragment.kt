/*
 * Shows the images held by the hosting SharedLinkViewActivity in a ViewPager2 and opens it at the
 * position passed in the navigation arguments. The fragment is also the ImagePagerAdapter's
 * callback: it builds each page's view holder and carries out rotate and download for the item on
 * that page. Every step casts the activity to SharedLinkViewActivity, so the fragment works only
 * inside that activity.
 */
package de.pririrel.driveonweb.main.views.fragmentsSharedLinkViewActivity.imagePreviewFragment

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.viewpager2.widget.ViewPager2

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.inflate
import de.pririrel.driveonweb.main.adapters.imagepreviewItems.ImagePagerAdapter
import de.pririrel.driveonweb.main.adapters.viewHolder.ImagePreviewItemHolder
import de.pririrel.driveonweb.main.models.BaseFragment
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.imagePreview.ImageItem
import de.pririrel.driveonweb.main.views.activities.SharedLinkViewActivity
import de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService.ImageService

/**
 *  The [ImagePreviewFragment] shows the images of [SharedLinkViewActivity] in a pager
 */
class ImagePreviewFragment : BaseFragment(), ImagePagerAdapter.ImagePagerAdapterFragment {

    /**
     * Set by download from the chosen item's type, together with itemID.
     */
    private var type: String? = null
    private lateinit var rootView: View

    private lateinit var pagerAdapter: ImagePagerAdapter
    private lateinit var imageFragmentListDetail: ArrayList<ImageItem>
    /**
     * Written by rotate and download; reading it before either has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var itemID:String

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        super.onCreateView(inflater, container, savedInstanceState)
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.view_pager, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // The position argument picks the page the pager opens on.
        val imagePreviewFragmentArgs = ImagePreviewFragmentArgs.fromBundle(arguments)

        // The adapter pages over this same list taken from the activity, so index pos refers to
        // the activity's images.
        imageFragmentListDetail = (activity as SharedLinkViewActivity).getImages()

        val pos = imagePreviewFragmentArgs.position

        pagerAdapter = ImagePagerAdapter(this, imageFragmentListDetail)
        requireView().findViewById<ViewPager2>(R.id.viewPager).adapter = pagerAdapter

        val viewPager = requireView().findViewById<ViewPager2>(R.id.viewPager)
        // Setting currentItem is posted with a 100 ms delay so it runs after the pager has taken
        // the new adapter; pos 0 opens the first image.
        viewPager.postDelayed({
            viewPager.currentItem = pos
        }, 100)

        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Called by ImagePagerAdapter for each page; the page layout is inflated without attaching it
     * to the pager.
     */
    override fun getViewHolder(viewGroup: ViewGroup): ImagePagerAdapter.ViewHolder {
        val view = viewGroup.inflate(R.layout.fragment_image_preview_link, false)
        return ImagePreviewItemHolder(view)
    }

    /**
     * This function rotates the image through [ImageService]
     *
     * @param item: The image to rotate
     * @param complete: Called on the UI thread when the rotation succeeded
     */
    override fun rotate(item: ImageItem, complete: () -> Unit) {
        val rotate = item.id
        itemID = rotate
        // Success is reposted to the UI thread, and activity?. drops it if the fragment is
        // detached by then; the failure toast calls requireContext directly.
        ImageService.rotateImage(rotate, complete = {
            activity?.runOnUiThread {
                complete()
            }
        }, failed = {
            Toast.makeText(
                requireContext(),
                getString(R.string.failed),
                Toast.LENGTH_LONG
            ).show()
        })
    }

    /**
     * Function will initiate the download of an image
     * @param item: Item to download
     */
    override fun download(item: ImageItem) {
        itemID = item.id
        type = item.type

        (activity as SharedLinkViewActivity).setItems(arrayListOf(item as BaseItem))
        (activity as SharedLinkViewActivity).askPermission(
            2202,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            this
        )
    }
}
