/*
 * Abstract base for the fragments hosted by MainActivity, giving them shared screen states,
 * toolbar reset, intent launching and file opening or sharing. It keeps a cached host activity
 * that onActivityCreated refreshes and that getActivityMain falls back to once the fragment is
 * detached; intents and UI-thread posts go through that cached reference. Each resume hands the
 * fragment to the activity, and each onActivityCreated hides the toolbar actions, so a subclass
 * must show its own afterwards. File items are resolved to a local cache path: a file already
 * there is opened or shared at once, otherwise it is downloaded to the cache first and the action
 * repeats in the download callback. Pickers and camera capture are started on the activity with
 * fixed request codes, so their results arrive at the activity, not at this fragment.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.RecyclerView
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.BaseFragment
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.explorer.ExplorerItem
import de.pririrel.driveonweb.main.views.activities.MainActivity
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.ExplorerFragment
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.FavoritesFragment
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.LastOpenedFragment
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.galerieFragment.GalerieDetailFragment
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.galerieFragment.GalerieFragment
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.dow.operation_services.crudOperation.download.DownloadService
import de.pririrel.driveonweb.services.helper.Helper
import de.pririrel.driveonweb.services.helper.ViewholderItemView
import java.io.File

/**
 * [Fragment] which provides common methods for the fragments of the [MainActivity]
 */
abstract class BaseMainFragment : BaseFragment() {

    /**
     * No code here assigns this, so subclasses must set it; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var recyclerview: RecyclerView
    /**
     * The JVM accessors are renamed so the explicit getRootView() below does not clash with the
     * getter Kotlin would generate for this property.
     */
    @get:JvmName("rootViewGet") @set:JvmName("rootViewSet")
    lateinit var rootView: View
    /**
     * Returns the same lateinit value, so it throws the same way if rootView is still unset.
     */
    fun getRootView(): View = rootView

    /**
     * The [ViewModel] of this fragment
     */
    abstract fun getViewModel(): ViewModel?

    /**
     * Holds references of the item views
     */
    var viewHolder = ViewholderItemView()

    /**
     * The JvmName renames keep these accessors from clashing with Fragment.getActivity();
     * onActivityCreated overwrites the value with the attached activity, and getActivityMain
     * returns it when requireActivity fails.
     */
    @get:JvmName("getActivityStored") @set:JvmName("setActivityStored")
    protected var activity =  getActivityMain()

    /**
     * The [MainActivity] of this fragment
     */
    val mainActivity: MainActivity get() = getActivityMain()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Subclasses are expected to inflate their own layout; this override only delegates.
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Delegates the back press to the [MainActivity]
     */
    fun onBackpressed() {
        getActivityMain().onBackpressedToMain()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the fragment most recently resumed is the last one passed to
        // the activity's saveFragment.
        activity.saveToBaseActivity(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The cached activity is refreshed now that the fragment is attached, and the toolbar is
        // cleared afterwards so each fragment starts with no toolbar actions visible.
        activity = getActivityMain()
        hideToolbarItems()
    }

    /**
     * Shows an empty View when there are no Explorer Items available in a folder
     * @param content the Text which will be provided to the Info
     */
    open fun emptyContent(content: String) {

        // Safe calls skip any id missing from the subclass layout, but requireView throws if the
        // fragment has no view yet; unlike emptyFolder, this variant hides the newFiles hint as
        // well as the info line.
        requireView().findViewById<RecyclerView>(R.id.explorerRecyclerView)?.visibility  = INVISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.empty_explorer)?.visibility  = VISIBLE
        requireView().findViewById<TextView>(R.id.emptyFolder_content)?.text = content
        requireView().findViewById<TextView>(R.id.newFiles)?.visibility = GONE
        requireView().findViewById<TextView>(R.id.info)?.visibility = GONE
    }

