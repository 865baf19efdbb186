/*
 * Lets the user pick a destination folder for moving one file or folder, browsing one folder level
 * per fragment instance. Navigation arguments carry the moved item's id, name, parent, type and
 * the folder to show. `ChooseFolderViewModel` loads that folder, and its LiveData observer pushes
 * the list into the recycler adapter. Tapping a folder or shortcut opens a new instance with the
 * same moved-item arguments and the tapped id. The open action sends `folderId` as the target to
 * `FolderService` or `FileService` move and then goes back; `folderId` is also the refresh key and
 * the Volley cancel tag.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.chooseFolder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.inflate
import de.pririrel.driveonweb.main.adapters.BaseRecyclerAdapter
import de.pririrel.driveonweb.main.adapters.explorerFragmentItems.BaseRecyclerAdapterStandard
import de.pririrel.driveonweb.main.adapters.viewHolder.ItemViewHolder
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.chooseFolder.ChooseFolderViewModel
import de.pririrel.driveonweb.main.models.explorer.ExplorerItem
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.BaseMainFragment
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.database.SharedPreferencesService
import de.pririrel.driveonweb.services.dow.operation_services.DowVolleyService
import de.pririrel.driveonweb.services.dow.operation_services.crudOperation.FileService
import de.pririrel.driveonweb.services.dow.operation_services.crudOperation.FolderService
import de.pririrel.driveonweb.services.helper.MessageBox
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Serves as its own recycler callback, so clicks, row holders and the popup hook all come back
 * into this class.
 */
class ChooseFolderMoveFragment : BaseMainFragment(), BaseRecyclerAdapter.RecyclerAdapterFragment {

    private lateinit var chooseFolderViewModel: ChooseFolderViewModel

    /**
     * Set in onPause and cleared in onResume, so a refresh runs only after a real pause and not on
     * the first resume.
     */
    private var wasFragmentPaused: Boolean = false
    /**
     * Folder currently shown; empty means root until it is replaced by the root id from
     * SharedPreferencesService.
     */
    var folderId: String = ""

