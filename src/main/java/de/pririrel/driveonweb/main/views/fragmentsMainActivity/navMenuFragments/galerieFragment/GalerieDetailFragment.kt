/*
 * Shows the pictures of one gallery as a list or tile grid, loaded and refreshed through
 * GalerieDetailViewModel on swipe, after a pause and after deletions. The view model's LiveData of
 * image items drives the screen: its observer and the list callback call loadGalleryDetailData,
 * and the tab listener hands it to changeView as the callback; that method fills the recycler
 * adapter or shows an empty message. A tap opens the image pager unless the bottom bar is visible,
 * in which case it toggles a selection that the fragment's items list shares with the adapter and
 * the main activity. The bottom bar then deletes, downloads or drops that selection.
 * onActivityCreated relies on rootView and recyclerview set in onCreateView, and the ids it reads
 * there are used by every later refresh.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.galerieFragment

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.inflate
import de.pririrel.driveonweb.main.adapters.BaseRecyclerAdapter
import de.pririrel.driveonweb.main.adapters.galleryFragmentItems.BaseRecyclerAdapterGallery
import de.pririrel.driveonweb.main.adapters.viewHolder.GalleryDetailViewHolder
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.BaseViewModel
import de.pririrel.driveonweb.main.models.explorer.ExplorerItem
import de.pririrel.driveonweb.main.models.galerie.GalerieDetailViewModel
import de.pririrel.driveonweb.main.models.imagePreview.ImageGalleryDetailItem
import de.pririrel.driveonweb.main.models.imagePreview.ImageItem
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.BaseMainFragment
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.dow.operation_services.DowVolleyService
import de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService.LastOpenedService
import de.pririrel.driveonweb.services.dow.operation_services.crudOperation.FileService
import de.pririrel.driveonweb.services.helper.Arrays

import java.util.ArrayList

/**
 * Acts as the adapter's fragment callback for clicks and view holders, and as the view model's
 * callback that receives loaded lists.
 */
