/*
 * Shows the files of a sync folder grouped under creation-date headers, with a button that starts
 * or cancels a sync and toolbar actions for sorting, filtering, search, upload and settings. setId
 * picks the folder, and the ExplorerViewModel loads it. Each change to the view model's list calls
 * loadExplorerData, which hands the items to a runnable on a new thread. filter inserts the header
 * items, and setRecycler applies the result on the UI thread. folderId and the view model's
 * position, navigated and reversed values are the state shared by these steps. setId must run
 * before any load, because an empty folderId routes every path to empty().
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.cloudSyncFolder

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isInvisible
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.VolleyError
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.inflate
import de.pririrel.driveonweb.main.adapters.BaseRecyclerAdapter
import de.pririrel.driveonweb.main.adapters.BaseRecyclerAdapterCloudSyncGrouped
import de.pririrel.driveonweb.main.adapters.viewHolder.ItemViewHolder
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.BaseViewModel
import de.pririrel.driveonweb.main.models.DefaultItem
import de.pririrel.driveonweb.main.models.cloudSettings.CloudSyncGroupedItem
import de.pririrel.driveonweb.main.models.explorer.ExplorerFileItem
import de.pririrel.driveonweb.main.models.explorer.ExplorerItem
import de.pririrel.driveonweb.main.models.explorer.ExplorerViewModel
import de.pririrel.driveonweb.main.models.imagePreview.ImageItem
import de.pririrel.driveonweb.main.views.activities.MainActivity
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.BaseMainFragment
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.database.DatabaseManager
import de.pririrel.driveonweb.services.database.SharedPreferencesService
import de.pririrel.driveonweb.services.dow.operation_services.HttpRequest
import de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService.LastOpenedService
import de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService.SearchService
import de.pririrel.driveonweb.services.dow.operation_services.roleService.RoleService
import de.pririrel.driveonweb.services.helper.Arrays
import de.pririrel.driveonweb.services.helper.Helper
import de.pririrel.driveonweb.services.helper.MessageBox
import de.pririrel.driveonweb.utils.CLOUDSYNC_CANCELED
import java.lang.reflect.Field
import org.json.JSONObject
import org.jetbrains.anko.runOnUiThread

/**
 * Most listeners and loaders are separate helper objects that receive this fragment; the factory
 * methods near the end build a new one on each call.
 */
class CloudSyncFolder() : BaseMainFragment(), BaseRecyclerAdapter.RecyclerAdapterFragment, BaseViewModel.BaseViewModelCallbackWithFailed ,MainActivity.UserInterface {

    /**
     * An empty value, and also "0" in setRecycler and empty(), means no folder is shown. It is
     * written by setId and failed.
     */
    private var folderId: String = ""
    /**
     * onPause sets it to true; nothing in this class sets it back.
     */
    var wasFragmentPaused: Boolean = false
    /**
     * These menu items stay null until onCreateOptionsMenu looks them up, and a settings-only menu
     * leaves most of them null. Every use goes through ?., so calls made before that do nothing.
     */
    private var takePhoto: MenuItem? = null
    private var takeVideo: MenuItem? = null
    private var uploadFromGallery: MenuItem? = null
    private var localFiles: MenuItem? = null
    private var createFolder: MenuItem? = null
    private var searchItem: MenuItem? = null
    private var sortItem: MenuItem? = null
    private var filter: MenuItem? = null
    private var add: MenuItem? = null
    private var settings: MenuItem? = null
    private var name = ""
    private lateinit var explorerViewModel: ExplorerViewModel
    /**
     * search() replaces it with the view model's own list.
     */
    private var currentItems: ArrayList<BaseItem> = ArrayList()
    /**
     * onCreateOptionsMenu resets it to an empty list; methods below use local variables of the
     * same name instead.
     */
    private var displayItems: ArrayList<BaseItem>? = null
    /**
     * True while a sync runs, so a tap on the sync button cancels rather than starts; written by
     * the button handler and animateButton.
     */
    var cancelSync = false
    private var mActionMode: ActionMode? = null
    /**
     * Set to folderId on a long click; getParentId does not read it.
     */
    private var parentId = ""
    /**
     * Assigned in onCreateView; any use before that throws because it is lateinit.
     */
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * Returns the folder currently shown, not the parentId field.
     */
    fun getParentId(): String {
        return folderId
    }

