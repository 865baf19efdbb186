/*
 * Shows the user's galleries as a list or grid backed by GalerieViewModel, with pull-to-refresh, a
 * name filter in the search menu, swipe-right deletion and a per-item popup menu whose entries are
 * enabled from server-reported options. Data reaches the screen when the view model is refreshed,
 * either through the LiveData observer or through the list callback, and both paths end in
 * loadGalleryData, which pushes the view model's current value into the adapter and toggles the
 * empty-state view. Search never touches the view model: it filters a snapshot of the adapter
 * items and writes the matches straight into the adapter. The view model is created in
 * onActivityCreated, and the menu listeners, onResume and the callbacks all assume it exists by
 * then.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.galerieFragment

import android.Manifest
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
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.tabs.TabLayout

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.inflate
import de.pririrel.driveonweb.main.adapters.BaseRecyclerAdapter
import de.pririrel.driveonweb.main.adapters.explorerFragmentItems.BaseRecyclerAdapterStandard
import de.pririrel.driveonweb.main.adapters.viewHolder.ItemViewHolder
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.BaseViewModel
import de.pririrel.driveonweb.main.models.galerie.GalerieViewModel
import de.pririrel.driveonweb.main.models.imagePreview.ImageGalleryItem
import de.pririrel.driveonweb.main.views.activities.BaseActivity
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.BaseMainFragment
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.dow.operation_services.DowVolleyService
import de.pririrel.driveonweb.services.dow.operation_services.crudOperation.FolderService
import de.pririrel.driveonweb.services.dow.operation_services.roleService.RoleService
import de.pririrel.driveonweb.services.helper.Arrays
import de.pririrel.driveonweb.services.helper.Helper
import de.pririrel.driveonweb.services.helper.MessageBox

import java.util.Locale

/**
 * Acts as the adapter's host, so the adapter calls popupmenu, listItemClicked, listItemLongClick
 * and getViewHolder. It is also the view model's callback target, which is how list delivers
 * results.
 */
class GalerieFragment: BaseMainFragment(), BaseRecyclerAdapter.RecyclerAdapterFragment, BaseViewModel.BaseViewModelCallback {

    //get view model object
    lateinit var galerieViewModel: GalerieViewModel

    /**
     * Lets lambdas inside listeners and object expressions refer to the fragment where `this`
     * would mean the inner object.
     */
    var galerieFragment = this

    private lateinit var progressDownload: ProgressBar

    /**
     * Set in onPause and consumed in onResume, so every return after a pause triggers exactly one
     * refresh.
     */
    private var wasFragmentPaused = false

    /**
     * The three clicked-item fields are filled from the last item whose popup was opened.
     * clickedItemId is lateinit and may only be read after popupmenu has run once.
     */
    private var clickedItemType: String? = null
    private var clickedItemName: String? = null
    private lateinit var clickedItemId: String

    /**
     * Snapshot of the adapter items, taken when the search icon is clicked. The filter always
     * works on this copy, so while it is still empty any non-empty query finds nothing.
     */
    private var currentItems: MutableList<BaseItem> = mutableListOf()
    /**
     * Re-created in every onCreateOptionsMenu call. The query listener can only fire after that,
     * so it never sees the field uninitialised.
     */
    private lateinit var displayItem: MutableList<BaseItem>