class GalerieDetailFragment :
    BaseMainFragment(),
    BaseRecyclerAdapter.RecyclerAdapterFragment,
    BaseViewModel.BaseViewModelCallback {

    /**
     * Title shown in the top bar; replaced by the navigation argument or the saved state in
     * onActivityCreated.
     */
    private var name = "Detail"

    /**
     * Lets onResume tell a return from a pause apart from the first resume.
     */
    private var wasFragmentPaused = false

    //Item-IDs der Galerie und des entsprechenden Folders
    private lateinit var galleryId: String
    /**
     * Both ids are set in onActivityCreated and must be set before any refresh, save or view
     * destruction reads them.
     */
    private lateinit var folderId: String

    //Aktuelles ViewModel
    private lateinit var galerieDetailViewModel: GalerieDetailViewModel

    //Aktuelle Progress bars
    private lateinit var progressDownload: ProgressBar
    /**
     * Looked up on the main activity, not in this fragment's layout.
     */
    private lateinit var progressUpload: ProgressBar

    //Navigation beim selektieren mehrerer Elemente
    private lateinit var bottomNavBar: BottomNavigationView

    //Selektierte Items der Galerie
    private var items = ArrayList<BaseItem>()

    /**
     * Only inflates the layout and sets up the recycler view; everything that needs the activity
     * waits for onActivityCreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?

    ): View? {
        rootView = inflater.inflate(R.layout.standard_layout, container, false)

        recyclerview = rootView.findViewById(R.id.explorerRecyclerView)

        // Sets up the list and tile view holder layouts; null is passed where the tab listener
        // passes the selected tab position, and the callback here does nothing.
        viewHolder.changeView(
            this@GalerieDetailFragment,
            this@GalerieDetailFragment,
            R.layout.view_holder_gallery,
            R.layout.view_holder_kachel_gallery,
            recyclerview,
            null
        ) {}
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Both bars live in the activity layout, so the activity must exist before this runs.
        progressDownload = mainActivity.findViewById(R.id.progressDownload)
        progressUpload = mainActivity.findViewById(R.id.progressUpload)

        viewHolder.selectTab(rootView)

        val tabLayout = rootView.findViewById<TabLayout>(R.id.listviewTabLayout)
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(p0: TabLayout.Tab?) {
                print("")
            }

            override fun onTabUnselected(p0: TabLayout.Tab?) {
                print("")
            }

            // Switches between list and tile layout by tab position and reloads the current items
            // into the new adapter once changeView calls back.
            override fun onTabSelected(p0: TabLayout.Tab?) {
                viewHolder.changeView(
                    this@GalerieDetailFragment,
                    this@GalerieDetailFragment,
                    R.layout.view_holder_gallery,
                    R.layout.view_holder_kachel_gallery,
                    recyclerview,
                    p0!!.position
                ) {
                    loadGalleryDetailData()
                }
            }

        })

        // show add button of main activity

        val addButton = mainActivity.findViewById<ImageView>(R.id.add)
        // The add button belongs to the activity and is hidden again in onDestroyView.
        addButton.visibility = View.VISIBLE
        val buttonAdd = mainActivity.findViewById<ImageView>(R.id.add)
        buttonAdd.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Asks for read access with this fragment as the permission callback; what happens
                // on grant is handled outside this class.
                mainActivity.askPermission(
                    325,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    this@GalerieDetailFragment
                )
            }
        })

        //Zugriff auf Daten des vorherigen Fragments

        val args = GalerieDetailFragmentArgs.fromBundle(requireArguments())

        bottomNavBar = rootView.findViewById(R.id.bottom_navigation_view_image)


        // The factory builds the view model with this fragment as callback; ViewModelProvider only
        // calls it when no view model is stored for this fragment yet.
        galerieDetailViewModel =
            ViewModelProvider(this, object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(aClass: Class<T>): T {
                    return GalerieDetailViewModel(
                        mainActivity.application,
                        this@GalerieDetailFragment
                    ) as T
                }
            }).get(
                GalerieDetailViewModel::class.java
            )
        // A view model kept across a recreation reports to this fragment, not the old one.
        galerieDetailViewModel.callback = this

        // Without network the data is never observed, so the list stays empty until a later
        // refresh or recreation.
        if (mainActivity.isNetworkAvailable()) {
            rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing =
                true
            // Each new value of the item LiveData is pushed to the adapter while the view
            // lifecycle is active.
            this.galerieDetailViewModel.getGalerieDetailItems().observe(
                viewLifecycleOwner,
                Observer<ArrayList<ImageItem>> {

                    loadGalleryDetailData()
                })
        } else {
            Toast.makeText(
                DowApplication.applicationContext(),
                getString(R.string.no_Internet),
                Toast.LENGTH_LONG
            ).show()
            rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing =
                false
        }


        // A fresh start takes the ids from the navigation arguments; a recreation takes them from
        // the bundle written in onSaveInstanceState.
        if (savedInstanceState == null) {
            // galleryId takes the argument folderId and folderId takes the argument id;
            // onSaveInstanceState stores galleryId under "id" and folderId under "folderId", which
            // the restore branch reads back the same way.
            galleryId = args.folderId
            name = args.name
            folderId = args.id

            // A view model that already holds items is not loaded again, so a restored screen
            // keeps its data.
            if (this.galerieDetailViewModel.getGalerieDetailItems().value == null) {
                rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing =
                    true

                galerieDetailViewModel.initialLoadAllGalleryDetailItems(galleryId)
            }
        } else {
            // Missing keys fall back to an empty id and to the details string as title.
            galleryId = savedInstanceState.getString("id", "")
            folderId = savedInstanceState.getString("folderId", "")
            name = savedInstanceState.getString("name", getString(R.string.details))

            if (this.galerieDetailViewModel.getGalerieDetailItems().value == null) {
                galerieDetailViewModel.initialLoadAllGalleryDetailItems(galleryId)
            }
        }
        // Set here already so the title shows before any data arrives; loadGalleryDetailData sets
        // it again.
        mainActivity.changeTopTitle(name)

        // Auswahloptionen beim selektieren mehrere Elemente der Galerie
        bottomNavBar.setOnNavigationItemSelectedListener(object :
            BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                return when (item.itemId) {
                    R.id.delete_multiselect -> {

                        // Starts one delete call per selected picture; each success refreshes the
                        // whole gallery and hides the bar, and each failure shows its error
                        // message.
                        val adapter = recyclerview.adapter as BaseRecyclerAdapterGallery
                        for (itemGallery in adapter.selectedItems) {

                            val fileId:String = (itemGallery as ImageGalleryDetailItem).fileId

                            FileService.delete(
                                fileId,
                                {
                                    mainActivity.runOnUiThread {
                                        galerieDetailViewModel.refreshAllGalleryDetailItems(galleryId)
                                        bottomNavBar.visibility = View.GONE
                                    }
                                },
                                {
                                    mainActivity.runOnUiThread {
                                        Toast.makeText(
                                            DowApplication.applicationContext(),
                                            it,
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                })

                        }

                        // Runs right after the delete calls are started, not after they finish, so
                        // the selection is gone before any callback arrives.
                        adapter.clearSelectedItems()

                        true
                    }
                    R.id.cancel_multiselect -> {

                        bottomNavBar.visibility = View.GONE
                        // A new empty list is given to both the fragment and the adapter so both
                        // refer to the same selection from now on.
                        items = ArrayList<BaseItem>()
                        val adapter: BaseRecyclerAdapterGallery =
                            recyclerview.adapter as BaseRecyclerAdapterGallery
                        adapter.selectedItems = items

                        true
                    }
                    R.id.download_multiselect -> {
                        // Only requests write access here, with this fragment as the callback.
                        mainActivity.askPermission(2202, Manifest.permission.WRITE_EXTERNAL_STORAGE, this@GalerieDetailFragment, )
                        true
                    }
                    else -> false
                }
            }

        })

        rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
            .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                // Hides the bottom bar before refreshing, since a reload leaves nothing selected
                // on screen; without network it just stops the spinner.
                override fun onRefresh() {
                    if (mainActivity.isNetworkAvailable()) {
                        bottomNavBar.visibility = View.GONE
                        galerieDetailViewModel.refreshAllGalleryDetailItems(galleryId)
                    } else {
                        rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing =
                            false
                        Toast.makeText(
                            DowApplication.applicationContext(),
                            getString(R.string.no_Internet),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            })


    }

    override fun onPause() {
        super.onPause()

        wasFragmentPaused = true
    }

    /**
     * The first resume after creation skips the refresh because the flag starts false; every later
     * resume after a pause reloads the gallery.
     */
    override fun onResume() {
        super.onResume()

        if (wasFragmentPaused) {
            wasFragmentPaused = false

            galerieDetailViewModel.refreshAllGalleryDetailItems(galleryId)
        }
    }

    /**
     * öffnet ein Image Preview Fragment
     */
    override fun listItemClicked(item: BaseItem) {
        // While the bottom bar is shown, a tap selects or deselects the picture instead.
        if (bottomNavBar.visibility == View.VISIBLE) select(item) else
        startImagePreview(item)
    }

    /**
     * Adds the picture to the selection of the bottom bar or takes it out. The bar shows while
     * pictures are selected; a new selection starts empty.
     */
    private fun select(item: BaseItem) {
        if (bottomNavBar.visibility != View.VISIBLE) items.clear()
        // remove returns false when the picture was not selected, so the same call toggles it:
        // tapping a selected picture takes it out, tapping an unselected one adds it.
        if (!items.remove(item)) items.add(item)
        (recyclerview.adapter as BaseRecyclerAdapterGallery).setSelectedItems(items)
        mainActivity.setItems(items)
        // Taking out the last picture hides the bar, which makes the next tap open the preview
        // again.
        bottomNavBar.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Opens the image pager on the tapped picture with the full item list of the view model, but
     * only with network.
     */
    private fun startImagePreview(item: BaseItem) {
        if (!mainActivity.isNetworkAvailable()) {
            Toast.makeText(DowApplication.applicationContext(), getString(R.string.no_Internet), Toast.LENGTH_LONG)
                .show()
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing =
                false
        } else {
            if (item is ImageItem) {
                LastOpenedService.addLastOpened(item)

                // The view model list must be loaded here; the tap comes from an item shown from
                // that list.
                val items: ArrayList<ImageItem> = galerieDetailViewModel.getGalerieDetailItems().value!!

                var indexCounter = 0
                // indexOfFirst stops at the first match, so indexCounter counts the calls up to
                // it; a match at position 2 gives three calls, so 3 - 1 = 2 is passed on.
                val index = items.indexOfFirst {
                    indexCounter++
                    it.id == item.id
                }

                mainActivity.navigateToImageViewPager(
                    if (index > -1) {
                        indexCounter - 1
                    } else {
                        -1
                    }, items, "pictures"
                )
            }
            // This is the fragment's selection list, not the local list above, so opening a
            // picture or failing on network drops the selection.
            items.clear()
        }
    }

    /**
     * Builds an ExplorerItem from the picture's file id with the type "file" and empty extra
     * fields, and hands it to the multi-select screen with the folder id.
     */
    override fun listItemLongClick(item: BaseItem) {
        // The first long click starts the selection of the bottom bar; a later one opens the
        // multi-select screen.
        if (bottomNavBar.visibility != View.VISIBLE) {
            select(item)
            return
        }
        // The cast throws for any item that is not an ImageGalleryDetailItem.
        val galleryDetailItem: ImageGalleryDetailItem = item as ImageGalleryDetailItem
        val galleryDetailExplorerItem = ExplorerItem(
            item.image,
            item.name,
            galleryDetailItem.fileId, "file",
            false,
            "",
            "",
            "",
            ""
        )

        mainActivity.navigateToMultiSelect(
            folderId,
            galleryDetailExplorerItem
        )

    }

    /**
     * Keys must match those read in onActivityCreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("id", galleryId)
        outState.putString("name", name)
        outState.putString("folderId", folderId)

        super.onSaveInstanceState(outState)
    }

    /**
     * GENERERIC_GET_VIEW_HOLDER ViewHolderCreator
     * Die Viewholder Darstellung müssen je nach Fragment angepasst werden, können nicht generisch modelliert werden
     */
    override fun getViewHolder(viewGroup: ViewGroup): BaseRecyclerAdapter.ItemHolder {
        // Inflates whichever layout changeView last chose, list or tile.
        val view =
            viewGroup.inflate(viewHolder.viewholderRes, false)
        return GalleryDetailViewHolder(
            view
        )
    }

    /**
     * Hides the activity's add button and, when at least two back stack entries exist, cancels the
     * gallery's pending requests and all thumbnail requests.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        val addButton = mainActivity.findViewById<ImageView>(R.id.add)
        addButton.visibility = View.GONE
        // With three entries the current index is 2 and the previous is 1; with one entry previous
        // is -1 and nothing is cancelled.
        val currentFragment = mainActivity.supportFragmentManager.backStackEntryCount - 1
        val previousFragment = currentFragment - 1

        if (previousFragment >= 0) {
            val currentAppsFragment =
                mainActivity.supportFragmentManager.getBackStackEntryAt(currentFragment)
            val previousAppsFragment =
                mainActivity.supportFragmentManager.getBackStackEntryAt(previousFragment)
            if (previousAppsFragment != currentAppsFragment) {
                //Hiermit werden alle Request zu dieser Id gecancelt

                DowVolleyService.requestQueue.cancelAll(
                    galleryId
                )

                //Alle Bild Requests werden ebenfalls gecancelt
                DowVolleyService.requestQueue.cancelAll(
                    "thumbnail"
                )
            }
        }
    }

    override fun getViewModel(): GalerieDetailViewModel {
        return galerieDetailViewModel
    }

    /**
     * Exposes the id taken from the argument id, while getParentId returns the gallery id.
     */
    val parentFolderId: String
        get() = folderId

    fun getParentId(): String  { return galleryId }

    override fun popupmenu(item: BaseItem, view: View) {}


    /**
     * Lade die Galerie Bilder in den Adapter.
     */
    private fun loadGalleryDetailData() {
        // Nothing happens until the view model holds a list; an empty list still passes and shows
        // the empty message.
        if (galerieDetailViewModel.getGalerieDetailItems().value == null) return
        rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing =
            false

        val adapter: BaseRecyclerAdapterGallery =
            recyclerview.adapter as BaseRecyclerAdapterGallery
        // Gives the adapter the fragment's own selection list, so changes made by select show up
        // in the adapter.
        adapter.selectedItems = items

        mainActivity.setItems(items)
        val list = galerieDetailViewModel.getGalerieDetailItems().value as List<BaseItem>
        mainActivity.changeTopTitle(name)

        // Only fills the list when the empty view exists in the current layout.
        if (requireView().findViewById<ConstraintLayout>(R.id.empty_explorer) != null) {
            requireView().findViewById<ConstraintLayout>(R.id.empty_explorer).visibility = View.INVISIBLE
            requireView().findViewById<RecyclerView>(R.id.explorerRecyclerView).visibility = View.VISIBLE

            if (list.isEmpty()) {
                emptyContent(getString(R.string.noGalleries))
            } else {
                val adapter: BaseRecyclerAdapter =
                    recyclerview.adapter as BaseRecyclerAdapter
                adapter.setItems(list)
            }
        }

    }

    /**
     * Called by the view model with loaded items, possibly off the main thread; the work is posted
     * to the UI thread and list.value must be non-null.
     */
    override fun list(list: MutableLiveData<List<BaseItem>>) {

        mainActivity.runOnUiThread {
            // Copies the items so sorting does not change the list held by the caller's LiveData.
            val liveDataList: MutableList<BaseItem> = ArrayList(list.value!!.size)
            liveDataList.addAll(list.value!!)

            val galleriesLiveData = MutableLiveData<ArrayList<ImageItem>>().apply {
                value = Arrays.sortList(liveDataList) as ArrayList<ImageItem>
            }
            // Replaces the view model's item LiveData with a new one holding the sorted list, so
            // the list is shown through the direct call below.
            galerieDetailViewModel.setGalerieDetailItems(galleriesLiveData)

            loadGalleryDetailData()
        }
    }
}
