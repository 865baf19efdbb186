/*
 * Shows the user's trash as a selectable list or grid and lets them restore or delete the selected
 * entries. The view is built first; onActivityCreated then wires the tabs, pull-to-refresh and a
 * bottom action bar, obtains a TrashViewModel and asks it to refresh. Results come back through
 * the observed LiveData or through the list callback, and both paths end in loadTrashData. The
 * selection lives in selectedTrashItems and is pushed to the adapter as a copy after every change.
 * allTrashItems is re-read from the view model before comparisons, so a full selection can be
 * detected. Restore and delete choose between one call for the whole trash and one call per item;
 * the per-item path reloads after the last call finishes.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.inflate
import de.pririrel.driveonweb.main.adapters.BaseRecyclerAdapter
import de.pririrel.driveonweb.main.adapters.trashFragmentItems.BaseRecyclerAdapterTrash
import de.pririrel.driveonweb.main.adapters.viewHolder.ItemViewHolder
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.BaseViewModel
import de.pririrel.driveonweb.main.models.trash.TrashViewModel
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.BaseMainFragment
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService.TrashService
import de.pririrel.driveonweb.services.helper.MessageBox

/**
 * Serves as both the adapter's click target and the view model's callback, so list taps and
 * finished loads both arrive in this class.
 */
