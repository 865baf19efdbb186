/*
 * Shows the items of a folder opened through a shared link as a selectable list or grid, and keeps
 * the selection in a MultiSelectViewModel that the host SharedLinkViewActivity also receives.
 * onCreateView builds the recycler view through ViewholderItemView. onActivityCreated then wires
 * the view model, the tab switch between the two item layouts, the select-all and unselect-all
 * labels, the bottom bar, pull to refresh and the sort button. Loaded items arrive through list,
 * where they are copied, sorted and handed to the view model. Selection changes come back through
 * updateSelectedView, which passes them on to the activity and the adapter.
 */
package de.pririrel.driveonweb.main.views.fragmentsSharedLinkViewActivity

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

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
import de.pririrel.driveonweb.main.adapters.multiselectFragmentItems.BaseRecyclerAdapterMultiSelect
import de.pririrel.driveonweb.main.adapters.viewHolder.ItemViewHolder
import de.pririrel.driveonweb.main.models.BaseFragment
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.BaseViewModel
import de.pririrel.driveonweb.main.models.mutliSelect.MultiSelectViewModel
import de.pririrel.driveonweb.main.views.activities.BaseActivity
import de.pririrel.driveonweb.main.views.activities.SharedLinkViewActivity
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.MultiselectFragmentArgs
import de.pririrel.driveonweb.services.helper.Arrays
import de.pririrel.driveonweb.services.helper.Helper
import de.pririrel.driveonweb.services.helper.ViewholderItemView

import java.util.ArrayList

import kotlin.TypeCastException

/**
 * Serves as the adapter's item factory and click target, the view model's load callback and its
 * selection listener; these roles meet in list, select and updateSelectedView.
 */
