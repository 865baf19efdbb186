package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.VolleyError
import com.google.android.material.tabs.TabLayout

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.inflate
import de.pririrel.driveonweb.main.adapters.BaseRecyclerAdapter
import de.pririrel.driveonweb.main.adapters.explorerFragmentItems.BaseRecyclerAdapterStandard
import de.pririrel.driveonweb.main.adapters.viewHolder.ItemViewHolder
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.BaseViewModel
import de.pririrel.driveonweb.main.models.explorer.ExplorerItem
import de.pririrel.driveonweb.main.models.explorer.ExplorerViewModel
import de.pririrel.driveonweb.main.models.imagePreview.ImageItem
import de.pririrel.driveonweb.main.views.activities.MainActivity
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.BaseMainFragment
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.database.DatabaseManager
import de.pririrel.driveonweb.services.database.SharedPreferencesService
import de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService.LastOpenedService
import de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService.SearchService
import de.pririrel.driveonweb.services.dow.operation_services.roleService.RoleService
import de.pririrel.driveonweb.services.helper.MessageBox

/**
 *  Hauptansicht nach dem Login
 *
 *  zeigt Elemente eines Ordners an
 *
 */
class ExplorerFragment : BaseMainFragment(),
     BaseRecyclerAdapter.RecyclerAdapterFragment,
     BaseViewModel.BaseViewModelCallbackWithFailed,
     MainActivity.UserInterface {

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    var wasFragmentPaused = false

    private var mActionMode: ActionMode? = null
    internal var currentItems = ArrayList<BaseItem>()
    private var folderId = ""
    private var parentId = ""
    private var name = ""
    internal lateinit var explorerViewModel: ExplorerViewModel
    private lateinit var deleteIcon: Drawable
    internal lateinit var displayItems: List<BaseItem>


    /**
     *  Gibt die ID des Ordners zurueck
     *  den der Benutzer in der Ansicht navigiert
     */
    fun getParentId(): String {
        return this.folderId
    }

    /**
     * Setzt menu auf true, true heisst das die Menueleiste angezeigt wird
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must be called so that onCreateOptionsMenu is invoked for this fragment.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
    }

    /**
     * Setzt die RootView auf eine Aktuelle Ansicht und bindet den SwipeRefreshLayout an eine ID
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        //Nur Root-View im Layout neu Inflaten
        //Ermoeglicht auf die Root-View ueberall zuzugreifen
        this.rootView = inflater.inflate(
            R.layout.standard_layout,
            container,
            false
        )

        //Bindet die RecyclerView im Layout an eine ID
        this.recyclerview = this.rootView.findViewById(R.id.explorerRecyclerView)

        this.swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout)

        //Aendert die Ansicht
        this.viewHolder.changeView(
            this,
            this,
            recyclerview,
            null) {
                // changeView may hand back a new RecyclerView. Later code always uses the field,
                // so it must be reassigned here.
                this.recyclerview = it
        }
        return rootView
    }

    /**
     *  Actionbar:
     *  - setzt ein NavigationsIcon (drei Striche)
     *  - setzt das Wischen zum Loeschen auf die RecyclerView
     *  - setzt einen Listener fuer das TabLayout der Listenansicht
     *  - navigiert, fragt die Items eines Ordners ab
     *
     * Falls in der Intent die Id und ein Name sind, dann werden Items von einem direkten Ordner geladen
     *
     */

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val actionBar = activity.supportActionBar

        if (actionBar != null) {
            // Menue-Icon als Home-Button
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu)
        }

        // The swipe helper is attached to the RecyclerView current at this point.
        swipeDelete().attachToRecyclerView(recyclerview)
        this.viewHolder.selectTab(rootView)

        // Listener um in der Listenansicht zwischen den Ansichten zu wechseln
        val tabs = this.rootView.findViewById<TabLayout>(R.id.listviewTabLayout)
        // Switching tabs rebuilds the list view with the chosen layout, and then the items held
        // by the view model are pushed into the new adapter.
        tabs.addOnTabSelectedListener(TabSelectedListener(this))

        // zum zwischen speichern der ItemList
        this.explorerViewModel = ViewModelProvider(
            this,
            object : ViewModelProvider.Factory {
                // The factory runs only when the provider has no ExplorerViewModel for this
                // fragment yet. Otherwise the existing instance is returned unchanged.
                override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                    return ExplorerViewModel(
                        activity.application,
                        this@ExplorerFragment
                    ) as T
                }
            }
        ).get(ExplorerViewModel::class.java)
        // A view model kept across a recreation reports to this fragment, not the old one.
        this.explorerViewModel.callback = this

        // Prueft ob eine Internetverbindung besteht
        if (activity.isNetworkAvailable()) {
            rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
                .isRefreshing = true
            // The observer is registered only if the network is available when the view is
            // created. An offline start leaves no observer, and the UI is then updated through
            // list().
            this.explorerViewModel.getExplorerItems().observe(viewLifecycleOwner, Observer {
                this.loadExplorerData()
            })
        } else {
            Toast.makeText(
                DowApplication.applicationContext(),
                getString(R.string.no_Internet),
                Toast.LENGTH_LONG
            ).show()

            this.swipeRefreshLayout.isRefreshing = false
        }

        // Erster Start: Ordner aus den Argumenten oder dem Intent bestimmen
        if (savedInstanceState == null) {
            // Without arguments this block does nothing. Arguments without both id and name fall
            // back to the root folder.
            if (!requireArguments().isEmpty()) {
                val explorerFragmentArgs: ExplorerFragmentArgs = ExplorerFragmentArgs.fromBundle(arguments)
                if (explorerFragmentArgs.id != null && explorerFragmentArgs.name != null) {
                    this.folderId = explorerFragmentArgs.id!!
                    this.name = explorerFragmentArgs.name!!
                } else {
                    loadRootChilds()
                }
            }

            // falls ein Intent mit Ordner-Id (1002) und Ordnername (1003) vorhanden ist
            if ((activity.getIntent() != null)) {
                // Intent extras are read after the arguments, so an intent carrying both keys
                // overrides the folder chosen above. Both keys must be present. Otherwise the
                // intent is ignored.
                if (activity.getIntent()!!.hasExtra(1002.toString())
                    && activity.getIntent()!!.hasExtra(1003.toString())) {
                    val extras = activity.getIntent()!!.getExtras()
                    val id = extras!!.getString(1002.toString())!!
                    val extras1 = activity.getIntent()!!.getExtras()
                    val title = extras1!!.getString(1003.toString())!!
                    // Used once: explorers opened later for subfolders must not jump back here.
                    activity.getIntent()!!.removeExtra(1002.toString())
                    activity.getIntent()!!.removeExtra(1003.toString())
                    this.folderId = id
                    // The root folder keeps an empty name, so the default explorer title is used
                    // further down.
                    if (this.folderId != SharedPreferencesService.getRootFolderId()) {
                        this.name = title
                    }
                }
            }

            // ohne Ordner-Id den Root-Ordner laden
            if (this.folderId.isEmpty()) {
                loadRootChilds()
            } else {
                this.explorerViewModel.initialLoadAllExplorerItems(this.folderId)
            }

            if (this.name.isEmpty()) {
                this.name = getString(R.string.explorer)
            }
        } else {
            // After recreation a load is issued only if the view model holds no items. The keys
            // must match those written in onSaveInstanceState.
            this.folderId = savedInstanceState.getString("id", "")
            this.name = savedInstanceState.getString("name", getString(R.string.explorer))
            if (this.explorerViewModel.getExplorerItems().value == null) {
                this.explorerViewModel.initialLoadAllExplorerItems(this.folderId)
            }

        }

        // hier in die Position, dann wird der TopTitel immer geaendert, je nachdem welcher Ordner gerade offen ist
        activity.changeTopTitle(this.name)

        // Pull-to-Refresh laedt die Elemente des Ordners neu
        this.swipeRefreshLayout.setOnRefreshListener {
            if (activity.isNetworkAvailable()) {
                this.explorerViewModel.refreshAllExplorerItems(this.folderId)
            } else {
                swipeRefreshLayout.isRefreshing = false
                Toast.makeText(
                    DowApplication.applicationContext(),
                    this.getString(R.string.no_Internet),
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        activity.updateUserInterface(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Restored in onActivityCreated under the same keys "id" and "name".
        outState.putString("id", this.folderId)
        outState.putString("name", this.name)
        super.onSaveInstanceState(outState)
    }

    /**
     * setzt beim onPause wasFragmentPaused auf true
     */
    override fun onPause() {
        super.onPause()
        wasFragmentPaused = true
    }

    /**
     * springt wenn die App Resumed wurde und wasFragmentOnPause = true, in die Methode um neue Explorer Items aufzurufen
     */
    override fun onResume() {
        super.onResume()
        // The flag skips the first onResume after creation, so the initial load is not repeated.
        // Only a real pause and return triggers a reload.
        if (wasFragmentPaused) {
            wasFragmentPaused = false
            this.getViewModel().onResumeLoadAllExplorerItems(folderId)
        }

        activity.saveToBaseActivity(this)
    }

    /**
     * PopupMenu fuer Dateien und Ordner
     * Aktiviert die Optionen je nach Berechtigung
     *
     * @param item
     * @param view
     */
    override fun popupmenu(item: BaseItem, view: View) {
      val popupMenu = PopupMenu(context, view)

        // The menu can be shown before RoleService answers. The permission callback then changes
        // the entries of the already visible menu.
        when (item.type) {
            "folder" -> {
                // Für Ordner
                popupMenu.inflate(R.menu.multiselect_menu_folder)
                // Folder actions start disabled so that nothing can be chosen before RoleService
                // has returned the options.
                popupMenu.menu.findItem(R.id.rename).apply {
                    isEnabled = false
                }
                popupMenu.menu.findItem(R.id.delete).apply {
                    isEnabled = false
                }
                popupMenu.menu.findItem(R.id.move).apply {
                    isEnabled = false
                }
                popupMenu.menu.findItem(R.id.publish).apply {
                    isEnabled = false
                }
                popupMenu.menu.findItem(R.id.share).apply {
                    isEnabled = false
                }

                // Hier Auswahl sazu treffen welche Optionen verfuegbar sind
                RoleService.getOptionsFolder(item.id, PopupOptionsCallback(this, popupMenu))

                popupMenu.setOnMenuItemClickListener(PopupMenuItemClickListener(this, item))
                this.activity.type = item.type
            }
            else -> {
                // Für Dateien
                popupMenu.inflate(R.menu.multiselect_menu_file)
                // The permissions decide which entries stay enabled; the handler then sets the
                // click listener.
                RoleService.getOptionsFile(item.id, PopupMenuOptionsHandler(this, popupMenu, item))
                this.activity.type = item.type

            }
       }
        // Forcing menu icons relies on a private field and method of PopupMenu. Any reflection
        // failure is swallowed, and finally still shows the menu, so it always opens, with or
        // without icons.
        try {
            // für das darstellen der Bilde (Icons), einen fields verwenden um darauf über Reflection zugreifen zu koennen
            val field = PopupMenu::class.java.getDeclaredField("mPopup")
            field.isAccessible = true
            val mPopup: Any? = field.get(popupMenu)
            mPopup!!::class.java
                .getDeclaredMethod("setForceShowIcon", Boolean::class.java)
                .invoke(mPopup, true)
        } catch (e: Exception) {
        } finally {
            popupMenu.show()
        }
    }

    override fun listItemLongClick(item: BaseItem) {
      // Only ExplorerItem is expected here. Any other BaseItem fails this cast. System folders
      // cannot enter multi-select.
      if (!(item as ExplorerItem).isSystemFolder) {
        // The current folder is remembered as parentId before leaving for multi-select.
        this.parentId = this.folderId
        this.activity.explorerNavigateToMultiSelect(folderId, item)
      } else {
        Toast.makeText(
            DowApplication.applicationContext(),
            DowApplication.applicationContext().getString(R.string.systemfolder),
            Toast.LENGTH_LONG
        ).show()
      }
    }

    override fun listItemClicked(item: BaseItem) {
        if (this.activity.isNetworkAvailable()) {
            // Items are recorded as last opened only when online, before any navigation.
            LastOpenedService.addLastOpened(item)

            // A running action mode is ended so it does not stay open over the next screen.
            if (this.mActionMode != null) {
                this.mActionMode!!.finish()
            }
            if (item is ImageItem) {
                val tempImages = explorerViewModel.imageList
                // If the view model holds no images, the clicked image alone forms the gallery, so
                // its position is 0.
                if (tempImages.isEmpty()) {
                    tempImages.add(item)
                }

                // indexOfFirst returns -1 when no image in the list has the clicked item's id.
                val imagePosition = tempImages.indexOfFirst { it.id == item.id }
                openImage(imagePosition, tempImages)
            } else if (item is ExplorerItem) {
                this.checkTypeofItem(item) {
                    this.showListDetails(it)
                }
            }
        } else {
            this.swipeRefreshLayout.isRefreshing = false
            Toast.makeText(
                DowApplication.applicationContext(),
                this.getString(R.string.no_Internet),
                Toast.LENGTH_LONG
            ).show()

        }
    }

    /**
     * Fuegt Menu/ SuchIcon hinzu
     *
     * @param menu
     * @param inflater
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.search_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
        // Initialised here so that displayItems, a lateinit, is set before the search listener can
        // read it.
        this.displayItems = ArrayList<BaseItem>()

        val takePhoto = menu.findItem(R.id.take_photo)
        val takeVideo = menu.findItem(R.id.take_video)
        val uploadFromGallery = menu.findItem(R.id.upload_from_gallery)
        val uploadLocalFile = menu.findItem(R.id.upload_lokal_file)
        val createNewFolder = menu.findItem(R.id.create_new_folder)

        val item = menu.findItem(R.id.menu_search)
        val itemSort = menu.findItem(R.id.menu_sort)

        itemSort?.setOnMenuItemClickListener{
            // Reversing is done only once items are loaded. The click is always reported as
            // handled.
            if (explorerViewModel.getExplorerItems().getValue() != null){
                explorerViewModel.reversedArray()

            }
            true

        }

        // Request-Codes: Foto 562, Video 786, Galerie 325, lokale Datei 1001
        takePhoto?.setOnMenuItemClickListener {
            this.activity.askPermission(562, Manifest.permission.CAMERA, this)
            true
        }

        takeVideo?.setOnMenuItemClickListener {
            this.activity.askPermission(786, Manifest.permission.CAMERA, this)
            true
        }

        uploadFromGallery?.setOnMenuItemClickListener {
            this.activity.askPermission(
                325,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                this
            )
            true
        }

        uploadLocalFile?.setOnMenuItemClickListener {
            this.activity.askPermission(
                1001,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                this
            )
            true
        }

        createNewFolder?.setOnMenuItemClickListener {
            MessageBox.showCreateFolder(this, this.folderId)
            true
        }

        item?.apply {
            setOnMenuItemClickListener {
                // Opening search takes a copy of the adapter's items. Clearing the query later
                // restores the list from this snapshot.
                val tempAdapter = recyclerview.adapter as BaseRecyclerAdapterStandard
                val explorerItems = tempAdapter.getItemsAsCopy()
                this@ExplorerFragment.currentItems.clear()
                for (item in explorerItems) {
                    this@ExplorerFragment.currentItems.add(item)
                }
                true
            }

            setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    // Both expanding and collapsing the search reload the full item list from the
                    // view model.
                    loadExplorerData()
                    return true
                }

                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    loadExplorerData()
                    return true
                }
            })

            val searchView = actionView as SearchView

            // Listen for enter key presses
            searchView.queryHint = resources.getString(R.string.min_3_char)
            // Typing filters the loaded items by name; submitting searches the whole store.
            searchView.setOnQueryTextListener(SearchQueryListener(this@ExplorerFragment, searchView))
        }
    }

    /**
     * wird von der ViewHolder Klasse verwendet, gebraucht um mit findViewById zu arbeiten
     * @param viewGroup
     */
    override fun getViewHolder(viewGroup: ViewGroup): BaseRecyclerAdapter.ItemHolder {
        val view: View = viewGroup.inflate(this.viewHolder.viewholderRes, false)
        return ItemViewHolder(view)
    }

    /**
     * ItemTouchHelper fuer das Wischen nach rechts
     */
    private fun swipeDelete(): ItemTouchHelper {

        val swipeBackground = ColorDrawable(Color.parseColor("#DC143C"))
        deleteIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_delete_white_24dp)!!

        val itemTouchHelperCallback =
            object : SwipeDeleteItemTouchHelperCallback(this) {
                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    // Dragging is disabled. Only right swipes are handled.
                    return false
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    // Refreshing the swiped position makes the row redraw in place and slide
                    // back; the item is deleted once the user confirms the dialog.
                    recyclerview.adapter?.notifyItemChanged(viewHolder.adapterPosition)
                    val item = (recyclerview.adapter as BaseRecyclerAdapter).items[viewHolder.adapterPosition]
                    MessageBox.showDialogDelete(this@ExplorerFragment, item.id, item.name, item.type, SwipedDeleteResponseHandler(this)) {
                        // The text "cancel" marks a dismissed dialog and is not shown as a failure.
                        if (it != "cancel") activity.runOnUiThread {
                            MessageBox.showDialogMessage(this@ExplorerFragment, getString(R.string.failed), it, SwipeDeleteEmptyCallback)
                        }
                    }
                }

                override fun onChildDraw(
                    c: Canvas,
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    dX: Float,
                    dY: Float,
                    actionState: Int,
                    isCurrentlyActive: Boolean
                ) {
                    val itemView = viewHolder.itemView
                    // The icon is centred vertically and kept the same distance from the left
                    // edge. For example, a row 72 px high with a 24 px icon gives a margin of 24,
                    // so the icon covers 24 to 48 px from the row's top and left.
                    val iconMargin = (itemView.height - deleteIcon.intrinsicHeight) / 2
                    //Farbe die hinter dem Element, wenn es verschoben wird, im Hintergrund angezeigt wird
                    swipeBackground.setBounds(itemView.left, itemView.top, itemView.left + dX.toInt(), itemView.bottom)
                    deleteIcon.setBounds(
                        itemView.left + iconMargin,
                        itemView.top + iconMargin,
                        itemView.left + iconMargin + deleteIcon.intrinsicWidth,
                        itemView.bottom - iconMargin
                    )
                    swipeBackground.draw(c)
                    deleteIcon.draw(c)
                    // The background and icon are drawn before super, which draws the translated
                    // row over them.
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                }
            }

        return ItemTouchHelper(itemTouchHelperCallback)
    }


    internal fun pollJob(resultUrl: String, token: String): Boolean {
        // The result arrives in the callback and replaces the adapter's items. The return value is
        // always true, whatever the poll yields.
        SearchService.pollJob(resultUrl, token, PollJobCallback(this))
        return true
    }

    /**
     *  wird immer gestartet wenn eine Datenbankaenderung erkannt wird
     *  zeichnet das UI neu
     *  Wird in onActivityCreated gestartet
     */
    internal fun loadExplorerData() {
        // When the view is gone, view is null and nothing happens, so late callbacks do not touch
        // a destroyed layout.
        if(this.view?.findViewById<ConstraintLayout>(R.id.empty_explorer) != null) {

            // Both views are reset first. For an empty or missing item list, emptyFolder decides
            // what is shown afterwards.
            this.view?.findViewById<ConstraintLayout>(R.id.empty_explorer)?.visibility = View.INVISIBLE
            this.view?.findViewById<RecyclerView>(R.id.explorerRecyclerView)?.visibility = View.VISIBLE

            // benötigt für die Navigation, dann der Top title rechts
            val explorerItems = explorerViewModel.getExplorerItems().value

            this.activity.changeTopTitle(this.name)

            if (explorerItems.isNullOrEmpty()) {
                emptyFolder(this.getString(R.string.emptyFolder_content))

            } else if ((recyclerview.adapter != null)) {
                var tempAdapter = recyclerview.adapter as BaseRecyclerAdapterStandard
                tempAdapter.setItems(explorerItems)
            }
            // The refresh indicator stops for both the empty and the filled case.
            this.swipeRefreshLayout.isRefreshing = false
        }

    }

    // Nur fuer das erste Item bei dem aktiven Account
    // Wird in onActivityCreated ausgefuehrt
    private fun loadRootChilds() {
        // Also sets folderId, so the root id is saved and restored like any other folder.
        this.folderId = SharedPreferencesService.getRootFolderId()
        this.explorerViewModel.initialLoadAllExplorerItems(this.folderId)
    }

    private fun showListDetails(item: ExplorerItem) {

        // Only the first registered sync folder is compared with the clicked item.
        if (DatabaseManager.databaseManager != null
                && DatabaseManager.databaseManager!!.getAllSyncFolders().values.isNotEmpty()
                && item.id == DatabaseManager.databaseManager!!.getAllSyncFolders().values.first().syncFolderId) {
            this.activity.explorerNavigateToCloudSyncItem(item.id, this.getString(R.string.cloud_sync_name))
        } else {
            this.activity.navigateToExplorerItem(item)
        }
    }

    private fun openImage(selectedImagePosition: Int, images: ArrayList<ImageItem>) {
        this.activity.navigateToImageView(selectedImagePosition, images)
    }

    /**
     * fragt die Permission fuer die Request-Codes 1001 und 2202 erneut an
     * @param requestCode: 1001 oder 2202
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Codes 1001 and 2202 are requested again through the activity only when granted.
        // Other codes are ignored. permissions[0] needs a non-empty array.
        if (permissions.isEmpty() || grantResults.isEmpty()
            || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return
        }
        when (requestCode) {
            1001 -> {
                this.activity.askPermission(requestCode, permissions[0], this)
            }
            2202 -> {
                this.activity.askPermission(requestCode, permissions[0], this)
            }
        }
    }

    override fun getViewModel(): ExplorerViewModel {
        return this.explorerViewModel
    }

    override fun failed(error: VolleyError, list: MutableLiveData<List<BaseItem>>, parentFolderID: Int) {
        // The callback can arrive after the fragment is detached, when activity and requireContext
        // are not usable.
        if(this.isAdded) {
            val activityRef = this.activity
            activityRef.onBackPressed()
            Toast.makeText(requireContext(), this.getString(R.string.content_favorite_failed), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Von dem Interface Methode
     * wird gestartet, wenn die Elemente des Ordners geladen wurden
     *
     */
    override fun list(list: MutableLiveData<List<BaseItem>>) {
        // The callback may run off the main thread. Setting the LiveData value and redrawing both
        // happen on the UI thread.
        this.activity.runOnUiThread {
            this.explorerViewModel.setExplorerItemsValue(list)
            this.loadExplorerData()
        }
    }

    override fun actionButtonSetOnClick(it: View?) {
        this.intentPickDocument()
    }

    override fun animateButton(updateView: Boolean) {}

}
