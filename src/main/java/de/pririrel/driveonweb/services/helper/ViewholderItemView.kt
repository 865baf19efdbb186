/*
 * Switches a RecyclerView between a vertical list and a grid of tiles, and installs an adapter
 * chosen by the hosting fragment's type. The mode comes from a tab position that is persisted in
 * SharedPreferencesService, so the choice carries over to later calls. The layout managers, column
 * count and viewholder layout resource are kept as fields after changeView. The span lookup and
 * jumpToPosition read those fields, so changeView must run first. For BaseMainFragment hosts, it
 * also wires fast scrollers so that holding their handle disables the matching swipe-refresh
 * layout.
 */
package de.pririrel.driveonweb.services.helper

import android.annotation.SuppressLint
import android.os.Handler
import android.view.View

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.tabs.TabLayout
import com.qtalk.recyclerviewfastscroller.RecyclerViewFastScroller

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.adapters.BaseRecyclerAdapter
import de.pririrel.driveonweb.main.adapters.BaseRecyclerAdapterCloudSyncGrouped
import de.pririrel.driveonweb.main.adapters.explorerFragmentItems.BaseRecyclerAdapterStandard
import de.pririrel.driveonweb.main.adapters.galleryFragmentItems.BaseRecyclerAdapterGallery
import de.pririrel.driveonweb.main.adapters.multiselectFragmentItems.BaseRecyclerAdapterMultiSelect
import de.pririrel.driveonweb.main.adapters.shareExtensionsFragmentItems.BaseRecyclerAdapterShareExtensions
import de.pririrel.driveonweb.main.adapters.sharelink.BaseRecyclerAdapterShareLink
import de.pririrel.driveonweb.main.adapters.trashFragmentItems.BaseRecyclerAdapterTrash
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.BaseMainFragment
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.MultiselectFragment
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.TrashFragment
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.cloudSyncFolder.CloudSyncFolder
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.galerieFragment.GalerieDetailFragment
import de.pririrel.driveonweb.main.views.fragmentsShareExtension.ShareExtensionFragment
import de.pririrel.driveonweb.main.views.fragmentsSharedLinkViewActivity.MultiselectSharedLinkFragment
import de.pririrel.driveonweb.main.views.fragmentsSharedLinkViewActivity.SharedLinkViewFragment
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.database.SharedPreferencesService

class ViewholderItemView() {
    /**
     * Starts as the explorer list layout; changeView replaces it with the list or tile resource
     * passed to it.
     */
    var viewholderRes = R.layout.view_holder_explorer
    /**
     * Non-null only in grid mode; both the span lookup and jumpToPosition check it before the
     * linear manager.
     */
    private var gridLayoutManager: GridLayoutManager? = null
    var linearLayoutManager: LinearLayoutManager? = null
    /**
     * The column count from the last grid setup; a header row spans this many cells.
     */
    var columns: Int = 0

    /**
     * Re-selects the tab for the stored position; if no tab exists at that index, getTabAt returns
     * null and nothing is selected.
     */
    fun selectTab(view: View) {
        view.findViewById<TabLayout>(R.id.listviewTabLayout)
            .getTabAt(SharedPreferencesService.getTabPosition())?.select()
    }

    fun changeView(
        fragment: Fragment,
        recyclerAdapterFragment: BaseRecyclerAdapter.RecyclerAdapterFragment,
        recyclerView: RecyclerView,
        position: Int?,
        success: (rV: RecyclerView) -> Unit
    ) {
        // Uses the explorer list and tile layouts as the two viewholder resources.
        changeView(
            fragment,
            recyclerAdapterFragment,
            R.layout.view_holder_explorer,
            R.layout.view_holder_kachel_explorer,
            recyclerView,
            position,
            success
        )
    }

