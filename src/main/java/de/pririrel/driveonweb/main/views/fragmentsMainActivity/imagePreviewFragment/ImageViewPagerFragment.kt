/*
 * Shows the images held by MainActivity in a swipeable ViewPager2 that opens at the position given
 * in the navigation arguments. ImagePagerAdapter receives this fragment as its
 * ImagePagerAdapterFragment, through which it reaches getViewHolder, rotate and download. Rotation
 * goes to ImageService with a completion callback, while download hands the item to the activity
 * and requests storage permission. While the fragment is resumed the screen is held in portrait.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.imagePreviewFragment

import android.Manifest
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.ViewModel
import androidx.viewpager2.widget.ViewPager2
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.inflate
import de.pririrel.driveonweb.main.adapters.imagepreviewItems.ImagePagerAdapter
import de.pririrel.driveonweb.main.adapters.viewHolder.ImagePreviewItemHolder
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.imagePreview.ImageItem
import de.pririrel.driveonweb.main.views.activities.MainActivity
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.BaseMainFragment
import de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService.ImageService

class ImageViewPagerFragment : BaseMainFragment(), ImagePagerAdapter.ImagePagerAdapterFragment {

    private lateinit var imageFragmentListDetail: ArrayList<ImageItem>
    private lateinit var pagerAdapter: ImagePagerAdapter
    /**
     * Set by rotate and download to the id of the item being acted on; type is set only by
     * download.
     */
    private lateinit var itemID: String
    private var type: String? = null

    /**
     * No ViewModel backs this fragment.
     */
    override fun getViewModel(): ViewModel? {
        return null
    }

    /**
     * Builds one pager page by inflating fragment_image_preview without attaching it and wrapping
     * it in ImagePreviewItemHolder.
     */
    override fun getViewHolder(viewGroup: ViewGroup): ImagePagerAdapter.ViewHolder {
        val view = viewGroup.inflate(R.layout.fragment_image_preview, false)
        return ImagePreviewItemHolder(view)
    }


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // Replaces the view from the base call with the view_pager layout, stored in the inherited
        // rootView that getRootView returns.
        rootView = inflater.inflate(R.layout.view_pager, container, false)
        return getRootView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // requireArguments throws if the fragment was opened without arguments.
        val args = ImageViewPagerFragmentArgs.fromBundle(requireArguments())
        imageFragmentListDetail = (requireActivity() as MainActivity).images
        val position: Int = args.position

        // The fragment itself is passed so the adapter can call back into getViewHolder, rotate
        // and download.
        pagerAdapter = ImagePagerAdapter(this, imageFragmentListDetail)
        getRootView().findViewById<ViewPager2>(R.id.viewPager)?.adapter = pagerAdapter
        // Jump to the selected image once the pager has laid out its pages
        getRootView().findViewById<ViewPager2>(R.id.viewPager)?.postDelayed({
            getRootView().findViewById<ViewPager2>(R.id.viewPager)?.currentItem = position
        }, 100)

        super.onViewCreated(view, savedInstanceState)
    }

 

    override fun onResume() {
        // Portrait is locked only while resumed; onPause restores sensor-driven rotation for
        // whatever screen follows.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onResume()
    }

    override fun onPause() {
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        super.onPause()

    }
    /**
     * Shows a wait toast, then asks ImageService to rotate by id. On success complete is posted to
     * the UI thread, and on failure only a long toast is shown.
     */
    override fun rotate(item: ImageItem, complete: () -> Unit) {
        Toast.makeText(requireContext(),
                getString(R.string.wait),
                Toast.LENGTH_SHORT
        ).show()
        itemID = item.id
        ImageService.rotateImage(itemID, {
            activity.runOnUiThread {
                complete()
            }
        },
                {
                    Toast.makeText(requireContext(),
                            getString(R.string.failed),
                            Toast.LENGTH_LONG
                    ).show()

                })

    }

    override fun download(item: ImageItem) {
        itemID = item.id
        type = item.type
        // The item is stored on the activity as a one-element list before permission is requested,
        // and this fragment is passed along with request code 2202.
        activity.setItems(arrayListOf<BaseItem>(item))
        activity.askPermission(2202, Manifest.permission.WRITE_EXTERNAL_STORAGE, this)
    }




}
