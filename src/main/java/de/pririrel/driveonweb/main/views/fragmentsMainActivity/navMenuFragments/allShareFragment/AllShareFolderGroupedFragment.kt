/*
 * Shows the user's shares grouped per folder or gallery, with pull-to-refresh, per-item share
 * deletion, a name search and a sort action. onCreateView builds the RecyclerView and hands this
 * fragment to the adapter as its RecyclerAdapterFragment. onActivityCreated then obtains the view
 * model, starts a refresh and observes its shareItems. Refresh callbacks, observers and deletions
 * all end in loadShareData, which pushes the view model's allShareItems into the adapter and
 * toggles the empty-list messages. Search filters a snapshot (currentItems) taken when the search
 * icon is tapped, and the matches go to the adapter through displayItem.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.allShareFragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.inflate
import de.pririrel.driveonweb.main.adapters.BaseRecyclerAdapter
import de.pririrel.driveonweb.main.adapters.allshareFolderItems.BaseRecyclerAdapterAllShareFolder
import de.pririrel.driveonweb.main.adapters.viewHolder.ItemViewHolder
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.allShareOrPublish.AllShareFolderGroupedViewModel
import de.pririrel.driveonweb.main.models.explorer.ExplorerItem
import de.pririrel.driveonweb.main.models.share.SharedUserItem
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.BaseMainFragment
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.dow.operation_services.roleService.ShareService
import de.pririrel.driveonweb.services.helper.Arrays
import de.pririrel.driveonweb.services.helper.MessageBox

/**
 * The fragment is passed to BaseRecyclerAdapterAllShareFolder as its RecyclerAdapterFragment,
 * which is what getViewHolder, listItemClicked, popupmenu and listItemLongClick below implement.
 */