    /**
     * setHasOptionsMenu(true) is what makes the framework call onCreateOptionsMenu for this
     * fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
    }


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // rootView must be set here, because onActivityCreated and the UI-thread blocks read views
        // through it.
        val root = inflater.inflate(R.layout.cloudsync_layout, container, false)
        rootView = root
        recyclerview = rootView.findViewById(R.id.explorerRecyclerView)
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout)

        // The callback can hand back a different RecyclerView, which replaces the field, so later
        // code reads recyclerview each time and never keeps its own copy.
        this.viewHolder.changeView(
                this,
                this,
                R.layout.view_holder_cloudsync_group,
                R.layout.view_holder_kachel_cloudsync,
                recyclerview,
                1
        ) {
            recyclerview = it
        }
        return rootView
    }

    /**
     * Order matters here: the view model is created before its list is observed, and the database
     * manager exists before setId reads sync folders. setId then runs before the empty check that
     * depends on folderId.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val actionBar: ActionBar? = activity.supportActionBar
        val actionButton: FloatingActionButton? = view!!.findViewById(R.id.syncNow)
        // The sync button is shown only when photo or video sync is switched on in the shared
        // preferences.
        actionButton?.visibility =
                if (SharedPreferencesService.getVideoSync() || SharedPreferencesService.getPhotoSync()) View.VISIBLE else View.GONE

        actionButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Guards requireContext and getString, which throw once the fragment is detached.
                if (this@CloudSyncFolder.isAdded) {
                    // During a sync, a tap adds CLOUDSYNC_CANCELED to
                    // HttpRequest.canceledRequestSet, resets the icon and clears the flag.
                    // Otherwise it starts the observer service with true.
                    if (cancelSync) {
                        Toast.makeText(requireContext(), getString(R.string.notification_cloudsync_content2), Toast.LENGTH_LONG).show()
                        HttpRequest.canceledRequestSet.add(CLOUDSYNC_CANCELED)
                        animateButton(false)
                        cancelSync = false
                    }else{
                        Toast.makeText(
                                DowApplication.applicationContext(),
                                R.string.notification_cloudsync_content,
                                Toast.LENGTH_LONG
                        ).show()
                        activity.startObserverService(true)
                    }
                }
            }
        })
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeAsUpIndicator(R.drawable.ic_menu)
        viewHolder.selectTab(rootView)
        val tabLayout = rootView.findViewById<TabLayout>(R.id.listviewTabLayout)
        tabLayout.visibility = View.GONE

        // ViewModelProvider calls create only when no model exists yet for this fragment; the cast
        // to T is unchecked.
        explorerViewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @SuppressWarnings("UNCHECKED_CAST")
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                val explorerViewModelTemp =
                        ExplorerViewModel(activity.application, this@CloudSyncFolder)
                return explorerViewModelTemp as T
            }
        }).get(ExplorerViewModel::class.java)
        // A view model kept across a recreation reports to this fragment, not the old one.
        explorerViewModel.callback = this

        // Only when online is the spinner started and the list observed; each emission rebuilds
        // the whole display through loadExplorerData. Offline, no observer is added in this call.
        if (activity.isNetworkAvailable()) {
            val swipeRefreshLayout: SwipeRefreshLayout =
                    rootView.findViewById(R.id.swipe_refresh_layout)
            swipeRefreshLayout.isRefreshing = true

            explorerViewModel.getExplorerItems().observe(viewLifecycleOwner, object : Observer<List<BaseItem?>> {
                override fun onChanged(list: List<BaseItem?>) {
                    loadExplorerData()
                }
            })
        } else if (this@CloudSyncFolder.isAdded) {
            Toast.makeText(
                    DowApplication.applicationContext(), getString(R.string.no_Internet), Toast.LENGTH_LONG
            ).show()
            swipeRefreshLayout.isRefreshing = false
        }

        name = getString(R.string.cloud_sync_name)

        // setId calls getAllSyncFolders on databaseManager!!, so the manager has to exist first.
        if (DatabaseManager.databaseManager == null) {
            activity.initDatabaseManager()
        }
        setId()

        // empty() acts only when folderId is empty or "0". Offline with folder "abc", the call
        // changes nothing and the previous content stays.
        if (folderId.isEmpty() || activity.isNetworkAvailable() == false) {
            empty()
        }

        activity.changeTopTitle(name)

        // Pull-to-refresh runs the same reload as refresh().
        swipeRefreshLayout.setOnRefreshListener {
            this.refresh()
        }

        activity.updateUserInterface(this)
    }

    /**
     * Runs again on every onResume, so folderId is recomputed from the arguments and any value
     * left by failed() is replaced. getAllSyncFolders()!! throws if the manager returns null. With
     * no folders, it shows a toast and sets folderId to "".
     */
    private fun setId() {
        folderId = if (DatabaseManager.databaseManager!!.getAllSyncFolders()!!.size < 1) {
            Toast.makeText(requireContext(), "No Syncfolders existing", Toast.LENGTH_LONG).show()
            ""
        } else {
            // The folder passed by the navigation (a sub-folder of the sync folder); else the first
            // entry in the map's iteration order when several sync folders exist.
            arguments?.getString("id")?.takeIf { it.isNotEmpty() }
                ?: DatabaseManager.databaseManager?.getAllSyncFolders()?.values?.first()?.syncFolderId ?: ""
        }
    }

