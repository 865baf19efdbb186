/*
 * Lets the user browse folders to pick a target, then copies every item held by the main activity
 * into that folder, one request at a time. The fragment shows the folder's children from
 * ChooseFolderViewModel and refills the adapter whenever that LiveData changes. Tapping a folder
 * or shortcut opens this chooser again for that child. When the confirm entry is pressed,
 * setIndexOfList resets the companion's shared state and copyItems walks the activity's item list;
 * each copy's callback, on success or error, starts the next one and reports progress. Because
 * that state sits in companion fields, a new run overwrites any earlier one.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.chooseFolder.mutliselect

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.FragmentManager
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
import de.pririrel.driveonweb.services.dow.operation_services.crudOperation.FileService
import de.pririrel.driveonweb.services.dow.operation_services.crudOperation.FolderService
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date

class ChooseFolderCopyMultiElementsFragment : BaseMainFragment() , BaseRecyclerAdapter.RecyclerAdapterFragment {
    private lateinit var chooseFolderViewModel: ChooseFolderViewModel
    private lateinit var progressUpload: ProgressBar
    private var wasFragmentPaused = false

    /**
     * Folder whose children are listed and into which the items are copied; it stays empty unless
     * navigation arguments supply it.
     */
    private var id = ""
    /**
     * Sent as parentId in every copy request and passed unchanged when the user opens a deeper
     * folder.
     */
    private var parentFolderId = ""

    /**
     * ----------------[Override Functions]-----------------------------------------------------
     */

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(
                R.layout.choosefolder_layout, container, false)

        //Start Recyclerview
        recyclerview = getRootView().findViewById(R.id.chooserRecyclerView)

        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerview.layoutManager = layoutManager

        // The adapter gets this fragment as its RecyclerAdapterFragment, so item clicks and view
        // holder creation come back to listItemClicked and getViewHolder.
        recyclerview.adapter = BaseRecyclerAdapterStandard(this)

        return getRootView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        //Set InAppNotification Preferences
        activity.showInAppNotificationView(false)

        //Start Toolbar config
        val supportActionBar = activity.supportActionBar
        val bottomNavigation =
                getRootView().findViewById<BottomNavigationView>(R.id.bottom_navigation_view_choose)

        //Start chooseFolderViewModel
        chooseFolderViewModel =
                ViewModelProvider(this).get(ChooseFolderViewModel::class.java)
        // Every change of allExplorerItems refills the list, stops the refresh spinner and shows
        // the bottom bar again, which is hidden further down until data has arrived.
        chooseFolderViewModel.allExplorerItems.observe(viewLifecycleOwner, Observer {
            loadExplorerData()
            val swipeLayout = getRootView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
            swipeLayout.isRefreshing = false

            val bottomNavigation =
                    activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view_choose)
            bottomNavigation.visibility = View.VISIBLE
        })

        // The progress bar belongs to the activity layout, not to this fragment's root view, so it
        // stays on screen after the chooser closes.
        progressUpload = activity.findViewById(R.id.progressUpload)


        //hide the action icons and the bottom navigation
        activity.findViewById<ImageView>(R.id.move).visibility = View.GONE
        activity.findViewById<ImageView>(R.id.copy).visibility = View.GONE
        activity.findViewById<ImageView>(R.id.add).visibility = View.GONE
        activity.findViewById<ImageView>(R.id.sort).visibility = View.GONE
        // The confirm bar stays hidden until the observer above or the initial-load callback makes
        // it visible again.
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view_choose)
                .visibility = View.GONE

        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        //Pass navigation arguments
        // Without arguments id stays empty, so neither the initial load nor the list fill
        // runs.
        if (!requireArguments().isEmpty) {
            val args = ChooseFolderCopyMultiElementsFragmentArgs.fromBundle(arguments)
            id = args.id
            parentFolderId = args.parentFolderID
        }
        // savedInstanceState is null only on first creation; after a recreation no initial load
        // starts here, and the list relies on the observer.
        if (savedInstanceState == null) {
            //synchronize all explorer items and read them into Recyclerview
            if (id.isNotEmpty()) {
                val swipeLayout = getRootView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
                swipeLayout.isRefreshing = true


                // The callback may arrive off the main thread, so all view work inside it is
                // posted with runOnUiThread.
                chooseFolderViewModel.initialLoadAllExplorerItems(id, activity.getItems()) {
                    activity.runOnUiThread {
                        val swipeLayout = getRootView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
                        swipeLayout.isRefreshing = false

                        loadExplorerData()

                        // The answer can come after the user has left the chooser, when no bar is shown.
                        val bottomNavigation =
                                activity.findViewById<BottomNavigationView?>(R.id.bottom_navigation_view_choose)
                        bottomNavigation?.visibility = View.VISIBLE
                    }
                }
            }
        }
        // SetOnRefreshListener on SwipeRefreshLayout
        val swipeRefreshLayout = getRootView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        swipeRefreshLayout.setOnRefreshListener {
            // A pull to refresh reloads the same folder with the current selection, then shows a
            // short toast and stops the spinner.
            chooseFolderViewModel.refreshAllExplorerItems(id, activity.getItems()) {
                activity.runOnUiThread {
                    Toast.makeText(DowApplication.applicationContext(),
                            DowApplication.applicationContext().getString(R.string.refreshed), Toast.LENGTH_SHORT).show()
                    getRootView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
                }
            }
        }

        bottomNavigation.setOnNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                R.id.cancel_copy -> {

                    onBackpressed()
                    true
                }
                R.id.open_item -> {
                    // With nothing selected there is nothing to copy, so the chooser just goes
                    // back.
                    if (activity.getItems().isEmpty()){
                        activity.onBackPressed()
                    }else {

                        progressUpload.visibility = View.VISIBLE
                        // The bar counts items: max is the selection size, and each progress value
                        // is the index that copyItems reports after finishing an item. For
                        // example, with 3 items it shows 1, 2 and then at least 3, and the last
                        // value hides the bar.
                        progressUpload.max = activity.getItems().size
                        progressUpload.progress = 0


                        // setIndexOfList returns the companion, so the reset and the start of the
                        // chain form one call. The progress lambda may run after this fragment is
                        // gone, which is why it uses only the activity's bar.
                        setIndexOfList(activity).copyItems(activity,
                                getRootView(), id,
                                parentFolderId,
                                activity.supportFragmentManager,
                                this) {
                            activity.runOnUiThread {
                                progressUpload.progress = it

                                //check if upload has ended, then close the progressbar
                                if (progressUpload.max <= it) {
                                    progressUpload.visibility = View.GONE
                                }
                            }
                        }
                        // The chooser closes at once, without waiting for the copies. The chain
                        // continues on the activity and root view captured in copyItems, not on
                        // this fragment's state.
                        onBackpressed()
                    }
                    true
                }
                else -> false
            }
        }
    }

    /**
     * ----------------[ChooserContract]-------------------------------------------------------------
     */
    override fun getViewModel(): ViewModel {
        // Hands the ViewModel to the adapter through the RecyclerAdapterFragment contract.
        return chooseFolderViewModel
    }

    override fun onPause() {
        super.onPause()
        wasFragmentPaused = true
    }

    /**
     * Only ExplorerItem instances react to a click; other BaseItem types are ignored.
     */
    override fun listItemClicked(item: BaseItem) {
        if (item is ExplorerItem) {
            checkTypeofItem(item)
        }
    }

    override fun getViewHolder(
            viewGroup: ViewGroup
    ): BaseRecyclerAdapter.ItemHolder {
        return ItemViewHolder(
                viewGroup.inflate(R.layout.view_holder_explorer, false)
        )
    }

    /**
     * allExplorerItems must already hold a value, because a null value makes this unchecked cast
     * throw.
     */
    @Suppress("UNCHECKED_CAST")
    fun loadExplorerData() {
        val list: List<BaseItem> =
                chooseFolderViewModel.allExplorerItems.value as List<BaseItem>

        // The recycler is looked up again and made visible only if it exists in the root view.
        if (getRootView().findViewById<RecyclerView>(R.id.chooserRecyclerView) != null) {
            val recycler = getRootView().findViewById<RecyclerView>(R.id.chooserRecyclerView)
            recycler.visibility = View.VISIBLE
        }

        (recyclerview.adapter as BaseRecyclerAdapterStandard).setItems(list)
        getRootView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
    }

    /**
     * Long clicks do nothing in the chooser.
     */
    override fun listItemLongClick(item: BaseItem) {

    }

    /**
     * The chooser offers no popup menu.
     */
    override fun popupmenu(item: BaseItem, view: View) {

    }

    /**
     * ----------------[Private Functions]-------------------------------------------------------------
     */

    private fun checkTypeofItem(item: ExplorerItem) {
        // Only folders and shortcuts can be opened; clicks on files and on any other type do
        // nothing.
        when (item.type) {
            "folder", "shortcut" -> {
                showListDetails(item)
            }
        }
    }

    /**
     * Show Folder / File Details after clicking on a item in the ExplorerList
     *
     * @param item
     */
    private fun showListDetails(item: ExplorerItem) {
        // Opens a new chooser for the clicked child and passes along this chooser's
        // parentFolderId, not its id.
        activity.navigateToChooserCopyMultiFragment(
                item.id,
                parentFolderId
        )
    }

    /**
     * Holds the state of one copy run, shared by all instances: the position in the list and the
     * list itself.
     */
    companion object {
        private var counter = -1
        /**
         * A value of -1 means no run has been prepared, and copyItems refuses to start in that
         * state.
         */
        var indexOfList = -1
        lateinit var items: ArrayList<BaseItem>

        /**
         * Must be called before copyItems. It starts the run at index 0 and takes the activity's
         * current selection as the list to copy.
         */
        fun setIndexOfList(activity: MainActivity) :Companion {
            indexOfList = 0
            counter = -1
            items = activity.getItems()
            return this
        }

        /**
         * Copies the item at indexOfList. Its success and error callbacks both advance the index,
         * report it through progress, and call this method again, so the items are copied one
         * after another, never in parallel. After the last item the activity returns to its main
         * screen.
         */
        fun copyItems(
                activity: MainActivity,
                rootView: View,
                id: String,
                parentFolderID: String,
                fragmentManager: FragmentManager,
                fragment: ChooseFolderCopyMultiElementsFragment,
                progress: (Int) -> Unit
                 ) {

            if (indexOfList == -1) throw NullPointerException(
                    "setIndexOfList must not be Null!! Please use the Method: setIndexOfList() to " +
                            "continue with openItems(...)!!")

            // Once the index has passed the end of the list, a call does nothing.
            if (indexOfList <= items.size - 1) {
                val item = items[indexOfList]

                val itemType = item.type
                val itemName = item.name
                val itemId = item.id

                counter += 1

                // Request body for the copy. id is the target folder, the name is kept, parentId
                // comes from the chooser, and the timestamp is the current time in the default
                // locale's date-time format.
                val targetParams = JSONObject().apply {
                    this.put("description", "false")
                    this.put("id", id)

                    this.put("name", itemName)
                    this.put("parentId", parentFolderID)
                    this.put("timestamp", SimpleDateFormat
                            .getDateTimeInstance().format(Date()))
                }

                //Item to copy is a File
                if (itemType == "file") {
                    // One lambda handles success and the other handles errors. Both continue the
                    // chain, so a failed item does not stop the remaining copies, and the error
                    // text is shown as a toast.
                    FileService.copy(itemId, targetParams, {
                        activity.runOnUiThread {
                            rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
                            // Detects the last item. With 3 items, an index of 2 satisfies 2 >= 2,
                            // so the run ends with a success toast and a return to the main screen
                            // instead of a further call.
                            if (indexOfList >= items.size - 1) {
                                indexOfList += 1
                                Toast.makeText(DowApplication.applicationContext(),
                                        DowApplication.applicationContext().getString(R.string.success_copy_multi), Toast.LENGTH_LONG).show()

                                indexOfList += 1
                                progress(indexOfList)
                                activity.onBackpressedToMain()
                            } else {
                                indexOfList += 1
                                progress(indexOfList)
                                copyItems(activity, rootView, id, parentFolderID, fragmentManager,
                                        fragment, progress)
                            }
                        }
                    }, {
                        activity.runOnUiThread {
                            Toast.makeText(DowApplication.applicationContext(), it, Toast.LENGTH_LONG).show()

                            // A failure on the last item also ends the run and returns to the main
                            // screen, but shows only the error toast.
                            if (indexOfList >= items.size - 1) {
                                indexOfList += 1

                                indexOfList += 1
                                progress(indexOfList)
                                activity.onBackpressedToMain()
                            } else {
                                indexOfList += 1
                                progress(indexOfList)
                                copyItems(activity, rootView, id, parentFolderID, fragmentManager,
                                        fragment, progress)
                            }
                        }
                    })
                }

                //Item to copy is a Folder
                if (itemType == "folder") {
                    // Folders follow the same chain through FolderService: success and error both
                    // move on to the next item.
                    FolderService.copy(itemId, targetParams, {
                        activity.runOnUiThread {
                            rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false

                            // Same last-item test as for files. With a single item, index 0
                            // satisfies 0 >= 0, so the run ends after this copy.
                            if (indexOfList >= items.size - 1) {
                                Toast.makeText(DowApplication.applicationContext(),
                                        DowApplication.applicationContext().getString(R.string.success_copy_multi), Toast.LENGTH_LONG).show()

                                indexOfList += 1
                                indexOfList += 1
                                progress(indexOfList)
                                activity.onBackpressedToMain()
                            } else {
                                indexOfList += 1
                                progress(indexOfList)
                                copyItems(activity, rootView, id, parentFolderID, fragmentManager, fragment, progress)
                            }
                        }
                    }, {
                        activity.runOnUiThread {
                            Toast.makeText(DowApplication.applicationContext(), it, Toast.LENGTH_LONG).show()

                            // An error on the last folder ends the run in the same way as an error
                            // on the last file.
                            if (indexOfList >= items.size - 1) {
                                indexOfList += 1

                                indexOfList += 1
                                progress(indexOfList)
                                activity.onBackpressedToMain()
                            } else {
                                indexOfList += 1
                                progress(indexOfList)
                                copyItems(activity, rootView, id, parentFolderID, fragmentManager,
                                        fragment, progress)
                            }
                        }
                    })
                }

                //Any other type sends nothing, so the chain goes on to the next item
                if (itemType != "file" && itemType != "folder") {
                    // No request is sent for these types, so the index is advanced and reported
                    // right away.
                    indexOfList += 1
                    progress(indexOfList)
                    // If more items remain, the chain goes straight on. If this was the last item,
                    // for example index 3 of 3 items, the activity returns to its main screen
                    // without a success toast.
                    if (indexOfList <= items.size - 1) {
                        copyItems(activity, rootView, id, parentFolderID, fragmentManager, fragment, progress)
                    } else {
                        activity.onBackpressedToMain()
                    }
                }
            }
        }
    }
}
