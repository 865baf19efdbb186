/*
 * Shows the user's favorites in a recycler view, with search filtering, reverse sorting,
 * pull-to-refresh, swipe-right removal and a per-item popup menu for delete and rename. Data flows
 * from FavoriteViewModel into the adapter in two ways: the model's list() callback stores a copy,
 * and a LiveData observer calls loadFavoriteData, which pushes the current items into the adapter.
 * onCreateView must run before onActivityCreated, because the latter uses rootView and
 * recyclerview. loadFavoriteData needs favoriteViewModel and swipeRefreshLayout, which
 * onActivityCreated sets. Search works on a snapshot in currentItems and writes matches into
 * displayItem, which becomes the adapter's list.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments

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
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.VolleyError
import com.google.android.material.tabs.TabLayout

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.inflate
import de.pririrel.driveonweb.main.adapters.BaseRecyclerAdapter
import de.pririrel.driveonweb.main.adapters.explorerFragmentItems.BaseRecyclerAdapterStandard
import de.pririrel.driveonweb.main.adapters.viewHolder.FavoriteViewHolder
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.BaseViewModel
import de.pririrel.driveonweb.main.models.favorite.FavoriteItem
import de.pririrel.driveonweb.main.models.favorite.FavoriteViewModel
import de.pririrel.driveonweb.main.models.imagePreview.ImageItem
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.BaseMainFragment
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.dow.operation_services.DowServerCommunicationService
import de.pririrel.driveonweb.services.helper.Arrays
import de.pririrel.driveonweb.services.helper.MessageBox

class FavoritesFragment : BaseMainFragment(), BaseRecyclerAdapter.RecyclerAdapterFragment,
    BaseViewModel.BaseViewModelCallbackWithFailed {
    /**
     * Called by the view model with loaded items. On the UI thread it copies the values into a new
     * ArrayList, stores that as the full favorites list and redraws. The two list.value!! reads
     * throw if the LiveData holds no value.
     */
    override fun list(list: MutableLiveData<List<BaseItem>>) {
        activity.runOnUiThread {
            val newData = ArrayList<BaseItem>(list.value!!.size)
            newData.addAll(list.value!!)
            val finalListFavorite = MutableLiveData<ArrayList<BaseItem>>()
            finalListFavorite.value = newData
            favoriteViewModel.setFavoriteItemsAll(finalListFavorite)
            loadFavoriteData()
        }
    }
    override fun listItemLongClick(item: BaseItem) {
    }

    /**
     * On a load failure it leaves the screen through a back press and shows a long toast. The
     * error, list and folder id are not read.
     */
    override fun failed(error: VolleyError, list:MutableLiveData<List<BaseItem>>, parentFolderID:Int) {
        activity.onBackPressed()
        Toast.makeText(requireContext(),
            getString(R.string.content_favorite_failed), Toast.LENGTH_LONG).show()
    }

    override fun getViewModel(): FavoriteViewModel
        = favoriteViewModel
    /**
     * Assigned in onActivityCreated. Any use before then throws an uninitialized-property
     * exception.
     */
    lateinit var favoriteViewModel: FavoriteViewModel
    /**
     * Set in onPause and cleared in onResume, so a refresh runs only on a resume that follows a
     * pause.
     */
    private var wasFragmentPaused = false
    /**
     * Names this fragment from inside anonymous callbacks, where a bare this would mean the
     * callback object.
     */
    internal var favoritesFragment: FavoritesFragment= this
    lateinit var deleteIcon: Drawable
    /**
     * Replaced by a fresh ArrayList in each onCreateOptionsMenu call. It is cast back to ArrayList
     * wherever it is changed.
     */
    private lateinit var displayItem: List<BaseItem>
    /**
     * Snapshot of the adapter rows taken when search is tapped. Filtering only searches this copy.
     */
    private var currentItems: ArrayList<BaseItem> = arrayListOf()
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var progressDownload: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super so the host calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.standard_layout, container, false)
        recyclerview = rootView.findViewById(R.id.explorerRecyclerView)
        // With a null tab position the callback stores the recycler view that changeView hands
        // back, so later code uses that instance rather than the one just found.
        viewHolder.changeView(this, this, recyclerview, null) {
            recyclerview = it
        }
        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.search_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
        // The filter list is recreated whenever the menu is rebuilt, which drops earlier results.
        displayItem = ArrayList()
        val photoUpload = menu.findItem(R.id.take_photo)
        val searchItem = menu.findItem(R.id.menu_search)
        val sortItem = menu.findItem(R.id.menu_sort)
        val addItem = menu.findItem(R.id.menu_add)
        addItem.isVisible = false
        // Reverses the stored favorites through Arrays.sortArrayReversed and stores the result. A
        // repeated tap flips the order back. The cast throws if the value is not an ArrayList.
        sortItem?.setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
            override fun onMenuItemClick(it: MenuItem): Boolean {
                if (favoriteViewModel.getFavoriteItems().value != null) {
                    val sortValue = Arrays.sortArrayReversed(favoriteViewModel.getFavoriteItems().value as ArrayList<BaseItem>)
                    favoriteViewModel.setFavoriteItems(sortValue)
                }
                return true
            }
        })
        photoUpload.isVisible = false
        searchItem?.also {
            it.setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
                override fun onMenuItemClick(it: MenuItem): Boolean {
                    // Copies the adapter's present rows into currentItems. Rows that arrive after
                    // this tap are not searchable until search is tapped again.
                    val adapter = recyclerview.adapter as BaseRecyclerAdapterStandard
                    val items = adapter.items
                    currentItems.clear()
                    for (i in items)
                        currentItems.add(i)
                    return true
                }
            });
            it.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(menuItem: MenuItem): Boolean {
                    // Opening or closing the search view reloads the full favorites list, which
                    // undoes any filter shown.
                    loadFavoriteData()
                    return true
                }

                override fun onMenuItemActionCollapse(menuItem: MenuItem): Boolean {
                    loadFavoriteData()
                    return true
                }
            })
            (it.actionView as SearchView).apply {
                setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    override fun onQueryTextSubmit(query: String?): Boolean {
                        // Returning false leaves submit handling to SearchView. Results already
                        // update on each keystroke.
                        return false
                    }

                    // Rebuilds displayItem on every keystroke, and newText!! throws if the text is
                    // null. A non-empty query keeps rows whose lowercased name contains the
                    // lowercased query, so "Doc" matches "my docs". If nothing matches, the empty
                    // view shows the no-result message. An empty query restores the whole
                    // snapshot.
                    override fun onQueryTextChange(newText: String?): Boolean {
                        (displayItem as ArrayList<BaseItem>).clear()
                        val search = newText!!
                        if (search.isNotEmpty()) {
                            val lowerCaseQuery = search.toLowerCase()
                            currentItems.forEach {
                                val name = it.name.toLowerCase()
                                if (name.contains(lowerCaseQuery))
                                    (displayItem as ArrayList<BaseItem>).add(it)
                            }
                            requireView().findViewById<ConstraintLayout>(R.id.empty_explorer).visibility = View.INVISIBLE
                            requireView().findViewById<RecyclerView>(R.id.explorerRecyclerView).visibility = View.VISIBLE
                            if (displayItem.isEmpty()) {
                                emptyContent(getString(R.string.no_search_result))
                            }
                        }
                        else {
                            (displayItem as ArrayList<BaseItem>).clear()
                            (displayItem as ArrayList<BaseItem>).addAll(currentItems)
                        }
                        // The same displayItem object is handed to the adapter each time, after it
                        // has been cleared and refilled above.
                        val adapter = recyclerview.adapter as BaseRecyclerAdapterStandard
                        adapter.setItems(displayItem)
                        return true
                    }
                })
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        progressDownload = activity.findViewById(R.id.progressDownload)
        // The factory passes the application and this fragment to FavoriteViewModel.
        // ViewModelProvider calls it only when this owner has no stored instance yet.
        favoriteViewModel =
            ViewModelProvider(this, object : ViewModelProvider.Factory {
                override fun <T : ViewModel> create(aClass: Class<T>): T {
                    @Suppress("UNCHECKED_CAST")
                    return FavoriteViewModel(activity.application,
                        this@FavoritesFragment) as T
                }
            })[FavoriteViewModel::class.java]
        // A view model kept across a recreation reports to this fragment, not the old one.
        favoriteViewModel.callback = this
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout)

        // Enables swipe removal on the recycler view stored in onCreateView.
        swipeDelete().attachToRecyclerView(recyclerview)
        activity.changeTopTitle(getString(R.string.favorite))
        viewHolder.selectTab(rootView)
        val listviewtabs = rootView.findViewById<TabLayout>(R.id.listviewTabLayout)
        // Choosing a tab rebuilds the list for that tab position, then refills it. tab!! throws if
        // the tab is null.
        listviewtabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
            override fun onTabSelected(tab: TabLayout.Tab?) {
                viewHolder.changeView(this@FavoritesFragment,
                    this@FavoritesFragment, recyclerview, tab!!.position) {
                    loadFavoriteData()
                }
            }
            override fun onTabUnselected(tab: TabLayout.Tab?) {
                print("")
            }
            override fun onTabReselected(tab: TabLayout.Tab?) {
                print("")
            }
        })

        // The observer is registered only when the network is available at creation. It is bound
        // to the view lifecycle and redraws on each change to the favorites.
        if (activity.isNetworkAvailable()) {
            swipeRefreshLayout.isRefreshing = true
            favoriteViewModel.getFavoriteItems()
                .observe(viewLifecycleOwner, Observer<ArrayList<BaseItem>> { _ ->
                    loadFavoriteData()
                })
        } else {
            if (isAdded) {
                Toast.makeText(DowApplication.applicationContext(), getString(R.string.no_Internet), Toast.LENGTH_LONG).show()
                swipeRefreshLayout.isRefreshing = false
            }
        }
        // The initial load starts whether or not a network is present. Its callback stops the
        // spinner on the UI thread.
        favoriteViewModel.initialLoadAllFavoriteItems {
            activity.runOnUiThread {
                swipeRefreshLayout.isRefreshing = false
            }
        }
        activity.changeTopTitle(getString(R.string.favorite))
        // Hides activity toolbar controls that do not apply to favorites.
        activity.findViewById<ImageView>(R.id.more).visibility = View.GONE
        activity.findViewById<ImageView>(R.id.sort).visibility = View.GONE
        activity.findViewById<TextView>(R.id.selectAll).visibility = View.GONE
        activity.findViewById<TextView>(R.id.unselectAll).visibility = View.GONE
        // Does the same reversal as the menu sort item, but reads the value without a null check.
        activity.findViewById<ImageView>(R.id.sort).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val sortValue = Arrays.sortArrayReversed(favoriteViewModel.getFavoriteItems().value as ArrayList<BaseItem>)
                favoriteViewModel.setFavoriteItems(sortValue)
            }
        })
        // Pull-to-refresh reloads from the server when online. The callback touches the UI and
        // shows a toast only while the fragment is still added. Offline, it shows a toast and
        // stops the spinner at once.
        swipeRefreshLayout.setOnRefreshListener {
            if (activity.isNetworkAvailable()) {
                favoriteViewModel.refreshAllFavoriteItems {
                    if (isAdded) {
                        swipeRefreshLayout.isRefreshing = false
                        Toast.makeText(this.context, getString(R.string.refreshed), Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                if (isAdded) {
                    Toast.makeText(DowApplication.applicationContext(), getString(R.string.no_Internet), Toast.LENGTH_LONG).show()
                    swipeRefreshLayout.isRefreshing = false
                }
            }
        }
    }

    /**
     * Builds the swipe handler that draws the icon on a colored background and removes the swiped
     * favorite. The !! throws if the drawable cannot be loaded.
     */
    private fun swipeDelete(): ItemTouchHelper {
        deleteIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_favorite_white_24dp)!!
        val swipeBackground = ColorDrawable(Color.parseColor("#DC143C"))

        // The constructor flags allow no drag and a right swipe. getMovementFlags below decides
        // the flags actually used.
        val itemTouchHelperCallback: ItemTouchHelper.SimpleCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                // Returning false means rows cannot be reordered.
                return false
            }

            // Looks up the swiped row's item by adapter position, removes it on the server, then
            // reloads favorites. The toast and clearViewModel run only if the fragment is still
            // added when the reload finishes.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val adapter = recyclerview.adapter as BaseRecyclerAdapter
                val item = adapter.items[viewHolder.adapterPosition]
                DowServerCommunicationService.removeFav(favoritesFragment, item) {
                    getViewModel().refreshAllFavoriteItems {
                        if (isAdded) {
                            Toast.makeText(DowApplication.applicationContext(), R.string.success_remove, Toast.LENGTH_SHORT).show()
                            activity.clearViewModel()
                        }
                    }
                }
            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                val itemView = viewHolder.itemView
                // Vertical centring margin, also used as the left inset. For example, a 120 px row
                // and a 48 px icon give 36, so the icon spans from top+36 to bottom−36 and starts
                // 36 px from the left edge.
                val iconMarginVertical = (viewHolder.itemView.height - deleteIcon.intrinsicHeight) / 2

                if (dX > 0) { // Swiping to the right
                    // The background grows from the row's left edge to the swipe distance dX.
                    swipeBackground.setBounds(itemView.left, itemView.top, dX.toInt(), itemView.bottom)
                    deleteIcon.setBounds(itemView.left + iconMarginVertical, itemView.top + iconMarginVertical, itemView.left + iconMarginVertical + deleteIcon.intrinsicWidth, itemView.bottom - iconMarginVertical)
                }

                swipeBackground.draw(c)
                // The save and restore pair keeps the clip limited to the icon draw, so the icon
                // shows only inside the swiped area.
                c.save()

                if (dX > 0) // Swiping to the right
                    c.clipRect(itemView.left, itemView.top, dX.toInt(), itemView.bottom)

                deleteIcon.draw(c)

                c.restore()

                // Draws the row itself, moved by dX, over the background and icon.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }

            // In grid layout no swipe is allowed. In list layout only a right swipe is allowed.
            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                return if (recyclerView.layoutManager is GridLayoutManager)
                    ItemTouchHelper.Callback.makeMovementFlags(0, 0)
                else
                    ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.RIGHT)
            }
        }
        return ItemTouchHelper(itemTouchHelperCallback)
    }

    /**
     * Works only when online. Favorite entries go to shortcut handling. Images open the viewer at
     * their index in the view model's image list, and indexOfFirst passes −1 when no id matches.
     */
    override fun listItemClicked(item: BaseItem) {
        if (activity.isNetworkAvailable()) {
            if (item is FavoriteItem) {
                checkAndChangeImageFavorite(item)
            }
            else if (item is ImageItem) {
                val imageList = favoriteViewModel.imageList
                val list = imageList
                val imageId = imageList.indexOfFirst { it.id == item.id }
                openImage(imageId, list)
            }
        } else {
            if (isAdded) {
                Toast.makeText(DowApplication.applicationContext(), getString(R.string.no_Internet), Toast.LENGTH_LONG).show()
                swipeRefreshLayout.isRefreshing = false
            }
        }
    }

    private fun checkAndChangeImageFavorite(imageDetail: FavoriteItem) {
        // Only the "shortcut" type acts. Any other type is ignored.
        when (imageDetail.type) {
            "shortcut" -> {
                showListDetails(imageDetail)
            }
        }
    }

    private fun showListDetails(favoriteItemShortCut: FavoriteItem) {
        // Builds a new FavoriteItem from the same five fields and opens it in the explorer.
        val item = FavoriteItem(favoriteItemShortCut.image,
            favoriteItemShortCut.name, favoriteItemShortCut.folderId,
            favoriteItemShortCut.type, favoriteItemShortCut.id)
        activity.navigateToExplorerItemFromFavorite(item)
    }

    private fun openImage(position: Int, items: ArrayList<ImageItem>) {
        activity.navigateToImageView(position, items)
    }

    override fun getViewHolder(viewGroup: ViewGroup): BaseRecyclerAdapter.ItemHolder {
        // Inflates the row layout resource that viewHolder currently reports and wraps it in a
        // FavoriteViewHolder.
        val itemview: View = viewGroup.inflate(viewHolder.viewholderRes, false)
        return FavoriteViewHolder(itemview)
    }

    override fun popupmenu(item: BaseItem, view: View) {
        val popup = PopupMenu(context, view)
        popup.inflate(R.menu.multiselect_menu_favorite)
        // Returns true for delete and rename, so the popup treats them as handled, and false for
        // any other id.
        popup.setOnMenuItemClickListener{ it: MenuItem? ->
            when (it!!.itemId) {
                R.id.delete -> {
                    // Removes the favorite on the server, then reloads on the UI thread. The toast
                    // and clearViewModel run only while the fragment is still added.
                    DowServerCommunicationService.removeFav(this, item) {
                        activity.runOnUiThread{
                            getViewModel().refreshAllFavoriteItems {
                                if (isAdded) {
                                    Toast.makeText(DowApplication.applicationContext(), R.string.success_remove, Toast.LENGTH_SHORT).show()
                                    activity.clearViewModel()
                                }
                            }
                        }
                    }
                    true
                }

                R.id.rename -> {
                    // The rename dialog's callback gets a message string, which is shown in a
                    // failure dialog. Closing that dialog calls clearViewModel.
                    MessageBox.showDialogRename(this, item) { message ->
                        activity.runOnUiThread {
                            MessageBox.showDialogMessage(favoritesFragment, getString(R.string.failed),
                                message) {
                                activity.clearViewModel()
                            }
                        }
                    }
                    true
                }
                else -> false
            }
        }
        // Force the popup to show the menu icons
        try {
            // Reads the popup's private mPopup field by reflection and calls
            // setForceShowIcon(true) on it.
            val fields = popup.javaClass.getDeclaredField("mPopup")
            fields.isAccessible = true
            val menuPopupHelper = fields.get(popup)
            val classPopupHelper = menuPopupHelper.javaClass
            val setForeIcon = classPopupHelper.getDeclaredMethod(
                "setForceShowIcon",
                Boolean::class.java
            )
            setForeIcon.invoke(menuPopupHelper, true)
        } catch (ignored: Exception) {
        } finally {
            // Any reflection exception is swallowed, so the popup still opens, just without icons.
            popup.show()
        }
    }

    override fun onPause() {
        super.onPause()
        wasFragmentPaused = true
    }

    override fun onResume() {
        super.onResume()
        // Skips the first resume after creation, which the initial load in onActivityCreated
        // already covers.
        if (wasFragmentPaused) {
            wasFragmentPaused = false
            getViewModel().refreshAllFavoriteItems {
                activity.runOnUiThread{
                    loadFavoriteData()
                }
            }
        }
    }

    /**
     * Redraws the list from the view model. It does nothing if the fragment is detached and runs
     * on the UI thread. It sets the items only when an adapter exists and uses an empty list if
     * the value is null. The recycler view is shown first, and the empty-favorites message
     * replaces it when there are no items.
     */
    internal fun loadFavoriteData() {
        if (isAdded) {
            requireActivity().runOnUiThread {
                swipeRefreshLayout.isRefreshing = false
                if (requireView().findViewById<ConstraintLayout>(R.id.empty_explorer) != null) {
                    val explorerItems = (favoriteViewModel.getFavoriteItems().value as List<BaseItem>?) ?: arrayListOf()
                    if (recyclerview.adapter != null) {
                        val adapter = recyclerview.adapter
                        (adapter as BaseRecyclerAdapterStandard).setItems(explorerItems)
                    }
                    requireView().findViewById<ConstraintLayout>(R.id.empty_explorer).visibility = View.INVISIBLE
                    requireView().findViewById<RecyclerView>(R.id.explorerRecyclerView).visibility = View.VISIBLE
                    swipeRefreshLayout.isRefreshing = false
                    if (explorerItems.isNullOrEmpty()) {
                        emptyContent(getString(R.string.emptyFavorites))
                    }
                }
            }
        }
    }
}
