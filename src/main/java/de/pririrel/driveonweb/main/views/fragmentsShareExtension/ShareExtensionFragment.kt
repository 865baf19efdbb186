/*
 * Lets the user pick a destination folder inside the share extension activity, showing only
 * regular folders and handing the chosen folder id back to the calling activity. The flow runs
 * from navigation arguments, or the stored root folder id when none are given, into the view
 * model's initial load. The view model's list callback then feeds the observed items LiveData, and
 * each change redraws the list through loadExplorerData. The folderId field is shared by refresh,
 * resume reload, folder creation and the choose-folder result, so it must be set before any of
 * them run.
 */
package de.pririrel.driveonweb.main.views.fragmentsShareExtension

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.VolleyError
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.qtalk.recyclerviewfastscroller.RecyclerViewFastScroller

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.inflate
import de.pririrel.driveonweb.main.adapters.BaseRecyclerAdapter
import de.pririrel.driveonweb.main.adapters.shareExtensionsFragmentItems.BaseRecyclerAdapterShareExtensions
import de.pririrel.driveonweb.main.adapters.viewHolder.ItemViewHolder
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.BaseViewModel
import de.pririrel.driveonweb.main.models.ShareExtensionsViewModel
import de.pririrel.driveonweb.main.models.explorer.ExplorerItem
import de.pririrel.driveonweb.main.views.activities.ShareExtensionActivity
import de.pririrel.driveonweb.services.database.SharedPreferencesService
import de.pririrel.driveonweb.services.helper.MessageBox
import de.pririrel.driveonweb.services.helper.ViewholderItemView

/**
 * Serves both as the recycler adapter's host, which receives clicks and builds view holders, and
 * as the view model's callback for loaded lists and failures.
 */
@Suppress("DEPRECATION")
class ShareExtensionFragment : Fragment(), BaseRecyclerAdapter.RecyclerAdapterFragment, BaseViewModel.BaseViewModelCallbackWithFailed {

    private lateinit var shareExtensionsViewModel: ShareExtensionsViewModel

    private lateinit var rootView: View
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    private lateinit var bottomNavBar: BottomNavigationView

    /**
     * Empty means no folder was passed in; after loadRootChilds it holds the root folder id
     * instead.
     */
    private var folderId = ""

    /**
     * Set in onPause and cleared in onResume, so reloading happens only on a return to the
     * fragment.
     */
    var wasFragmentPaused = false

    override fun onCreate(savedInstanceState: Bundle?) {

        setHasOptionsMenu(true)

        super.onCreate(savedInstanceState)
    }

