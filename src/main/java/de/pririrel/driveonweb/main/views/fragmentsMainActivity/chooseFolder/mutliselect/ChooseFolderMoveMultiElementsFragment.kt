/*
 * Lets the user browse folders to pick a target, then moves every item in the activity's selection
 * list into it, one request at a time. The fragment watches ChooseFolderViewModel.allExplorerItems
 * and fills the recycler with it. Tapping a folder or shortcut opens another chooser for that
 * folder. Confirming first drops selected items whose name already exists in the target. It then
 * calls setIndexOfList before openItems, which walks the list through companion state. Each
 * service callback starts the next item, updates the activity's progress bar and, after the last
 * item, returns the activity to its main screen.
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
import de.pririrel.driveonweb.services.helper.MessageBox

import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONObject

/**
 * Also acts as the adapter's callback, so the adapter gets its view holders, click handling and
 * view model from this fragment.
 */
class ChooseFolderMoveMultiElementsFragment : BaseMainFragment(), BaseRecyclerAdapter.RecyclerAdapterFragment {
    /**
     * Target folder whose contents are listed and into which items are moved. It stays empty until
     * the arguments set it, and an empty value skips the initial load.
     */
    private var folderId = ""
    /**
     * Never changed here. It is handed unchanged to child choosers and written into each move
     * request as "parentId".
     */
    private var parentFolderID = ""
    private lateinit var chooseFolderViewModel: ChooseFolderViewModel
    private lateinit var progressUpload: ProgressBar
    private var wasFragmentPaused: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // This layout holds the recycler, the swipe refresh layout and the chooser's bottom
        // navigation.
        rootView = inflater.inflate(R.layout.choosefolder_layout, container, false)
        recyclerview = rootView.findViewById(R.id.chooserRecyclerView)
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = RecyclerView.VERTICAL
        // set layout
        recyclerview.layoutManager = layoutManager
        // set adapter
        recyclerview.adapter = BaseRecyclerAdapterStandard(this)

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity.showInAppNotificationView(false)
        // A local captured by the bottom navigation listener, so its value lasts across taps for
        // as long as this view exists. It limits the "already exists" dialog to the first confirm.
        var counter = 0
        val bottomNavigation = rootView.findViewById<BottomNavigationView>(R.id.bottom_navigation_view_choose)

