/*
 * Lets the user pick several explorer items of one folder and move, copy, download or delete them
 * together. MultiSelectViewModel holds the folder's items and the current selection, and reports
 * back through list, failed and updateSelectedView; updateSelectedView decides which bottom bar
 * and which select-all or unselect-all control is visible. The navigation arguments carry the
 * folder id, a first item and a gallery flag; on first creation that item is preselected and the
 * folder's items are fetched. Deletion walks the selection one item at a time with indexOfList as
 * the cursor, each service callback starting the next delete. onActivityCreated must run before
 * any view model callback, because the lateinit views and the view model are assigned there.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity

import android.Manifest
import android.app.AlertDialog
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
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.inflate
import de.pririrel.driveonweb.main.adapters.BaseRecyclerAdapter
import de.pririrel.driveonweb.main.adapters.multiselectFragmentItems.BaseRecyclerAdapterMultiSelect
import de.pririrel.driveonweb.main.adapters.viewHolder.ItemViewHolder
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.BaseViewModel
import de.pririrel.driveonweb.main.models.explorer.ExplorerItem
import de.pririrel.driveonweb.main.models.mutliSelect.MultiSelectViewModel
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.database.SharedPreferencesService
import de.pririrel.driveonweb.services.dow.operation_services.crudOperation.FileService
import de.pririrel.driveonweb.services.dow.operation_services.crudOperation.FolderService
import de.pririrel.driveonweb.services.helper.Arrays
import de.pririrel.driveonweb.services.helper.Helper

class MultiselectFragment : BaseMainFragment(), BaseRecyclerAdapter.RecyclerAdapterFragment, BaseViewModel.BaseViewModelCallback, MultiSelectViewModel.SelectedItemsInterface {

    /**
     * Created in onActivityCreated through a factory; holds the folder's items and the selection
     * shared with the adapter.
     */
    internal lateinit var multiSelectViewModel: MultiSelectViewModel
    private var wasFragmentPaused = false
    /**
     * Folder whose items are listed and the source folder for move and copy; when empty, no fetch
     * is started on first creation.
     */
    internal var parentFolderID = ""
    /**
     * Cursor into the selection during a delete run; -1 until a delete is confirmed, then reset to
     * 0 and advanced by each finished request.
     */
    internal var indexOfList = -1

    /**
     * Chooses which bottom bar changeNavBar shows; set from the gallery argument, by
     * checkTypeOfSelectedItem, and recomputed from the selection in updateSelectedView.
     */
    private var systemFolderBottomView = false

    /**
     * Assigned only by changeNavBar, so changeNavBar must have run before anything touches it.
     */
    private lateinit var bottomNavBar: BottomNavigationView

    /**
     * Found in the activity, not in this fragment's layout, which is why onDestroy hides them
     * again.
     */
    private lateinit var unSelectAll : TextView
    private lateinit var selectAll : TextView

    override fun onCreate(savedInstanceState: Bundle?){
        // Requested before super.onCreate so the fragment takes part in the activity's options
        // menu.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View? {
        rootView = inflater.inflate(R.layout.multiselect_layout, container, false)!!
        recyclerview = rootView.findViewById(R.id.chooserRecyclerView)
        // Builds the list with the list or tile row layout; the lambda replaces recyclerview with
        // the view it hands back, since the layout change may swap the RecyclerView.
        viewHolder.changeView(this, this, R.layout.view_holder_multiselect, R.layout.view_holder_kachel_multi, recyclerview, null) { recyclerview = it!! }
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        activity.showInAppNotificationView(false)

        val optionMenuMore = activity.findViewById<ImageView>(R.id.more)
        val optionMenuSort = activity.findViewById<ImageView>(R.id.sort)
        unSelectAll = activity.findViewById(R.id.unselectAll)
        selectAll = activity.findViewById(R.id.selectAll)


        // A factory is needed because the view model takes the application and a callback;
        // ViewModelProvider only calls it when no instance is stored for this fragment yet.
        val viewModelFactory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel?> create(aClass: Class<T>): T {
                return MultiSelectViewModel(activity.application, this@MultiselectFragment) as T
            }
        }

        multiSelectViewModel = ViewModelProvider(this, viewModelFactory).get(MultiSelectViewModel::class.java)
        // A view model kept across a recreation reports to this fragment, not the old one.
        multiSelectViewModel.callback = this
        viewHolder.selectTab(rootView)

        rootView.findViewById<TabLayout>(R.id.listviewTabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            override fun onTabReselected(p0: TabLayout.Tab?) {
                print("")
            }

            override fun onTabUnselected(p0: TabLayout.Tab?) {
                print("")
            }

            override fun onTabSelected(p0: TabLayout.Tab?) {
                // Rebuilds the list with the layout for the chosen tab position, then reloads the
                // visible state through loadExplorerData.
                viewHolder.changeView(this@MultiselectFragment, this@MultiselectFragment, R.layout.view_holder_multiselect, R.layout.view_holder_kachel_multi, recyclerview, p0!!.position) { loadExplorerData() }
            }
        })

        // Runs on every creation, including after a restore; the initial item is selected only on
        // first creation.
        if (!requireArguments().isEmpty) {
            val bundle = MultiselectFragmentArgs.fromBundle(arguments)
            parentFolderID = bundle.id
            val item = bundle.item as ExplorerItem
            systemFolderBottomView = bundle.galleryFragment
            changeNavBar()
            checkTypeOfSelectedItem(item)
            if (savedInstanceState == null) {
                select(item, true)
            }
        }

        // parentFolderID comes from the arguments on every creation. Items are fetched only
        // when an id is set.
        if (savedInstanceState == null) {
            if (!requireArguments().isEmpty) {
                val bundle = MultiselectFragmentArgs.fromBundle(arguments)
                parentFolderID = bundle.id
                val item = bundle.item as ExplorerItem
                systemFolderBottomView = bundle.galleryFragment
                changeNavBar()
                checkTypeOfSelectedItem(item)
                select(item, true)
            }
            // On a restore, the items kept in the view model are reused instead of fetched again.
            if (parentFolderID.isNotEmpty()) {
                multiSelectViewModel.refreshAllExplorerItems(parentFolderID)
            }
        }

        // Replaces the selection with every item currently loaded; if nothing is loaded yet, the
        // selection becomes empty.
        selectAll.setOnClickListener {

            val copyOfItems = multiSelectViewModel.getExplorerItems()
            val allSelectedItems = ArrayList<BaseItem>()

            copyOfItems.value?.forEach { explorerItem ->
                allSelectedItems.add(explorerItem)
            }

            multiSelectViewModel.setSelectedItems(allSelectedItems)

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

        // Each change to the item list stops the refresh indicator and shows the list.
        multiSelectViewModel.getExplorerItems().observe(viewLifecycleOwner, {
            loadExplorerData()
            rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout2).isRefreshing = false
        })

        rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout2).setOnRefreshListener {
            multiSelectViewModel.refreshAllExplorerItems(parentFolderID)
        }

        // Shown until the first item list arrives through the observer or list.
        rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout2).isRefreshing = true

        optionMenuMore.visibility = View.GONE
        optionMenuSort.visibility = View.VISIBLE

        // Each tap reverses the current item order. The move button's listener is set only inside
        // this handler, so it exists only after a sort tap and uses the selection captured at that
        // tap.
        activity.findViewById<ImageView>(R.id.sort).setOnClickListener {

            val selectedItemsLocal = multiSelectViewModel.getSelectedItems()

            if (multiSelectViewModel.getExplorerItems().value != null) {

                multiSelectViewModel.setExplorerItems(Arrays.sortArrayReversed(multiSelectViewModel.getExplorerItems().value as ArrayList<BaseItem>))
            }

            val optionMenuMove = activity.findViewById<ImageView>(R.id.move)
            optionMenuMove.visibility = View.GONE
            optionMenuMove.setOnClickListener {

                if (selectedItemsLocal.isNotEmpty()) {
                    activity.multiNavigateToChooserMove(SharedPreferencesService.getRootFolderId(), parentFolderID, selectedItemsLocal)

                } else if (isAdded) {
                    Toast.makeText(DowApplication.applicationContext(), R.string.choose_file_or_folder, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Shows the shared-link bar for gallery or system-folder selections and the normal bar
     * otherwise, hides the other one, reassigns bottomNavBar and installs the action listener
     * again on it.
     */
    private fun changeNavBar() {

        bottomNavBar = if (systemFolderBottomView) {
            rootView.findViewById<View>(R.id.bottom_navigation_view).visibility = View.GONE
            rootView.findViewById<View>(R.id.bottom_navigation_view_sharedlink).visibility = View.VISIBLE
            rootView.findViewById(R.id.bottom_navigation_view_sharedlink)

        }else {
            rootView.findViewById<View>(R.id.bottom_navigation_view_sharedlink).visibility = View.GONE
            rootView.findViewById<View>(R.id.bottom_navigation_view).visibility = View.VISIBLE
            rootView.findViewById(R.id.bottom_navigation_view)
        }

        bottomNavBar.setOnNavigationItemSelectedListener {

            print("")
            // Read on every tap, so each action uses the selection as it is at that moment.
            val selectedItems = multiSelectViewModel.getSelectedItems()

            when (it.itemId) {
                R.id.cancel_multiselect -> {
                    onBackpressed()
                }
                R.id.move_multiselect -> {
                    if (selectedItems.isNotEmpty()) {
                        val rootFolderId = SharedPreferencesService.getRootFolderId()

                        // Both selection controls are hidden before leaving for the folder
                        // chooser.
                        selectAll.visibility = View.GONE
                        unSelectAll.visibility = View.GONE

                        activity.multiNavigateToChooserMove(rootFolderId, parentFolderID, selectedItems)

                    } else if (isAdded) {
                        Toast.makeText(DowApplication.applicationContext(), R.string.choose_file_or_folder, Toast.LENGTH_SHORT).show()
                    }
                }
                R.id.copy_multiselect -> {
                    if (selectedItems.isNotEmpty()) {
                        val rootFolderId = SharedPreferencesService.getRootFolderId()

                        selectAll.visibility = View.GONE
                        unSelectAll.visibility = View.GONE

                        activity.multiNavigateToChooserCopy(rootFolderId, parentFolderID, selectedItems)

                    } else if (isAdded) {
                        Toast.makeText(DowApplication.applicationContext(), R.string.choose_file_or_folder, Toast.LENGTH_SHORT).show()
                    }
                }
                // This branch only requests storage write permission, passing this fragment along
                // with the request code; nothing else runs here.
                R.id.download_multiselect -> activity.askPermission(2202, Manifest.permission.WRITE_EXTERNAL_STORAGE, this@MultiselectFragment)
                R.id.delete_multiselect -> {

                    rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout2).isRefreshing = true
                    // The indicator is started before the confirmation dialog; multiDelete stops
                    // it again if the user does not confirm.
                    multiDelete()
                }
                else -> return@setOnNavigationItemSelectedListener false
            }
            // Returning true marks the tapped item as selected in the bar; the else branch returns
            // false for unknown ids.
            true
        }
    }

    override fun getViewModel(): ViewModel {
        return multiSelectViewModel
    }

    /**
     * The select controls belong to the activity and would stay visible after this fragment is
     * gone.
     */
    override fun onDestroy() {
        super.onDestroy()

        unSelectAll.visibility = View.GONE
        selectAll.visibility = View.GONE
    }

    override fun onPause() {
        super.onPause()
        wasFragmentPaused = true
    }

    /**
     * A tap marks the item when it is a system folder, then adds it to the selection with override
     * false; long press and popupmenu do nothing here.
     */
    override fun listItemClicked(item: BaseItem) {
        checkTypeOfSelectedItem(item)
        select(item, false)
    }

    /**
     * The second lambda is empty, so this only ever sets the flag; clearing it is left to
     * updateSelectedView.
     */
    private fun checkTypeOfSelectedItem(item: BaseItem){

        Helper.isSystemfolder(item.id, {
            (item as ExplorerItem).isSystemFolder = true
            systemFolderBottomView = true
        }, {})
    }

    override fun listItemLongClick(item: BaseItem) {}

    override fun getViewHolder(viewGroup: ViewGroup): BaseRecyclerAdapter.ItemHolder {
        // Inflates whichever row layout viewHolder currently holds, so list and tile mode share
        // this method.
        val view = viewGroup.inflate(viewHolder.viewholderRes, false)
        return ItemViewHolder(view)
    }

    /**
     * Asks for confirmation and starts the delete chain at index 0; with an empty selection it
     * shows a hint and stops the indicator.
     */
    private fun multiDelete() {
        val items = multiSelectViewModel.getSelectedItems()
        if (items.isNotEmpty()) {

            // set once deletion is confirmed, so a dismiss without confirmation stops the refresh indicator
            var positiveButton = false

            val builder = AlertDialog.Builder(context)
            builder.setTitle(R.string.delete)
            builder.setMessage(R.string.multiselect_delete)
            builder.setPositiveButton(R.string.delete) { dialog, which ->
                positiveButton = true

                indexOfList = 0
                delete(items[indexOfList])
            }
            builder.setNegativeButton(android.R.string.no) { dialog, which ->

                if (isAdded) {
                    rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout2).isRefreshing = false
                    Toast.makeText(DowApplication.applicationContext(), android.R.string.no, Toast.LENGTH_SHORT).show()
                }
            }
            // The dismiss listener also runs after the positive button, so the flag keeps the
            // indicator running during the deletion.
            builder.setOnDismissListener {

                if (!positiveButton) {
                    rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout2).isRefreshing = false
                }
            }
            builder.show()

        }else if (isAdded){
            Toast.makeText(DowApplication.applicationContext(), R.string.choose_file_or_folder, Toast.LENGTH_SHORT).show()
            rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout2).isRefreshing = false
        }
    }

    /**
     * Deletes one item and lets its callback start the next one. Example with three selected
     * items: index 0 succeeds and becomes 1, index 1 succeeds and becomes 2, and at index 2 the
     * check 2 >= 3 - 1 ends the chain with a toast and a back step. The selection is read again on
     * each call, and only "file" and "folder" types send a request.
     */
    internal fun delete(deleteItem: BaseItem) {
        val selectedItems = multiSelectViewModel.getSelectedItems()
        bottomNavBar.visibility = View.GONE

        if (deleteItem.type == "file") {
            FileService.delete(deleteItem.id,{
                // The next delete starts from the callback without switching to the UI thread;
                // only the final toast and back step are posted to it.
                if (indexOfList >= selectedItems.size - 1){
                    activity.runOnUiThread {
                        // UI Thread work here
                        if (isAdded) {
                            Toast.makeText(context, requireContext().getString(R.string.success_delete), Toast.LENGTH_SHORT).show()
                            onBackpressed()
                        }
                    }

                }else{
                    indexOfList ++
                    delete(selectedItems[indexOfList])
                }
            },{
                activity.runOnUiThread {
                    // Every failure shows the failure toast. A failure on the last item goes back;
                    // earlier failures continue with the next item.
                    if (isAdded) {
                        Toast.makeText(context, requireContext().getString(R.string.failed_to_delete, deleteItem.name), Toast.LENGTH_SHORT).show()
                    }
                    // After a failure the chain only continues while the fragment is still added.
                    if (indexOfList >= selectedItems.size - 1) {
                        onBackpressed()
                    } else if (isAdded){
                        indexOfList ++
                        delete(selectedItems[indexOfList])
                    }
                }
            })
        } else if (deleteItem.type == "folder") {
            // Same sequence as for files, using FolderService.
            FolderService.delete(deleteItem.id, {
                if (indexOfList >= selectedItems.size - 1){
                    activity.runOnUiThread{
                        if (isAdded) {
                            Toast.makeText(context, requireContext().getString(R.string.success_delete), Toast.LENGTH_SHORT).show()
                            onBackpressed()
                        }
                    }
                }else{
                    indexOfList ++
                    delete(selectedItems[indexOfList])
                }
            }, {
                activity.runOnUiThread {
                    if (isAdded) {
                        Toast.makeText(context, requireContext().getString(R.string.failed_to_delete, deleteItem.name), Toast.LENGTH_SHORT).show()
                    }
                    if (indexOfList >= selectedItems.size - 1) {
                        onBackpressed()
                    }else if (isAdded){
                        indexOfList ++
                        delete(selectedItems[indexOfList])
                    }
                }
            })
        }
    }

    /**
     * The override flag is true for the item from the arguments and false for taps, and is passed
     * to the view model unchanged.
     */
    private fun select(item: BaseItem, override: Boolean) {
        multiSelectViewModel.addSelectedItem(item, override)
    }

    /**
     * Stops the indicator and makes the list visible if the view exists.
     */
    internal fun loadExplorerData() {
        rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout2).isRefreshing = false

        if (rootView.findViewById<RecyclerView>(R.id.chooserRecyclerView) != null) {
            rootView.findViewById<RecyclerView>(R.id.chooserRecyclerView).visibility = View.VISIBLE
        }
    }

    /**
     * Receives the loaded folder content, copies and sorts it with Arrays.sortList and hands it to
     * the view model as new LiveData. On the UI thread it then scrolls to the first selected item,
     * so the preselected item from the arguments is brought into view. The value must not be null.
     */
    override fun list(list: MutableLiveData<List<BaseItem>>) {
        activity.runOnUiThread {

            val allItems = list.value!!
            val allItemsToAdd = ArrayList<BaseItem>(allItems.size)
            allItemsToAdd.addAll(allItems)

            val itemLiveData = MutableLiveData<ArrayList<BaseItem>>()
            itemLiveData.value = Arrays.sortList(allItemsToAdd)

            multiSelectViewModel.setExplorerItemsAll(itemLiveData)

            loadExplorerData()
            val selectedItems = multiSelectViewModel.getSelectedItems()
            if (selectedItems.isNotEmpty()) {
                (recyclerview.adapter as BaseRecyclerAdapter).getPosition(selectedItems.first().id) { position ->
                    viewHolder.jumpToPosition(position)
                }
            }
        }
    }

    private fun containsSystemFolder(items: ArrayList<BaseItem>): Boolean {
        // Every item is cast to ExplorerItem, so the selection must hold only explorer items.
        return items.any { (it as ExplorerItem).isSystemFolder }
    }

    /**
     * Picks the bottom bar from the selection, then sets visibility by count. Example with five
     * loaded items: zero selected hides the bars and shows select all; five selected shows
     * unselect all; two selected shows the action bar, hides the gallery bar and shows select all.
     * The first branch wins when the folder is empty.
     */
    override fun updateSelectedView(selectedItems: ArrayList<BaseItem>): ArrayList<BaseItem> {

        systemFolderBottomView = containsSystemFolder(selectedItems)
        changeNavBar()

        when (selectedItems.size) {

            0 -> {
                rootView.findViewById<View>(R.id.bottom_navigation_view_gall).visibility = View.GONE
                bottomNavBar.visibility = View.GONE
                unSelectAll.visibility = View.GONE
                selectAll.visibility = View.VISIBLE
            }
            multiSelectViewModel.getExplorerItems().value?.size -> {

                unSelectAll.visibility = View.VISIBLE
                selectAll.visibility = View.GONE
            }
            else -> {

                rootView.findViewById<View>(R.id.bottom_navigation_view_gall).visibility = View.INVISIBLE
                unSelectAll.visibility = View.GONE
                bottomNavBar.visibility = View.VISIBLE
                selectAll.visibility = View.VISIBLE
            }
        }

        // The activity receives the same selection, and the adapter is only updated once items are
        // loaded. The list passed in is returned unchanged.
        activity.setItems(selectedItems)

        if (multiSelectViewModel.getExplorerItems().value != null) {
            (recyclerview.adapter as BaseRecyclerAdapterMultiSelect).setSelectedItems(selectedItems)
            (recyclerview.adapter as BaseRecyclerAdapterMultiSelect).setItemsCopy(multiSelectViewModel.getExplorerItems().value!!)
        }
        return selectedItems
    }

    /**
     * Any load failure leaves the screen and shows a long error toast.
     */
    override fun failed(error: VolleyError, list: MutableLiveData<List<BaseItem>>, parentFolderID: Int) {
        activity.onBackPressed()
        Toast.makeText(DowApplication.applicationContext(), R.string.content_favorite_failed, Toast.LENGTH_LONG).show()

    }

    override fun popupmenu(item: BaseItem, view: View) {}

}