    lateinit var recyclerview: RecyclerView
    private lateinit var viewHolder: ViewholderItemView
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        rootView = inflater.inflate(R.layout.standard_layout, container, false)
        recyclerview = rootView.findViewById(R.id.explorerRecyclerView)
        viewHolder = ViewholderItemView()
        // Passes null for the tab position, unlike the tab listener below. The trailing block,
        // when changeView runs it, wires the fast scroller to the list.
        viewHolder.changeView(this, this, R.layout.view_holder_share_extension, R.layout.view_holder_kachel_share_extension, recyclerview, null) {
            rootView.findViewById<RecyclerViewFastScroller>(R.id.cloudSyncFastScroller)!!.attachFastScrollerToRecyclerView(recyclerview)

            rootView.findViewById<RecyclerViewFastScroller>(R.id.cloudSyncFastScroller)!!.setHandleStateListener(

                object : RecyclerViewFastScroller.HandleStateListener {
                    // Swipe refresh is turned off while the scroller handle is held and back on
                    // after release, so dragging the handle downward is not taken as
                    // pull-to-refresh.
                    override fun onReleased() {
                        rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isEnabled = true
                        super.onReleased()
                    }

                    override fun onEngaged() {
                        rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isEnabled = false
                        super.onEngaged()
                    }
                })
        }

        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout)

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The factory runs only when this fragment's store has no view model yet. It ignores
        // aClass and always builds a ShareExtensionsViewModel, returning it through an unchecked
        // cast to T.
        shareExtensionsViewModel = ViewModelProvider(
                this,
                object : ViewModelProvider.Factory {
                    override fun <T : ViewModel?> create(aClass: Class<T>): T {
                        return ShareExtensionsViewModel(
                                (activity as ShareExtensionActivity).application,
                                this@ShareExtensionFragment
                        ) as T
                    }
                })[ShareExtensionsViewModel::class.java]
        // A view model kept across a recreation reports to this fragment, not the old one.
        shareExtensionsViewModel.callback = this

        viewHolder.selectTab(rootView)

        rootView.findViewById<TabLayout>(R.id.listviewTabLayout)
                .addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

                    override fun onTabSelected(tab: TabLayout.Tab?) {
                        // Switching tabs rebuilds the list with the matching layout, then reloads
                        // the current items into it.
                        viewHolder.changeView(this@ShareExtensionFragment, this@ShareExtensionFragment, R.layout.view_holder_share_extension, R.layout.view_holder_kachel_share_extension, recyclerview, tab!!.position) {
                            loadExplorerData()
                        }
                    }

                    override fun onTabReselected(tab: TabLayout.Tab?) {
                        print("")
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab?) {
                        print("")
                    }
                })

        // Bound to viewLifecycleOwner, so every change to the items redraws the list only while
        // this view exists.
        shareExtensionsViewModel.getExplorerItems().observe(viewLifecycleOwner, {
            loadExplorerData()
        })

        if (!requireArguments().isEmpty) {
            val args = ShareExtensionFragmentArgs.fromBundle(requireArguments())
            folderId = args.id
        }

        // At the root, loadRootChilds first replaces folderId with the stored root id. Example: no
        // arguments leads to folderId becoming the root id, and later refreshes and choose-folder
        // use that id.
        if (folderId.isEmpty()) {
            // The spinner started here is cleared at the end of loadExplorerData.
            swipeRefreshLayout.isRefreshing = true
            loadRootChilds()
        } else {
            swipeRefreshLayout.isRefreshing = true
            shareExtensionsViewModel.initialLoadAllExplorerItems(folderId)
        }

        swipeRefreshLayout.setOnRefreshListener {
            shareExtensionsViewModel.refreshAllExplorerItems(folderId)
        }

        // The bottom bar lives in the activity layout. Setting its listener replaces any earlier
        // one, so the most recently created fragment's folderId is the one acted on.
        bottomNavBar = requireActivity().findViewById(R.id.bottom_navigation_shareextension)

        bottomNavBar.setOnNavigationItemSelectedListener {

            when (it.itemId) {

                R.id.createFolder -> {

                    MessageBox.showCreateFolder(this, folderId)

                    true
                }

                R.id.chooseFolder -> {

                    (activity as ShareExtensionActivity).setResult(Activity.RESULT_OK, Intent().putExtra("folderID", folderId))
                    (activity as ShareExtensionActivity).finish()

                    true
                }

                else -> false
            }
        }
    }

    override fun onPause() {
        super.onPause()
        wasFragmentPaused = true
    }

    override fun onResume() {
        super.onResume()

        // The first onResume after creation skips this, because onActivityCreated has already
        // started the initial load.
        if (wasFragmentPaused) {
            wasFragmentPaused = false
            viewModel.onResumeLoadAllExplorerItems(folderId)
        }
    }

    override fun listItemLongClick(item: BaseItem) {

        print("")
    }

    override fun popupmenu(item: BaseItem, button: View) {
    }

    override fun listItemClicked(item: BaseItem) {

        // The cast makes item an ExplorerItem for the rest of the method; any other BaseItem would
        // throw here.
        item as ExplorerItem

        // Only folders lead anywhere; other item types are ignored.
        if (item.type == "folder") {
            (activity as ShareExtensionActivity).navigateToExplorerItem(item)
            return
        }
    }

    override fun getViewHolder(parent: ViewGroup): BaseRecyclerAdapter.ItemHolder {
        // Inflates whatever layout viewHolder currently holds, one of the two layouts passed to
        // changeView.
        val view = parent.inflate(viewHolder.viewholderRes, false)
        return ItemViewHolder(view)
    }

    internal fun loadExplorerData() {
        // Returns early when the current layout has no empty_explorer view.
        if (requireView().findViewById<ConstraintLayout>(R.id.empty_explorer) == null)
            return

        if (requireView().findViewById<ConstraintLayout>(R.id.empty_explorer) != null) {

            requireView().findViewById<ConstraintLayout>(R.id.empty_explorer).visibility = View.INVISIBLE

            requireView().findViewById<RecyclerView>(R.id.explorerRecyclerView).visibility = View.VISIBLE
        }

        // Example: a regular folder, a system folder and a file yield just the regular folder.
        var childs = shareExtensionsViewModel.getExplorerItems().value as List<BaseItem>
        // show only regular, non-system folders
        childs = childs.filter {
            (it as ExplorerItem)
            !it.isSystemFolder && it.type == "folder"
        }

        // With nothing to show, the list is hidden and the adapter keeps its previous items.
        if (childs.isEmpty()) {
            requireView().findViewById<RecyclerView>(R.id.explorerRecyclerView).visibility = View.INVISIBLE

            requireView().findViewById<ConstraintLayout>(R.id.emptyShareExtensionsFolder).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.emptyShareExtensionsFolder).visibility = View.INVISIBLE

            // Expects changeView to have installed this adapter type.
            val adapter = recyclerview.adapter as BaseRecyclerAdapterShareExtensions
            adapter.setItems(childs)
        }

        swipeRefreshLayout.isRefreshing = false
    }

    private fun loadRootChilds() {

        // Overwrites folderId so the rest of the fragment works on the root folder.
        folderId = SharedPreferencesService.getRootFolderId()
        shareExtensionsViewModel.initialLoadAllExplorerItems(folderId)
    }

    /**
     * Reading this before onActivityCreated throws, because the backing property is lateinit.
     */
    val viewModel: ShareExtensionsViewModel
        get() = shareExtensionsViewModel

    override fun failed(error: VolleyError, data: MutableLiveData<List<BaseItem>>, parentFolderID: Int) {

        // Skipped when detached, since requireContext would throw then. Otherwise the user is sent
        // back one step and told the load failed.
        if (isAdded) {

            activity?.onBackPressed()
            Toast.makeText(requireContext(), getString(R.string.content_favorite_failed), Toast.LENGTH_LONG).show()
        }
    }

    override fun list(list: MutableLiveData<List<BaseItem>>) {
        // Work is posted to the UI thread, and it is dropped when the fragment has no activity.
        // The list goes to the view model before the adapter is told to redraw.
        activity?.runOnUiThread {

            viewModel.setExplorerItemsValue(list)

            recyclerview.adapter?.notifyDataSetChanged()
        }
    }
}
