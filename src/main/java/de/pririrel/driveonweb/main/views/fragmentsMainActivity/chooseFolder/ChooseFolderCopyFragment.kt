/*
 * Shows a folder picker for copying a file or folder: the user browses folders and then confirms a
 * destination. Navigation arguments carry the copied item's id, name, type and parent, plus the
 * folder to show. onActivityCreated reads them, asks ChooseFolderViewModel to load that folder,
 * and observes allExplorerItems so that each update rebinds the list. Tapping a folder opens a new
 * instance of this fragment for that folder, with the same copy data. Confirming posts a JSON body
 * to FolderService or FileService, chosen by type, shows a toast and navigates back.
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
import de.pririrel.driveonweb.main.views.activities.MainActivity
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.BaseMainFragment
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.database.SharedPreferencesService
import de.pririrel.driveonweb.services.dow.operation_services.crudOperation.FileService
import de.pririrel.driveonweb.services.dow.operation_services.crudOperation.FolderService

import org.json.JSONObject

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Acts as the adapter's callback through RecyclerAdapterFragment, so row clicks and view holder
 * creation come back here.
 */
class ChooseFolderCopyFragment : BaseMainFragment(), BaseRecyclerAdapter.RecyclerAdapterFragment {
    private lateinit var chooseFolderViewModel: ChooseFolderViewModel
    /**
     * Set in onPause and cleared in onResume, so a refresh runs only when the fragment returns
     * from a pause, not on its first resume.
     */
    private var wasFragmentPaused = false

    /**
     * Folder being browsed and later the copy destination. It stays empty until it comes from the
     * arguments or is replaced by the stored root folder id.
     */
    private var id = ""
    /**
     * Id of the item being copied. It is passed unchanged to each deeper picker and to the copy
     * service.
     */
    private var copiedFileId = ""
    /**
     * Used only in the title; it is filled from copiedFilename in onActivityCreated when still
     * empty.
     */
    private var name = ""
    /**
     * Only "folder" and "file" lead to a copy request when the destination is confirmed.
     */
    private var type = ""
    private var copiedFilename = ""
    /**
     * Original parent of the copied item, sent as parentId in the copy request.
     */
    private var parentFolderId = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layoutManager = LinearLayoutManager(context)
        // The inflated view is stored in rootView, which every later lookup of the refresh layout
        // and list goes through.
        val v = inflater.inflate(R.layout.choosefolder_layout, container, false)
        rootView = v
        recyclerview = rootView.findViewById(R.id.chooserRecyclerView)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerview.layoutManager = layoutManager
        // Rows are bound later by loadExplorerData through setItems; the adapter starts with no
        // items here.
        recyclerview.adapter = BaseRecyclerAdapterStandard(this)
        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val mainActivity: MainActivity = activity
        mainActivity.showInAppNotificationView(false)
        val actionBar = activity.supportActionBar
        val bNV: BottomNavigationView = rootView.findViewById(R.id.bottom_navigation_view_choose)
        chooseFolderViewModel = ViewModelProvider(this).get(ChooseFolderViewModel::class.java)
        // Each emission rebinds the list, stops the spinner and shows the bottom bar. The bar is
        // hidden just below, so it stays hidden until the first data arrives.
        chooseFolderViewModel.allExplorerItems
            .observe(viewLifecycleOwner, Observer<List<Any>> {
                loadExplorerData()
                val refresh: SwipeRefreshLayout =
                    rootView.findViewById(R.id.swipe_refresh_layout)
                refresh.isRefreshing = false
                val bottomNavigationView: BottomNavigationView =
                    activity.findViewById(R.id.bottom_navigation_view_choose)
                bottomNavigationView.visibility = View.VISIBLE
            })

        val bottomNavigationView: BottomNavigationView =
            activity.findViewById(R.id.bottom_navigation_view_choose)
        // Hidden so Cancel and Copy cannot be tapped before any folder content has been observed.
        bottomNavigationView.visibility = View.GONE
        actionBar?.setDisplayHomeAsUpEnabled(false)

