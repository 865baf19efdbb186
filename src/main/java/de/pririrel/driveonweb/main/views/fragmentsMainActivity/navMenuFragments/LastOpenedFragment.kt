/*
 * Shows the user's recently opened items in a list that can switch layouts, and lets them open,
 * swipe-delete, clear or act on each entry through a popup menu. onCreateView inflates the layout
 * and lets viewHolder set up the RecyclerView. onActivityCreated then wires the toolbar icons,
 * swipe handling and tab switching, and creates the LastOpenedViewModel with this fragment as its
 * callback. Data reaches the screen two ways: through the observed lastOpenedItems LiveData and
 * through the list() callback. Both end in loadLastOpenedData, which either fills the adapter or
 * shows the empty layout. The lateinit views and view model set in onActivityCreated must exist
 * before onResume, the menus or the callbacks use them.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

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

import com.google.android.material.tabs.TabLayout

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.inflate
import de.pririrel.driveonweb.main.adapters.BaseRecyclerAdapter
import de.pririrel.driveonweb.main.adapters.explorerFragmentItems.BaseRecyclerAdapterStandard
import de.pririrel.driveonweb.main.adapters.viewHolder.ItemViewHolder
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.BaseViewModel
import de.pririrel.driveonweb.main.models.explorer.ExplorerItem
import de.pririrel.driveonweb.main.models.imagePreview.ImageItem
import de.pririrel.driveonweb.main.models.lastOpened.LastOpenedViewModel
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.BaseMainFragment
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService.LastOpenedService
import de.pririrel.driveonweb.services.dow.operation_services.roleService.RoleService
import de.pririrel.driveonweb.services.helper.Helper
import de.pririrel.driveonweb.services.helper.MessageBox

/**
 * Serves as the adapter's fragment callback (clicks, popup menu, view holder creation) and as the
 * view model's callback (list delivery).
 */
class LastOpenedFragment: BaseMainFragment(), BaseRecyclerAdapter.RecyclerAdapterFragment, BaseViewModel.BaseViewModelCallback {
    lateinit var deleteIcon: Drawable
    lateinit var remove: ImageView
    /**
     * Id of the most recently clicked item. It stays empty until listItemClicked runs.
     */
    private var id = ""

    private lateinit var progressUpload: ProgressBar
    private lateinit var progressDownload: ProgressBar
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var lastOpened: LastOpenedViewModel
    private var name = ""
    private var type = ""
    private var mActionMode: ActionMode? = null
    private var wasFragmentPaused = false

