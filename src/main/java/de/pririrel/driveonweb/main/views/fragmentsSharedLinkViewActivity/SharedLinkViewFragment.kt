/*
 * Opens a shared link inside the app and shows whichever view fits the kind of share. validateUrl
 * sends the link and password to the server, and checkTypeOfPublish reads the URL the request
 * ended at to choose a folder, gallery, drop point, single file, password prompt or failure
 * layout. Folder and gallery contents come back through the view model into list(), which stores
 * them and pushes them to the adapter via loadPublicData. rootURL holds the original link and
 * urlString the last resolved URL; both are saved with the password across recreation. Tapped
 * entries navigate deeper, open an image preview, or are downloaded to cache and handed to an
 * external viewer.
 */
package de.pririrel.driveonweb.main.views.fragmentsSharedLinkViewActivity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.inflate
import de.pririrel.driveonweb.main.adapters.BaseRecyclerAdapter
import de.pririrel.driveonweb.main.adapters.sharelink.BaseRecyclerAdapterShareLink
import de.pririrel.driveonweb.main.adapters.viewHolder.ItemViewHolder
import de.pririrel.driveonweb.main.models.BaseFragment
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.BaseViewModel
import de.pririrel.driveonweb.main.models.explorer.ExplorerItem
import de.pririrel.driveonweb.main.models.imagePreview.ImageItem
import de.pririrel.driveonweb.main.views.activities.SharedLinkViewActivity
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.dow.operation_services.DowServerCommunicationService
import de.pririrel.driveonweb.services.dow.operation_services.crudOperation.download.DownloadService
import de.pririrel.driveonweb.services.helper.Helper
import de.pririrel.driveonweb.services.helper.ViewholderItemView
import java.io.File
import java.net.URL
import okhttp3.HttpUrl
import okhttp3.Response

/**
 * Acts as adapter callback (clicks, view holders), view-model callback (list) and the activity's
 * upload-list receiver (updateView), so the activity and view model call back into this one
 * instance.
 */
class SharedLinkViewFragment : BaseFragment(), BaseRecyclerAdapter.RecyclerAdapterFragment, BaseViewModel.BaseViewModelCallback, SharedLinkViewActivity.ListOfUploadedItems {


    /**
     * Replaced whenever viewHolder.changeView hands back a new RecyclerView, so always read it
     * fresh rather than caching it.
     */
    lateinit var recyclerview: RecyclerView
    lateinit var viewModel: SharedLinkViewViewModel
        private set
    /**
     * Kept on the fragment so onSaveInstanceState can store it; null means no password is sent.
     */
    var password: String? = null

    private lateinit var viewHolder: ViewholderItemView
    private lateinit var rootView: View
    private lateinit var recyclerviewDroppoint: RecyclerView
    private var savedInstanceState: Bundle? = null
    /**
     * Set only in downloadLinkView's success callback; showDownloadView and the download button
     * read it, so touching it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var item: ExplorerItem

    /**
     * Empty until the first validation; onActivityCreated uses the empty value to decide whether
     * to start validating the intent link.
     */
    private var urlString: String = ""
    /**
     * The link from the launching intent; retry and password submission reset urlString to this
     * before validating again.
     */
    private var rootURL: String = ""
    /**
     * Text after the share marker in the resolved URL, e.g. "...open=folder_42" gives "42"; also
     * passed along when a long click opens multiselect.
     */
    private var publicID: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView =  inflater.inflate(R.layout.shared_link_view_fragment, container, false)
        recyclerview = rootView.findViewById(R.id.recyclerview)