        // Arguments are read on every creation, so the fields are filled again after recreation.
        if (!requireArguments().isEmpty) {
            val args: ChooseFolderCopyFragmentArgs =
                ChooseFolderCopyFragmentArgs.fromBundle(requireArguments())
            copiedFileId = args.id
            copiedFilename = args.name
            parentFolderId = args.parentFolderID
            id = args.navigateToID
            type = args.type
        }
        // On first creation a load is started. After recreation, no load is started here, and only
        // an empty id is replaced by the root id.
        if (savedInstanceState == null) {
            // An empty navigateToID means the picker starts at the root, which loadRootChilds
            // resolves.
            if (id == "") {
                loadRootChilds()
            } else {
                val refresh: SwipeRefreshLayout =
                    rootView.findViewById(R.id.swipe_refresh_layout)
                // Turned on before the request and turned off in the callback on the UI thread,
                // since the callback may run off the main thread.
                refresh.isRefreshing = true
                chooseFolderViewModel.initialLoadAllExplorerItems(
                    id,
                    activity.items,
                    {
                        activity.runOnUiThread(Runnable {
                            val refresh1: SwipeRefreshLayout =
                                rootView.findViewById(R.id.swipe_refresh_layout)
                            refresh1.isRefreshing = false
                        })
                    })
            }
        } else if (id == "") {
            id = SharedPreferencesService.getRootFolderId()
        }
        if (name == "") {
            name = copiedFilename
        }

        activity.changeTopTitle(name + " " + getString(R.string.copyTo))

        val swipeRefreshLayout = rootView.findViewById<View>(R.id.swipe_refresh_layout) as SwipeRefreshLayout
        swipeRefreshLayout.setOnRefreshListener {
            val refresh: SwipeRefreshLayout =
                rootView.findViewById(R.id.swipe_refresh_layout)
            // The pull gesture's own spinner is cleared at once. The callback clears it again and
            // shows the toast only while the fragment is still added.
            refresh.isRefreshing = false
            chooseFolderViewModel.refreshAllExplorerItems(
                id,
                activity.items,
                {
                    activity.runOnUiThread(Runnable {
                        if (isAdded) {
                            Toast.makeText(
                                context,
                                getString(R.string.refreshed),
                                Toast.LENGTH_SHORT
                            ).show()
                            val refresh1: SwipeRefreshLayout =
                                rootView.findViewById(R.id.swipe_refresh_layout)
                            refresh1.isRefreshing = false
                        }
                    })
                })
        }