class AllShareFolderGroupedFragment : BaseMainFragment(),
    BaseRecyclerAdapter.RecyclerAdapterFragment {
    /**
     * Assigned only in onActivityCreated, so getViewModel, onDestroyView and the callbacks must
     * not run earlier, or the lateinit access throws.
     */
    lateinit var shareFolderGroupFolderGroupedViewModel: AllShareFolderGroupedViewModel
    /**
     * Holds the list most recently pushed to the adapter; it is assigned only when the view
     * model's allShareItems value is non-null.
     */
    private lateinit var allShareItems: List<BaseItem>
    private lateinit var adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private var shareMenu: Menu? = null

    /**
     * Search results handed to the adapter on each query change; it is reset to a fresh list
     * whenever the options menu is rebuilt.
     */
    private var displayItem : ArrayList<BaseItem> = ArrayList()
    /**
     * Snapshot of the adapter's items taken when the search icon is clicked; every query filters
     * this list, so typing "ab" then "a" widens the results again instead of narrowing an already
     * filtered list.
     */
    private var currentItems: ArrayList<BaseItem> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Without this request onCreateOptionsMenu is never called and the search and sort actions
        // are never wired.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
    }

    /**
     * Inflates the layout, stores it in the inherited rootView and recyclerview, and installs a
     * vertical list with this fragment's adapter.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val linearLayoutManager = LinearLayoutManager(context)

        val thisView = inflater.inflate(R.layout.all_share_publish_fragment, container, false)
        rootView = thisView
        recyclerview = rootView.findViewById(R.id.shareItemsRecyclerView)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerview.layoutManager = linearLayoutManager
        recyclerview.adapter = BaseRecyclerAdapterAllShareFolder(this)
        adapter = recyclerview.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // These views are looked up in the activity, not in rootView, and the !! makes the call
        // fail if the fragment is detached.
        val unselectAllTextView = activity!!.findViewById<TextView>(R.id.unselectAll)
        val selectAllTextView = activity!!.findViewById<TextView>(R.id.selectAll)

        unselectAllTextView.visibility = View.GONE
        selectAllTextView.visibility = View.GONE
        // The safe call means the title is only changed when an activity is present.
        activity.let {
            it?.changeTopTitle(getString(R.string.share))
        }
        swipeRefreshLayout = rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)

        // ViewModelProvider(this) scopes the view model to this fragment, so it survives a
        // recreated view but is not shared with other fragments.
        shareFolderGroupFolderGroupedViewModel =
            ViewModelProvider(this).get(AllShareFolderGroupedViewModel::class.java) as AllShareFolderGroupedViewModel
        // The refresh callback and the observer below can both trigger loadShareData for one load;
        // loadShareData only reads current view model values, so repeated calls redraw the same
        // data.
        shareFolderGroupFolderGroupedViewModel.refreshAllSharedItems {
            loadShareData()
        }
        // Bound to viewLifecycleOwner, so the observer is removed when the view is destroyed
        // rather than when the fragment is.
        shareFolderGroupFolderGroupedViewModel.shareItems.observe(viewLifecycleOwner,
            Observer<List<BaseItem>> {
                loadShareData()
            })

        // On a pull the refresh callback reloads the list, then stops the spinner on the UI
        // thread; the toast is guarded by isAdded because getString and context need an attached
        // fragment.
        swipeRefreshLayout.setOnRefreshListener {
            shareFolderGroupFolderGroupedViewModel.refreshAllSharedItems {
                loadShareData()
                activity!!.runOnUiThread {
                    swipeRefreshLayout.isRefreshing = false
                    if (isAdded) {
                        Toast.makeText(context, getString(R.string.refreshed), Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            }
            shareFolderGroupFolderGroupedViewModel.shareItems.observe(viewLifecycleOwner,
                Observer<List<BaseItem>> {
                    loadShareData()
                })
        }
    }

    /**
     * Hands the base class the view model; it throws if onActivityCreated has not yet assigned it.
     */
    override fun getViewModel(): ViewModel {
        return shareFolderGroupFolderGroupedViewModel
    }

    /**
     * The fragment-scoped view model can outlive this view, so its items list is emptied each time
     * the view is torn down.
     */
    override fun onDestroyView() {
        shareFolderGroupFolderGroupedViewModel.items.clear()
        super.onDestroyView()
    }

    /**
     * Casts to ExplorerItem, so any other BaseItem subtype reaching this callback throws a
     * ClassCastException.
     */
    override fun listItemClicked(item: BaseItem) {
        activity!!.allSharesForFolderNavigateToShare(item as ExplorerItem)
    }

    /**
     * Deletes the share behind the tapped row straight away, with no menu shown, choosing one of
     * three ShareService calls from the first shared user of the row's group; success and failure
     * both end in a refresh and reload.
     */
    override fun popupmenu(item: BaseItem, view: View) {
        // The row's id is converted to Int as the map key; a missing key gives null, and then
        // nothing is deleted.
        val sharedUsers =
            shareFolderGroupFolderGroupedViewModel.allShareFilteredByGroup[(item as SharedUserItem).id.toInt()]
        var count = 0
        val sharedUser = sharedUsers?.get(0)
        if (sharedUser != null) {
            val email = sharedUser.email
            val shareId = sharedUser.shareId
            if (sharedUser.isGroup) {
                // Group shares of type "gallery" go to the gallery endpoint, which requires
                // galleryId to be non-null; all other group shares go to deleteShareFolder.
                if (sharedUser.type == "gallery") {
                    ShareService.deleteShareGallery(
                        sharedUser.galleryId!!, shareId,
                        {
                            // Service callbacks are moved to the UI thread; the toast and refresh
                            // only run while the fragment is still added.
                            activity!!.runOnUiThread {
                                if (isAdded) {
                                    Toast.makeText(
                                        DowApplication.applicationContext(), R.string.success_delete,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    shareFolderGroupFolderGroupedViewModel.refreshAllSharedItems {
                                        loadShareData()
                                    }
                                    count++
                                }
                            }
                        }, {
                            // The failure callback's message is force-unwrapped for the dialog,
                            // and the list is refreshed here as well as on success.
                            activity!!.runOnUiThread {
                                MessageBox.showDialogMessage(
                                    this@AllShareFolderGroupedFragment,
                                    getString(R.string.failed),
                                    it!!
                                ) {
                                }
                                shareFolderGroupFolderGroupedViewModel.refreshAllSharedItems {
                                    loadShareData()
                                }
                                count++
                            }
                        })
                } else {
                    ShareService.deleteShareFolder(sharedUser.id, shareId, {
                        activity!!.runOnUiThread {
                            if (isAdded) {
                                Toast.makeText(
                                    DowApplication.applicationContext(), R.string.success_delete,
                                    Toast.LENGTH_SHORT
                                ).show()
                                shareFolderGroupFolderGroupedViewModel.refreshAllSharedItems {
                                    loadShareData()
                                }
                                count++
                            }
                        }
                    }, {
                        activity!!.runOnUiThread {
                            MessageBox.showDialogMessage(
                                this@AllShareFolderGroupedFragment,
                                getString(R.string.failed),
                                it!!
                            ) {
                            }
                            shareFolderGroupFolderGroupedViewModel.refreshAllSharedItems {
                                loadShareData()
                            }
                            count++
                        }
                    })
                }
            } else {
                // A single-user share is removed by invite id, which the view model derives from
                // the share id and the user's email.
                ShareService.deleteShareForOneUser(
                    shareFolderGroupFolderGroupedViewModel.getInviteId(
                        shareId,
                        email
                    ),
                    {
                        activity!!.runOnUiThread {
                            if (isAdded) {
                                Toast.makeText(
                                    DowApplication.applicationContext(), R.string.success_delete,
                                    Toast.LENGTH_SHORT
                                ).show()
                                shareFolderGroupFolderGroupedViewModel.refreshAllSharedItems {
                                    loadShareData()
                                }
                                count++
                            }
                        }
                    },
                    {
                        activity!!.runOnUiThread {
                            MessageBox.showDialogMessage(
                                this@AllShareFolderGroupedFragment,
                                getString(R.string.failed),
                                it!!
                            ) {
                            }
                            shareFolderGroupFolderGroupedViewModel.refreshAllSharedItems {
                                loadShareData()
                            }
                            count++
                        }
                    })
            }
        }
    }

    /**
     * Long clicks are deliberately ignored on this screen.
     */
    override fun listItemLongClick(item: BaseItem) {
    }

    /**
     * Builds the toolbar from search_menu, hides the add and photo actions, and wires sort and
     * search.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.search_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
        displayItem = ArrayList()
        shareMenu = menu
        val menu_take_photo = menu.findItem(R.id.take_photo)
        val menu_search = menu.findItem(R.id.menu_search)
        val menu_sort = menu.findItem(R.id.menu_sort)
        val menu_add = menu.findItem(R.id.menu_add)

        // menu_add and menu_take_photo are dereferenced without a null check, so search_menu must
        // contain both; sort and search are optional through the safe calls.
        menu_add.isVisible = false

        // Sorting casts the current shareItems value to ArrayList, orders it with
        // Arrays.sortArrayReversed and hands the result back through setShareItems; a null value
        // leaves everything unchanged.
        menu_sort?.setOnMenuItemClickListener(
            object : MenuItem.OnMenuItemClickListener {
                override fun onMenuItemClick(menuItem: MenuItem): Boolean {
                    if (shareFolderGroupFolderGroupedViewModel.shareItems.value != null) {
                        val sortedItems =
                            shareFolderGroupFolderGroupedViewModel.shareItems.value as ArrayList<BaseItem>

                        val notNullItem: ArrayList<BaseItem> =
                            Arrays.sortArrayReversed(sortedItems)
                        shareFolderGroupFolderGroupedViewModel.setShareItems(notNullItem)
                    }
                    // Returning true marks the click as consumed.
                    return true
                }
            }
        )

        menu_take_photo.isVisible = false

        // Tapping search copies the adapter's current items into currentItems; it is cleared first
        // so repeated taps do not duplicate entries.
        menu_search?.let { searchMenuItem ->
            searchMenuItem.setOnMenuItemClickListener {
                val currentItemsAdapter =
                    recyclerview.adapter as BaseRecyclerAdapterAllShareFolder
                val items = currentItemsAdapter.getItemsAsCopy()
                currentItems.clear()
                for (item: BaseItem in items) {
                    currentItems.add(item)
                }
                return@setOnMenuItemClickListener true
            }

            // The menu item's action view must be the appcompat SearchView, otherwise this cast
            // throws.
            val searchManager =
                searchMenuItem.actionView as SearchView
            searchManager.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Returning false leaves submit handling to the SearchView's default behaviour.
                override fun onQueryTextSubmit(query: String?): Boolean {
                    return false
                }

                // Filters currentItems by a case-insensitive substring match on name. Example:
                // with "Photos" and "Docs", typing "PHO" becomes "pho" and keeps only "Photos".
                // Typing "x" yields an empty list plus a toast, and clearing the text restores
                // every snapshot item.
                override fun onQueryTextChange(newText: String?): Boolean {
                    displayItem.clear()
                    if (newText!!.isNotEmpty()) {
                        // toLowerCase uses the default locale for both the query and the names.
                        val searchText = newText.toLowerCase()
                        for (item: BaseItem in currentItems) {
                            val currentName = item.name.toLowerCase()
                            if ((currentName).contains(searchText)) {
                                displayItem.add(item)
                            }
                        }

                        if (displayItem.isEmpty()) {
                            if (isAdded) {
                                Toast.makeText(
                                    DowApplication.applicationContext(),
                                    R.string.no_search_result,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    } else {
                        displayItem.clear()
                        displayItem.addAll(currentItems)
                    }

                    val currentItemsAdapter =
                        recyclerview.adapter as BaseRecyclerAdapterAllShareFolder
                    // The adapter receives displayItem itself, the same list object that the next
                    // query clears and refills.
                    currentItemsAdapter.setItems(displayItem)

                    return true
                }
            })
        }
    }

    /**
     * Supplies the adapter's row holders, inflated from the group layout without attaching to the
     * parent.
     */
    override fun getViewHolder(viewGroup: ViewGroup): BaseRecyclerAdapter.ItemHolder {
        return ItemViewHolder(viewGroup.inflate(R.layout.view_holder_all_share_folder_group, false))
    }

    /**
     * Runs its body on the UI thread, so it can be called from background service callbacks, and
     * returns early once the fragment is no longer added.
     */
    fun loadShareData() {
        activity?.runOnUiThread {
            if (!isAdded) return@runOnUiThread
            // Each load stops the refresh spinner, whether the refresh was started by a pull or by
            // code.
            val swipeRefreshLayout: SwipeRefreshLayout =
                rootView.findViewById(R.id.swipe_refresh_layout)
            swipeRefreshLayout.isRefreshing = false

            // The adapter is filled from allShareItems through setItemsCopy, while the empty-state
            // check below uses shareItems.
            if ((shareFolderGroupFolderGroupedViewModel.allShareItems.value != null)) {
                allShareItems = shareFolderGroupFolderGroupedViewModel.allShareItems.value!!
                val currentItemsAdapter =
                    recyclerview.adapter as BaseRecyclerAdapterAllShareFolder
                currentItemsAdapter.setItemsCopy(allShareItems)
            }

            // The empty messages are shown when shareItems is null or empty and hidden otherwise.
            // They are looked up in the activity, and only the first message is null-checked, so
            // the second must exist whenever the first does.
            if (shareFolderGroupFolderGroupedViewModel.shareItems.value != null &&
                activity!!.findViewById<TextView>(R.id.noSharePublishItemsMessage) != null
            ) {
                if (shareFolderGroupFolderGroupedViewModel.shareItems.value!!.isEmpty()) {
                    val noSharePublishItemsMessage =
                        activity!!.findViewById<TextView>(R.id.noSharePublishItemsMessage)
                    noSharePublishItemsMessage.visibility = View.VISIBLE
                    val noSharePublishItemsMessage2 =
                        activity!!.findViewById<TextView>(R.id.noSharePublishItemsMessage2)
                    noSharePublishItemsMessage2.visibility = View.VISIBLE

                } else {
                    val noSharePublishItemsMessage =
                        activity!!.findViewById<TextView>(R.id.noSharePublishItemsMessage)
                    noSharePublishItemsMessage.visibility = View.GONE
                    val noSharePublishItemsMessage2 =
                        activity!!.findViewById<TextView>(R.id.noSharePublishItemsMessage2)
                    noSharePublishItemsMessage2.visibility = View.GONE
                }
            } else {
                if (activity!!.findViewById<TextView>(R.id.noSharePublishItemsMessage) != null) {
                    val noSharePublishItemsMessage =
                        activity!!.findViewById<TextView>(R.id.noSharePublishItemsMessage)
                    noSharePublishItemsMessage.visibility = View.VISIBLE
                    val noSharePublishItemsMessage2 =
                        activity!!.findViewById<TextView>(R.id.noSharePublishItemsMessage2)
                    noSharePublishItemsMessage2.visibility = View.VISIBLE
                }
            }
        }
    }
}