    /**
     * Shows an empty View when there are no Explorer Items available in a folder
     * @param content the Text which will be provided to the Info
     */
    open fun emptyFolder(content: String) {

        // Same as emptyContent except that newFiles is shown with the second empty-folder string.
        requireView().findViewById<RecyclerView>(R.id.explorerRecyclerView)?.visibility  = INVISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.empty_explorer)?.visibility  = VISIBLE
        requireView().findViewById<TextView>(R.id.emptyFolder_content)?.text = content
        requireView().findViewById<TextView>(R.id.newFiles)?.visibility = VISIBLE
        requireView().findViewById<TextView>(R.id.newFiles)?.text = getText(R.string.emptyFolder_content2)
        requireView().findViewById<TextView>(R.id.info)?.visibility = GONE
    }

    /**
     * Shows an Info when there are Items available that weren't cloud synced yet
     */
    open fun infoCloudSync(imageCount: Int, videoCount: Int) {
        // With imageCount 3 and videoCount 0 only the images string is set; with both above zero
        // the text is the images string, the joining word, then the videos string; with both zero
        // or negative the info line is hidden and its text emptied.
        val imagesCounter = imageCount.toString()
        val videosCounter = videoCount.toString()
        var output = ""

        if (imageCount > 0) {
            requireView().findViewById<TextView>(R.id.info)?.visibility = VISIBLE
            output += DowApplication.applicationContext()
                .getString(R.string.images_counter, imagesCounter)
        }
        if (videoCount > 0) {
            if (output.isNotEmpty())
                output += " ${DowApplication.applicationContext().getString(R.string.and)} "
            requireView().findViewById<TextView>(R.id.info)?.visibility = VISIBLE
            output += DowApplication.applicationContext()
                .getString(R.string.video_counter, videosCounter)
        }
        if (output.isEmpty())
            requireView().findViewById<TextView>(R.id.info)?.visibility = GONE

        requireView().findViewById<TextView>(R.id.info)?.text = output
    }

    /**
     * Refreshes the Items of the current Fragment
     */
    open fun refreshItems() {
        // Dispatches on the runtime subclass; a fragment of any other type does nothing here.
        when (this) {
            is ExplorerFragment -> {
                getViewModel().refreshAllExplorerItems(getParentId())
            }
            is GalerieFragment -> {
                getViewModel().refreshAllGallerys()
            }
            is GalerieDetailFragment -> {
                getViewModel().refreshAllGalleryDetailItems(getParentId())
            }
            is FavoritesFragment ->
                getViewModel().refreshAllFavoriteItems {
                    // The favorites callback is moved onto the UI thread, and the toast is dropped
                    // if the fragment is no longer added by then.
                    getActivity()?.runOnUiThread {
                        if (isAdded)
                            Toast.makeText(context, R.string.refreshed, Toast.LENGTH_SHORT).show()
                    }
                }
            is LastOpenedFragment -> {
                getViewModel().getLastOpenedFiles()
            }
        }
    }

    /**
     * Returns the current [MainActivity] where this fragment is attached at to. Falls back to the
     * stored activity if the fragment is not attached
     */
    private fun getActivityMain(): MainActivity {
        // requireActivity throws when the fragment is detached, and the cast fails for another
        // host; either exception falls back to the cached activity.
        return try {
            requireActivity() as MainActivity
        } catch (e:Exception) {
            activity
        }
    }

    /**
     * Saves a reference of this current [Fragment] to the [MainActivity]
     */
    protected fun MainActivity.saveToBaseActivity(fragment: BaseMainFragment) {
        saveFragment(fragment)
    }

    /**
     * Hides all [View]s on the Toolbar
     */
    private fun hideToolbarItems() {
        // The lookups use the activity's view tree because these toolbar views belong to the
        // activity layout, not the fragment's.
        getActivityMain().findViewById<ImageView>(R.id.more).visibility = GONE
        getActivityMain().findViewById<ImageView>(R.id.add).visibility = GONE
        getActivityMain().findViewById<ImageView>(R.id.move).visibility = GONE
        getActivityMain().findViewById<ImageView>(R.id.copy).visibility = GONE
        getActivityMain().findViewById<ImageView>(R.id.sort).visibility = GONE
        getActivityMain().findViewById<TextView>(R.id.unselectAll).visibility = GONE
        getActivityMain().findViewById<TextView>(R.id.selectAll).visibility = GONE
    }

    /**
     * Close the Keyboard on every action
     */
    open fun closeKeyboard() {
        // Hides the soft keyboard for the window holding this fragment's view; flag 0 requests no
        // special hide behaviour.
        val imm =
            context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    /**
     * Checks the Type of an Item and matches it on File - or Folder-Item
     */
    fun checkTypeofItem(item: BaseItem, showListDetails: (ExplorerItem) -> Unit) {

        // Only the type string decides the branch: "folder" and "shortcut" go to showListDetails,
        // and the cast throws if such an item is not an ExplorerItem; every other type is treated
        // as a file.
        val type = item.type

        when {
            type == "folder" || type == "shortcut" -> {
                item as ExplorerItem
                showListDetails(item)
            }
            else -> {
                // A file already in the cache is opened at once; otherwise a wait toast is shown,
                // the file is downloaded to the same path and name, and opening is retried on
                // success.
                Helper.getPathAndNameForAnFile(item) { path, name ->
                    val file = File(path, name)
                    if (file.exists())
                        checkTypeFromFile(file) {
                            if (isAdded)
                                Toast.makeText(
                                    DowApplication.applicationContext(),
                                    R.string.can_not_show_file,
                                    Toast.LENGTH_SHORT
                                ).show()
                        }
                    else {
                        Toast.makeText(
                            DowApplication.applicationContext(),
                            R.string.wait,
                            Toast.LENGTH_SHORT
                        ).show()

                        // The download address is built from the item's id only.
                        val url = "https://storage.cloudfiles.example/rest/files/${item.id}/download"
                        DownloadService.downloadToCache(path, name, url, {
                            // Both download callbacks are posted to the UI thread through the
                            // cached activity, and isAdded guards the toasts in case the fragment
                            // was detached during the download.
                            activity.runOnUiThread {
                                checkTypeFromFile(file) {
                                    if (isAdded)
                                        Toast.makeText(
                                            DowApplication.applicationContext(),
                                            R.string.can_not_show_file,
                                            Toast.LENGTH_SHORT
                                        ).show()
                                }
                            }
                        }, {
                            activity.runOnUiThread {
                                if (isAdded)
                                    Toast.makeText(
                                        DowApplication.applicationContext(),
                                        R.string.can_not_show_file,
                                        Toast.LENGTH_LONG
                                    ).show()
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * Opens a file tree to choose a folder
     */
    open fun openDocumentTree() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        // Assigning 0 clears all intent flags; the result reaches the activity under request code
        // 2202.
        intent.flags = 0
        activity.startActivityForResult(intent, 2202)
    }

    /**
     * Opens the Camera to take a Photo into the [File] provided by [cop]
     */
    open fun openCamera(cop: () -> File?) {
        // Nothing happens when no app can handle image capture, or when cop returns null or
        // throws.
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
            // Ensure that there's a camera activity to handle the intent
            takePictureIntent.resolveActivity(activity.packageManager)?.also {
                // Create the File where the photo should go

                // Continue only if the File was successfully created

                val photoFile: File? = try {
                    cop()
                } catch (ex: Exception) {
                    // Error occurred while creating the File
                    null
                }
                photoFile?.also {
                    // FileProvider needs this authority to match a provider declared in the
                    // manifest, otherwise getUriForFile throws.
                    val photoURI: Uri = FileProvider.getUriForFile(
                        activity ,
                        "de.pririrel.driveonweb.android.fileprovider",
                        it
                    )
                    // With EXTRA_OUTPUT the camera writes the image into the given file, and the
                    // result reaches the activity under request code 562.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    activity.startActivityForResult(takePictureIntent, 562)
                }
            }
        }
    }

    /**
     * Opens the Camera to Shoot a Video
     */
    open fun takeVideo() {
        // No output Uri is supplied, so where the video is stored is left to the capture app; the
        // result uses request code 786.
        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        intent.flags = 0
        activity.startActivityForResult(intent, 786)
    }

    /**
     * Choose Photos with the document picker
     */
    open fun choosePhotoFromGallery() {
        // Images are picked as documents with multiple selection allowed, so one result under
        // request code 325 may carry several Uris.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.type = "image/*"
        intent.flags = 0
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        activity.startActivityForResult(intent, 325)
    }

    /**
     * Opens the filePicker to choose a file
     */
    open fun intentPickDocument() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            flags = 0
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        activity.startActivityForResult(intent, 1001)
    }

    /**
     * Shares a copy of the [item], downloading it to the cache first if needed
     */
    open fun BaseMainFragment.sendCopy(item: BaseItem) {
        // A file missing from the cache is downloaded first, and the success callback calls
        // sendCopy again, which then finds the file and shares it.
        Helper.getPathAndNameForAnFile(item) { path, name ->
            val file = File(path, name)
            if (file.exists().not()) {
                if (isAdded)
                    Toast.makeText(
                        DowApplication.applicationContext(),
                        R.string.wait,
                        Toast.LENGTH_SHORT
                    ).show()

                val url = "https://storage.cloudfiles.example/rest/files/${item.id}/download"
                DownloadService.downloadToCache(path, name, url, {
                    sendCopy(item)
                }, {
                    activity.runOnUiThread {
                        if (isAdded)
                            Toast.makeText(
                                DowApplication.applicationContext(),
                                R.string.can_not_send_copy,
                                Toast.LENGTH_LONG
                            ).show()
                    }
                })
                // Returns from the lambda only, ending this pass; sharing happens in the call made
                // after the download.
                return@getPathAndNameForAnFile
            }
            val uri = FileProvider.getUriForFile(DowApplication.applicationContext(), "de.pririrel.driveonweb.android.fileprovider", file)
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.putExtra(Intent.EXTRA_STREAM, uri)

            // When no MIME type is found for the extension the block below is skipped, so no
            // chooser and no message appear.
            val mimeType = Helper.getMimeTypeForIntent(file.extension)

            mimeType?.let { type ->
                intent.setDataAndType(uri, type)
                // The read grant lets the receiving app read the content Uri produced by
                // FileProvider.
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                activity.startActivity(Intent.createChooser(intent, DowApplication.applicationContext().getString(R.string.open_with)),null
                )
            }
        }
    }

    /**
     * Shows a file if it has been found by the file extension
     */
    open fun BaseMainFragment.checkTypeFromFile(file: File, failure: () -> Unit) {
        // A detached fragment goes straight to failure, since requireContext would throw.
        if (isAdded) {
            val uri = FileProvider.getUriForFile(
                requireContext(),
                "de.pririrel.driveonweb.android.fileprovider",
                file
            )
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            val mimeType = Helper.getMimeTypeForIntent(file.extension)

            // A null MIME type calls failure and returns from the whole function, because let and
            // run are inline.
            mimeType?.let {
                intent.setDataAndType(
                    uri,
                    mimeType
                )
            } ?: run {
                failure()
                return
            }
            // Assignment replaces earlier flags, so the read grant must come before addFlags.
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val chooser =
                Intent.createChooser(
                    intent,
                    DowApplication.applicationContext().getString(R.string.open_with)
                )
            // The chooser is started from the application context, not an activity, which needs
            // FLAG_ACTIVITY_NEW_TASK on the chooser intent.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ContextCompat.startActivity(DowApplication.applicationContext(), chooser, null)
        } else {
            failure()
        }
    }
}