        bNV.setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.cancel_copy -> {
                    onBackpressed()
                    true
                }
                R.id.open_item -> {
                    val refresh: SwipeRefreshLayout =
                        rootView.findViewById(R.id.swipe_refresh_layout)
                    refresh.isRefreshing = true
                    // Builds the copy body: id is the destination folder currently shown, name is
                    // the copied name, and parentId is the source parent.
                    val jsonObjectToPost = JSONObject()
                    jsonObjectToPost.put("description", "false")
                    jsonObjectToPost.put("id", id)
                    jsonObjectToPost.put("name", copiedFilename)
                    jsonObjectToPost.put("parentId", parentFolderId)
                    // Formatted with the default locale's medium date and time style, for example
                    // "Jan 5, 2024, 3:04:05 PM" in US English, so the text depends on the device
                    // locale.
                    jsonObjectToPost.put("timestamp",
                        SimpleDateFormat.getDateTimeInstance().format(Date()))

                    // The same JSON body goes to FolderService or FileService; copiedFileId names
                    // the item being copied.
                    if(type == "folder") {
                        FolderService.copy(
                            copiedFileId,
                            jsonObjectToPost,
                            {
                                    // On success the spinner stops, a toast names the copied item
                                    // and the picker closes, but only while the fragment is still
                                    // added.
                                    response ->
                                activity.runOnUiThread {
                                    if(isAdded) {
                                        val refresh1: SwipeRefreshLayout =
                                            rootView.findViewById(R.id.swipe_refresh_layout)
                                        refresh1.isRefreshing = false
                                        Toast.makeText(
                                            DowApplication.applicationContext(),
                                            getString(R.string.success_copy, copiedFilename),
                                            Toast.LENGTH_LONG
                                        ).show()
                                        onBackpressed()
                                    }
                                }
                            },
                            {
                                    // The error value is shown as the toast text as it arrives,
                                    // then the picker closes.
                                    error ->
                                activity.runOnUiThread { //go into failure mode
                                    if(isAdded) {
                                        Toast.makeText(
                                            DowApplication.applicationContext(),
                                            error, Toast.LENGTH_LONG
                                        ).show()
                                        onBackpressed()
                                    }
                                }
                            })
                    }else if(type == "file") {
                        FileService.copy(
                            copiedFileId,
                            jsonObjectToPost,
                            {
                                    response ->
                                activity.runOnUiThread {
                                    val refresh1: SwipeRefreshLayout =
                                        rootView.findViewById(R.id.swipe_refresh_layout)
                                    refresh1.isRefreshing = false
                                    // The response's message text picks between the forbidden and
                                    // success toasts. Both cases then stop the spinner and
                                    // navigate back.
                                    if (response!!.message() == "Forbidden") {
                                        if(isAdded) {
                                            Toast.makeText(
                                                DowApplication.applicationContext(),
                                                getString(R.string.forbidden_to_copy, copiedFilename),
                                                Toast.LENGTH_LONG
                                            ).show()
                                        }
                                    } else {
                                        if(isAdded) {
                                            Toast.makeText(
                                                DowApplication.applicationContext(),
                                                getString(R.string.success_copy, copiedFilename),
                                                Toast.LENGTH_LONG
                                            ).show()
                                        }
                                    }
                                    onBackpressed()
                                }
                            },
                            {
                                    error ->
                                activity.runOnUiThread { //go into failure mode
                                    if(isAdded) {
                                        Toast.makeText(
                                            DowApplication.applicationContext(),
                                            error, Toast.LENGTH_LONG
                                        ).show()
                                        onBackpressed()
                                    }
                                }
                            })
                    }
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Returns the lateinit field, so a call before onActivityCreated throws
     * UninitializedPropertyAccessException.
     */
    override fun getViewModel(): ViewModel {
        return chooseFolderViewModel
    }

    override fun onPause() {
        super.onPause()
        wasFragmentPaused = true
    }

    override fun onResume() {
        super.onResume()
        if (wasFragmentPaused) {
            wasFragmentPaused = false
            // Reloads the current folder after the app returns to the foreground. For example,
            // leaving the app and coming back causes one refresh, and its callback rebinds the
            // list.
            chooseFolderViewModel.refreshAllExplorerItems(
                id,
                activity.items,
                fragmentCallback = {
                    activity.runOnUiThread(Runnable { if (isAdded) loadExplorerData() })
                })
        }
    }

    /**
     * Only ExplorerItem rows react; other BaseItem kinds are ignored.
     */
    override fun listItemClicked(item: BaseItem) {
        if (item is ExplorerItem) {
            checkTypeofItem(item)
        }
    }

    override fun listItemLongClick(item: BaseItem) {}

    override fun popupmenu(item: BaseItem, view: View) {

    }

    /**
     * Each row is inflated from view_holder_explorer and wrapped in ItemViewHolder.
     */
    override fun getViewHolder(viewGroup: ViewGroup): BaseRecyclerAdapter.ItemHolder {
        val view: View = viewGroup.inflate(R.layout.view_holder_explorer, false)
        return ItemViewHolder(view)
    }

    fun loadExplorerData() {
        val refresh: SwipeRefreshLayout =
            rootView.findViewById(R.id.swipe_refresh_layout)
        refresh.isRefreshing = false
        // Reads the latest value directly from the LiveData, so calls from onResume's callback see
        // the same list the observer would.
        val listTest = chooseFolderViewModel.allExplorerItems.value as List<BaseItem>
        // The list is bound only when the recycler view is found in rootView. The adapter itself
        // comes from the recyclerview field set in onCreateView.
        if (rootView.findViewById<RecyclerView>(R.id.chooserRecyclerView) != null) {
            val recyclerView: RecyclerView = rootView.findViewById(R.id.chooserRecyclerView)
            recyclerView.visibility = View.VISIBLE
            // The title is set again here because a refresh can finish after the title was changed
            // elsewhere.
            activity.changeTopTitle(name + " " + getString(R.string.copyTo))
            (recyclerview.adapter as BaseRecyclerAdapterStandard).setItems(listTest)
        }
    }

    private fun loadRootChilds() {
        // Replaces an empty id with the stored root id, so later refreshes and the copy request
        // target the root.
        id = SharedPreferencesService.getRootFolderId()
        val refresh: SwipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout)
        refresh.isRefreshing = true
        val list = ArrayList<BaseItem>()
        // Seeds activity.items with a single entry for the copied item: position 0, its name, id
        // and type, and empty text fields. This list is handed to the view model with the root id.
        val item = ExplorerItem(0, copiedFilename, copiedFileId, type, false, "", "", "", "")
        list.add(item)
        activity.items = list
        chooseFolderViewModel.initialLoadAllExplorerItems(id,
            activity.items,
            {
                activity.runOnUiThread(Runnable {
                    val refresh1: SwipeRefreshLayout =
                        rootView.findViewById(R.id.swipe_refresh_layout)
                    refresh1.isRefreshing = false
                })
            })
    }

    /**
     * Folders and shortcuts open a deeper picker; files and any other type do nothing when tapped.
     */
    private fun checkTypeofItem(item: ExplorerItem) {
        when (item.type) {
            "folder", "shortcut" -> showListDetails(item)
        }
    }

    private fun showListDetails(item: ExplorerItem) {
        // Passes the same copy data again with the tapped folder's id as navigateToID. Each folder
        // level is therefore its own fragment instance, and Back returns to the previous folder.
        activity.navigateToChooserCopyFragment(
            copiedFileId,
            copiedFilename,
            parentFolderId,
            item.id,
            type
        )
    }
}