    //Essential functions of android
    //_____________________________________________________________________________________________________________________________________________________
    override fun onCreate(savedInstanceState: Bundle?) {
        // Without this call onCreateOptionsMenu is never invoked, and neither search, sort nor add
        // would be wired up.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // rootView, recyclerview and viewHolder are not declared here; they come from
        // BaseMainFragment.
        rootView = inflater.inflate(R.layout.standard_layout, container, false)
        recyclerview = rootView.findViewById(R.id.explorerRecyclerView)

        // The lambda receives the RecyclerView that changeView hands back and stores it, so later
        // adapter casts use that instance.
        viewHolder.changeView(this, this, recyclerview, null) {
                recyclerview = it
            }

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {

        super.onActivityCreated(savedInstanceState)

        progressDownload = (activity as BaseActivity).findViewById(R.id.progressDownload)

        (activity as BaseActivity).findViewById<ImageView>(R.id.more).visibility = View.GONE
        (activity as BaseActivity).findViewById<ImageView>(R.id.sort).visibility = View.GONE

        // A custom factory is needed because GalerieViewModel takes the application and the
        // fragment. The provider calls create only when no instance is stored for this owner, so
        // after a recreation the constructor's fragment reference points to the old fragment.
        galerieViewModel = ViewModelProvider(this, object: ViewModelProvider.Factory{
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                // activity!! throws if the fragment is not attached when the view model is first
                // built.
                return GalerieViewModel(activity!!.application, this@GalerieFragment) as T
            }
        })[GalerieViewModel::class.java]
        // A view model kept across a recreation reports to this fragment, not the old one.
        galerieViewModel.callback = this

        // Attached after changeView has set recyclerview, so the helper hooks the list that is
        // actually on screen.
        swipeDelete().attachToRecyclerView(recyclerview)

        viewHolder.selectTab(rootView)

        // Switching tabs rebuilds the view through changeView with the tab position, then reloads
        // the items into the new adapter via loadGalleryData.
        rootView.findViewById<TabLayout>(R.id.listviewTabLayout)!!.addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabReselected(p0: TabLayout.Tab?) {
                print("")
            }

            override fun onTabUnselected(p0: TabLayout.Tab?) {
                print("")
            }

            override fun onTabSelected(p0: TabLayout.Tab?) {
                // p0!! throws if the listener is ever called with a null tab.
                viewHolder.changeView(this@GalerieFragment, this@GalerieFragment, recyclerview, p0!!.position) { loadGalleryData() }
            }
        })

        //observe changes live from galerieItems variable
        //_________________________________________________________________________________________________________________________________________________
        if (activity!!.isNetworkAvailable()) {

            // The observer is tied to viewLifecycleOwner, so it is removed with the view; each
            // emission redraws through loadGalleryData. Offline, no observer is registered, and
            // updates reach the screen only through list or a tab change.
            rootView!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = true
            galerieViewModel.getGalerieItems().observe(viewLifecycleOwner, { loadGalleryData() })

        } else {
            Toast.makeText(DowApplication.applicationContext(), getString(R.string.no_Internet), Toast.LENGTH_LONG).show()
            rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
        }

        // Only fetches when the view model holds no value yet, so a view model kept across
        // recreation is not refetched here. This check runs whether or not the network is
        // available.
        if (galerieViewModel.getGalerieItems().value == null) {
            rootView!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = true
            galerieViewModel.refreshAllGallerys()
        }


        (activity as BaseActivity).changeTopTitle(getString(R.string.gallery))

        //Here what will happen if you pull donw the view-----------------------------------
        //----------------------------------------------------------------------------------
        rootView!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener {

            //Check the internet connection, if an update is possible
            if (activity!!.isNetworkAvailable()) {
                //Refresh your data
                galerieViewModel.refreshAllGallerys()

            } else {
                // Offline, no loadGalleryData call follows, so the spinner has to be stopped here.
                // Online, loadGalleryData stops it once the data arrive.
                Toast.makeText(DowApplication.applicationContext(), getString(R.string.no_Internet), Toast.LENGTH_LONG).show()
                rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
            }
        }

        //End of pull down refresh function--------------------------------------------------------------------
    }

    //_____________________________________________________________________________________________________________________________________________________
    override fun popupmenu(baseItem: BaseItem, view: View) {

        // Throws ClassCastException if the adapter ever passes a BaseItem that is not an
        // ImageGalleryItem.
        val item = baseItem as ImageGalleryItem

        clickedItemType = item.type
        clickedItemName = item.name
        clickedItemId = item.folderId


        // The popup is shown in the finally block below without waiting for RoleService. Entry
        // states and the click listener are set only inside the RoleService callback.
        val popup = PopupMenu(context, view)
        popup.inflate(R.menu.multiselect_menu_gallery)

        val folderId = clickedItemId
        RoleService.getOptionsGallery(folderId) {
            var getPut = 0
            var getDelete = 0
            var getPublish = 0
            var getShare = 0

            // Each recognised verb in "options" sets its flag, so order and repeats do not matter.
            // Example: ["GET","PUT"] leaves rename enabled and disables the add, publish and share
            // entries.
            val jsonArray = it.getJSONArray("options")
            for (i in jsonArray.length() - 1 downTo 0) {
                if (jsonArray.getString(i) == "PUT") {
                    getPut = 1
                }
                if (jsonArray.getString(i) == "DELETE") {
                    getDelete = 1
                }
                if (jsonArray.getString(i) == "PUBLISH") {
                    getPublish = 1
                }
                if (jsonArray.getString(i) == "SHARE") {
                    getShare = 1
                }
                if (jsonArray.getString(i) == "PUBLISH") {
                    getPublish = 1
                }
            }
            if (getPut == 0) {
                popup.menu.findItem(R.id.rename).isEnabled = false
            }
            if (getDelete == 0) {
                // The entry with id add is the one that opens the delete dialog in the click
                // handler below.
                popup.menu.findItem(R.id.add).isEnabled = false
            }
            if (getPublish == 0) {
                popup.menu.findItem(R.id.publish).isEnabled = false
            }
            if (getShare == 0) {
                popup.menu.findItem(R.id.share).isEnabled = false
            }

            //ClickListener for the options in popmenu in the gallery
            popup.setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.rename -> {
                        // The lambda receives an error text, shows it on the UI thread and then
                        // calls clearViewModel on the activity once the message is dismissed.
                        MessageBox.showDialogRename(this, baseItem) {
                            activity!!.runOnUiThread {
                                MessageBox.showDialogMessage(galerieFragment, getString(R.string.failed), it) { activity!!.clearViewModel() }
                            }
                        }
                        true
                    }
                    R.id.add -> {

                        // On success the galleries are refetched. The cancel lambda receives
                        // "cancel" when the user backs out, which shows nothing; any other text is
                        // shown as a failure message.
                        MessageBox.showDialogDelete(
                            this,
                            item.folderId,
                            baseItem.name,
                            item.type,
                            cop = {
                                getViewModel().refreshAllGallerys()
                            },
                            cancel = {

                                activity!!.runOnUiThread {

                                    if (it != "cancel") {
                                        MessageBox.showDialogMessage(galerieFragment, getString(R.string.failed), it) { }
                                    }
                                }
                            }
                        )

                        true
                    }
                    R.id.download -> {
                        // The item is handed to the activity first, then write permission is
                        // requested with this fragment passed along with request code 2202.
                        activity!!.setItems(arrayListOf(baseItem))
                        activity!!.askPermission(2202, Manifest.permission.WRITE_EXTERNAL_STORAGE, this)

                        true
                    }
                    R.id.publish -> {

                        Helper.showPublish(this, baseItem)
                        true
                    }
                    R.id.share -> {

                        Helper.showShare(this, baseItem)

                        true
                    }
                    else -> {
                        false
                    }
                }
            }
        }

        //Force the popup menu to show its icons------------------------------
        try {
            // Uses reflection on PopupMenu's private mPopup field to call setForceShowIcon(true).
            // Any exception is swallowed, and the popup is still shown in finally, only without
            // icons.
            val fieldPopup = PopupMenu::class.java.getDeclaredField("mPopup")
            fieldPopup.isAccessible = true
            val menuPopupHelper = fieldPopup.get(popup)
            menuPopupHelper.javaClass.getDeclaredMethod("setForceShowIcon", Boolean::class.java).invoke(menuPopupHelper, true)
        } catch (e: Exception) {

        } finally {
            popup.show()//showing popup menu
        }
        //-------------------------------------------------------------------------
    }

    //_____________________________________________________________________________________________________________________________________________________
    override fun listItemClicked(baseItem: BaseItem) {

        // Opening a gallery needs the network. Offline, only a toast is shown and the spinner is
        // stopped.
        if (activity!!.isNetworkAvailable()) {
            activity!!.navigateToGalleryItem(baseItem as ImageGalleryItem)
        } else {
            Toast.makeText(DowApplication.applicationContext(), getString(R.string.no_Internet), Toast.LENGTH_LONG).show()
            rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
        }

    }

    //_____________________________________________________________________________________________________________________________________________________
    override fun listItemLongClick(baseItem: BaseItem) {

        // Looks up the item's parent folder, then opens multi-select for that folder with the
        // pressed item. Navigation runs on the UI thread because the result arrives in a service
        // callback.
        FolderService.getParentFolder((baseItem as ImageGalleryItem).id, complete = {
            // An error hands over an empty object, then nothing is opened.
            if (it.has("id")) activity!!.runOnUiThread {

                val folderId = it.getString("id")

                activity!!.galleryNavigateToMultiSelect(folderId, baseItem)
            }
        })
    }

    /**
     * Inflates whichever layout viewHolder currently names, so list and grid both use
     * ItemViewHolder.
     */
    override fun getViewHolder(viewGroup: ViewGroup): BaseRecyclerAdapter.ItemHolder {
        val inflatedView = (viewGroup).inflate(viewHolder.viewholderRes, false)
        return ItemViewHolder(inflatedView)
    }


    //Options Menu-----------------------------------------------------------------------------------------
    //________________________________________________________________________________________________________
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

        //set the menu to show
        inflater.inflate(R.menu.search_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
        // Reset here so each new menu starts with an empty result list.
        displayItem = mutableListOf()


        val createFolder = menu.findItem(R.id.create_new_folder)
        val uploadCamera = menu.findItem(R.id.take_photo)
        val uploadVideoCam = menu.findItem(R.id.take_video)
        val uploadGallery = menu.findItem(R.id.upload_from_gallery)
        val uploadFile = menu.findItem(R.id.upload_lokal_file)

        //Choose which item you want to see or hide from the context menu.
        val search : MenuItem? = menu.findItem(R.id.menu_search)
        val add : MenuItem? = menu.findItem(R.id.menu_add)
        val sort : MenuItem? = menu.findItem(R.id.menu_sort)

        // search_menu also carries upload and create entries; this screen hides all five of them.
        createFolder.isVisible = false
        uploadCamera.isVisible = false
        uploadGallery.isVisible = false
        uploadFile.isVisible = false
        uploadVideoCam.isVisible = false

        // Runs the current items through Arrays.sortArrayReversed and stores the result back in
        // the view model. The redraw then comes through the observer when one is registered. The
        // cast throws if the value is not an ArrayList.
        sort?.setOnMenuItemClickListener {
            when {
                galerieViewModel.getGalerieItems().value != null -> {

                    var list = galerieViewModel.getGalerieItems().value

                    list = Arrays.sortArrayReversed(list as ArrayList<BaseItem>)

                    galerieViewModel.setGalerieItems(list)
                }
            }
            true
        }

        add?.setOnMenuItemClickListener {
            // The add entry opens the new-gallery dialog instead of an upload menu.
            createGallery()
            true
        }

        //click listener for search icon
        //------------------------------------
        search?.let {
            //click listener for search icon
            search!!.setOnMenuItemClickListener {
                //save the current list you want to search in
                currentItems = (recyclerview.adapter as BaseRecyclerAdapterStandard).getItems().toMutableList()
                true
            }


        //listener for opening and closing the search
        //----------------------------------------
        search.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            // Expanding and collapsing search both reload the full list from the view model, which
            // drops any filtered result.
            override fun onMenuItemActionExpand(p0: MenuItem): Boolean {
                loadGalleryData()
                return true
            }

            override fun onMenuItemActionCollapse(p0: MenuItem): Boolean {
                loadGalleryData()
                return true
            }
        })

        //view for search icon
        (search.actionView as SearchView)

        // listener for filtering data
        //____________________________
        //----------------------------------------------------------------------------------------------
        .setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Clears the previous result and makes the list visible again before filtering, so an
            // earlier "no results" state never lingers.
            override fun onQueryTextChange(newText: String?): Boolean {

                displayItem.clear()
                rootView.findViewById<RecyclerView>(R.id.explorerRecyclerView).visibility = View.VISIBLE
                rootView.findViewById<ConstraintLayout>(R.id.empty_explorer).visibility = View.INVISIBLE


                //check if query is not empty
                if (newText!!.isNotEmpty()) {

                    var currentStringInList: String

                    //String in the search field
                    val typeInSearchView = newText.lowercase(Locale.getDefault())

                    // Case-insensitive substring match on the name. Example: the query "Urlaub"
                    // becomes "urlaub", matches "Sommer Urlaub" and skips "Berlin".
                    var i = 0
                    while (i < currentItems.size) {

                        //copy the current String to fill later with your search option
                        currentStringInList = currentItems[i].name
                        currentStringInList = currentStringInList.lowercase(Locale.getDefault())

                        //set the search result together
                        if (currentStringInList.contains(typeInSearchView)) {
                            displayItem.add(currentItems[i])
                        }

                        i++
                    }

                    // With no match the adapter still receives the empty list, and emptyContent
                    // shows the no-result text.
                    if (displayItem.isEmpty()) {
                        val search = getString(R.string.no_search_result)
                        emptyContent(search)
                    }
                } else {
                    // An empty query restores the whole snapshot rather than the view model's
                    // list.
                    displayItem.clear()
                    displayItem.addAll(currentItems)
                }

                (recyclerview.adapter as BaseRecyclerAdapterStandard).setItems(displayItem)

                return true
            }

            override fun onQueryTextSubmit(p0: String?): Boolean {
                // Returning false leaves submit handling to the SearchView's default behaviour.
                return false
            }

            })
        }
    }

    //____________________________________________________________________________________________________________________________
    override fun onDestroyView() {
        super.onDestroyView()

        //check the activity in which context the back button was pressed
//------------------------------------------------------------------
        val fm = activity!!.supportFragmentManager
        // Needs at least two back-stack entries; it compares the top entry with the one below it.
        val currentIndex = fm.backStackEntryCount - 1
        if (currentIndex - 1 >= 0) {
            val currentEntrie = activity!!.supportFragmentManager.getBackStackEntryAt(currentIndex)
            val lastEntrie = activity!!.supportFragmentManager.getBackStackEntryAt(currentIndex - 1)
            if (lastEntrie != currentEntrie) {

                //If you left the gallery over the back button cancel your requests
                DowVolleyService.requestQueue.cancelAll("gallery")
                // Both request tags are cancelled on the shared Volley queue, which stops gallery
                // and thumbnail loads still in flight.
                DowVolleyService.requestQueue.cancelAll("thumbnail")
            }
        }
    }

    //_____________________________________________________________________________________________________________________________________________
    override fun onPause() {
        super.onPause()

        // Any pause counts, including backgrounding the app or leaving for another screen.
        wasFragmentPaused = true
    }

    override fun onResume() {
        super.onResume()

        //check if fragment was returned from onPause after app has been closed
        if (wasFragmentPaused) {
            wasFragmentPaused = false
            // Refreshes once after returning from a pause; the flag is cleared first so repeated
            // resumes do not stack requests.
            galerieViewModel.refreshAllGallerys()
        }
        // Registers this fragment with the activity on every resume.
        activity.saveToBaseActivity(this)
    }

    //swipe delete
    //_____________________________________________________________________________________________________________________________________
    private lateinit var deleteIcon : Drawable
    private fun swipeDelete() : ItemTouchHelper {

        val swipeBackground = ColorDrawable(Color.parseColor("#DC143C"))
        // Stored in a field so onChildDraw can read the icon. It is reloaded each time swipeDelete
        // is called.
        deleteIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_delete_white_24dp)!!

        // Only right swipes are configured; drag directions are 0.
        return ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {



            override fun getMovementFlags(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder
            ): Int {
                // A GridLayoutManager gets no swipe flags, so deleting by swipe works only in the
                // list layout.
                return if(recyclerView.layoutManager is GridLayoutManager){
                    makeMovementFlags(0, 0)
                } else {
                    makeMovementFlags(0, ItemTouchHelper.RIGHT)
                }
            }

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // Returning false means rows never move by dragging.
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Reads the swiped item from the adapter's list by adapterPosition and casts it to
                // ImageGalleryItem.
                val item = (recyclerview.adapter as BaseRecyclerAdapterStandard).getItems()[viewHolder.adapterPosition] as ImageGalleryItem
                // Success refetches the galleries. Cancel also refetches, so the swiped-away row
                // is drawn again, while an error text is shown as a failure message.
                MessageBox.showDialogDelete(
                    galerieFragment,
                    item.folderId,
                    item.name,
                    item.type,
                    cop = {
                        activity!!.let {
                            it.runOnUiThread {
                                getViewModel().refreshAllGallerys()
                            }
                        }
                    },
                    cancel = {
                        activity!!.runOnUiThread {

                            if (it == "cancel"){
                                getViewModel().refreshAllGallerys()

                            } else {
                                MessageBox.showDialogMessage(galerieFragment, getString(R.string.failed), it) { }
                            }
                        }
                    }

                )

                // Prints the swiped item to standard output.
                println(item)
            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, getViewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {

                val itemView = getViewHolder.itemView
                // Centres the icon vertically. Example: a 72 px row with a 24 px icon gives a
                // margin of 24, so the icon spans left+24 to left+48 and top+24 to bottom-24.
                val iconMargin = (itemView.height - deleteIcon.intrinsicHeight) / 2

                //swiping to the right side
                if (dX > 0) {
                    // The background runs from the row's left edge to dX, growing with the swipe.
                    swipeBackground.setBounds(itemView.left, itemView.top, dX.toInt(), itemView.bottom)
                    deleteIcon.setBounds(itemView.left + iconMargin, itemView.top + iconMargin, itemView.left + iconMargin + deleteIcon.intrinsicWidth, itemView.bottom - iconMargin)
                }
                swipeBackground.draw(c)
                // The save/restore pair keeps the clip below from affecting other drawing on this
                // canvas.
                c.save()

                if (dX > 0)
                    // The clip confines the icon to the revealed strip, so the icon is cut off
                    // until the swipe passes its right edge.
                    c.clipRect(itemView.left, itemView.top, dX.toInt(), itemView.bottom)

                deleteIcon.draw(c)
                c.restore()

                // super translates the row itself by dX, after the background and icon have been
                // drawn underneath.
                super.onChildDraw(c, recyclerView, getViewHolder, dX, dY, actionState, isCurrentlyActive)

            }

        })
    }


    //Create a new gallery function
    //_____________________________________________________________________________________________________________________________________________
    private fun createGallery() {

        // Builds a dialog with a single-line EditText for the name.
        val builder = android.app.AlertDialog.Builder(context)

        val galleryName = EditText(context)
        galleryName.maxLines = 1

        builder.setTitle(R.string.create_gallery)

        builder.setMessage(R.string.new_gallery_name)

        builder.setView(galleryName)

        closeKeyboard()

        builder.setPositiveButton(android.R.string.yes) { _, _ ->
            if (galleryName.text.toString().isEmpty()) {
                closeKeyboard()
                Toast.makeText(context, R.string.empty_folder_msg, Toast.LENGTH_SHORT).show()
            } else {
                val name = galleryName.text.toString()

                // Both outcomes switch to the UI thread. Success toasts the name and refetches the
                // galleries; failure toasts the returned message.
                FolderService.createGallery(name,
                    complete = {
                        activity!!.runOnUiThread {
                            closeKeyboard()
                            Toast.makeText(context, getString(R.string.success_create, name), Toast.LENGTH_SHORT).show()
                            galerieViewModel.refreshAllGallerys()
                        }
                    },
                    failure = {
                        activity!!.runOnUiThread {
                            closeKeyboard()
                          Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
                        }
                    }
                )
            }
        }

        //negative button
        builder.setNegativeButton(android.R.string.no) { _, _ ->
            closeKeyboard()
            // The cancel toast shows the text of the no button itself.
            Toast.makeText(context, android.R.string.no, Toast.LENGTH_SHORT).show()
        }
        galleryName.requestFocus()
        builder.show()
    }

    /**
     * Returns the concrete GalerieViewModel, so the dialog callbacks can call refreshAllGallerys
     * on it.
     */
    override fun getViewModel(): GalerieViewModel {
        return galerieViewModel
    }

    /**
     * Called from the observer, tab changes, search expand and collapse, and list. It stops the
     * spinner and hands the view model's value, possibly null, to the adapter.
     */
    fun loadGalleryData() {
        rootView!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
        val list = galerieViewModel.getGalerieItems().value
        (recyclerview.adapter as BaseRecyclerAdapterStandard).setItems(list)

        // When the layout has no empty_explorer view, the visibility reset and the empty message
        // are skipped.
        if (rootView.findViewById<ConstraintLayout>(R.id.empty_explorer) != null) {

            rootView.findViewById<ConstraintLayout>(R.id.empty_explorer).visibility = View.INVISIBLE
            rootView.findViewById<RecyclerView>(R.id.explorerRecyclerView).visibility = View.VISIBLE

            rootView!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false

            // Both null and empty lists show the no-galleries text.
            if (list.isNullOrEmpty()) {

                val search = getString(R.string.noGalleries)
                emptyContent(search)

            }
        }
    }

    /**
     * Switches to the UI thread before storing the new LiveData via setGalerieItemsAll and
     * redrawing, because both touch the view model and the views.
     */
    override fun list(list : MutableLiveData<List<BaseItem>>) {
        activity!!.runOnUiThread {
            galerieViewModel.setGalerieItemsAll(list)
            loadGalleryData()

        }
    }
}