    /**
     * Returns the id stored by the last listItemClicked call, or an empty string before any click.
     */
    fun getParentId(): String {
        return id
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View{
        rootView = inflater.inflate(R.layout.lastopened_layout, container, false)
        recyclerview = rootView.findViewById(R.id.explorerRecyclerView)

        // No tab position is passed on first creation. The lambda stores whatever RecyclerView
        // changeView hands back, so later code uses that instance.
        this.viewHolder.changeView(
            this,
            this,
            recyclerview, null
        ) { recyclerview = it; }

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A non-null bundle means the fragment is being rebuilt from saved state.
        wasFragmentPaused = savedInstanceState != null

        progressDownload    = activity.findViewById(R.id.progressDownload)
        progressUpload      = activity.findViewById(R.id.progressUpload)
        swipeRefreshLayout  = rootView.findViewById(R.id.swipe_refresh_layout)
        remove              = activity.findViewById(R.id.remove)
        remove.visibility   = View.VISIBLE
        // Clears every last-opened entry through the service, then refreshes the view model in the
        // completion lambda so the list empties.
        remove.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                LastOpenedService.clearLastOpenedItem(this@LastOpenedFragment) { this@LastOpenedFragment.getViewModel().refreshLastOpen() }
            }
        })
        // Needs recyclerview, which onCreateView has already assigned.
        swipeDelete().attachToRecyclerView(recyclerview)
        viewHolder.selectTab(rootView)

        rootView.findViewById<TabLayout>(R.id.listviewTabLayout)
            .addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(p0: TabLayout.Tab?) { print("") }
                override fun onTabUnselected(p0: TabLayout.Tab?) { print("") }

                override fun onTabSelected(p0: TabLayout.Tab?) {
                    // Passes the chosen tab position to switch the layout, then reloads the
                    // current items into the new adapter. The !! throws if the tab is null.
                    this@LastOpenedFragment.viewHolder.changeView(
                        this@LastOpenedFragment,
                        this@LastOpenedFragment,
                        this@LastOpenedFragment.recyclerview,
                        p0!!.position
                    ) { this@LastOpenedFragment.loadLastOpenedData() }
                }
            })

        activity.supportActionBar?.also {
            // must have to show left burger icon explicitly
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeAsUpIndicator(R.drawable.ic_menu)
        }

        // Hides the activity's other toolbar actions; on this screen only the remove icon stays
        // visible.
        activity.findViewById<ImageView>(R.id.more).visibility =            View.GONE
        activity.findViewById<ImageView>(R.id.add).visibility =             View.GONE
        activity.findViewById<ImageView>(R.id.move).visibility =            View.GONE
        activity.findViewById<ImageView>(R.id.copy).visibility =            View.GONE
        activity.findViewById<ImageView>(R.id.sort).visibility =            View.GONE
        activity.findViewById<TextView>(R.id.unselectAll).visibility =      View.GONE
        activity.findViewById<TextView>(R.id.selectAll).visibility =        View.GONE
        activity.findViewById<ImageView>(R.id.remove).visibility =          View.VISIBLE

        // The spinner stays on until loadLastOpenedData or list() turns it off.
        swipeRefreshLayout.isRefreshing = true

        // ViewModelProvider only calls the factory when this owner has no stored
        // LastOpenedViewModel, which is why the callback is reassigned below.
        lastOpened = ViewModelProvider(
            this,
            object : ViewModelProvider.Factory {
                override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                    return LastOpenedViewModel(activity.application, this@LastOpenedFragment) as T
                }
            }
        ).get(LastOpenedViewModel::class.java)
        // A view model kept across a recreation reports to this fragment, not the old one.
        lastOpened.callback = this

        // Bound to viewLifecycleOwner, so updates stop once the view is destroyed. The delivered
        // list is ignored and loadLastOpenedData reads the value from the view model itself.
        lastOpened.lastOpenedItems.observe(
            viewLifecycleOwner,
            object : Observer<List<BaseItem>> {
                override fun onChanged(t: List<BaseItem>?) {
                    loadLastOpenedData()
                }
            }
        )

        // A missing network only shows a warning; the setup below still runs.
        if (!activity.isNetworkAvailable())
            Toast.makeText(DowApplication.applicationContext(), getString(R.string.no_Internet), Toast.LENGTH_LONG).show()

        activity.changeTopTitle(getString(R.string.lastOpened))

        // The spinner is hidden right after the refresh starts instead of when the data arrives.
        swipeRefreshLayout.setOnRefreshListener {
            lastOpened.refreshLastOpen()
            swipeRefreshLayout.isRefreshing = false
        }
    }

    /**
     * Builds the swipe-to-delete helper. It allows only right swipes, draws a colored background
     * with a delete icon, and routes the swipe into the delete dialog.
     */
    private fun swipeDelete() : ItemTouchHelper {
        val swipeBackground = ColorDrawable(Color.parseColor("#DC143C"))
        deleteIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_delete_white_24dp)!!

        // No drag directions and right swipes only. getMovementFlags below overrides this per
        // layout.
        val itemTouchHelperCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
            override fun onMove(recyclerView: RecyclerView,
                                viewHolder: RecyclerView.ViewHolder,
                                target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun getMovementFlags(recyclerView: RecyclerView,
                                          viewHolder: RecyclerView.ViewHolder): Int {
                // Swiping is turned off when the list shows as a grid and allowed to the right for
                // linear layouts.
                return if (recyclerView.layoutManager is GridLayoutManager)
                    makeMovementFlags(0, 0)
                else
                    makeMovementFlags(0, ItemTouchHelper.RIGHT)
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // The adapter is cast to BaseRecyclerAdapterStandard, and the swiped row's
                // adapterPosition indexes its items list.
                val adapter = recyclerview.adapter as BaseRecyclerAdapterStandard
                val item = adapter.items[viewHolder.adapterPosition]

                // The swiped row has already slid off screen, so every outcome refreshes the view
                // model to rebuild the list. Success shows a toast and drops the entry; "cancel"
                // only refreshes; any other message is shown in an error dialog and then
                // refreshes.
                MessageBox.showDialogDelete(
                    this@LastOpenedFragment,
                    item.id,
                    item.name,
                    item.type,
                    {
                        Toast.makeText(
                            DowApplication.applicationContext(),
                            R.string.success_delete,
                            Toast.LENGTH_SHORT
                        ).show()
                        LastOpenedService.removeLastOpenedItem(item.id)
                        getViewModel().refreshLastOpen()
                    },
                    {
                        if (it == "cancel")
                            getViewModel().refreshLastOpen()
                        else {
                            MessageBox.showDialogMessage(
                                this@LastOpenedFragment, getString(R.string.failed), it,
                                { }
                            )

                            getViewModel().refreshLastOpen()
                        }
                    }
                )
            }

            override fun onChildDraw(
                c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean
            ) {
                val itemView = viewHolder.itemView
                // Centers the icon vertically. For example, a 96 px row with a 48 px icon gives a
                // margin of 24, and the same margin is used from the left edge.
                val iconMarginVertical = (itemView.height - deleteIcon.intrinsicHeight) / 2

                // Bounds are only recomputed while the row is dragged to the right.
                if (dX > 0) {
                    // The right edge is dX itself, which equals the swiped distance when the row
                    // starts at x 0.
                    swipeBackground.setBounds(
                        itemView.left, itemView.top,
                        dX.toInt(), itemView.bottom
                    )
                    deleteIcon.setBounds(
                        itemView.left + iconMarginVertical,
                        itemView.top + iconMarginVertical,
                        itemView.left + iconMarginVertical + deleteIcon.intrinsicWidth,
                        itemView.bottom - iconMarginVertical
                    )
                }

                swipeBackground.draw(c)
                // Saving the canvas and clipping to the revealed strip keeps the icon from drawing
                // past the swipe. restore removes the clip before the row itself is drawn.
                c.save()

                if (dX > 0)
                    c.clipRect(itemView.left, itemView.top, dX.toInt(), itemView.bottom)

                deleteIcon.draw(c)
                c.restore()
                // The superclass translates the row by dX, so the background and icon show in the
                // space it leaves.
                super.onChildDraw(
                    c,
                    recyclerView,
                    viewHolder,
                    dX,
                    dY,
                    actionState,
                    isCurrentlyActive
                )
            }
        }

        return ItemTouchHelper(itemTouchHelperCallback)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The remove icon is hidden only if the topmost fragment is not a LastOpenedFragment, so a
        // new instance of this screen keeps it visible.
        val test = activity.supportFragmentManager.fragments
        if( test.last() !is LastOpenedFragment ) {
            activity.findViewById<ImageView>(R.id.remove).visibility = View.GONE
            wasFragmentPaused = false
        }
    }

    override fun onPause() {
        super.onPause()
        wasFragmentPaused = true
    }

    override fun onResume() {
        super.onResume()
        // Reloads every time the fragment becomes active, including when returning from an opened
        // item.
        swipeRefreshLayout.isRefreshing = true
        lastOpened.refreshLastOpen()
    }

    override fun popupmenu(item: BaseItem, view: View) {
        // Keeps the text after the last slash: "docs/a/report.pdf" becomes "report.pdf". Without a
        // slash, lastIndexOf gives -1, so the start is 0 and the whole name is kept.
        val splitName = item.name.substring(item.name.lastIndexOf("/") + 1, item.name.length)

        name = splitName
        // Overwrites the name on the passed item object itself.
        item.name = splitName

        val anchor: View = rootView.findViewById<ImageView>(2131296487)
        val popup = PopupMenu(this.context, anchor)

        popup.inflate(R.menu.multiselect_menu_lastopened)
        // Rename, delete, move and publish start disabled and are enabled only when RoleService
        // reports matching options. The popup is shown without waiting for that answer.
        popup.menu.findItem(R.id.rename).isEnabled = false
        popup.menu.findItem(R.id.delete).isEnabled = false
        popup.menu.findItem(R.id.move).isEnabled = false
        popup.menu.findItem(R.id.publish).isEnabled = false

        // Scans the "options" array. PUT enables rename, DELETE enables delete and move, and
        // PUBLISH enables publish. For example, ["GET","DELETE"] enables delete and move only.
        RoleService.getOptionsFile(item.id)
        { op ->

            val arr = op.getJSONArray("options")

            val tloop = arr.length()

            var put = 0
            var del = 0
            var publish = 0

            for (i in 0 until tloop) {
                val option = arr.getString(i)
                if (option == "PUT")
                    put = 1
                if (option == "DELETE")
                    del = 1
                if (option == "PUBLISH")
                    publish = 1
            }
            if (put == 1)
                popup.menu.findItem(R.id.rename).isEnabled = true
            if (del == 1) {
                popup.menu.findItem(R.id.delete).isEnabled = true
                popup.menu.findItem(R.id.move).isEnabled = true
            }
            if (publish == 1) {
                popup.menu.findItem(R.id.publish).isEnabled = true
            }
            // The activity's type is set only once the options answer arrives.
            activity.type = item.type
        }

        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(menuItem: MenuItem?): Boolean {
                when (menuItem!!.itemId) {
                    // Removes the entry through LastOpenedService without a dialog, then refreshes
                    // the list.
                    R.id.clear -> {
                        LastOpenedService.removeLastOpenedItem(item.id)
                        getViewModel().refreshLastOpen()
                        return true
                    }
                    2131296554 -> {
                        MessageBox.showDialogCopy(this@LastOpenedFragment, item)
                        return true
                    }
                    // On success the entry is removed and the list refreshed. "cancel" does
                    // nothing, and other messages open an error dialog without a refresh.
                    R.id.delete -> {
                        MessageBox.showDialogDelete(this@LastOpenedFragment, item.id, item.name, item.type,
                            {
                                LastOpenedService.removeLastOpenedItem(item.id)
                                getViewModel().refreshLastOpen()
                            },
                            {
                                if (it != "cancel")
                                    MessageBox.showDialogMessage(
                                        this@LastOpenedFragment, getString(R.string.failed), it,
                                        { }
                                    )
                            }
                        )
                        return true
                    }
                    R.id.rename -> {
                        // Only a failure handler is given; it shows the returned message.
                        MessageBox.showDialogRename(this@LastOpenedFragment, item,
                            {
                                MessageBox.showDialogMessage(
                                    this@LastOpenedFragment, getString(R.string.failed), it,
                                    { }
                                )
                            }
                        )
                        return true
                    }
                    R.id.send_copy -> {
                        sendCopy(item)
                        return true
                    }
                    R.id.download -> {
                        // Requests write permission through the activity and stores the item as a
                        // one-element list on activity.items.
                        activity.askPermission(2202, "android.permission.WRITE_EXTERNAL_STORAGE", this@LastOpenedFragment)
                        activity.items = arrayListOf(item)
                        return true
                    }
                    R.id.move -> {
                        MessageBox.showDialogMove(this@LastOpenedFragment, item)
                        return true
                    }
                    R.id.publish -> {
                        Helper.showPublish(this@LastOpenedFragment, item)
                        return true
                    }
                }
                // Menu ids not matched above are reported as unhandled.
                return false
            }
        })
        // Reads PopupMenu's private mPopup field through reflection and calls
        // setForceShowIcon(true) so menu icons appear. Any exception is swallowed, and finally
        // shows the popup either way.
        try {
            val fieldMPopup = PopupMenu::class.java.getDeclaredField("mPopup")
            fieldMPopup.isAccessible = true
            val mPopup: Any = fieldMPopup.get(popup)
            mPopup.javaClass
                .getDeclaredMethod("setForceShowIcon", Boolean::class.java)
                .invoke(mPopup, true)
        } catch (e: Exception) {
        } finally {
            popup.show()
        }
    }

    /**
     * Long clicks have no effect on this screen.
     */
    override fun listItemLongClick(item: BaseItem) {
    }

    override fun listItemClicked(item: BaseItem) {
        // Records the item as opened again before it is handled.
        LastOpenedService.addLastOpened(item)

        val split = item.name.substring(item.name.lastIndexOf("/") + 1, item.name.length)
        name = split
        id = item.id
        type = item.type
        activity.type = item.type

        if (activity.isNetworkAvailable()) {
            // Finishes any active action mode before navigating.
            mActionMode?.finish()
            // Images open in the viewer at the clicked image's index within the view model's
            // imageList.
            if (item is ImageItem) {
                val images = lastOpened.imageList
                // With images [a, b, c] and b clicked, pos is 1. An image missing from the list
                // gives -1.
                val pos = images.indexOfFirst { it.id == item.id }
                openImage(pos, images)
                return
            }
            // Any other item is cast to ExplorerItem, which throws if the item is some other type.
            // checkTypeofItem decides the handling and calls showListDetails when it resolves.
            item as ExplorerItem
            checkTypeofItem(
                item
            )
            { it ->  showListDetails(it) }
        } else {
            Toast.makeText(DowApplication.applicationContext(), getString(R.string.no_Internet), Toast.LENGTH_LONG).show()
            // Stops any running spinner, since nothing will load.
            swipeRefreshLayout.isRefreshing = false
        }
    }

    override fun getViewHolder(viewGroup: ViewGroup): BaseRecyclerAdapter.ItemHolder {
        // Inflates the row layout that viewHolder currently selects, which differs between list
        // and grid views.
        val v = viewGroup.inflate(this.viewHolder.viewholderRes, false)
        return ItemViewHolder(v)
    }

    override fun getViewModel(): LastOpenedViewModel {
        return lastOpened
    }

    /**
     * Synchronized because both the LiveData observer and list() call it.
     */
    @Synchronized
    fun loadLastOpenedData() {
        // Skipped when the fragment is detached, since getString and the activity need an attached
        // fragment.
        if (this.isAdded) {
            // The list is shown by default; the empty branch below reverses this.
            rootView.findViewById<ConstraintLayout>(R.id.empty_explorer)?.let { it.visibility = View.INVISIBLE }
            rootView.findViewById<RecyclerView>(R.id.explorerRecyclerView)?.let { it.visibility = View.VISIBLE }

            val items = this.lastOpened.lastOpenedItems.value
            activity.changeTopTitle(getString(R.string.lastOpened))

            // A null or empty list hides the remove icon and shows the empty layout.
            if (items.isNullOrEmpty()) {
                remove.visibility = View.GONE
                rootView.findViewById<RecyclerView>(R.id.explorerRecyclerView)?.let { it.visibility = View.INVISIBLE }
                rootView.findViewById<ConstraintLayout>(R.id.empty_explorer)?.let { it.visibility = View.VISIBLE }
                swipeRefreshLayout.isRefreshing = false
            } else {
                remove.visibility = View.VISIBLE
                (recyclerview.adapter as BaseRecyclerAdapterStandard).setItems(items)
                swipeRefreshLayout.isRefreshing = false
            }
        }
    }

    @Synchronized
    override fun list(list: MutableLiveData<List<BaseItem>>) {
        swipeRefreshLayout.isRefreshing = false
        this.getViewModel().setLastOpenedItemsAll(list)
        loadLastOpenedData()
    }

    /**
     * Navigation is left to the activity, which receives the start index and the full image list.
     */
    private fun openImage(position: Int, items: ArrayList<ImageItem>) {
        activity.lOFnavigateToImageView(position, items)
    }

    private fun showListDetails(item: ExplorerItem) {
        activity.lOFnavigateToExplorerItem(item)
    }
}