    //function arguments
    private var copiedFileId: String = ""
    /**
     * Not set from the arguments; it is filled from `copiedFilename` in onActivityCreated and used
     * for the title.
     */
    private var name: String = ""
    private var type: String = ""
    var copiedFilename: String = ""
    /**
     * Parent of the item being moved, sent as "parentId" in the move request.
     */
    private var parentFolderId: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.choosefolder_layout, container, false)
        recyclerview = rootView.findViewById(R.id.chooserRecyclerView) as RecyclerView
        recyclerview.layoutManager = LinearLayoutManager(context).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        recyclerview.adapter = BaseRecyclerAdapterStandard(this)

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mainActivity.showInAppNotificationView(false)
        // Captured by the menu listener below, so the "no action possible" dialog can appear at
        // most once per onActivityCreated call.
        var counter = 0;

        chooseFolderViewModel = ViewModelProvider(this).get(ChooseFolderViewModel::class.java)

        // Each new list refills the adapter, stops the spinner and shows the bottom bar, which
        // stays hidden until data arrives.
        chooseFolderViewModel.allExplorerItems.observe(viewLifecycleOwner, Observer {
            loadExplorerData()
            rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
            mainActivity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view_choose).visibility = View.VISIBLE
        })

        mainActivity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view_choose).visibility = View.GONE
        mainActivity.supportActionBar?.setDisplayHomeAsUpEnabled(false)

        // Arguments are read every time; the first load starts only on first creation, not when
        // the state is restored.
        if (!requireArguments().isEmpty) {
            // `arguments` is known non-null here because `requireArguments()` just returned a
            // non-empty bundle, so `!!` holds.
            val args = arguments?.let { ChooseFolderMoveFragmentArgs.fromBundle(it) }
            copiedFileId = args!!.id
            copiedFilename = args.name
            parentFolderId = args.parentFolderID
            folderId = args.navigateToID
            type = args.type
        }

        // Loading starts only on a fresh creation; on a restore the observer is relied on to
        // deliver the list.
        if (savedInstanceState == null) {
            if (folderId.isEmpty()) {
                //root
                rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = true
                loadRootChilds()
            } else {
                //other folder as root
                rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = true
                // Replaces the shared `items` list with one entry describing the moved item before
                // it is handed to the view model.
                mainActivity.items = ArrayList(arrayListOf(ExplorerItem(0, copiedFilename, copiedFileId, type, false, "", "", "", "")))
                chooseFolderViewModel.initialLoadAllExplorerItems(folderId, mainActivity.items) {
                    // The load callback may arrive off the main thread, so the spinner is stopped
                    // through `runOnUiThread`.
                    mainActivity.runOnUiThread {
                        rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
                    }
                }
            }

        } else if (folderId.isEmpty()) {
            folderId = SharedPreferencesService.getRootFolderId()
        }

        if (name.isEmpty()) {
            name = copiedFilename
        }

        mainActivity.changeTopTitle(name + " " + getString(R.string.moveTo))

        //On swipe refresh
        rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener {
            // The `isAdded` guard skips the toast and view access if the fragment was detached
            // before the refresh finished.
            chooseFolderViewModel.refreshAllExplorerItems(folderId, mainActivity.items) {
                mainActivity.runOnUiThread {
                    if (isAdded) {
                        Toast.makeText(DowApplication.applicationContext(), getString(R.string.refreshed), Toast.LENGTH_SHORT).show()
                        rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
                    }
                }
            }
        }

        rootView.findViewById<BottomNavigationView>(R.id.bottom_navigation_view_choose).setOnNavigationItemSelectedListener { menuItem ->
            var returnValue = true
            when (menuItem.itemId) {
                R.id.open_item -> {
                    //open selected folder
                    if (chooseFolderViewModel.getselItems().removeIf {copiedFilename == it.name} && counter == 0) {
                        counter++
                        rootView.findViewById<BottomNavigationView>(R.id.bottom_navigation_view_choose).visibility = View.GONE
                        MessageBox.showDialogMessage(this, getString(android.R.string.dialog_alert_title), getString(R.string.empty_noactioncanbeperformed)) {
                            onBackpressed()
                        }
                    } else {
                        // With an empty `items` list nothing is moved and the fragment just goes
                        // back.
                        if (mainActivity.items.isEmpty()) {
                            onBackpressed()
                        } else {
                            openItems()
                        }
                    }
                }
                R.id.cancel_copy -> {
                    //leave copy modus and go back
                    onBackpressed()
                }
                else -> returnValue = false
            }

            // Returning false for unknown ids tells `BottomNavigationView` not to mark that entry
            // as selected.
            returnValue
        }
    }

    override fun getViewModel(): ViewModel {
        return chooseFolderViewModel
    }

    /**
     * Non-explorer items are ignored.
     */
    override fun listItemClicked(item: BaseItem) {
        if (item is ExplorerItem) {
            checkTypeofItem(item)
        }
    }

    override fun listItemLongClick(item: BaseItem) {
        //ignore
    }

    override fun getViewHolder(viewGroup: ViewGroup): BaseRecyclerAdapter.ItemHolder {
        return ItemViewHolder(viewGroup.inflate(R.layout.view_holder_explorer, false))
    }

    override fun onPause() {
        super.onPause()
        wasFragmentPaused = true
    }

    override fun onResume() {
        super.onResume()
        if (wasFragmentPaused) {
            wasFragmentPaused = false
            // The reloaded list is only drawn if the fragment is still attached when the callback
            // runs.
            chooseFolderViewModel.refreshAllExplorerItems(folderId, mainActivity.items) {
                mainActivity.runOnUiThread {
                    if (isAdded) loadExplorerData()
                }
            }
        }
    }

    /**
     * Moves the copied item into `folderId`. "timestamp" uses the default locale's date-time
     * format, and "description" is the string "false", not a boolean. A `type` other than "folder"
     * or "file" sends nothing.
     */
    fun openItems() {
        val json = JSONObject()
        json.put("description", "false")
        json.put("id", folderId)
        json.put("name", copiedFilename)
        json.put("parentId", parentFolderId)
        json.put("timestamp", SimpleDateFormat.getDateTimeInstance().format(Date()))

        if (type == "folder") {
            FolderService.move(copiedFileId, json, {
                mainActivity.runOnUiThread {
                    if (isAdded) {
                        rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
                        Toast.makeText(
                                DowApplication.applicationContext(),
                                getString(R.string.success_move, copiedFilename),
                                Toast.LENGTH_LONG
                        ).show()

                        // Going back after success returns the user to where the move started.
                        onBackpressed()
                    }
                }
            }, {
                mainActivity.runOnUiThread {
                    if (isAdded) {
                        // `it` is the error message passed in by the service and is shown as is
                        // before leaving.
                        Toast.makeText(DowApplication.applicationContext(), it, Toast.LENGTH_LONG).show()
                        onBackpressed()
                    }
                }
            })
        } else if (type == "file") {
            FileService.move(copiedFileId, json, {
                mainActivity.runOnUiThread {
                    if (isAdded) {
                        rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
                        // An `IllegalStateException` while building the toast is printed, and
                        // navigation back still happens.
                        try {
                            Toast.makeText(
                                    DowApplication.applicationContext(),
                                    getString(R.string.success_move, copiedFilename),
                                    Toast.LENGTH_LONG
                            ).show()
                        } catch (e: IllegalStateException) {
                            print(e.message)
                        }
                        onBackpressed()
                    }
                }
            }, {
                mainActivity.runOnUiThread {
                    if (isAdded) {
                        Toast.makeText(DowApplication.applicationContext(), it, Toast.LENGTH_LONG).show()
                        onBackpressed()
                    }
                }
            })
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels pending Volley requests tagged with the current `folderId`, so their callbacks
        // do not touch a destroyed view.
        DowVolleyService.requestQueue.cancelAll(folderId)
    }

    override fun popupmenu(item: BaseItem, view: View) {
        // ignore
    }

    /**
     * Casts the LiveData value straight to `List<BaseItem>`. The list is only applied when the
     * recycler view is found in `rootView`; the title is reset each time.
     */
    fun loadExplorerData() {
        val explorerItems = chooseFolderViewModel.allExplorerItems.value as List<BaseItem>
        when {
            rootView.findViewById<RecyclerView>(R.id.chooserRecyclerView) != null -> {
                rootView.findViewById<RecyclerView>(R.id.chooserRecyclerView).visibility = View.VISIBLE
                mainActivity.changeTopTitle(name + " " + getString(R.string.moveTo))
                (recyclerview.adapter as BaseRecyclerAdapterStandard).setItems(explorerItems)
            }
        }
    }

    /**
     * Stores the root id in `folderId` first, so later refresh, move and cancel calls all use the
     * root.
     */
    private fun loadRootChilds() {
        folderId = SharedPreferencesService.getRootFolderId()
        rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = true
        chooseFolderViewModel.initialLoadAllExplorerItems(folderId, mainActivity.items) {
            mainActivity.runOnUiThread {
                rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
            }
        }
    }

    /**
     * Only folders and shortcuts can be entered; taps on files do nothing.
     */
    private fun checkTypeofItem(item: ExplorerItem) {
        when (item.type) {
            "folder", "shortcut" -> {
                showListDetails(item)
            }
        }
    }

    /**
     * Passes the same moved-item arguments plus the tapped id, so the next instance shows that
     * folder and keeps the same move target.
     */
    private fun showListDetails(item: ExplorerItem) {
        // navigate to next fragment with id
        mainActivity.navigateToChooserMoveFragment(copiedFileId, copiedFilename, parentFolderId, item.id, type)
    }
}