class MultiselectSharedLinkFragment : BaseFragment(), BaseRecyclerAdapter.RecyclerAdapterFragment, BaseViewModel.BaseViewModelCallback,
    MultiSelectViewModel.SelectedItemsInterface {

    
    private var wasFragmentPaused: Boolean = false

    /**
     * Read from the navigation arguments on first creation only, and false otherwise.
     */
    private var isGallery: Boolean = false


    /**
     * Holds the current item layout (list or tile) and swaps in a new recycler view when the tab
     * changes.
     */
    lateinit var viewHolder: ViewholderItemView

    private lateinit var bottomNavBar: BottomNavigationView


    lateinit var multiSelectViewModel: MultiSelectViewModel
    lateinit var rootView: View

    /**
     * Reassigned in each changeView callback, so code should read this field at the moment of use
     * rather than keep an earlier reference.
     */
    lateinit var recyclerview: RecyclerView

    /**
     * Both labels belong to the activity's layout, not the fragment's, which is why onDestroy
     * hides them again.
     */
    private lateinit var selectAll: TextView
    private lateinit var unSelectAll: TextView
  
    /**
     * When no folder is passed this stays empty, and the refresh at first creation is skipped.
     */
    private var parentFolderID: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // Marks the fragment as contributing to the options menu.
        setHasOptionsMenu(true)

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.multiselect_layout, container, false)
        //view is created here for the first time
        recyclerview = rootView.findViewById(R.id.chooserRecyclerView)

        viewHolder = ViewholderItemView()
        // changeView gets both item layouts and a null position; its callback hands back the
        // recycler view to use, and the fast scroller is reattached to that instance.
        viewHolder.changeView(this, this, R.layout.view_holder_multiselect, R.layout.view_holder_kachel_multi, recyclerview, null) {
            recyclerview = it
            rootView.findViewById<RecyclerViewFastScroller>(R.id.cloudSyncFastScroller2)
                    .attachFastScrollerToRecyclerView(recyclerview)

            rootView.findViewById<RecyclerViewFastScroller>(R.id.cloudSyncFastScroller2)
                    .setHandleStateListener(object : RecyclerViewFastScroller.HandleStateListener {
                        // Pull to refresh is switched off while the scroller handle is dragged, so
                        // the drag cannot start a reload; onReleased switches it back on.
                        override fun onEngaged() {
                            rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout2).isEnabled = false
                            super.onEngaged()
                        }

                        override fun onReleased() {
                            rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout2).isEnabled = true
                            super.onReleased()
                        }
                    })
        }

        return rootView

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        //Handling of Fragment here happens
        super.onActivityCreated(savedInstanceState)
        (activity as BaseActivity).showInAppNotificationView(false)
        // The sort button and both selection labels are looked up in the activity, so the host
        // must be a SharedLinkViewActivity or these casts throw.
        val sortButton = (activity as SharedLinkViewActivity).findViewById<ImageView>(R.id.sort)
        unSelectAll = (activity as SharedLinkViewActivity).findViewById(R.id.unselectAll)
        selectAll = (activity as SharedLinkViewActivity).findViewById(R.id.selectAll)

        // The custom factory passes the application and this fragment into the view model;
        // ViewModelProvider only calls create when this fragment has no instance yet.
        multiSelectViewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                return MultiSelectViewModel((activity as SharedLinkViewActivity).application, this@MultiselectSharedLinkFragment) as T
            }
        }).get(MultiSelectViewModel::class.java)
        // A view model kept across a recreation reports to this fragment, not the old one.
        multiSelectViewModel.callback = this

        // Runs before the tab listener is attached, so it cannot trigger onTabSelected.
        viewHolder.selectTab(rootView)

        rootView.findViewById<TabLayout>(R.id.listviewTabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(p0: TabLayout.Tab?) {
                print("")

            }

            override fun onTabUnselected(p0: TabLayout.Tab?) {
                print("")
            }

            override fun onTabSelected(tabB: TabLayout.Tab?) {
                // Rebuilds the recycler with the layout of the chosen tab and rebinds the data
                // once the new recycler is in place; tabB must not be null.
                viewHolder.changeView(this@MultiselectSharedLinkFragment, this@MultiselectSharedLinkFragment, R.layout.view_holder_multiselect, R.layout.view_holder_kachel_multi, recyclerview, tabB!!.position) {
                    loadExplorerData()
                }
            }

        })

        // bottomNavBar is always assigned here, and the listeners set further down rely on it.
        bottomNavBar = rootView.findViewById(R.id.bottom_navigation_view_sharedlink)
        // The folder id is parsed on every creation, while the item and gallery flag below are
        // read only on first creation; the plain navigation bar starts out hidden.
        if (!requireArguments().isEmpty()) {
            parentFolderID = MultiselectFragmentArgs.fromBundle(arguments).id
            val navigationView = rootView.findViewById<View>(R.id.bottom_navigation_view)
            navigationView.visibility = View.INVISIBLE

            
        }


        // Preselecting the item and the first load run only when there is no saved state, so a
        // recreation skips both.
        if (savedInstanceState == null) {
            if (!requireArguments().isEmpty()) {
                val frag = MultiselectFragmentArgs.fromBundle(arguments)

                parentFolderID = frag.id
                // Throws if the argument is not a BaseItem.
                val item: BaseItem =
                        frag.item as? BaseItem ?: throw TypeCastException("null cannot be cast to non-null type de.pririrel.driveonweb.main.models.explorer.ExplorerItem")
                isGallery = frag.galleryFragment

                // The first callback makes the plain navigation bar visible again; the second does
                // nothing.
                Helper.isSystemfolder(item.id, {
                    rootView.findViewById<View>(R.id.bottom_navigation_view).visibility = View.VISIBLE
                    rootView.findViewById<View>(R.id.bottom_navigation_view_sharedlink)
                }, {
                })

                

                // The item that opened the fragment goes in with override set to true, while taps
                // pass false.
                select(item, true)
            }

            if(parentFolderID.isNotEmpty()){
                multiSelectViewModel.refreshAllOpenFolderItems(parentFolderID)
            }


        }




        // Download hands request code 2202 to the activity with this fragment as listener; any
        // other bar item leaves through back navigation.
        bottomNavBar.setOnNavigationItemSelectedListener { menuItem ->
            print("")

            when (menuItem.itemId) {
                R.id.download_multiselect -> {
                    (activity as SharedLinkViewActivity).askPermission(2202, Manifest.permission.WRITE_EXTERNAL_STORAGE, this)
                }

                else -> {
                    activity?.onBackPressed()
                }
            }

            true
        }

        // Copies the current items into a new list and sets that as the selection, so with 5 items
        // loaded all 5 become selected; if nothing has loaded yet, an empty selection is set.
        selectAll.setOnClickListener {
            val list = multiSelectViewModel.getExplorerItems()
            val itemSelectCopy: ArrayList<BaseItem> = arrayListOf()

            list.value?.forEach {
                itemSelectCopy.add(it)
            }

            multiSelectViewModel.setSelectedItems(itemSelectCopy)
            bottomNavBar.visibility = View.VISIBLE
            selectAll.visibility = View.GONE
            unSelectAll.visibility = View.VISIBLE
        }

        unSelectAll.setOnClickListener {
            
            multiSelectViewModel.setSelectedItems(arrayListOf())
            bottomNavBar.visibility = View.GONE
            unSelectAll.visibility = View.GONE
            selectAll.visibility = View.VISIBLE
        }

        // Each new item list rebinds the recycler and stops the refresh spinner that is started
        // below.
        multiSelectViewModel.getExplorerItems().observe(viewLifecycleOwner, { list ->
            loadExplorerData()
            rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout2).isRefreshing = false
        })

        rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout2).setOnRefreshListener {
            multiSelectViewModel.refreshAllOpenFolderItems(parentFolderID)
        }

        // The spinner shows from the start until the observer, loadExplorerData or list clears it.
        rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout2).isRefreshing = true

        sortButton.visibility = View.VISIBLE
        (activity as SharedLinkViewActivity).findViewById<ImageView>(R.id.sort).setOnClickListener {
            multiSelectViewModel.getSelectedItems()

            // Does nothing until items have loaded; otherwise the list goes through
            // Arrays.sortArrayReversed and the result is stored back in the view model.
            if (multiSelectViewModel.getExplorerItems().value != null) {
                var explorerNew =
                        Arrays.sortArrayReversed(multiSelectViewModel.getExplorerItems().value as ArrayList<BaseItem>)
                multiSelectViewModel.setExplorerItems(explorerNew)
            }
        }
    }

    /**
     * Hides the activity's labels and sort button, which outlive this fragment.
     */
    override fun onDestroy() {
        super.onDestroy()

        unSelectAll.visibility = View.GONE
        selectAll.visibility = View.GONE
        activity?.findViewById<ImageView>(R.id.sort)?.visibility = View.GONE
    }

    override fun onPause() {
        super.onPause()
        wasFragmentPaused = true

    }

    /**
     * Taps take the same path as the preselected item, but with override false.
     */
    override fun listItemClicked(item: BaseItem) {
        select(item, false)
    }

    override fun listItemLongClick(item: BaseItem) {
        
    }

    /**
     * Inflates whichever layout ViewholderItemView holds at the moment, so new rows follow the
     * last tab choice.
     */
    override fun getViewHolder(viewGroup: ViewGroup): BaseRecyclerAdapter.ItemHolder {
        val view = viewGroup.inflate(viewHolder.viewholderRes, false)
        return ItemViewHolder(view)
    }

    /**
     * The view model returns the selection after the change. A result with one item shows
     * unselect-all and the bottom bar, and an empty result shows select-all and hides the bar.
     */
    private fun select(item: BaseItem, override: Boolean) {
        val result = multiSelectViewModel.addSelectedItem(item, override)
        if (result.size != 0) {
            unSelectAll.visibility = View.VISIBLE
            bottomNavBar.visibility = View.VISIBLE
            selectAll.visibility = View.GONE
        } else {
            bottomNavBar.visibility = View.GONE
            unSelectAll.visibility = View.GONE
            selectAll.visibility = View.VISIBLE
        }

        
    }

    /**
     * Called after new data and after every layout change; it stops the spinner and shows the
     * recycler if the current layout has one with that id.
     */
    internal fun loadExplorerData() {
        rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout2).isRefreshing = false
        if (rootView.findViewById<RecyclerView>(R.id.chooserRecyclerView) != null) {
            val selectedView = rootView.findViewById<RecyclerView>(R.id.chooserRecyclerView)
            selectedView.visibility = View.VISIBLE

            multiSelectViewModel.getSelectedItems()
        }
    }


    /**
     * Runs on the host's UI thread and returns at once if the host is no longer a
     * SharedLinkViewActivity; data.value must be set, or the !! throws.
     */
    override fun list(data: MutableLiveData<List<BaseItem>>) {
        (activity as? SharedLinkViewActivity ?: return).runOnUiThread {
            val explorerItemsNew: MutableLiveData<ArrayList<BaseItem>> = MutableLiveData()
            // Sorts a copy, so the list inside the incoming LiveData is left as it was.
            val explorer = ArrayList<BaseItem>(data.value!!.count())
            explorer.addAll(data.value!!)
            explorerItemsNew.value = Arrays.sortList(explorer)

            multiSelectViewModel.setExplorerItemsAll(explorerItemsNew)
            loadExplorerData()

            // When something is selected, the adapter looks up the position of the first selected
            // item's id and the view scrolls there, for example after a reload.
            val selectedItems = multiSelectViewModel.getSelectedItems()
            if (selectedItems.isNotEmpty()) {
                (recyclerview.adapter as BaseRecyclerAdapter).getPosition(selectedItems.first().id) { pos ->
                    viewHolder.jumpToPosition(pos)
                }
            }
        }
    }

    /**
     * Only while attached does it leave the screen and show the failure in a long toast.
     */
    override fun failed(error: VolleyError, data: MutableLiveData<List<BaseItem>>, parentFolderID: Int) {
        if(isAdded){
            requireActivity().onBackPressed()
            Toast.makeText(
                requireContext(),
                getString(R.string.content_favorite_failed), Toast.LENGTH_LONG
            ).show()
        }

    }

    override fun popupmenu(item: BaseItem, view: View) {
        
    }

    /**
     * Passes the selection to the activity and, once items exist, gives the multiselect adapter
     * both the selection and the full item list; the same list is returned even when detached.
     */
    override fun updateSelectedView(selectedItems: ArrayList<BaseItem>): ArrayList<BaseItem> {
        //ARE WE ACTIVE STILL IN THIS FRAGMENT?
        if (this.isAdded) {
            (requireActivity() as SharedLinkViewActivity).setItems(selectedItems)

            //REDRAWING VIEW NEEDED
            val explorerItems = multiSelectViewModel.getExplorerItems().value
            if (explorerItems != null) {
                (recyclerview.adapter as BaseRecyclerAdapterMultiSelect).setSelectedItems(selectedItems)
                (recyclerview.adapter as BaseRecyclerAdapterMultiSelect).setItemsCopy(explorerItems)
            }
        }

        return selectedItems
    }


}