class TrashFragment() : BaseMainFragment(), BaseRecyclerAdapter.RecyclerAdapterFragment,
    BaseViewModel.BaseViewModelCallback {
    /**
     * Holds the ticked items, and each tap toggles one item in or out. The adapter only ever
     * receives copies through setSelectedItemsCopy, so this list has to be sent again after every
     * change.
     */
    internal var selectedTrashItems = ArrayList<BaseItem>()
    /**
     * Snapshot of the view model's allTrashItems value, set by changeSelectAll and loadTrashData.
     * Restore and delete read its size, so one of those two must have run first.
     */
    private lateinit var allTrashItems: List<BaseItem>
    /**
     * Set in onPause so that onResume refreshes only when returning from a pause. On the first
     * resume after creation, onActivityCreated has already started a refresh.
     */
    private var wasFragmentPaused = false

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var bottomNavBar: BottomNavigationView
    internal lateinit var trashViewModel: TrashViewModel

    // Called to have the fragment instantiate its user interface view
    // This will be called between onCreate(Bundle) and onActivityCreated(Bundle)
    // Supply the construction of the fragment's view.
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val view = inflater.inflate(R.layout.paper_basket_fragment, container, false)
        rootView = view
        recyclerview = rootView.findViewById(R.id.trashItemsRecyclerView)

        val viewHolder = viewHolder
        // The trailing lambda lets the holder repopulate the list through loadTrashData after it
        // swaps layouts. Null stands where the tab listener passes the selected tab's position.
        viewHolder.changeView(this, this, R.layout.view_holder_multiselect, R.layout.view_holder_kachel_multi, recyclerview, null) { this.loadTrashData() }

        return rootView
    }

    // set the activity title, wire up the views and
    // start loading the trash items
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The select and unselect labels live in the activity's layout, not this fragment's, so
        // they are looked up on activity.
        val unselectAll = activity.findViewById<TextView>(R.id.unselectAll)

        activity.changeTopTitle(getString(R.string.trash))
        activity.showInAppNotificationView(false)
        viewHolder.selectTab(rootView)

        rootView.findViewById<TabLayout>(R.id.listviewTabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Switching tabs swaps between the two item layouts named here, then reloads
                // through loadTrashData. The tab is dereferenced with !!, so a null tab throws.
                viewHolder.changeView(this@TrashFragment, this@TrashFragment, R.layout.view_holder_multiselect, R.layout.view_holder_kachel_multi, recyclerview, tab!!.position) { this@TrashFragment.loadTrashData() }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                print("")
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
                print("")
            }
        })

        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout)
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // When offline, the refresh is refused with a toast, and the spinner that the pull
                // gesture started is turned off at once.
                if (activity.isNetworkAvailable()) {
                    swipeRefreshLayout.isRefreshing = true
                    trashViewModel.refreshAllTrashItems()
                } else {
                    Toast.makeText(DowApplication.applicationContext(), getString(R.string.no_Internet), Toast.LENGTH_LONG).show()
                    swipeRefreshLayout.isRefreshing = false
                }
            }
        })

        // The action bar stays hidden until something is selected; changeSelectAll and the
        // select-all handler reveal it.
        bottomNavBar = rootView.findViewById(R.id.bottom_navigation_view_trash)

        unselectAll.visibility = View.GONE

        bottomNavBar.visibility = View.GONE
        bottomNavBar.setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                // Returning true makes BottomNavigationView show the tapped item as selected. Any
                // other id returns false.
                var result = false
                when (item.itemId) {
                    R.id.delete_multiselect_trash -> {
                        val title = DowApplication.applicationContext().getString(R.string.delete)
                        val message = DowApplication.applicationContext().getString(R.string.question_deleteTrash)

                        // Deleting asks for confirmation first, and deleteMultiSelectTrash runs
                        // only from the dialog's callback. Restore below runs without asking.
                        MessageBox.showDialogDeleteTrash(this@TrashFragment, title, message) { this@TrashFragment.deleteMultiSelectTrash() }
                        result = true
                    }
                    R.id.restore_multiselect_trash -> {
                        this@TrashFragment.restoreMultiSelectTrash()
                        result = true
                    }
                }
                return result
            }
        })

        // The provider creates the view model only the first time for this fragment; later calls
        // return the existing instance.
        trashViewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {

                // A custom factory is needed because the view model's constructor takes the
                // application and this fragment, which the default provider cannot supply.
                @Suppress("UNCHECKED_CAST")
                return TrashViewModel(activity.application, this@TrashFragment) as T
            }
        }).get(TrashViewModel::class.java)
        // A view model kept across a recreation reports to this fragment, not the old one.
        trashViewModel.callback = this

        // Observing with viewLifecycleOwner ties the observer to the current view, so it stops
        // with onDestroyView. The emitted value is ignored, and loadTrashData reads allTrashItems
        // from the view model instead.
        trashViewModel.getTrashItems().observe(viewLifecycleOwner, Observer {
            this.loadTrashData()
        })
        // The spinner stays on until loadTrashData or list turns it off.
        swipeRefreshLayout.isRefreshing = true
        trashViewModel.refreshAllTrashItems()
    }

    /**
     * Returns the lateinit field, so calling this before onActivityCreated throws.
     */
    override fun getViewModel(): TrashViewModel = trashViewModel

    override fun onDestroyView() {
        // Empties the view model's items when the view is torn down, before the base class runs
        // its own cleanup.
        trashViewModel.items.clear()
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        wasFragmentPaused = true
    }

    override fun onResume() {
        super.onResume()
        if (wasFragmentPaused) {
            wasFragmentPaused = false
            trashViewModel.refreshAllTrashItems()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // The two labels belong to the activity and outlive this fragment, so they are hidden here
        // on the way out.
        val unselectAll = activity.findViewById<TextView>(R.id.unselectAll)
        val selectAll = activity.findViewById<TextView>(R.id.selectAll)

        selectAll.visibility = View.GONE
        unselectAll.visibility = View.GONE
    }

    override fun listItemClicked(item: BaseItem) {

        // Toggle example: with [A] selected, tapping B gives [A, B], and tapping A then gives [B].
        if (selectedTrashItems.contains(item)) {
            selectedTrashItems.remove(item)
        } else {
            selectedTrashItems.add(item)
        }
        (recyclerview.adapter as BaseRecyclerAdapterTrash).setSelectedItemsCopy(selectedTrashItems)

        // Recomputes which of select all, unselect all and the action bar should show for the new
        // selection size.
        changeSelectAll()
    }

    override fun listItemLongClick(item: BaseItem) {
    }

    override fun popupmenu(item: BaseItem, view: View) {
    }

    internal fun restoreMultiSelectTrash() {
        // The spinner starts before the emptiness check; the else branch below turns it off again.
        swipeRefreshLayout.isRefreshing = true
        if (selectedTrashItems.isNotEmpty()) {
            // Only the counts are compared. With 5 items loaded and 5 selected, a single
            // restoreAllItemFromTrash call is made; with 3 selected, three restoreItemFromTrash
            // calls are made.
            if (allTrashItems.size == selectedTrashItems.size) {
                TrashService.restoreAllItemFromTrash(
                        {
                            // The service callbacks switch to the UI thread before touching views,
                            // the selection or the view model.
                            activity.runOnUiThread {
                                Toast.makeText(DowApplication.applicationContext(), R.string.success_restore, Toast.LENGTH_SHORT).show()
                                selectedTrashItems.clear()
                                trashViewModel.refreshAllTrashItems()
                            }
                        },
                        {
                            activity.runOnUiThread {
                                Toast.makeText(DowApplication.applicationContext(), R.string.failed, Toast.LENGTH_SHORT).show()
                                (recyclerview.adapter as BaseRecyclerAdapterTrash).setSelectedItemsCopy(ArrayList<BaseItem>())
                                selectedTrashItems.clear()
                                trashViewModel.refreshAllTrashItems()
                            }
                        }
                )
            } else {
                // counter changes only inside runOnUiThread blocks, so its increments run one
                // after another on the main thread.
                var counter = 0
                val total = selectedTrashItems.size
                // With 3 selected, the third finished callback brings counter to 3 and triggers
                // one reload, whatever order the calls complete in.
                for (item in selectedTrashItems) {
                    // A failed call counts as finished too, so the list reloads and the spinner
                    // stops; the service has already shown the error.
                    val finished = {
                                activity.runOnUiThread {
                                    counter++
                                    selectedTrashItems.remove(item)
                                    if (counter == total) {
                                        trashViewModel.refreshAllTrashItems()
                                    }
                                }
                            }
                    // The same lambda serves as both the success and the failure handler.
                    TrashService.restoreItemFromTrash(item.id, finished, finished)
                }
                // The bar is hidden straight away, before any call has finished.
                bottomNavBar.visibility = View.GONE
            }
        } else {
            // With an empty selection, no service call is made; a toast asks the user to choose
            // something and the spinner stops.
            Toast.makeText(DowApplication.applicationContext(), R.string.choose_file_or_folder, Toast.LENGTH_SHORT).show()
            swipeRefreshLayout.isRefreshing = false
        }
    }

    internal fun deleteMultiSelectTrash() {
        swipeRefreshLayout.isRefreshing = true

        if (selectedTrashItems.isNotEmpty()) {
            // Same count rule as restore: a selection the size of the loaded list goes through
            // deleteAllItemFromTrash, and anything smaller is deleted item by item.
            if (allTrashItems.size == selectedTrashItems.size) {
                TrashService.deleteAllItemFromTrash(
                        {
                            activity.runOnUiThread {
                                Toast.makeText(DowApplication.applicationContext(), R.string.success_delete, Toast.LENGTH_SHORT).show()
                                // Unlike the restore path, the refresh is requested before the
                                // selection is cleared; both steps run in the same UI-thread
                                // block.
                                trashViewModel.refreshAllTrashItems()
                                selectedTrashItems.clear()
                            }
                        },
                        {
                            activity.runOnUiThread {
                                Toast.makeText(DowApplication.applicationContext(), R.string.failed, Toast.LENGTH_SHORT).show()
                                (recyclerview.adapter as BaseRecyclerAdapterTrash).setSelectedItemsCopy(ArrayList<BaseItem>())
                                trashViewModel.refreshAllTrashItems()
                                selectedTrashItems.clear()
                            }
                        }
                )
            } else {
                var counter = 0
                // items are removed from the selection as they are deleted, so keep the initial count
                val total = selectedTrashItems.size
                for (item in selectedTrashItems) {
                    val finished = {
                                activity.runOnUiThread {
                                    // Counted on the UI thread for the same reason as in restore;
                                    // each finished item also leaves the selection, which is why
                                    // the initial count is compared. Failed calls count as well.
                                    counter++
                                    selectedTrashItems.remove(item)
                                    if (counter == total) {
                                        trashViewModel.refreshAllTrashItems()
                                    }
                                }
                            }
                    // Success and failure share the counting lambda, so every item counts toward
                    // total.
                    TrashService.deleteItemFromTrash(item.id, finished, finished)
                }
                // As in restore, the bar disappears before the deletions complete.
                bottomNavBar.visibility = View.GONE
            }
        } else {
            Toast.makeText(DowApplication.applicationContext(), R.string.choose_file_or_folder, Toast.LENGTH_SHORT).show()
            swipeRefreshLayout.isRefreshing = false
        }
    }

    override fun getViewHolder(viewGroup: ViewGroup): BaseRecyclerAdapter.ItemHolder {
        // Inflates whichever layout the holder currently holds as viewholderRes. The last
        // changeView call sets it, so the list and grid tabs get different item views.
        val view = viewGroup.inflate(viewHolder.viewholderRes, false)
        return ItemViewHolder(view)
    }

    private fun changeSelectAll() {
        val unselectAll = activity.findViewById<TextView>(R.id.unselectAll)
        val selectAll = activity.findViewById<TextView>(R.id.selectAll)

        // Re-reads the list before comparing. A null value makes the cast throw.
        allTrashItems = trashViewModel.allTrashItems.getValue() as List<BaseItem>
        // The first branch is checked before 0. With 4 items, 4 selected shows unselect all and
        // the bar, 0 shows select all, and 2 shows the bar with select all. Empty trash with no
        // selection also matches the first branch, and loadTrashData then hides those views for
        // the empty case.
        when (selectedTrashItems.size) {
            allTrashItems.size -> {
                unselectAll.visibility = View.VISIBLE
                bottomNavBar.visibility = View.VISIBLE

                selectAll.visibility = View.GONE
            }
            0 -> {
                bottomNavBar.visibility = View.GONE
                unselectAll.visibility = View.GONE

                selectAll.visibility = View.VISIBLE
            }
            else -> {
                bottomNavBar.visibility = View.VISIBLE
                unselectAll.visibility = View.GONE

                selectAll.visibility = View.VISIBLE
            }
        }
    }

    // method for reloading the recyclerview
    internal fun loadTrashData() {
        // Any exception in the reload, such as a null list, falls through to the catch, which
        // shows the current selection as the adapter's items.
        try {
            // A reload means the refresh has ended, so the spinner is stopped first.
            swipeRefreshLayout.isRefreshing = false
            allTrashItems = trashViewModel.allTrashItems.getValue() as List<BaseItem>

            (this.recyclerview.adapter as BaseRecyclerAdapterTrash).setItemsCopy(allTrashItems)

            changeSelectAll()

            (this.recyclerview.adapter as BaseRecyclerAdapterTrash).setSelectedItemsCopy(selectedTrashItems)
            // Looked up again from rootView before its visibility is set below.
            bottomNavBar = rootView.findViewById(R.id.bottom_navigation_view_trash)

            val selectAll = activity.findViewById<TextView>(R.id.selectAll)
            val unselectAll = activity.findViewById<TextView>(R.id.unselectAll)
            // An empty trash shows the two empty messages in place of the list and hides the
            // selection controls and the bar.
            if (allTrashItems.isEmpty()) {
                activity.findViewById<TextView>(R.id.noTrashItemsMessage).visibility = View.VISIBLE
                activity.findViewById<TextView>(R.id.noTrashItemsMessage2).visibility = View.VISIBLE
                rootView.findViewById<RecyclerView>(R.id.trashItemsRecyclerView).visibility = View.GONE

                selectAll.visibility = View.GONE
                unselectAll.visibility = View.GONE

                bottomNavBar.visibility = View.GONE
            } else {
                activity.findViewById<TextView>(R.id.noTrashItemsMessage).visibility = View.GONE
                activity.findViewById<TextView>(R.id.noTrashItemsMessage2).visibility = View.GONE
                rootView.findViewById<RecyclerView>(R.id.trashItemsRecyclerView).visibility = View.VISIBLE
            }

            // The click listeners are set on every reload, and each replaces the previous one.
            // Select all walks the adapter's copy and skips items already selected, so no item is
            // added twice.
            selectAll.setOnClickListener {
                if (allTrashItems.isNotEmpty()) {
                    for (trashItem in (recyclerview.adapter as BaseRecyclerAdapterTrash).getItemsAsCopy()) {
                        if (!selectedTrashItems.contains(trashItem)) selectedTrashItems.add(trashItem)
                    }

                    (recyclerview.adapter as BaseRecyclerAdapterTrash).setSelectedItemsCopy(selectedTrashItems)

                    bottomNavBar.visibility = View.VISIBLE

                    selectAll.visibility = View.GONE
                    unselectAll.visibility = View.VISIBLE
                }
            }

            unselectAll.setOnClickListener {
                // Removing the list from itself empties it while keeping the same list object.
                selectedTrashItems.removeAll(selectedTrashItems)
                (recyclerview.adapter as BaseRecyclerAdapterTrash).setSelectedItemsCopy(selectedTrashItems)

                bottomNavBar.visibility = View.GONE

                selectAll.visibility = View.VISIBLE
                unselectAll.visibility = View.GONE
            }
        } catch (e: Exception) {
            (this.recyclerview.adapter as BaseRecyclerAdapterTrash).setItems(selectedTrashItems)
        }
    }

    /**
     * Posts to the UI thread so it can touch views whatever thread the view model calls from.
     */
    override fun list(list: MutableLiveData<List<BaseItem>>) {
        activity.runOnUiThread {
            swipeRefreshLayout.isRefreshing = false
            // The list is handed to the view model first, so loadTrashData reads the new values.
            trashViewModel.setTrashItemsAll(list)
            loadTrashData()
        }
    }
}