    /**
     * Online with a folder, it starts the spinner and asks the view model to reload folderId;
     * setRecycler or empty() clears the spinner later. Online without a folder, it shows the empty
     * state.
     */
    fun refresh() {
        if (activity.isNetworkAvailable()) {
            if (folderId.isNotEmpty()) {
                var recyclerView: RecyclerView =
                        requireView().findViewById(R.id.explorerRecyclerView)
                recyclerView.visibility = View.VISIBLE
                swipeRefreshLayout.isRefreshing = true
                explorerViewModel.onResumeLoadAllExplorerItems(folderId)
            } else {
                empty()
            }
        } else if (this@CloudSyncFolder.isAdded) {
            swipeRefreshLayout.isRefreshing = false
            Toast.makeText(
                    DowApplication.applicationContext(), getString(R.string.no_Internet), Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * The folder and title are saved under the keys "id" and "name".
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("id", folderId)
        outState.putString("name", name)
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        super.onPause()
        wasFragmentPaused = true

    }



    /**
     * Re-reads the folder. When returning from a screen opened here (navigated) with a list
     * already cached, it shows that list at once and then reloads. With no folder, it passes an
     * empty list to setRecycler, which in turn calls empty().
     */
    override fun onResume() {
        super.onResume()
        setId()
        if (folderId.isEmpty()) {
            setRecycler(ArrayList(), 0, 0)
        } else {
            if (explorerViewModel.navigated) {
                if (explorerViewModel.getExplorerItems().value != null && explorerViewModel.getExplorerItems().value!!.isNotEmpty()) {
                    loadExplorerData()
                }
            }

            explorerViewModel.onResumeLoadAllExplorerItems(folderId)
        }
        // The activity keeps a reference to this fragment, passed on each resume.
        activity.saveToBaseActivity(this)
    }

    /**
     * Folders and files get different menus. Each menu's options come from RoleService, whose JSON
     * answer goes to a callback that holds the popup. Only the folder branch sets a click listener
     * here; the file callback receives the item instead.
     */
    override fun popupmenu(item: BaseItem, view: View) {
        val popup = PopupMenu(DowApplication.applicationContext(), view)

        if (item.type.equals("folder")) {
            popup.inflate(R.menu.multiselect_menu_folder)
            // These five actions start disabled; the popup is passed to the folder options
            // callback built below.
            popup.menu.findItem(R.id.rename).isEnabled = false
            popup.menu.findItem(R.id.delete).isEnabled = false
            popup.menu.findItem(R.id.move).isEnabled = false
            popup.menu.findItem(R.id.publish).isEnabled = false
            popup.menu.findItem(R.id.share).isEnabled = false
            RoleService.getOptionsFolder(item.id, this.popupmenuFolderOptions(popup))
            popup.setOnMenuItemClickListener(this.popupmenuFolderClick(item))
            // Both branches record the item's type on the activity.
            activity.type = item.type
        } else {
            popup.inflate(R.menu.multiselect_menu_file)
            RoleService.getOptionsFile(item.id, this.popupmenuFileOptions(popup, item))
            activity.type = item.type
        }
        // Force the popup to show its icons via reflection
        try {
            // Reads the private "mPopup" field and calls setForceShowIcon(true) on it. Any failure
            // is swallowed, and finally still shows the popup.
            val fields: Field = popup.javaClass.getDeclaredField("mPopup")
            fields.isAccessible = true
            val mPopup = fields.get(popup)
            mPopup.javaClass
                    .getDeclaredMethod("setForceShowIcon", Boolean::class.java).invoke(mPopup, true)
        } catch (e: Exception) {
        } finally {
            popup.show()
        }
    }

    /**
     * Online, it records the item as last opened, ends any action mode and finds the item's
     * adapter index (-1 if absent) so that index can be restored later. Images open the image
     * viewer; other explorer items go through checkTypeofItem, then showListDetails.
     */
    override fun listItemClicked(item: BaseItem) {
        val networkAvailable = activity.isNetworkAvailable()
        if (networkAvailable) {
            LastOpenedService.addLastOpened(item)
            mActionMode?.finish()
            val itemPosition =
                    (this.recyclerview.adapter as BaseRecyclerAdapterCloudSyncGrouped).item.indexOf(
                            item
                    )
            if (item is ImageItem) {
                // This is the view model's list itself, so adding to it changes the view model.
                val items = explorerViewModel.imageList
                // Example: the image list is empty, so it becomes [item] and the position found is
                // 0.
                if (items.isEmpty()) items.add(item)
                // Matched by id rather than by identity; -1 if a non-empty list lacks this id.
                val position = items.indexOfFirst { it.id == item.id }
                openImage(position, items, itemPosition)
            } else if (item is ExplorerItem) checkTypeofItem(
                    item
            ) { showListDetails(it, itemPosition) }
        } else if (this@CloudSyncFolder.isAdded) {
            swipeRefreshLayout.isRefreshing = false
            Toast.makeText(
                    DowApplication.applicationContext(), getString(R.string.no_Internet), Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Expects an ExplorerItem, because the cast fails for other item types. Only non-system
     * folders save their position and open multi-select for folderId; system folders show a toast.
     */
    override fun listItemLongClick(item: BaseItem) {
        if ((item as ExplorerItem).isSystemFolder == false) {
            parentId = folderId
            val position =
                    (this.recyclerview.adapter as BaseRecyclerAdapterCloudSyncGrouped).item.indexOf(
                            item
                    )
            onResumeShowOldAndLoad(position)
            activity.cloudSyncNavigateToMultiSelect(folderId, item)
        } else if (this@CloudSyncFolder.isAdded) {
            Toast.makeText(
                    DowApplication.applicationContext(),
                    DowApplication.applicationContext().getString(R.string.systemfolder),
                    Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Every holder uses the tile layout for cloud sync.
     */
    override fun getViewHolder(parent: ViewGroup): BaseRecyclerAdapter.ItemHolder {
        return ItemViewHolder(parent.inflate(R.layout.view_holder_kachel_cloudsync, false))
    }

    /**
     * The settings-only menu is used only when the database reports zero sync folders. A null
     * manager or null map makes the comparison false, so the full menu is used.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if(DatabaseManager.databaseManager?.getAllSyncFolders()?.isEmpty() == true){
            inflater.inflate(R.menu.search_menu_cloudsync_only_settings, menu)
        }else{
            inflater.inflate(R.menu.search_menu_cloudsync, menu)
        }
        super.onCreateOptionsMenu(menu, inflater)
        displayItems = ArrayList()
        // Hier alle Menübuttons definieren...

        takePhoto = menu.findItem(R.id.take_photo)
        takeVideo = menu.findItem(R.id.take_video)
        uploadFromGallery = menu.findItem(R.id.upload_from_gallery)
        localFiles = menu.findItem(R.id.upload_lokal_file)
        createFolder = menu.findItem(R.id.create_new_folder)
        searchItem = menu.findItem(R.id.menu_search)
        sortItem = menu.findItem(R.id.menu_sort)
        filter = menu.findItem(R.id.menu_filter)
        settings = menu.findItem(R.id.menu_settings)
        add = menu.findItem(R.id.menu_add)

        // Add, sort, filter and search start hidden and stay so until a later call passes true.
        toolbarItemsVisibilityChangeOnUIThread(false)

        settings?.setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {

            @SuppressWarnings("UnusedParameter")
            public override fun onMenuItemClick(it: MenuItem): Boolean {
                val bundle = Bundle()
                // Stores position 0 and marks navigated before opening settings, so the next
                // onResume shows the cached list and jumps to the top.
                onResumeShowOldAndLoad(0)
                activity.navigateToFragment(R.id.listViewCloudSyncSettingsFragment, bundle)
                return true
            }
        })
        filter?.setOnMenuItemClickListener(filterClickListener())

        // Works only when the adapter holds items. It flips reversed and reverses the view model's
        // list, then regroups that list with filter and stores it back. The grouped list goes to
        // the adapter, and the title shows sort_asc when reversed, else sort_dsc.
        sortItem?.setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
            @SuppressWarnings("unchecked")
            public override fun onMenuItemClick(it: MenuItem?): Boolean {
                recyclerview.visibility = View.VISIBLE
                if ((this@CloudSyncFolder.recyclerview.adapter as BaseRecyclerAdapterCloudSyncGrouped).item.isNotEmpty()) {
                    explorerViewModel.reversed = !explorerViewModel.reversed

                    // Expects the view model's value to be a non-null ArrayList; otherwise the
                    // cast fails.
                    val items1 = explorerViewModel.getExplorerItems().value as ArrayList<BaseItem>

                    var sortedItems = Arrays.sortArrayReversed(items1)

                    val displayItems: ArrayList<DefaultItem> = ArrayList<DefaultItem>()
                    val images: ArrayList<ImageItem> = ArrayList<ImageItem>()
                    val videos: ArrayList<BaseItem> = ArrayList<BaseItem>()
                    filter(sortedItems, displayItems, images, videos)

                    explorerViewModel.setExplorerItems(sortedItems)
                    (this@CloudSyncFolder.recyclerview.adapter as BaseRecyclerAdapterCloudSyncGrouped).setItemList(
                            displayItems)
                    (this@CloudSyncFolder.recyclerview.adapter as BaseRecyclerAdapterCloudSyncGrouped).notifyDataSetChanged()
                    if (explorerViewModel.reversed) sortItem?.title =
                            getString(R.string.sort_asc) else sortItem?.title =
                            getString(R.string.sort_dsc)
                }
                return true
            }
        })

        // The camera, gallery and local-file items all call askPermission with their own request
        // code, a permission and this fragment.
        takePhoto?.setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                activity.askPermission(
                        562,
                        Manifest.permission.CAMERA,
                        this@CloudSyncFolder
                )
                return true
            }


        })

        takeVideo?.setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                activity.askPermission(
                        786,
                        Manifest.permission.CAMERA,
                        this@CloudSyncFolder
                )
                return true
            }
        })

        uploadFromGallery?.setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                activity.askPermission(
                        325,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        this@CloudSyncFolder
                )
                return true
            }
        })

        localFiles?.setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                activity.askPermission(
                        1001,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        this@CloudSyncFolder
                )
                return true
            }
        })

        createFolder?.setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                // Opens the create-folder dialog for the folder now shown.
                MessageBox.showCreateFolder(this@CloudSyncFolder, folderId)
                return true
            }
        })

        searchItem?.setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                // A tap only re-binds currentItems through search(); the query itself goes through
                // the SearchView listener below.
                search()
                return true
            }
        })

        searchItem?.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem?): Boolean {
                return true
            }

            // Closing the search reloads the folder through refresh(), which replaces what the
            // search showed.
            override fun onMenuItemActionCollapse(item: MenuItem?): Boolean {
                refresh()
                return true
            }
        })

        // Only the hint and the query listener are set here; SearchQueryListener receives both
        // this fragment and the view.
        val searchView: SearchView? = searchItem?.getActionView() as SearchView?

        searchView?.queryHint = resources.getString(R.string.min_3_char)

        searchView?.setOnQueryTextListener(queryTextListener(searchView))
    }

    /**
     * Does nothing unless the empty-state layout exists in the view. It switches that layout off
     * and the list on, on the UI thread, then runs LoadSearchRunnable on a new thread. The lock
     * covers only starting the thread, not the runnable's work.
     */
    @Synchronized
    private fun loadSearchView(items: ArrayList<BaseItem>) {
        if (view!!.findViewById<ConstraintLayout>(R.id.empty_explorer) != null) {

            requireActivity().runOnUiThread {
                val emptyText: ConstraintLayout = rootView.findViewById(R.id.empty_explorer)
                emptyText.visibility = View.INVISIBLE

                val recyclerView: RecyclerView =
                        rootView.findViewById(R.id.explorerRecyclerView)
                recyclerView.visibility = View.VISIBLE
            }

            // New lists on each call mean two loads running at once never write into the same
            // lists.
            val displayItems: ArrayList<DefaultItem> = ArrayList<DefaultItem>()
            val images: ArrayList<ImageItem> = ArrayList<ImageItem>()
            val videos: ArrayList<BaseItem> = ArrayList<BaseItem>()

            Thread(searchViewLoader(items, displayItems, images, videos)).start()
        }
    }

    /**
     * Throws if the view model has no list yet, because of value!!. Example: currentItems is the
     * first empty list A and the view model holds B, so A is cleared and the field then points at
     * B.
     */
    @Synchronized
    fun search() {
        val items = this.explorerViewModel.getExplorerItems().value!!
        if (this.currentItems !== items) this.currentItems.clear()
        // currentItems now refers to the view model's own list. Before that, a different list it
        // held until now is emptied.
        this.currentItems = items as ArrayList<BaseItem>
    }

    /**
     * With an empty folderId nothing is loaded, and this method does not clear the spinner it just
     * started.
     */
    @Synchronized
    fun loadView() {
        swipeRefreshLayout.isRefreshing = true
        if (folderId.length > 0) {
            loadExplorerData()
        }
    }

    /**
     * Returns true as soon as the poll is started; the outcome arrives later through
     * PollJobCallback.
     */
    fun pollJob(resultUrl: String, token: String): Boolean {
        SearchService.pollJob(resultUrl, token, pollJobCallback())
        return true
    }

    /**
     * The view toggles run only while the fragment is added. The loading itself runs in all cases
     * on a snapshot of the view model's current value, which may be null, and each call starts its
     * own thread.
     */
    @Synchronized
    fun loadExplorerData() {
        if (this@CloudSyncFolder.isAdded) {
            requireActivity().runOnUiThread {
                val emptyText = rootView.findViewById<ConstraintLayout>(R.id.empty_explorer)
                emptyText.isInvisible = true

                val recyclerView = rootView.findViewById<RecyclerView>(R.id.explorerRecyclerView)
                recyclerView.visibility = View.VISIBLE
            }
        }

        val items = explorerViewModel.getExplorerItems().value

        val displayItems: ArrayList<DefaultItem> = ArrayList<DefaultItem>()
        val images: ArrayList<ImageItem> = ArrayList<ImageItem>()
        val videos: ArrayList<BaseItem> = ArrayList<BaseItem>()

        Thread(explorerDataLoader(items, displayItems, images, videos)).start()
    }

    /**
     * Can be called from any thread; does nothing once the fragment is detached.
     */
    fun toolbarItemsVisibilityChangeOnUIThread(visible: Boolean) {
        if (this@CloudSyncFolder.isAdded) {
            requireActivity().runOnUiThread {
                toolbarItemsVisibilityChange(visible)
            }
        }
    }

    /**
     * Touches only add, sort, filter and search; settings and the upload items keep their state.
     * It must run on the UI thread, as empty() assumes.
     */
    private fun toolbarItemsVisibilityChange(visible: Boolean) {

        add?.isVisible = visible
        sortItem?.isVisible = visible
        filter?.isVisible = visible
        searchItem?.isVisible = visible

    }

    /**
     * Posts to the UI thread, so callers may be on background threads. With no folder it shows the
     * empty state and still hands the list to the adapter. With an empty list it shows the
     * empty-folder text. Otherwise it shows the items, reports the image and video counts and
     * scrolls to the stored position; the spinner is cleared in every case.
     */
    @Synchronized
    fun setRecycler(displayItems: ArrayList<DefaultItem>, images: Int, videos: Int) {
        DowApplication.applicationContext().runOnUiThread {
            activity.changeTopTitle(name)
            if (folderId.isEmpty() || folderId == "0") {
                empty()

                if (recyclerview.adapter != null) {
                    (recyclerview.adapter as BaseRecyclerAdapterCloudSyncGrouped).setItemList(displayItems)
                }
            } else {
                if (displayItems.isEmpty()) {
                    emptyContent(this.getString(R.string.emptyFolder_content))
                } else {
                    if (recyclerview.adapter != null) {
                        (recyclerview.adapter as BaseRecyclerAdapterCloudSyncGrouped)
                                .setItemList(displayItems)
                    }

                    infoCloudSync(images, videos)
                    viewHolder.jumpToPosition(explorerViewModel.position)
                }
            }
            swipeRefreshLayout.isRefreshing = false
        }
    }

    /**
     * Keeps only BaseItems of type "file" and treats each one as an ExplorerItem. A non-numeric
     * createdDate fails in toLong. Items are not sorted here, so dates D1, D1, D2 give [H(D1), f1,
     * f2, H(D2), f3], but D1, D2, D1 give three headers. A first file with an empty date matches
     * the starting "" and gets no header.
     */
    @Synchronized
    fun filter(items: List<DefaultItem>, newList: ArrayList<DefaultItem>, images: ArrayList<ImageItem>, videos: ArrayList<BaseItem>) {
        var createdDate = ""
        for (i in items) {
            if (i is BaseItem) {
                if (i.type == "file") {
                    // A file with an empty createdDate stays under the current header.
                    val date = if ((i as ExplorerItem).createdDate.isEmpty()) createdDate
                               else Helper.convertLongToTime((i.createdDate.toLong()))
                    // Each header is built with an empty list of its own; the files are added to
                    // newList after it, not into that list.
                    if (createdDate != date) {
                        createdDate = date
                        val list = ArrayList<BaseItem>()
                        newList.add(CloudSyncGroupedItem(createdDate, list))
                    }
                    // Removing before adding moves a repeated item to the end, so each appears
                    // once; the same holds for images and videos.
                    newList.remove(i)
                    newList.add(i)
                    // only images for image preview
                    if (i is ImageItem) {
                        images.remove(i)
                        images.add(i)
                    } else if ((i is ExplorerFileItem) && i.mimeType.contains(
                                    "video",
                                    ignoreCase = false
                            )
                    ) {
                        videos.remove(i)
                        videos.add(i)
                    }
                }
            }
        }
    }

    /**
     * Runs on the caller's thread and needs a view (view!!). It regroups the given items into new
     * lists and passes the image and video counts to setRecycler.
     */
    fun loadFiltered(displayItems: ArrayList<DefaultItem>) {
        if (view!!.findViewById<ConstraintLayout>(R.id.empty_explorer) != null) {
            val emptyText = view!!.findViewById<ConstraintLayout>(R.id.empty_explorer)
            emptyText.isInvisible = true

            val recyclerView = view!!.findViewById<RecyclerView>(R.id.explorerRecyclerView)
            recyclerView.visibility = View.VISIBLE

            val newList: ArrayList<DefaultItem> = arrayListOf()
            val images: ArrayList<ImageItem> = arrayListOf()
            val videos: ArrayList<BaseItem> = arrayListOf()

            // filter walks a copy, so the caller's list can change without affecting this pass.
            val items = displayItems.toList()

            filter(items, newList, images, videos)

            setRecycler(newList, images.size, videos.size)
        }
    }

    /**
     * Acts only when no folder is set. It hides the sync button, stops the spinner, asks the user
     * to choose a folder and hides the toolbar actions. It calls the non-posting visibility
     * method, so it has to run on the UI thread.
     */
    private fun empty() {
        if (folderId.isEmpty() || folderId == "0") {
            val actionButton: FloatingActionButton? = view!!.findViewById(R.id.syncNow)
            actionButton?.visibility = View.GONE
            swipeRefreshLayout.isRefreshing = false
            emptyContent(this.getString(R.string.choose_cloudfolder))
            toolbarItemsVisibilityChange(false)
        }
    }

    /**
     * Saves the position before leaving, so onResume can restore the list.
     */
    private fun showListDetails(item: ExplorerItem, position: Int) {
        onResumeShowOldAndLoad(position)
        activity.navigateToCloudSyncItem(item)
    }

    /**
     * A position of -1 (item not found by indexOf) keeps the earlier position. navigated tells
     * onResume to show the cached list before reloading.
     */
    private fun onResumeShowOldAndLoad(position: Int) {
        if (position > -1) {
            explorerViewModel.position = position
        }
        explorerViewModel.navigated = true
    }

    /**
     * The viewer gets the index within the image list, while the saved position is the index
     * within the whole adapter list.
     */
    private fun openImage(position: Int, items: ArrayList<ImageItem>, allItemsPosition: Int) {
        onResumeShowOldAndLoad(allItemsPosition)
        activity.cloudSyncNavigateToImageView(position, items)
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        // Only these two request codes are asked again, using the first permission of the request,
        // and only when it was granted. All other results are ignored here.
        if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return
        }
        if (requestCode == 2202) {
            activity.askPermission(requestCode, permissions[0], this)
        } else if (requestCode == 1001) {
            activity.askPermission(requestCode, permissions[0], this)
        }
    }

    /**
     * Throws if called before onActivityCreated, because the field is lateinit.
     */
    override fun getViewModel(): ExplorerViewModel {
        return explorerViewModel
    }

    /** The folder shown, for the helpers of this screen. */
    internal val id_2: String get() = folderId

    /**
     * Each factory builds a new helper bound to this fragment, so every load, listener or callback
     * gets its own instance.
     */
    private fun listLoader(data: MutableLiveData<List<BaseItem>>): Runnable = ListRunnable(this, data)

    private fun explorerDataLoader(items: List<BaseItem>?, displayItems: ArrayList<DefaultItem>, images: ArrayList<ImageItem>, videos: ArrayList<BaseItem>): Runnable =
        LoadExplorerRunnable(this, items, displayItems, images, videos)

    private fun searchViewLoader(items: ArrayList<BaseItem>, displayItems: ArrayList<DefaultItem>, images: ArrayList<ImageItem>, videos: ArrayList<BaseItem>): Runnable =
        LoadSearchRunnable(this, items, displayItems, images, videos)

    private fun pollJobCallback(): (JSONObject) -> Unit = PollJobCallback(this)

    private fun queryTextListener(searchView: SearchView): SearchView.OnQueryTextListener = SearchQueryListener(this, searchView)

    private fun filterClickListener(): MenuItem.OnMenuItemClickListener = SortMenuListener(this)

    private fun popupmenuFolderOptions(popup: PopupMenu): (JSONObject) -> Unit = PopupMenuJsonCallback(this, popup)

    private fun popupmenuFolderClick(item: BaseItem): PopupMenu.OnMenuItemClickListener = CloudSyncFolderMenuListener(this, item)

    private fun popupmenuFileOptions(popup: PopupMenu, item: BaseItem): (JSONObject) -> Unit = CloudSyncFolderPopupLambda(this, popup, item)

    companion object {
        // Lets the helper classes reach the private view model through a fragment reference.
        fun getExplorerViewModel(f: CloudSyncFolder): ExplorerViewModel = f.explorerViewModel
    }

    /**
     * The folder shown until now is added to the cancelled requests before it is replaced by the
     * failing request's number. Example: folderId "abc" and a failure for 42 give a set with "abc"
     * and folderId "42"; the next onResume runs setId again.
     */
    override fun failed(error: VolleyError, data: MutableLiveData<List<BaseItem>>, folderId: Int) {
        HttpRequest.canceledRequestSet.add(this.folderId)

        this.folderId = folderId.toString()

        // The stored sync folder is kept: a load error (offline, timeout) says nothing about it.
        if (this@CloudSyncFolder.isAdded) {
            this.emptyContent(this.getString(R.string.content_favorite_failed))
            Toast.makeText(
                    requireContext(), getString(R.string.content_favorite_failed), Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * The view model's result is sorted and grouped on a new thread by ListRunnable, not inside
     * the lock.
     */
    @Synchronized
    override fun list(data: MutableLiveData<List<BaseItem>>) {
        Thread(listLoader(data)).start()
    }

    /**
     * Sorts the view model's list by date, then reverses it when reversed is set. It uses the same
     * title rule as the sort menu: reversed gives sort_asc, else sort_dsc. Expects data.value to
     * be a non-null ArrayList.
     */
    fun sortItems(data: MutableLiveData<List<BaseItem>>): ArrayList<BaseItem> {
        var items = Arrays.sortListDate(data.value as ArrayList<BaseItem>)
        if (explorerViewModel.reversed) {
            items = Arrays.sortArrayReversed(items)
            val asc =
                    DowApplication.applicationContext().getString(R.string.sort_asc)
            changeFilterString(asc)
        } else {
            val dsc =
                    DowApplication.applicationContext().getString(R.string.sort_dsc)
            changeFilterString(dsc)
        }
        return items
    }

    /**
     * Safe to call from a background thread, since the title change is posted to the UI thread;
     * skipped once detached.
     */
    private fun changeFilterString(string: String) {
        if (this@CloudSyncFolder.isAdded) {
            requireActivity().runOnUiThread {
                sortItem?.title = string
            }
        }
    }

    override fun actionButtonSetOnClick(it: View?) {
        // The floating button callback from the activity opens the document picker.
        intentPickDocument()
    }

    /**
     * Called with true when a sync starts and with false when it ends or is cancelled. It keeps
     * cancelSync matching the icon shown; once the view is gone only cancelSync is kept.
     */
    @Synchronized
    override fun animateButton(updateView: Boolean) {
        // Flag and icon both change inside the posted block, so a tap handled before it runs still
        // sees the old cancelSync value.
        DowApplication.applicationContext().runOnUiThread {
            if (updateView) {
                cancelSync = updateView
                val button: View? = view?.findViewById(R.id.syncNow)
                (button as ImageView?)?.setImageDrawable(
                        ResourcesCompat.getDrawable(
                                this.resources,
                                R.drawable.ic_baseline_sync_disabled_24,
                                null
                        )
                )
            } else {
                cancelSync = updateView
                val button: View? = view?.findViewById(R.id.syncNow)
                (button as ImageView?)?.setImageDrawable(
                        ResourcesCompat.getDrawable(this.resources, R.drawable.ic_sync_white_24dp, null)
                )
            }
        }
    }
}
