/*
 * Lists the user's published folders, galleries and files, with search, reverse sort,
 * swipe-to-refresh and a popup per item to share, edit or delete its publish link. onCreateView
 * sets up the recycler view, and onActivityCreated then builds the AllPublishViewModel with this
 * fragment as its callback, observes its items and starts a refresh. Results come back through
 * list(), which stores them in the view model and calls loadPublishData to push a copy into the
 * adapter. Search filters a snapshot of the adapter's items into displayItem and shows that list
 * instead. The popup picks the service and id by item type, and a successful delete triggers
 * another refresh.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.inflate
import de.pririrel.driveonweb.main.adapters.BaseRecyclerAdapter
import de.pririrel.driveonweb.main.adapters.explorerFragmentItems.BaseRecyclerAdapterStandard
import de.pririrel.driveonweb.main.adapters.viewHolder.ItemViewHolder
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.BaseViewModel
import de.pririrel.driveonweb.main.models.allShareOrPublish.AllPublishViewModel
import de.pririrel.driveonweb.main.models.explorer.ExplorerItem
import de.pririrel.driveonweb.main.models.imagePreview.ImageGalleryItem
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.BaseMainFragment
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.dow.operation_services.crudOperation.FileService
import de.pririrel.driveonweb.services.dow.operation_services.crudOperation.FolderService
import de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService.GalerieService
import de.pririrel.driveonweb.services.dow.operation_services.roleService.PublishService
import de.pririrel.driveonweb.services.helper.Arrays
import de.pririrel.driveonweb.services.helper.Helper
import de.pririrel.driveonweb.services.helper.MessageBox

import kotlinx.android.synthetic.main.all_publish_fragment.view.*

class AllPublishFragment : BaseMainFragment(), BaseRecyclerAdapter.RecyclerAdapterFragment, BaseViewModel.BaseViewModelCallback {

    // Holds the same adapter that onCreateView sets on recyclerview. The rest of the class reaches
    // the adapter through recyclerview.adapter and casts it to BaseRecyclerAdapterStandard.
    private var adapter:RecyclerView.Adapter<*>?=null
    private lateinit var publishViewModel : AllPublishViewModel
    // The last list loadPublishData read from the view model's allPublishItems; when it is null or
    // empty, the two "no items" messages are shown.
    private var allPublishItems: List<BaseItem>? = null
    private var publishMenu: Menu? = null
    // Filtered search results; it is created in onCreateOptionsMenu, so the query listener that
    // fills it can only run after the menu exists.
    private lateinit var displayItem: ArrayList<BaseItem>
    // Snapshot of the adapter's items taken when the search item is clicked. Filtering reads only
    // this list, and an empty query restores it in full.
    private var currentItems: ArrayList<BaseItem> = ArrayList()
    private lateinit var  swipeRefreshLayout: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        // Without this call, onCreateOptionsMenu is never called for this fragment, and the search
        // and sort actions would not be wired.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
    }

    //recyclerView
    override fun getViewHolder(viewGroup: ViewGroup): BaseRecyclerAdapter.ItemHolder {
        // The false argument leaves the view unattached, so the recycler view can attach it
        // itself.
        val view = viewGroup.inflate(R.layout.view_holder_explorer, false)
        return ItemViewHolder(view)
    }

    //listeners
    override fun listItemClicked(item: BaseItem) {}
    override fun listItemLongClick(item: BaseItem) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // rootView and recyclerview are inherited fields, and onActivityCreated and
        // loadPublishData read them later, so this method must run first.
        rootView = inflater.inflate(R.layout.all_publish_fragment, container, false)
        recyclerview= rootView.publishItemsRecyclerView
        recyclerview.layoutManager= LinearLayoutManager(context).apply {
            orientation= LinearLayoutManager.VERTICAL
        }
        // Passes this fragment, as a RecyclerAdapterFragment, to the adapter, which is how
        // getViewHolder and popupmenu are reached.
        recyclerview.adapter = BaseRecyclerAdapterStandard(this)
        this.adapter = recyclerview.adapter!!
        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.search_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
        publishMenu = menu
        // A fresh result list is made each time the menu is created, so no matches from an earlier
        // menu remain.
        displayItem = ArrayList()
        val takePhoto =menu.findItem(R.id.take_photo)
        val searchItem = menu.findItem(R.id.menu_search)
        val sortItem = menu.findItem(R.id.menu_sort)
        val addItem = menu.findItem(R.id.menu_add)
        // Add and take-photo actions from the shared search_menu are hidden on this screen, while
        // sort and search stay visible.
        addItem.isVisible = false
        takePhoto.isVisible= false
        sortItem?.setOnMenuItemClickListener {
            // Sorting is skipped while no items are loaded. Otherwise the list is reversed by
            // Arrays.sortArrayReversed and written back, and the observer set in onActivityCreated
            // then calls loadPublishData.
            if (publishViewModel.getPublishItems().value != null) {
                publishViewModel.setPublishItems(Arrays.sortArrayReversed(publishViewModel.getPublishItems().value as ArrayList<BaseItem>))
            }
            true
        }

        if (searchItem != null) {
            searchItem.setOnMenuItemClickListener {
                // The snapshot is taken when search opens, so items the adapter receives after
                // that are not searched until the search item is clicked again.
                val items = (recyclerview.adapter as BaseRecyclerAdapterStandard).getItemsAsCopy()
                currentItems.clear()
                for (item in items) {
                    currentItems.add(item)
                }
                true
            }

            val searchView= searchItem.actionView as SearchView
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener{

                override fun onQueryTextSubmit(query: String?): Boolean {
                    // Returning false leaves submit to the SearchView's default handling, because
                    // filtering already happens on each change.
                    return false
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                     // Case-insensitive substring match: the query "rep" keeps "Report.pdf" and
                     // "my_rep" but drops "Notes". An empty query copies back the whole snapshot
                     // instead of filtering.
                     displayItem.clear()
                    if (newText!!.isNotEmpty()){
                      val lowerCaseQuery=newText.toLowerCase()
                        for (item in currentItems) {
                            val name = item.name.toLowerCase()
                            if (name.contains(lowerCaseQuery)) {
                                displayItem.add(item)
                            }
                        }
                        if (displayItem.isEmpty()){
                            // The toast needs a context, so it is shown only while the fragment is
                            // still attached.
                            if (isAdded) Toast.makeText(context,R.string.no_search_result, Toast.LENGTH_SHORT).show()
                        }

                    }else{
                        displayItem.clear()
                        displayItem.addAll(currentItems)
                    }
                    (recyclerview.adapter as BaseRecyclerAdapterStandard).setItems(displayItem)
                    return true
                }
            })
        }

    }

    // All three branches inflate the same publish_menu and differ only in the service and the id
    // they use. Folders use item.id with FolderService, galleries cast to ImageGalleryItem and use
    // its folderId, and any other type is handled as a file.
    override fun  popupmenu(item: BaseItem, view: View) {
        val popupMenu=PopupMenu(context,view)
         when (item.type){
             "folder"->{
                 popupMenu.inflate(R.menu.publish_menu)
                 popupMenu.setOnMenuItemClickListener {
                     when(it.itemId){
                         R.id.copy_publish_link -> {
                             // The success callback reads "url" and "type" from the answer and
                             // moves to the UI thread before sharing. Failure goes to
                             // copyPublishLinkFailed, which posts to the UI thread itself.
                             FolderService.getPublish(item.id, {
                                 mainActivity.runOnUiThread {
                                     val url = it.getString("url")
                                     val publishId = it.getString("type")
                                     copyPublishLink(url,publishId)
                                 }
                             },{ copyPublishLinkFailed() })
                         }
                         R.id.edit_publish -> Helper.showPublish(this, item)

                         R.id.delete_publishlink -> {
                             PublishService.deletePublishLink(item.id,{
                                 mainActivity.runOnUiThread{
                                     if (isAdded) {
                                         Toast.makeText(DowApplication.applicationContext(), R.string.success_delete, Toast.LENGTH_SHORT).show()
                                        // Reloads the list after a delete so the removed link
                                        // disappears; list() then receives the new items.
                                        publishViewModel.refreshAllPublishItems()
                                     }
                                 }
                             },{
                                 mainActivity.runOnUiThread{
                                     // The error text from the service is shown in a dialog only
                                     // if the fragment is still attached.
                                     if (isAdded) MessageBox.showDialogMessage(this,getString(R.string.failed),it!!){}
                                 }
                             })
                         }
                         else -> return@setOnMenuItemClickListener false
                     }
                     true
                 }

             }

             "gallery"->{
                 popupMenu.inflate(R.menu.publish_menu)
                 popupMenu.setOnMenuItemClickListener {
                     when(it.itemId){
                         R.id.copy_publish_link -> {
                             GalerieService.getPublish((item as ImageGalleryItem).folderId,{
                                 mainActivity.runOnUiThread {
                                     val url = it.getString("url")
                                     val publishId = it.getString("type")
                                     copyPublishLink(url,publishId)
                                 }
                             },{ copyPublishLinkFailed() })
                         }
                         R.id.edit_publish -> {
                             val imageItem = item as ImageGalleryItem
                             // Edit needs an ExplorerItem, so one is built from the gallery item.
                             // It uses folderId as id, keeps name, type and system flag, and
                             // leaves the dates, path and size empty.
                             val dowItem = ExplorerItem(imageItem.image, name = item.name, id = imageItem.folderId, type = imageItem.type, isSystemFolder = imageItem.isSystemFolder, lastOpened = "", createdDate = "", parentFolderPath = "", size = "")
                             Helper.showPublish(this,dowItem)
                         }

                         R.id.delete_publishlink -> {
                             PublishService.deletePublishLinkGallery((item as ImageGalleryItem).folderId,{
                                 mainActivity.runOnUiThread{
                                     if (isAdded) {
                                         Toast.makeText(DowApplication.applicationContext(), R.string.success_delete, Toast.LENGTH_SHORT).show()
                                        publishViewModel.refreshAllPublishItems()
                                     }
                                 }
                             },{
                                 mainActivity.runOnUiThread{
                                     if (isAdded) MessageBox.showDialogMessage(this,getString(R.string.failed),it!!){}
                                 }
                             })
                         }
                         else -> return@setOnMenuItemClickListener false
                     }
                     true
                 }
             }

             else->{
                 popupMenu.inflate(R.menu.publish_menu)
                 popupMenu.setOnMenuItemClickListener {
                     when(it.itemId){
                         R.id.copy_publish_link -> {
                             FileService.getPublish(item.id, {
                                 mainActivity.runOnUiThread {
                                     val url = it.getString("url")
                                     val publishId = it.getString("type")
                                     copyPublishLink(url,publishId)
                                 }
                             }, { copyPublishLinkFailed() })
                         }
                         R.id.edit_publish -> Helper.showPublish(this, item)

                         R.id.delete_publishlink -> {
                             PublishService.deletePublishLinkFile(item.id, {
                                 mainActivity.runOnUiThread {
                                     if (isAdded) {
                                         Toast.makeText(DowApplication.applicationContext(), R.string.success_delete, Toast.LENGTH_SHORT).show()
                                        publishViewModel.refreshAllPublishItems()
                                     }
                                 }
                             }, {
                                 mainActivity.runOnUiThread {
                                     if (isAdded) MessageBox.showDialogMessage(this, getString(R.string.failed), it!!) {}
                                 }
                             })
                         }
                         else -> return@setOnMenuItemClickListener false
                     }
                     true
                 }

             }
         }
        // Reaches the popup's private helper by reflection to force icons to show beside the
        // entries. Any exception is ignored, and finally still shows the menu, so the popup opens,
        // only without icons if the call fails.
        try {
            val field = PopupMenu::class.java.getDeclaredField("mPopup")
            field.isAccessible = true
            val menuPopupHelper = field.get(popupMenu)
            val setForceIcons = menuPopupHelper.javaClass.getDeclaredMethod("setForceShowIcon", Boolean::class.javaPrimitiveType)
            setForceIcons.invoke(menuPopupHelper, true)
        } catch (ex: Exception) {
        } finally {
            popupMenu.show()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Hides the activity's select-all and unselect-all controls and sets the title, since this
        // screen offers no selection.
        mainActivity.findViewById<TextView>(R.id.unselectAll).visibility=View.GONE
        mainActivity.findViewById<TextView>(R.id.selectAll).visibility=View.GONE
        mainActivity.changeTopTitle(getString(R.string.publish))
        swipeRefreshLayout = rootView.swipe_refresh_layout

        // The factory passes the application and this fragment to the view model;
        // ViewModelProvider calls create only when no model is stored yet for this fragment.
        publishViewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T: ViewModel?> create(modelClass: Class<T>): T {
                return AllPublishViewModel(mainActivity.application,this@AllPublishFragment) as T
            }
        }).get(AllPublishViewModel::class.java)
        // A view model kept across a recreation reports to this fragment, not the old one.
        publishViewModel.callback = this

        // Bound to the view's lifecycle, so it stops when the view is destroyed; every change to
        // the items redraws the list through loadPublishData.
        publishViewModel.getPublishItems().observe(viewLifecycleOwner,  Observer<List<BaseItem>> {
            loadPublishData()
        })


        // The spinner starts with the first load and is turned off again in list() or
        // loadPublishData.
        swipeRefreshLayout.isRefreshing = true
        publishViewModel.refreshAllPublishItems()
        swipeRefreshLayout.setOnRefreshListener {
            // A refresh without network only shows a toast and stops the spinner, so the spinner
            // does not keep turning with no load running.
            when {
                mainActivity.isNetworkAvailable() -> {
                    rootView.swipe_refresh_layout.isRefreshing=true
                    publishViewModel.refreshAllPublishItems()
                }
                else -> {
                    if (isAdded) {
                        Toast.makeText(DowApplication.applicationContext(), getString(R.string.no_Internet), Toast.LENGTH_LONG).show()
                        swipeRefreshLayout.isRefreshing = false
                    }
                }
            }
        }

    }

          // Callback from the view model, possibly off the main thread, so all work is posted to
          // the UI thread: stop the spinner, store the list, then redraw.
          override fun list(list: MutableLiveData<List<BaseItem>>) {
              mainActivity.runOnUiThread{
                  swipeRefreshLayout.isRefreshing = false
                  publishViewModel.setPublishItemsAll(list)
                  loadPublishData()
              }
          }

          // publishViewModel is lateinit, so calling this before onActivityCreated throws
          // UninitializedPropertyAccessException.
          override fun getViewModel(): ViewModel{
              return publishViewModel
          }

          private fun copyPublishLink(url: String, type: String) {
              // The answer may come after the user has left the screen, which then has no
              // resources to read or activity to start from.
              if (!isAdded) return
              // Despite the name, the link is not put on the clipboard: a plain-text share chooser
              // opens with the type as subject and the url as body.
              val shareIntent = Intent(Intent.ACTION_SEND)
              shareIntent.type = "text/plain"
              shareIntent.putExtra(Intent.EXTRA_SUBJECT, type)
              shareIntent.putExtra(Intent.EXTRA_TEXT, url)
              val title = resources.getString(R.string.publish)
              val chooser = Intent.createChooser(shareIntent, title)
              startActivity(chooser)
          }

          // The service may report failure on any thread, so the toast is posted to the UI thread
          // and skipped once the fragment is detached.
          private fun copyPublishLinkFailed() {
              mainActivity.runOnUiThread {
                  if (isAdded) Toast.makeText(DowApplication.applicationContext(), R.string.failed, Toast.LENGTH_SHORT).show()
              }
          }

          private fun loadPublishData() {
              // Runs on the UI thread because list() and the observer both call it. It stops the
              // spinner, toggles both empty messages together, and hands the adapter the list even
              // when it is null.
              mainActivity.runOnUiThread{
                  rootView.swipe_refresh_layout.isRefreshing=false
                  allPublishItems=publishViewModel.allPublishItems.value
                  if (allPublishItems.isNullOrEmpty()) {
                      mainActivity.findViewById<TextView>(R.id.noPublishItemsMessage)?.visibility = View.VISIBLE
                      mainActivity.findViewById<TextView>(R.id.noPublishItemsMessage2)?.visibility = View.VISIBLE
                  } else {
                      mainActivity.findViewById<TextView>(R.id.noPublishItemsMessage)?.visibility = View.GONE
                      mainActivity.findViewById<TextView>(R.id.noPublishItemsMessage2)?.visibility = View.GONE
                  }
                  (recyclerview.adapter as BaseRecyclerAdapterStandard).setItemsCopy(allPublishItems)
              }
          }
 }