    @SuppressLint("UseRequireInsteadOfGet")
    fun changeView(
        fragment: Fragment,
        recyclerAdapterFragment: BaseRecyclerAdapter.RecyclerAdapterFragment,
        listView: Int,
        kachelView: Int,
        recyclerView: RecyclerView,
        position: Int?,
        success: (rV: RecyclerView) -> Unit
    ) {
        val isCloudSyncFolder = fragment is CloudSyncFolder
        // CloudSyncFolder is always forced to grid mode (1) and never touches the stored position.
        // For other fragments, a given position is saved and used, while null falls back to the
        // saved one.
        val _position: Int = if (!isCloudSyncFolder) {
            if (position != null) {
                SharedPreferencesService.setTabPosition(position)
                position
            } else {
                SharedPreferencesService.getTabPosition()
            }
        } else 1

        var vHRes = listView
        // Only 0 selects the list; any other position, such as 1, builds a grid.
        if (_position == 0) {
            // Clearing the grid manager keeps jumpToPosition from scrolling a manager that is no
            // longer attached.
            gridLayoutManager = null
            linearLayoutManager =
                LinearLayoutManager(DowApplication.applicationContext(), RecyclerView.VERTICAL, false)
            recyclerView.layoutManager = linearLayoutManager
        } else {
            // The column count is derived from the fragment's context with a 130f argument, and is
            // recomputed on every switch to grid.
            columns = Utility.calculateNoOfColumns(fragment.requireContext(), 130f)
            gridLayoutManager = GridLayoutManager(
                DowApplication.applicationContext(),
                columns,
                RecyclerView.VERTICAL,
                false
            )
            recyclerView.layoutManager = gridLayoutManager
            vHRes = kachelView
        }
        viewholderRes = vHRes

        // The first matching branch wins, so a fragment matching several types gets the earliest
        // listed adapter. Both multiselect fragments share the multi-select adapter, and unmatched
        // fragments get the standard one.
        recyclerView.adapter = when {
            fragment is ShareExtensionFragment -> BaseRecyclerAdapterShareExtensions(
                recyclerAdapterFragment
            )
            fragment is GalerieDetailFragment -> BaseRecyclerAdapterGallery(recyclerAdapterFragment)
            fragment is TrashFragment -> BaseRecyclerAdapterTrash(recyclerAdapterFragment)
            fragment is MultiselectFragment -> BaseRecyclerAdapterMultiSelect(
                recyclerAdapterFragment
            )
            fragment is MultiselectSharedLinkFragment -> BaseRecyclerAdapterMultiSelect(
                recyclerAdapterFragment
            )
            fragment is SharedLinkViewFragment -> BaseRecyclerAdapterShareLink(
                recyclerAdapterFragment
            )
            isCloudSyncFolder -> BaseRecyclerAdapterCloudSyncGrouped(
                recyclerAdapterFragment
            )
            else -> BaseRecyclerAdapterStandard(recyclerAdapterFragment)
        }
        // Header rows span the whole grid width, items take one cell
        gridLayoutManager?.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // The adapter is read on each call rather than captured, so it reflects whatever
                // adapter is attached at layout time. With columns = 3, a header takes 3 cells and
                // any other type takes 1. In list mode gridLayoutManager is null, so no lookup is
                // set.
                return when (recyclerView.adapter!!.getItemViewType(position)) {
                    BaseRecyclerAdapter.TYPE_HEADER -> columns
                    else -> {
                        1
                    }
                }
            }
        }

        // Both scroller ids are looked up with a safe call, so a layout that lacks either one
        // simply skips that part.
        if (fragment is BaseMainFragment) {
            fragment.rootView.findViewById<RecyclerViewFastScroller>(R.id.cloudSyncFastScroller)
                ?.attachFastScrollerToRecyclerView(fragment.recyclerview)
            fragment.rootView.findViewById<RecyclerViewFastScroller>(R.id.cloudSyncFastScroller)
                ?.setHandleStateListener(object : RecyclerViewFastScroller.HandleStateListener {
                    // The swipe-refresh layout stays disabled while the scroller handle is held
                    // and is re-enabled on release. The non-null cast means the layout must
                    // contain swipe_refresh_layout wherever this scroller exists.
                    override fun onEngaged() {
                        (fragment.rootView.findViewById(R.id.swipe_refresh_layout) as SwipeRefreshLayout).isEnabled =
                            false
                        super.onEngaged()
                    }

                    override fun onReleased() {
                        (fragment.rootView.findViewById(R.id.swipe_refresh_layout) as SwipeRefreshLayout).isEnabled =
                            true
                        super.onReleased()
                    }
                })

            // The second scroller is paired with swipe_refresh_layout2 in the same way.
            fragment.rootView.findViewById<RecyclerViewFastScroller>(R.id.cloudSyncFastScroller2)
                ?.attachFastScrollerToRecyclerView(fragment.recyclerview)
            fragment.rootView.findViewById<RecyclerViewFastScroller>(R.id.cloudSyncFastScroller2)
                ?.setHandleStateListener(object : RecyclerViewFastScroller.HandleStateListener {
                    override fun onEngaged() {
                        (fragment.rootView.findViewById(R.id.swipe_refresh_layout2) as SwipeRefreshLayout).isEnabled =
                            false
                        super.onEngaged()
                    }

                    override fun onReleased() {
                        (fragment.rootView.findViewById(R.id.swipe_refresh_layout2) as SwipeRefreshLayout).isEnabled =
                            true
                        super.onReleased()
                    }
                })
        }

        // The callback runs synchronously, after the manager, adapter, span lookup and scrollers
        // are all in place.
        success(recyclerView)
    }

    /**
     * Scrolls after a 200 ms delay on a Handler bound to the calling thread's Looper, so it must
     * be called from a thread that has one. If changeView has never run, both managers are null
     * and nothing happens.
     */
    fun jumpToPosition(index: Int) {
        Handler().postDelayed({
            if (gridLayoutManager != null) {
                gridLayoutManager!!.scrollToPosition(index)
            } else if (linearLayoutManager != null) {
                linearLayoutManager!!.scrollToPosition(index)
            }
        }, 200)
    }
}