        viewHolder = ViewholderItemView()
        // The trailing lambda stores the RecyclerView that changeView supplies, keeping
        // recyclerview pointed at the list actually on screen.
        viewHolder.changeView(this, this, R.layout.view_holder_public, R.layout.view_holder_public, recyclerview, null) { recyclerview = it }
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // retainInstance keeps this fragment object, and with it urlString, publicID and item,
        // across configuration changes.
        viewHolder.selectTab(rootView)
        retainInstance = true
        val tabs = rootView.findViewById<TabLayout>(R.id.listviewTabLayout)
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
                // Only selection acts; reselect and unselect deliberately do nothing.
                print("")
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                print("")
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                // After the layout switch for the chosen tab, the existing items are pushed into
                // the new adapter instead of being fetched again.
                viewHolder.changeView(this@SharedLinkViewFragment,
                        this@SharedLinkViewFragment, R.layout.view_holder_public,
                        R.layout.view_holder_public, recyclerview, tab!!.position) {
                    loadPublicData()
                }
            }
        })

        // The factory passes the application and this fragment as callback; ViewModelProvider
        // reuses a stored view model when one exists, so create runs only the first time.
        val model = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                return SharedLinkViewViewModel(this@SharedLinkViewFragment.requireActivity().application, this@SharedLinkViewFragment) as T
            }
        }).get(SharedLinkViewViewModel::class.java)
        // A view model kept across a recreation reports to this fragment, not the old one.
        model.callback = this
        viewModel = model
        this.savedInstanceState = savedInstanceState
        // Starting work happens only on a fresh start; after recreation onViewStateRestored drives
        // validation instead.
        if (this.savedInstanceState == null) {
            if (!requireArguments().isEmpty) {
                // Navigation arguments carrying a publicID open that folder directly, skipping
                // link validation; the spinner runs until list() stops it.
                val safeArgs = arguments?.let { SharedLinkViewFragmentArgs.fromBundle(it) }
                if (safeArgs!!.publicID != null) {
                    showOpenFolder()
                    view!!.findViewById<SwipeRefreshLayout>(R.id.swiperefreshlayout).isRefreshing = true
                    publishLinkViewFolder(safeArgs.publicID!!)
                }
            } else if (urlString == "") {
                // If the intent carries no data, toString on the null value yields the text
                // "null", which is then validated as the link.
                rootURL = requireActivity().intent?.data.toString()
                urlString = rootURL
                validateUrl(password)
            } else {
                showOpenFolder()
                loadPublicData()
            }
        }

        val swipeRefreshLayout: SwipeRefreshLayout = view!!.findViewById(R.id.swiperefreshlayout)
        // Pull-to-refresh only stops the spinner; no data is reloaded.
        swipeRefreshLayout.setOnRefreshListener { view!!.findViewById<SwipeRefreshLayout>(R.id.swiperefreshlayout).isRefreshing = false }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        // A saved urlString equal to rootURL (also the default when the key is missing) means
        // nothing was resolved yet, so the server is asked again; otherwise the saved resolved URL
        // is dispatched directly without a request.
        if (savedInstanceState != null) {
            rootURL = requireActivity().intent?.data.toString()
            urlString = savedInstanceState.getString("urlString", rootURL)
            password = savedInstanceState.getString("password", null)

            if (urlString == rootURL)
                validateUrl(password)
            else
                checkTypeOfPublish(null, HttpUrl.get(URL(urlString)))
        }
        super.onViewStateRestored(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // These keys must match the ones read in onViewStateRestored.
        outState.putString("urlString", urlString)
        outState.putString("password", password)
        super.onSaveInstanceState(outState)
    }

    private fun showLoading(visible: Boolean) {
        if (visible) {
            (activity as SharedLinkViewActivity).showToolbar("DriveOnWeb", false)
            rootView.findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
        } else {
            rootView.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
        }
    }

    private fun validateUrl(password: String?) {
        showLoading(true)
        // Stored before the request so saved state and a later restore send the same password.
        this.password = password
        DowServerCommunicationService.validateSharedLink(urlString, password,
        { response ->
            checkTypeOfPublish(response, null)
        }) { message ->
            showFailureView(true, message)
        }
    }

    // The final URL of the shared link tells which kind of share it is
    private fun checkTypeOfPublish(response: Response?, httpUrl: HttpUrl?) {
        if (response == null && httpUrl == null) {
            showFailureView(true, "Response null")
        } else {

            // The URL the response ended at wins, otherwise the given httpUrl; the throw cannot
            // trigger because the both-null case is handled above.
            val url: HttpUrl = response?.request()?.url() ?: (httpUrl ?: throw NullPointerException())

            urlString = url.toString()

            // Checks run in order and the first match wins; substringAfter keeps everything after
            // the first marker, including any later query parameters.
            if (urlString.contains("open=folder_")) {
                publicID = urlString.substringAfter("open=folder_")
                publishLinkViewFolder(publicID)
            } else if (urlString.contains("open=gallery_")) {
                publicID = urlString.substringAfter("open=gallery_")
                publishLinkViewGallery(publicID)
            } else if (urlString.contains("droppoint_")) {
                publicID = urlString.substringAfter("droppoint_")
                droppointLinkView()
            } else if (urlString.contains("open=file_")) {
                publicID = urlString.substringAfter("open=file_")
                downloadLinkView()
            } else if (urlString.contains("passwordRequired") && url.queryParameterValue(0)!!.toBoolean()) {
                showPasswordField(true, null)
            } else if (urlString.contains("accessDenied") && url.queryParameterValue(0)!!.toBoolean()) {
                showPasswordField(true, getString(R.string.error_incorrect_credentials))
            } else if (urlString.contains("error=")) {
                showFailureView(true, urlString.substringAfter("error="))
            } else if (urlString.contains("open=linkexpired")) {
                showFailureView(true, getString(R.string.link_expired_hint))
            } else {
                // When only httpUrl was given, response is null and the shown text becomes "null".
                showFailureView(true, response?.message().toString())
            }
        }
    }

    private fun showPasswordField(visible: Boolean, error: String?) {
        // The spinner is the inverse of the prompt: shown while the prompt is hidden for a new
        // request, hidden while the prompt is up.
        showLoading(!visible)
        if (visible) {
            rootView.findViewById<ConstraintLayout>(R.id.passwordView).visibility = View.VISIBLE

            if (!error.isNullOrEmpty())
                rootView.findViewById<TextInputLayout>(R.id.passwordLayout).error = error

            // setOnClickListener replaces any earlier listener, so showing the prompt repeatedly
            // does not stack handlers.
            initPasswordListener()
        } else {
            rootView.findViewById<ConstraintLayout>(R.id.passwordView).visibility = View.GONE
        }
    }

    private fun showOpenFolder() {
        showLoading(false)
        // requireActivity throws once detached, so the toolbar update is skipped then; the layout
        // change still runs on rootView.
        if(isAdded)
            (requireActivity() as SharedLinkViewActivity).showToolbar(getString(R.string.app_name), true)
        rootView.findViewById<ConstraintLayout>(R.id.open_folder_view).visibility = View.VISIBLE
    }

    private fun downloadLinkView() {
        // item must be assigned before showDownloadView, which reads its name and folder path.
        viewModel.requestLinkInfo(publicID, { explorerItem ->
            item = explorerItem
            showDownloadView()
        }) { message ->
            showFailureView(true, message)
        }
    }

    private fun showDroppoint() {
        showLoading(false)
        if(isAdded)
            (requireActivity() as SharedLinkViewActivity).showToolbar(getString(R.string.app_name), true)
        rootView.findViewById<ConstraintLayout>(R.id.droppoint).visibility = View.VISIBLE
    }

    private fun initPasswordListener() {
        rootView.findViewById<Button>(R.id.submit).setOnClickListener {
            // Validation must start from the original link, not the resolved URL that asked for
            // the password.
            urlString = rootURL
            val passwordText = rootView.findViewById<TextInputEditText>(R.id.password).text.toString()
            showPasswordField(false, null)
            validateUrl(passwordText)
        }
        rootView.findViewById<Button>(R.id.cancel).setOnClickListener { activity?.finish() }
    }

    private fun initDroppointListener() {
        // Request codes 1001 (upload, read permission) and 2202 (download, write permission) let
        // the activity tell the two permission requests apart.
        viewModel.requestDroppoint(publicID)
        rootView.findViewById<FloatingActionButton>(R.id.add).setOnClickListener {
            (requireActivity() as SharedLinkViewActivity).askPermission(1001,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    this@SharedLinkViewFragment)
        }
    }

    private fun initDownloadListener() {
        rootView.findViewById<Button>(R.id.cancelDownload).setOnClickListener { activity?.finish() }
        rootView.findViewById<Button>(R.id.download).setOnClickListener {
            (requireActivity() as SharedLinkViewActivity).setItems(arrayListOf<BaseItem>(item))
            (requireActivity() as SharedLinkViewActivity).askPermission(2202,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                this@SharedLinkViewFragment)
        }
    }

    private fun showFailureView(visible: Boolean, string: String) {
        // Showing the failure view hides the spinner; hiding it (as retry does) shows the spinner
        // again.
        showLoading(!visible)
        if (visible) {
            rootView.findViewById<ConstraintLayout>(R.id.failureView).visibility = View.VISIBLE
            rootView.findViewById<TextView>(R.id.failureMessage).text = string
            initFailureListener()
        } else {
            rootView.findViewById<ConstraintLayout>(R.id.failureView).visibility = View.GONE
        }
    }

    private fun showDownloadView() {
        showLoading(false)
        rootView.findViewById<ConstraintLayout>(R.id.downloadView).visibility = View.VISIBLE
        rootView.findViewById<TextView>(R.id.user).text = item.parentFolderPath
        rootView.findViewById<TextView>(R.id.filename).text = item.name

        initDownloadListener()
    }

    private fun initFailureListener() {
        // Retry drops any stored password by validating with null.
        rootView.findViewById<Button>(R.id.tryAgain).setOnClickListener {
            showFailureView(false, "")
            urlString = rootURL
            validateUrl(null)
        }
        rootView.findViewById<Button>(R.id.closeApp).setOnClickListener { activity?.finish() }
    }

    private fun publishLinkViewFolder(publicID: String) {
        // Only a failure handler is given; success arrives later through list().
        viewModel.requestPublishFolder(publicID) { message ->
            showFailureView(true, message)
        }
    }

    private fun publishLinkViewGallery(publicID: String) {
        viewModel.requestPublishGallery(publicID) { message ->
            showFailureView(true, message)
        }
    }

    private fun droppointLinkView() {
        if(isAdded)
            (requireActivity() as SharedLinkViewActivity).listOfItem = this
        recyclerviewDroppoint = rootView.findViewById(R.id.recyclerviewdroppoint)
        // The drop point uses its own RecyclerView and layout; viewHolder now holds the drop point
        // layout, which getViewHolder inflates from then on.
        viewHolder.changeView(this, this, R.layout.view_holder_droppoint,
                R.layout.view_holder_droppoint, recyclerviewDroppoint, 0) { recyclerviewDroppoint = it }
        showDroppoint()
        initDroppointListener()
    }

    /**
     * Called by the view model with loaded items; stops any refresh spinner, shows the folder
     * view, stores the items, then pushes them to the adapter.
     */
    override fun list(itemList: MutableLiveData<List<BaseItem>>) {

        if (rootView.findViewById<SwipeRefreshLayout>(R.id.swiperefreshlayout) != null)
            rootView.findViewById<SwipeRefreshLayout>(R.id.swiperefreshlayout).isRefreshing = false

        showOpenFolder()
        viewModel.setItems(itemList)
        loadPublicData()
    }

    override fun updateView(name: String) {
        if(isAdded)
            // The new entry gets the upload icon and empty extra fields; the list refresh below
            // runs even if the fragment is detached.
            viewModel.requestDroppointAdd(BaseItem(R.drawable.ic_cloud_upload_black_24dp, name, "", ""))
        loadDroppointData()
    }

    fun loadPublicData() {
        val itemList = viewModel.getItems().value
        // A null or empty list leaves the adapter unchanged, and the cast assumes the adapter is a
        // BaseRecyclerAdapterShareLink.
        if (!itemList.isNullOrEmpty()) {
            if (recyclerview.adapter != null) {
                (recyclerview.adapter as BaseRecyclerAdapterShareLink).setItems(itemList)
            }
        }
    }

    private fun loadDroppointData() {
        val itemList = viewModel.droppointItems.value
        // An empty list shows the placeholder message; a filled list hides it only once the
        // adapter exists.
        if (itemList.isNullOrEmpty()) {
            rootView.findViewById<TextView>(R.id.message).visibility = View.VISIBLE
        } else {
            if (recyclerviewDroppoint.adapter != null) {
                rootView.findViewById<TextView>(R.id.message).visibility = View.GONE
                (recyclerviewDroppoint.adapter as BaseRecyclerAdapterShareLink).setItems(itemList)
            }
        }
    }

    override fun popupmenu(item: BaseItem, v: View) {
        if(isAdded) {
            (requireActivity() as SharedLinkViewActivity).setItems(arrayListOf(item))
            (requireActivity() as SharedLinkViewActivity).askPermission(2202,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    this@SharedLinkViewFragment)
        }
    }

    override fun listItemClicked(item: BaseItem) {
        if (item is ImageItem) {
            val imageList = viewModel.imageList
            // With no gallery list yet, the tapped image becomes a one-item list so its position
            // is 0; a non-empty list lacking the id gives -1, which is passed on as is.
            if (imageList.isNullOrEmpty())
                imageList.add(item)

            val tmp: ArrayList<ImageItem> = imageList
            val position = tmp.indexOfFirst { imageItem -> imageItem.id == item.id }
            openImage(position, imageList)
        } else if (item is ExplorerItem) {
            // Folders navigate to a new instance of this screen with the folder id; other entries
            // are opened as files.
            checkTypeofItem(item) { explorerItem ->
                (activity as SharedLinkViewActivity).navigateToSelf(explorerItem.id)
            }
        }
    }


    private fun openImage(position: Int, items: ArrayList<ImageItem>) {
        (activity as SharedLinkViewActivity).navigateToImagePreview(position, items)
    }

    override fun listItemLongClick(item: BaseItem) {
        // Long clicks on explorer entries open multiselect with the current share's publicID.
        if (item is ExplorerItem) {
            (activity as SharedLinkViewActivity).navigateToMultiselect(publicID, item)
        }
    }

    override fun getViewHolder(parent: ViewGroup): BaseRecyclerAdapter.ItemHolder {
        // Inflates whichever layout viewHolder currently holds, so public and drop point lists get
        // different item views.
        val v = parent.inflate(viewHolder.viewholderRes, false)
        return ItemViewHolder(v)
    }

    private fun checkTypeofItem(item: ExplorerItem, showListDetails: (ExplorerItem) -> Unit) {
        val mime = item.type
        // "publicFolder" entries navigate; any other type is treated as a file to open.
        if (mime == "publicFolder") {
            showListDetails(item)
        } else {

            Helper.getPathAndNameForAnFile(item) { path, name ->
                val file = File(path, name)
                // A cached copy is opened immediately; otherwise a "wait" toast shows and the file
                // is downloaded to the same path and name.
                if (file.exists())
                    checkTypeFromFile(file) {
                        if(isAdded)
                            Toast.makeText(DowApplication.applicationContext(), R.string.can_not_show_file, Toast.LENGTH_SHORT).show()
                    }
                else {
                    if(isAdded)
                        Toast.makeText(DowApplication.applicationContext(), R.string.wait, Toast.LENGTH_SHORT).show()
                    DownloadService.downloadToCache(path, name, "https://storage.cloudshare.example/rest/public/files/${item.id}/download", {
                        // Download callbacks are moved to the UI thread; if the activity is gone,
                        // activity?. skips them.
                        activity?.runOnUiThread {
                            checkTypeFromFile(file) {
                                if(isAdded)
                                    Toast.makeText(DowApplication.applicationContext(), R.string.can_not_show_file, Toast.LENGTH_SHORT).show()
                            }
                        }
                    },
                            {
                                activity?.runOnUiThread {
                                    if(isAdded)
                                        Toast.makeText(DowApplication.applicationContext(), R.string.can_not_show_file, Toast.LENGTH_LONG).show()
                                }
                            })
                }
            }
        }
    }


    /**
     * Opens the file in an external app, calling failure when detached or when no MIME type is
     * known for its extension.
     */
    fun checkTypeFromFile(file: File, failure: () -> Unit) {
        if(isAdded) {
            // The authority must match a FileProvider declared in the manifest, or getUriForFile
            // throws.
            val uri = FileProvider.getUriForFile(requireContext(), "de.pririrel.driveonweb.android.fileprovider", file)

            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            val type = Helper.getMimeTypeForIntent(file.extension)
            if (type == null) {
                failure()
            } else {
                intent.setDataAndType(uri, type)
                // setFlags replaces earlier flags and grants the viewer read access to the content
                // URI; FLAG_ACTIVITY_NEW_TASK is required because the chooser starts from the
                // application context, not an activity.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val chooser = Intent.createChooser(intent, DowApplication.applicationContext().getString(R.string.open_with))
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ContextCompat.startActivity(DowApplication.applicationContext(), chooser, null)
            }
        } else
            failure()
    }


}
