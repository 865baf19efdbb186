/*
 * Shows the people and groups a folder or gallery is shared with, as a vertical list, and lets the
 * user manage those shares. The navigation arguments pick the folder id and type. When the
 * activity is created, the fragment asks AllShareFolderViewModel to refresh and also observes its
 * shareItems. Both paths end in loadShareData, which sets the empty-state messages and hands
 * allShareItems to the adapter. Row taps, popup menus and view holders come back here through
 * RecyclerAdapterFragment. Search filters a snapshot of the adapter's rows that is taken when the
 * search item is clicked.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.allShareFragment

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

class AllShareFolderFragment() : BaseMainFragment(), BaseRecyclerAdapter.RecyclerAdapterFragment {

    /**
     * Assigned in onActivityCreated, so getViewModel, onDestroyView and the menu listeners must
     * not run before that point.
     */
    internal lateinit var shareFolderViewModel: AllShareFolderViewModel

    /**
     * Snapshot of the adapter's rows taken when the search item is clicked; every query filters
     * this list, not the live data.
     */
    private var currentItems = ArrayList<BaseItem>()

    /**
     * Set in onCreateView to the adapter that was just attached to the RecyclerView.
     */
    private lateinit var adapter : RecyclerView.Adapter<*>

    private lateinit var shareMenu: Menu

    internal lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * Last non-null value of the view model's allShareItems, as passed to the adapter.
     */
    private lateinit var allShareItems : List<BaseItem>

    /**
     * Loaded in onActivityCreated; the non-null assertion throws if the drawable resource cannot
     * be resolved.
     */
    internal lateinit var deleteIcon: Drawable

    /**
     * Defaults used when the fragment is opened with an empty argument bundle.
     */
    internal var folderId = ""

    internal var type = "folder"

    /**
     * Declared as List but created as an ArrayList in onCreateOptionsMenu, and cast back to
     * ArrayList wherever it is changed; it holds the current search result.
     */
    private lateinit var displayItem : List<BaseItem>

    override fun onCreate(savedInstanceState: Bundle?) {
        // Needed so the fragment's onCreateOptionsMenu is called.
        setHasOptionsMenu(true)


        // requireArguments throws if no bundle exists at all; an empty bundle keeps the default id
        // and type.
        if(!(requireArguments().isEmpty))
        {
            val args = AllShareFolderFragmentArgs.fromBundle(requireArguments())
            folderId = args.folderId
            type = args.type
        }
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val manager = LinearLayoutManager(context)
        rootView = inflater.inflate(R.layout.all_share_publish_fragment, container, false)

        recyclerview = (rootView.findViewById(R.id.shareItemsRecyclerView))

        manager.orientation = RecyclerView.VERTICAL
        recyclerview.layoutManager = manager

        // Passes this fragment as the RecyclerAdapterFragment the adapter calls back for clicks,
        // popup menus and view holders.
        recyclerview.adapter = BaseRecyclerAdapterAllShareFolder(this)

        adapter = recyclerview.adapter!!
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?){
        super.onActivityCreated(savedInstanceState)
        activity.changeTopTitle(getString(R.string.share))

        // These TextViews are looked up in the activity layout, not in rootView, and are hidden on
        // this screen.
        val unselectAll = activity.findViewById<TextView>(R.id.unselectAll)
        val selectAll = activity.findViewById<TextView>(R.id.selectAll)

        unselectAll.visibility = View.GONE
        selectAll.visibility = View.GONE

        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout)

        // Scoped to the fragment, so the view model outlives a destroyed view while the fragment
        // stays alive.
        shareFolderViewModel = ViewModelProvider(this)[AllShareFolderViewModel::class.java]

        // Both the completion callback and the observer call loadShareData, so one refresh can
        // update the UI twice.
        shareFolderViewModel.refreshAllSharedItems(folderId, type){
            loadShareData()
        }

        shareFolderViewModel.shareItems.observe(viewLifecycleOwner, Observer
        {
            loadShareData()
        })

        val colorDrawableBackground = ColorDrawable(Color.parseColor("#DC143C"))

        deleteIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_delete_white_24dp)!!

        // Passes 0 and ItemTouchHelper.RIGHT together with a solid background drawable to
        // SwipeToDeleteCallback, along with this fragment.
        val itemTouchHelper = ItemTouchHelper(SwipeToDeleteCallback(this, colorDrawableBackground,0
            , ItemTouchHelper.RIGHT))

        itemTouchHelper.attachToRecyclerView(recyclerview)

        // Pull-to-refresh is handled by AllShareRefreshListener, which receives this fragment.
        swipeRefreshLayout.setOnRefreshListener(AllShareRefreshListener(this))

    }

    override fun getViewModel(): ViewModel {
        return shareFolderViewModel
    }

    override fun onDestroyView() {
        // Because the view model outlives the view, its items are emptied here so a recreated view
        // does not start with old rows.
        shareFolderViewModel.items.clear()
        super.onDestroyView()
    }

    /**
     * Only SharedUserItem rows react to a tap; any other item type is ignored.
     */
    override fun listItemClicked(item: BaseItem){
        if(item is SharedUserItem){
            checkGroup(item)
        }
    }

    override fun listItemLongClick(item: BaseItem){

    }

    /**
     * Rows that are not SharedUserItem get no popup.
     */
    override fun popupmenu(item: BaseItem, view: View){
        if(item is SharedUserItem) {
            val email = item.email
            val shareId = item.shareId

            val popupMenu = PopupMenu(context, view)
            // For "gallery" and "folder", groups hide delete_sharelink_for_one and single users
            // hide delete_sharelink_for_all; any other type shows the full share_menu.
            when (item.type){
                "gallery" -> {
                    popupMenu.inflate(R.menu.share_menu)
                    if(item.isGroup){
                        val delete = popupMenu.menu.findItem(R.id.delete_sharelink_for_one)
                        delete.isVisible = false
                    }
                    else {
                        val delete = popupMenu.menu.findItem(R.id.delete_sharelink_for_all)
                        delete.isVisible = false
                    }
                    // Galleries use SharedUserMenuListener and folders use
                    // ShareMenuItemClickListener, both given shareId before email.
                    popupMenu.setOnMenuItemClickListener(SharedUserMenuListener(this, item, shareId, email))
                }
                "folder" -> {
                    popupMenu.inflate(R.menu.share_menu)
                    if(item.isGroup){
                        val delete = popupMenu.menu.findItem(R.id.delete_sharelink_for_one)
                        delete.isVisible = false
                    }
                    else {
                        val delete = popupMenu.menu.findItem(R.id.delete_sharelink_for_all)
                        delete.isVisible = false
                    }
                    popupMenu.setOnMenuItemClickListener(ShareMenuItemClickListener(this, item, shareId, email))
                }
                else -> {
                    popupMenu.inflate(R.menu.share_menu)
                    // ShareFolderMenuListener takes email before shareId, the reverse of the other
                    // two listeners.
                    popupMenu.setOnMenuItemClickListener(ShareFolderMenuListener(this, item, email, shareId ))
                }
            }


            // Force the popup menu to show the item icons
            try {
                // Reads the private mPopup field by reflection and calls setForceShowIcon on it;
                // any failure is swallowed, and the finally block still shows the menu.
                val fields = popupMenu.javaClass.getDeclaredField("mPopup")
                fields.isAccessible = true
                val mPopup = fields.get(popupMenu)
                mPopup.javaClass
                    .getDeclaredMethod("setForceShowIcon", Boolean::class.java)
                    .invoke(mPopup, true)
            } catch (e: Exception){
            } finally {
                popupMenu.show()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.search_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)

        // A fresh result list is made each time the options menu is built.
        displayItem = ArrayList()

        shareMenu = menu

        val cameraItem = menu.findItem(R.id.take_photo)
        val searchItem = menu.findItem(R.id.menu_search)
        val sortItem = menu.findItem(R.id.menu_sort)
        val uploadItem = menu.findItem(R.id.menu_add)

        // This screen hides the upload and camera actions and keeps only search and sort.
        uploadItem.isVisible = false

        sortItem?.setOnMenuItemClickListener(object: MenuItem.OnMenuItemClickListener{
            override fun onMenuItemClick(it: MenuItem): Boolean {
                // The cast assumes the LiveData holds an ArrayList. The reversed list is published
                // with setShareItems, and the UI then updates through the shareItems observer.
                shareFolderViewModel.shareItems.value?.let {
                    shareFolderViewModel.setShareItems(Arrays.sortArrayReversed(it as ArrayList<BaseItem>))
                }
                return true
            }

        })

        cameraItem.isVisible = false
        if(searchItem != null){
            searchItem.setOnMenuItemClickListener(object: MenuItem.OnMenuItemClickListener{
                override fun onMenuItemClick(it: MenuItem): Boolean {
                    // Copies the adapter's current rows into currentItems. Rows that arrive later
                    // are not searched until the search item is clicked again.
                    val adapterdaten = recyclerview.adapter as BaseRecyclerAdapterAllShareFolder
                    val daten = adapterdaten.getItemsAsCopy()

                    currentItems.clear()
                    currentItems.addAll(daten)

                    return true
                }
            })

            val searchView = searchItem.actionView as SearchView
            searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener{
                override fun onQueryTextSubmit(query: String?): Boolean {return false}

                // Matching is a case-insensitive substring test: with rows "Alice" and "bob", the
                // query "AL" becomes "al" and keeps only "Alice". An empty query restores the
                // whole snapshot. newText is asserted non-null.
                override fun onQueryTextChange(newText: String?): Boolean {
                    (displayItem as ArrayList<BaseItem>).clear()
                    if(newText!!.isNotEmpty()) {
                        val current = newText.toLowerCase()
                        currentItems.forEach {
                            val name = it.name.toLowerCase()
                            if(name.contains(current)) {
                                (displayItem as ArrayList<BaseItem>).add(it)
                            }
                        }
                        // With no match, a toast is shown and the list is still replaced by the
                        // empty result.
                        if(displayItem.isEmpty()){
                            Toast.makeText(context,R.string.no_search_result, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        (displayItem as ArrayList<BaseItem>).clear()
                        (displayItem as ArrayList<BaseItem>).addAll(currentItems)
                    }

                    val adapter = recyclerview.adapter as BaseRecyclerAdapterAllShareFolder
                    adapter.setItems(displayItem)
                    return true
                }

            })
        }
    }

    override fun getViewHolder(viewGroup: ViewGroup): BaseRecyclerAdapter.ItemHolder {
        // Every row uses the view_holder_explorer layout.
        val view = viewGroup.inflate(R.layout.view_holder_explorer, false)
        return ItemViewHolder(view)
    }

    private fun checkGroup(item: SharedUserItem){
        // For galleries, id is overwritten with galleryId, so the share screen reached from here
        // receives the gallery id.
        if(item.type == "gallery") {
            item.id = item.galleryId.toString()
        }

        // Only group rows navigate; a tap on a single user's row does nothing beyond the id change
        // above.
        if(item.isGroup){
            activity.shareNavigateToShare(item)
        }

    }

    private fun loadShareData() {
        // Runs on the UI thread, because it is also called from the refresh callback.
        activity.runOnUiThread(Runnable {
            // Stops the pull-to-refresh spinner whichever path triggered the load.
            rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).apply{
                isRefreshing = false
            }

            // The message views belong to the activity layout; if the first one is missing, none
            // of the message visibility changes are made.
            if(shareFolderViewModel.shareItems.value != null && activity.findViewById<TextView>(R.id.noSharePublishItemsMessage) != null){

                // An empty share list shows both messages and then leaves the screen through
                // onBackPressed.
                if(shareFolderViewModel.shareItems.value!!.isEmpty()){
                    activity.findViewById<TextView>(R.id.noSharePublishItemsMessage).apply {
                        visibility = View.VISIBLE
                    }

                    activity.findViewById<TextView>(R.id.noSharePublishItemsMessage2).apply {
                        visibility = View.VISIBLE
                    }
                    activity.onBackPressed()
                }
                else{
                    activity.findViewById<TextView>(R.id.noSharePublishItemsMessage).apply {
                        visibility = View.GONE
                    }

                    activity.findViewById<TextView>(R.id.noSharePublishItemsMessage2).apply {
                        visibility = View.GONE
                    }
                }
            }
            else if(activity.findViewById<TextView>(R.id.noSharePublishItemsMessage) != null){
                activity.findViewById<TextView>(R.id.noSharePublishItemsMessage).apply {
                    visibility = View.VISIBLE
                }
                activity.findViewById<TextView>(R.id.noSharePublishItemsMessage2).apply {
                    visibility = View.VISIBLE
                }
            }

            // The adapter is fed from allShareItems, a separate LiveData from the observed
            // shareItems; setItemsCopy receives the list itself.
            if(shareFolderViewModel.allShareItems.value != null){

                allShareItems = shareFolderViewModel.allShareItems.value!!

                val adapter = recyclerview.adapter as BaseRecyclerAdapterAllShareFolder
                adapter.setItemsCopy(allShareItems)
            }
        })
    }
}