        chooseFolderViewModel = ViewModelProvider(this).get(ChooseFolderViewModel::class.java)
        // Bound to viewLifecycleOwner. Each new list refills the recycler, stops the spinner and
        // shows the bottom bar that was hidden below.
        chooseFolderViewModel.allExplorerItems.observe(viewLifecycleOwner, {
            loadExplorerData()
            val swipe = rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
            swipe.isRefreshing = false

            val bottomNavView=activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view_choose)
            bottomNavView.visibility=View.VISIBLE
        })

        // Set upload progressbar
        val progressUpload = activity.findViewById<ProgressBar>(R.id.progressUpload)
        // The listener below uses the local value, which is the same bar as this field.
        this.progressUpload = progressUpload

        // ActionBar
        // hide items in Main activity
        val move = activity.findViewById<ImageView>(R.id.move)
        // The main screen's action icons are hidden while a target is being chosen.
        move.visibility=View.GONE
        val copy = activity.findViewById<ImageView>(R.id.copy)
        copy.visibility=View.GONE
        val add = activity.findViewById<ImageView>(R.id.add)
        add.visibility=View.GONE
        val sort = activity.findViewById<ImageView>(R.id.sort)
        sort.visibility=View.GONE
        val bottomNavigationMove = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view_choose)
        // Kept hidden until data arrives, so the user cannot confirm before the target's contents
        // are known.
        bottomNavigationMove.visibility=View.GONE
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(false)

        // Arguments are read on every creation. An empty bundle leaves folderId empty, which
        // skips the initial load.
        val bundle = requireArguments()
        if (!bundle.isEmpty) {
            val args = ChooseFolderCopyMultiElementsFragmentArgs.fromBundle(arguments!!)
            folderId = args.id
            parentFolderID = args.parentFolderID
        }
        // Only on first creation. After a restore the view model obtained from ViewModelProvider
        // keeps its data, and LiveData hands the latest value to the new observer.
        if (savedInstanceState == null) {
            if (folderId.isNotEmpty()) {
                val swipe = rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
                swipe.isRefreshing = true
                chooseFolderViewModel.initialLoadAllExplorerItems(folderId,activity.items) {
                    // The load callback may run off the main thread, so view work is posted with
                    // runOnUiThread.
                    activity.runOnUiThread(java.lang.Runnable {
                        val swipe1 = rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
                        swipe1.isRefreshing = false
                        loadExplorerData()
                        // The answer can come after the user has left the chooser, when no bar is shown.
                        val bottomNavigationBar = activity.findViewById<BottomNavigationView?>(R.id.bottom_navigation_view_choose)
                        bottomNavigationBar?.visibility=View.VISIBLE
                    })
                }
            }
        }


        // Refresh Layout
        val refreshLayout = rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)

        // Reloads the same folderId, shows a "refreshed" toast, then stops the spinner.
        refreshLayout.setOnRefreshListener {
            chooseFolderViewModel.refreshAllExplorerItems(folderId,activity.items) {
                activity.runOnUiThread(java.lang.Runnable {
                    Toast.makeText(DowApplication.applicationContext(), DowApplication.applicationContext().getString(R.string.refreshed), Toast.LENGTH_SHORT).show()
                    val refreshLayout = rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
                    refreshLayout.isRefreshing = false
                })
            }
        }

        // Bottom Navigation
        bottomNavigation.setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                // Confirms the move into folderId.
                R.id.open_item -> {
                    // Before the target's contents have loaded, containingItems is null, so an
                    // empty list is used and no selected item is dropped.
                    var listViewModel: List<Any> = emptyList()
                    if (chooseFolderViewModel.containingItems.value != null) {
                        listViewModel = chooseFolderViewModel.containingItems.value as List<Any>
                    }
                    // drop selected items that already exist in the target folder
                    if (activity.items.removeIf { i ->
                            listViewModel.any { p ->
                                (p as BaseItem).name==i.name
                            } } && counter==0) {
                        // Reached when removeIf dropped at least one name match and this is the
                        // first confirm. removeIf always runs first because of &&, and it changes
                        // the activity's list in place. Example: the selection holds a.txt and
                        // b.txt and the target holds b.txt. Then b.txt is removed, the bar is
                        // hidden and the dialog opens. No move starts, and the dialog's callback
                        // leaves the screen.
                        counter++
                        val bottomNavigationBar = rootView.findViewById<BottomNavigationView>(R.id.bottom_navigation_view_choose)
                        bottomNavigationBar.visibility=View.GONE
                        MessageBox.showDialogMessage(this, getString(android.R.string.dialog_alert_title),
                            getString(R.string.empty_noactioncanbeperformed)
                        ) {
                            // isAdded keeps the callback from navigating back a second time once
                            // the fragment has already gone.
                            if (isAdded) activity.onBackPressed()
                        }
                        // If every selected item was dropped, leave at once. The dialog then finds
                        // the screen already gone and does not navigate again.
                        if (activity.items.isEmpty()){
                            activity.onBackPressed()
                        }
                    }else if (activity.items.isEmpty()){
                        // On a later tap nothing is left to move, so the screen is left without
                        // any request.
                        activity.onBackPressed()
                    }else {
                        // The bar runs from 0 to the number of items left after dropping, for
                        // example max 3 for three items.
                        progressUpload.visibility = View.VISIBLE
                        progressUpload.max = activity.items.size
                        progressUpload.progress = 0
                        // setIndexOfList must come first. It resets the index to 0 and binds the
                        // companion to activity.items, and openItems throws while the index is
                        // still -1.
                        setIndexOfList(activity).openItems(
                            activity,
                            rootView,
                            folderId,
                            parentFolderID,
                            activity.supportFragmentManager,
                            this
                        ) {
                            // The callback gets index values from openItems. Once a value reaches
                            // max, the bar is hidden.
                            activity.runOnUiThread(java.lang.Runnable {
                                progressUpload.progress = it
                                if (progressUpload.max <= it) {
                                    progressUpload.visibility = View.GONE
                                }
                            })
                        }
                        // Leaves the chooser right after the first request is started. The chain
                        // goes on through the companion state and the activity reference.
                        onBackpressed()
                    }
                    return@setOnNavigationItemSelectedListener true
                }
                R.id.cancel_copy -> {
                    // Leaves without moving anything. The selection list stays as it is.
                    onBackpressed()
                    return@setOnNavigationItemSelectedListener true
                }
                else -> return@setOnNavigationItemSelectedListener false
            }
        }
    }

    override fun listItemClicked(item: BaseItem){
        // Only explorer items can be opened, and other BaseItem kinds are ignored.
        if (item is ExplorerItem) {
            checkTypeofItem(item)
        }
    }

    override fun listItemLongClick(item: BaseItem) {
        // No action needed
    }

    override fun getViewModel(): ViewModel {
        return chooseFolderViewModel
    }

    override fun getViewHolder(viewGroup: ViewGroup): BaseRecyclerAdapter.ItemHolder {
        val view = viewGroup.inflate(R.layout.view_holder_explorer, false)
        return ItemViewHolder(view)
    }

    override fun popupmenu(item: BaseItem, view: View) {
        // no Popupmenu needed
    }

    /**
     * Expects allExplorerItems to hold a list when called. On an empty list the adapter keeps its
     * old rows and the bottom bar's visibility is not changed here.
     */
    fun loadExplorerData() {
        if (rootView.findViewById<RecyclerView>(R.id.chooserRecyclerView) != null) {
            val recyclerView = rootView.findViewById<RecyclerView>(R.id.chooserRecyclerView)
            recyclerView.visibility = View.VISIBLE
        }
        val toolbar = rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        toolbar.isRefreshing = false

        val listItems = chooseFolderViewModel.allExplorerItems.value as List<BaseItem>

        // The bar is shown only when there is something to list, so the user confirms while seeing
        // the target's contents.
        if (listItems.isNotEmpty()) {
            if (rootView.findViewById<BottomNavigationView>(R.id.bottom_navigation_view_choose) != null) {
                val bottomNavigationBar = rootView.findViewById<BottomNavigationView>(R.id.bottom_navigation_view_choose)
                bottomNavigationBar.visibility = View.VISIBLE
            }
            (recyclerview.adapter as BaseRecyclerAdapterStandard).setItems(listItems)
        }
    }

    private fun checkTypeofItem(item: ExplorerItem) {
        // Only folders and shortcuts can be entered. Files and any other type do nothing, because
        // only folders are targets.
        when (item.type) {
            "folder","shortcut" -> {
                showListDetails(item)
            }
            else -> {

            }
        }
    }

    private fun showListDetails(item: ExplorerItem) {
        // Opens a new chooser for the tapped folder. The current parentFolderID is passed on, not
        // the current folderId.
        activity.navigateToChooserMoveMultiFragment(item.id, parentFolderID)
    }

    override fun onPause() {
        super.onPause()
        wasFragmentPaused = true
    }

    /**
     * State lives in the companion, so it is shared by every instance of this fragment and
     * outlives its view.
     */
    companion object{
        private var counter=-1
        private lateinit var items: ArrayList<BaseItem>
        private var indexOfList=-1
        /**
         * Returns the companion so the call can be chained straight into openItems.
         */
        fun setIndexOfList(activity: MainActivity):Companion{
            this@Companion.indexOfList=0
            this@Companion.counter=-1
            // Holds a reference to the activity's list, not a copy, so any later change to that
            // list is seen by the running chain.
            this@Companion.items=activity.items
            return this@Companion
        }
        /**
         * Handles items[indexOfList] only. Each service callback advances the index and calls
         * openItems again, so requests run one after another and never in parallel. Once the index
         * reaches items.size, the check below fails and the call does nothing.
         */
        fun openItems(activity: MainActivity, rootView: View, folderId: String, parentFolderID: String, fragmentManager: FragmentManager, fragment: ChooseFolderMoveMultiElementsFragment,progress:(Int)->Unit) {

            // -1 is only the starting value, before any setIndexOfList call.
            if (indexOfList==-1)
                throw NullPointerException("setIndexOfList must not be Null!! Please use the Method: setIndexOfList() to continue with openItems(...)!!")

            if (indexOfList < items.size) {
                val item = items[indexOfList]
                val type = item.type
                val name = item.name
                val id=item.id

                // Starts from -1 after setIndexOfList and grows by one for each item visited.
                counter++
                val conf = JSONObject()
                // Request body: "id" is the target folder, "name" is the moved item's own name,
                // "description" is the string "false", and "timestamp" is the current time in the
                // default locale's date-time format.
                conf.put("description", "false")
                conf.put("id", folderId)
                conf.put("name", name)
                conf.put("parentId", parentFolderID)
                conf.put("timestamp", SimpleDateFormat.getDateTimeInstance().format(Date()))


                // Only "folder" and "file" send a request. Any other type is skipped and the chain
                // goes on to the next item.
                if (type == "folder") {
                    // The item's own id is sent as the path argument, and conf names the
                    // destination.
                    FolderService.move(
                        id,
                        conf,
                        complete = {
                            activity.runOnUiThread {
                                val refreshLayout =
                                    rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
                                refreshLayout.isRefreshing = false

                                // Not the last item, so report the current index, advance and
                                // continue. Example with three items: index 0 finishes,
                                // progress(0) is reported and index 1 starts. When index 2
                                // finishes, the else branch sets the index to 3 and reports
                                // progress(3). That equals max, so the bar hides and the activity
                                // returns to main.
                                if (indexOfList<items.size-1) {
                                    progress(indexOfList)
                                    indexOfList += 1
                                    openItems(activity, rootView, folderId, parentFolderID, fragmentManager, fragment, progress)
                                }else{
                                    Toast.makeText(
                                        DowApplication.applicationContext(),
                                        DowApplication.applicationContext().getString(R.string.success_move,name),
                                        Toast.LENGTH_LONG
                                    ).show()

                                    // Index becomes items.size, so a further openItems call would
                                    // do nothing.
                                    indexOfList += 1
                                    progress(indexOfList)
                                    activity.onBackpressedToMain()
                                }
                            }


                        },
                        failure = {
                            activity.runOnUiThread {
                                Toast.makeText(DowApplication.applicationContext(), it, Toast.LENGTH_LONG).show()

                                // A failure only shows its message as a toast, and the chain goes
                                // on with the next item, so one failed move does not stop the
                                // rest.
                                if (indexOfList<items.size-1) {
                                    indexOfList += 1
                                    progress(indexOfList)
                                    openItems(activity, rootView, folderId, parentFolderID, fragmentManager, fragment, progress)
                                }else{
                                    indexOfList += 1
                                    indexOfList += 1
                                    progress(indexOfList)
                                    activity.onBackpressedToMain()
                                }
                            }
                        }
                    )
                }else if (type=="file"){
                    FileService.move(
                        id,
                        conf,
                        complete = {
                            activity.runOnUiThread {
                                val refreshLayout =
                                    rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
                                refreshLayout.isRefreshing = false


                                // The last item is detected here by index == size - 1. Otherwise
                                // the index advances and the next file or folder is started.
                                if (indexOfList==items.size-1) {
                                    indexOfList += 1
                                    Toast.makeText(
                                        DowApplication.applicationContext(),
                                        DowApplication.applicationContext().getString(R.string.success_move,name),
                                        Toast.LENGTH_LONG
                                    ).show()

                                    indexOfList += 1
                                    progress(indexOfList)
                                    activity.onBackpressedToMain()
                                }else {
                                    indexOfList += 1
                                    progress(indexOfList)
                                    // Each completion advances by exactly one before recursing, so
                                    // no item is visited twice.
                                    openItems(activity, rootView, folderId, parentFolderID, fragmentManager, fragment, progress)
                                }

                            }
                        },
                        failure = {
                            activity.runOnUiThread {
                                Toast.makeText(DowApplication.applicationContext(), it, Toast.LENGTH_LONG).show()

                                if (indexOfList<items.size-1) {
                                    indexOfList += 1
                                    progress(indexOfList)
                                    openItems(activity, rootView, folderId, parentFolderID, fragmentManager, fragment, progress)
                                }else{
                                    indexOfList += 1
                                    indexOfList += 1
                                    progress(indexOfList)
                                    activity.onBackpressedToMain()
                                }
                            }
                        }
                    )

                }else {
                    // No request is sent for other types. The index advances and openItems
                    // recurses at once, on the calling thread.
                    if (indexOfList<items.size-1) {
                        indexOfList += 1
                        progress(indexOfList)
                        openItems(activity, rootView, folderId, parentFolderID, fragmentManager, fragment, progress)
                    }else{
                        indexOfList += 1
                        progress(indexOfList)
                        // Reached when the last item has an unhandled type. The chain still ends
                        // by returning the activity to its main screen.
                        activity.onBackpressedToMain()
                    }
                }

            }

        }

    }




}
