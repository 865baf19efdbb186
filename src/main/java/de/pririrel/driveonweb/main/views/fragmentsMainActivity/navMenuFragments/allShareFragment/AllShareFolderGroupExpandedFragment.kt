/*
 * Shows the shares or members inside one shared folder, gallery or group, loaded through
 * AllShareFolderViewModel and listed in a RecyclerView whose adapter calls back into this fragment
 * for view holders, clicks and popup menus. onCreate reads the navigation arguments, onCreateView
 * builds the list, and onActivityCreated creates the view model, starts a refresh for the folder,
 * share and type, and observes shareItems so that every change runs loadShareData. The swipe
 * callback, popup listeners and refresh listener each receive this fragment. In the options menu,
 * sort reverses the view model's list, and search filters a snapshot of the adapter's items taken
 * when the search icon is clicked. shareFolderViewModel must be set before the menu listeners or
 * getViewModel run.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.allShareFragment

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.inflate
import de.pririrel.driveonweb.main.adapters.BaseRecyclerAdapter
import de.pririrel.driveonweb.main.adapters.allshareFolderItems.BaseRecyclerAdapterAllShareFolder
import de.pririrel.driveonweb.main.adapters.viewHolder.ItemViewHolder
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.allShareOrPublish.AllShareFolderViewModel
import de.pririrel.driveonweb.main.models.share.SharedUserItem
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.BaseMainFragment
import de.pririrel.driveonweb.services.helper.Arrays
import java.util.Locale

class AllShareFolderGroupExpandedFragment() : BaseMainFragment(),BaseRecyclerAdapter.RecyclerAdapterFragment {

    /**
     * Internal rather than private, so helpers in the same module that receive this fragment can
     * reach it; it is assigned in onActivityCreated.
     */
    internal lateinit var shareFolderViewModel: AllShareFolderViewModel
    /**
     * folderId, shareId and type keep these defaults unless onCreate finds navigation arguments.
     */
    internal var folderId: String = ""
    internal var shareId: String = ""
    internal var type: String = "folder"
    internal lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Assigned a new ArrayList on each onCreateOptionsMenu; the search listener casts it to
     * ArrayList and mutates it, so it must stay an ArrayList.
     */
    private lateinit var displayItem: List<BaseItem>
    private var shareItems : ArrayList<BaseItem> = ArrayList<BaseItem>()
    /**
     * Snapshot of the adapter's items taken when the search icon is clicked; each query filters
     * this snapshot, not the adapter, so deleting characters can bring matches back.
     */
    private var currentItems: ArrayList<BaseItem> = ArrayList()
    /**
     * Last allShareItems value from the view model, handed to the adapter's setItemsCopy in
     * loadShareData.
     */
    private lateinit var allShareItems:List<BaseItem>

    /**
     * Loaded in onActivityCreated; reading it earlier throws because it is lateinit.
     */
    internal lateinit var deleteIcon: Drawable
    private lateinit var shareMenu: Menu

    /**
     * Same instance as recyclerview.adapter, kept with the ViewHolder-typed adapter signature.
     */
    private var adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? = null

    /**
     * Throws UninitializedPropertyAccessException if called before onActivityCreated has assigned
     * the view model.
     */
    override fun getViewModel(): ViewModel {
        return shareFolderViewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        // requireArguments throws if no bundle was set at all; an empty bundle keeps the default
        // ids and type "folder".
        if(!requireArguments().isEmpty) {
            val arg = AllShareFolderGroupExpandedFragmentArgs.fromBundle(arguments!!)
            shareId = arg.shareId
            folderId = arg.folderId
            type = arg.type

        }
        // The arguments are read before super.onCreate, so they are already in place for anything
        // the base class does there.
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?

    ): View? {
        val layoutManger = LinearLayoutManager(context)
        rootView = inflater.inflate(R.layout.all_share_publish_fragment, container, false)
        recyclerview = rootView.findViewById(R.id.shareItemsRecyclerView) as RecyclerView
        layoutManger.orientation = LinearLayoutManager.VERTICAL
        recyclerview.layoutManager = layoutManger
        // The adapter gets this fragment as its RecyclerAdapterFragment, which is how
        // getViewHolder, popupmenu and the click methods below get called.
        recyclerview.adapter = BaseRecyclerAdapterAllShareFolder(this)
        adapter = recyclerview.adapter!! as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return rootView

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity.changeTopTitle(getString(R.string.share))

        // Passe die Toolbar Title und Text an
        val unselectAll =
            (activity).findViewById(R.id.unselectAll) as TextView
        val selectAll = activity.findViewById(R.id.selectAll) as TextView
        // The select and unselect toolbar actions have no use on this screen, so both are hidden.
        unselectAll.visibility = View.GONE
        selectAll.visibility = View.GONE
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout)
        shareItems = ArrayList()
        // ViewModelProvider(this) scopes the view model to this fragment, so the activity does not
        // share it.
        shareFolderViewModel =
            ViewModelProvider(this).get(AllShareFolderViewModel::class.java)
        shareFolderViewModel.refreshAllShareGroupItems(folderId, shareId, type, ActivityCreatedEmptyAction)
        // Bound to viewLifecycleOwner, so the observer is removed with the view; LiveData also
        // delivers a value that is already present once the view starts.
        shareFolderViewModel.shareItems.observe(
            viewLifecycleOwner,
            object : Observer<List<BaseItem?>> {
                override fun onChanged(recordings: List<BaseItem?>) {
                    loadShareData()
                }
            })

        // Each swipe redraws with this one drawable.
        val swipeBackground = ColorDrawable(Color.parseColor("#DC143C"))
        // The !! throws if the drawable cannot be loaded.
        deleteIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_delete_white_24dp)!!

        // Swipe to the right draws a red background with a delete icon and deletes the share or
        // the member
        val itemTouchHelperCallback = AllShareFolderGroupExpandedFragmentSwipeCallback(this, swipeBackground, 0, ItemTouchHelper.RIGHT)
        ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(recyclerview)

        swipeRefreshLayout.setOnRefreshListener(AllShareRefreshListener(this))
    }

    override fun onDestroyView() {
        // The view model can outlive the view, so its items list is emptied here rather than left
        // for the next view.
        shareFolderViewModel.items.clear()
        super.onDestroyView()
    }

    /**
     * The suppression covers the reflective access to PopupMenu internals below.
     */
    @SuppressLint("PrivateApi")
    override fun popupmenu(item: BaseItem, view: View) {
        // Items that are not SharedUserItem get no popup at all.
        if (item is SharedUserItem) {
            val name = item.email
            val shareID = item.shareId
            val popupMenu = PopupMenu(context, view)
            when (item.type) {
                "gallery" -> {
                    popupMenu.inflate(R.menu.share_menu)
                    // For a group only "delete for all" stays visible; for a single user only
                    // "delete for one" does. The else branch keeps both entries.
                    if(item.isGroup){
                        popupMenu.menu.findItem(R.id.delete_sharelink_for_one).isVisible = false
                    }else{
                        popupMenu.menu.findItem(R.id.delete_sharelink_for_all).isVisible = false
                    }
                    popupMenu.setOnMenuItemClickListener(AllShareFolderGroupExpandedGalleryPopupMenu(this, item, shareID, name))
                }
                "folder" -> {
                    popupMenu.inflate(R.menu.share_menu)
                    if(item.isGroup){
                        popupMenu.menu.findItem(R.id.delete_sharelink_for_one).isVisible = false
                    }else{
                        popupMenu.menu.findItem(R.id.delete_sharelink_for_all).isVisible = false
                    }
                    popupMenu.setOnMenuItemClickListener(AllShareFolderGroupExpandedFolderPopupMenu(this, item, shareID, name))
                }
                else -> {
                    popupMenu.inflate(R.menu.share_menu)
                    popupMenu.setOnMenuItemClickListener(AllShareFolderGroupExpandedFragmentPopupMenuListener(this, item, name, shareID))
                }
            }

            // Force the popup to show the menu icons
            try {
                // Reads the private mPopup field and calls setForceShowIcon(true) on it; any
                // exception is swallowed, and finally still shows the menu, only without icons.
                val fields = PopupMenu::class.java.getDeclaredField("mPopup")
                fields.isAccessible = true
                val mPopup = fields.get(popupMenu)
                mPopup.javaClass
                    .getDeclaredMethod(
                        "setForceShowIcon",
                        Boolean::class.javaPrimitiveType
                    )
                    .invoke(mPopup, true)
            } catch (e: Exception) {
            } finally {
                popupMenu.show()
            }
        }
    }

    override fun listItemClicked(item: BaseItem) {
        if (item is SharedUserItem) {
             // Only group entries react to a tap, by navigating into that group; taps on single
             // users do nothing.
             checkGroup(item)
        }
    }

    /**
     * Long clicks are accepted but ignored.
     */
    override fun listItemLongClick(item: BaseItem) {

    }
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

        inflater.inflate(R.menu.search_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
        // Each menu creation starts the search results empty.
        displayItem = ArrayList()
        shareMenu = menu

        // findItem returns null for ids absent from search_menu; take_photo and menu_add are used
        // without a null check, so that menu must contain them.
        val item = menu.findItem(R.id.take_photo)
        val item1 = menu.findItem(R.id.menu_search)

        val item2 = menu.findItem(R.id.menu_sort)
        val item3 = menu.findItem(R.id.menu_add)

        item3.isVisible = false
        if (item2 != null) {
            item2.setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
                override fun onMenuItemClick(it: MenuItem): Boolean {

                    if (shareFolderViewModel.shareItems.value != null) {
                        // Unchecked cast; it fails at runtime if the view model ever publishes a
                        // List that is not an ArrayList.
                        val list = shareFolderViewModel.shareItems.value as ArrayList<BaseItem>

                        // Sort the results and refresh the file list
                        val items =
                            Arrays.sortArrayReversed(
                                list
                            )
                        // The reversed list is published back through setShareItems rather than
                        // set on the adapter directly.
                        shareFolderViewModel.setShareItems(items)
                    }
                    return true
                }
            })
        }
        item.isVisible = false
        if (item1 != null) {
            item1.setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
                override fun onMenuItemClick(it: MenuItem): Boolean {
                    val adapter: BaseRecyclerAdapterAllShareFolder =
                        recyclerview.adapter as BaseRecyclerAdapterAllShareFolder
                    val itemsAsCopy = adapter.getItemsAsCopy()
                    // Cleared first, so opening search twice does not add the snapshot twice.
                    currentItems.clear()
                    for (copiedItem in itemsAsCopy) {
                        currentItems.add(copiedItem)
                    }
                    return true
                }
            })

            val sv = item1.actionView as SearchView
            sv.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextChange(newText: String?): Boolean {
                    // Results are rebuilt from scratch on every keystroke.
                    val displayList: java.util.ArrayList<BaseItem> = displayItem as java.util.ArrayList<BaseItem>
                    displayList.clear()
                    // An empty query restores the full snapshot. A non-empty query keeps only
                    // items whose name contains it, ignoring case under the default locale. For
                    // example, "ab" matches "Pririrel".
                    if (newText!!.length > 0) {
                        val query1 = newText.lowercase(Locale.getDefault())
                        for (item in currentItems) {

                            if (item.name!!.lowercase(Locale.getDefault()).contains(query1)) {
                                (displayItem as java.util.ArrayList<BaseItem>).add(item)
                            }
                        }
                        // With no match the toast is shown and the adapter is still given the
                        // empty list, so the screen goes blank.
                        if (displayItem.isEmpty()) {
                            Toast.makeText(
                                context,
                                R.string.no_search_result,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } else {
                        (displayItem as java.util.ArrayList<BaseItem>).clear()
                        (displayItem as java.util.ArrayList<BaseItem>).addAll(currentItems)
                    }

                    val adapter: BaseRecyclerAdapterAllShareFolder =
                        recyclerview.adapter as BaseRecyclerAdapterAllShareFolder
                    // Only the adapter's displayed items change; the view model's list stays
                    // unfiltered.
                    adapter.setItems(displayItem)

                    return true
                }


                override fun onQueryTextSubmit(query: String?): Boolean {
                    // Returning false leaves submit handling to SearchView itself.
                    return false
                }
            })

        }
    }

    /**
     * Every row uses the explorer row layout with ItemViewHolder.
     */
    override fun getViewHolder(viewGroup: ViewGroup): BaseRecyclerAdapter.ItemHolder {
        val view: View = viewGroup.inflate(R.layout.view_holder_explorer, false)
        return ItemViewHolder(view)
    }

    private fun checkGroup(item: SharedUserItem) {
        if(item.isGroup){
            activity.shareNavigateToShare(item)
        }
    }

    /**
     * Runs on each shareItems change and is also public, so helpers can call it. It stops the
     * refresh spinner and then acts only when the activity has the empty-message view: with one
     * item it goes back, with two or more it hides both messages and stays, and with none or a
     * null value it shows both messages and leaves the screen. For example, three entries hide the
     * messages and stay, while one entry pops the screen. The full list is copied into the adapter
     * in every case.
     */
    fun loadShareData() {
        rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
        if (shareFolderViewModel.shareItems.value != null &&
            activity.findViewById<TextView>(R.id.noSharePublishItemsMessage) != null
        ) {
            if (!shareFolderViewModel.shareItems.value!!.isEmpty()) {

                if (shareFolderViewModel.shareItems.value!!.size == 1) {
                    // A single remaining entry leaves this screen at once.
                    activity.onBackPressed()
                } else {
                    (activity.findViewById<View>(R.id.noSharePublishItemsMessage) as TextView).visibility =
                        View.GONE
                    (activity.findViewById<View>(R.id.noSharePublishItemsMessage2) as TextView).visibility =
                        View.GONE
                }
            } else {
                (activity.findViewById<View>(R.id.noSharePublishItemsMessage) as TextView).visibility =
                    View.VISIBLE
                (activity.findViewById<View>(R.id.noSharePublishItemsMessage2) as TextView).visibility =
                    View.VISIBLE
                // The empty case calls the fragment's own onBackpressed, while the other cases
                // call the activity's onBackPressed.
                onBackpressed()
            }


        } else if (activity.findViewById<TextView>(R.id.noSharePublishItemsMessage) != null) {
            (activity.findViewById<View>(R.id.noSharePublishItemsMessage) as TextView).visibility =
                View.VISIBLE
            (activity.findViewById<View>(R.id.noSharePublishItemsMessage2) as TextView).visibility =
                View.VISIBLE
            activity.onBackPressed()
        }
        // This step runs even after going back, as long as allShareItems holds a value.
        if (shareFolderViewModel.allShareItems.value != null) {
            allShareItems =
                shareFolderViewModel.allShareItems.value as List<BaseItem>

            (recyclerview.adapter as BaseRecyclerAdapterAllShareFolder).setItemsCopy(allShareItems)
        }
    }

}
