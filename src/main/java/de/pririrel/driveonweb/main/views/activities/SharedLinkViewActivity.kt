package de.pririrel.driveonweb.main.views.activities

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.Toolbar
import androidx.navigation.Navigation

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.BaseFragment
import de.pririrel.driveonweb.main.models.explorer.ExplorerItem
import de.pririrel.driveonweb.main.models.imagePreview.ImageItem
import de.pririrel.driveonweb.main.views.fragmentsSharedLinkViewActivity.SharedLinkViewFragmentDirections
import de.pririrel.driveonweb.services.dow.validator_service.AndroidPermissions

class SharedLinkViewActivity : BaseActivity() {

    lateinit var listOfItem: ListOfUploadedItems

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shared_link_view)
    }

    fun askPermission(requestCode: Int, permission: String, fragment: BaseFragment) {
        // The fragment is stored before the check, since the check may call back right away.
        baseFragment = fragment

        // The callback only gets the request code, and that code decides which picker opens.
        AndroidPermissions.checkAnyPermission(this, requestCode, arrayOf(permission)) { dowUserActionResult(requestCode) }
    }

    private fun dowUserActionResult(requestCode: Int) {
        // Only 1001 and 2202 open a picker. Any other code does nothing.
        when (requestCode) {
            1001 -> intentPickDocument()
            2202 -> openDocumentTree()
        }
    }

    private fun intentPickDocument() {
        // The same code 1001 is passed to startActivityForResult, so the result handler can tell
        // this result apart by code.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // Any MIME type is accepted, and several files can be picked in one go.
            type = "*/*"
            // Clearing the flags means no grant or launch flags are carried into the picker.
            flags = 0
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        startActivityForResult(intent, 1001)
    }

    private fun openDocumentTree() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            flags = 0 // clean out flags
        }
        // The code 2202 matches the permission request code, so one code tracks both steps.
        startActivityForResult(intent, 2202)
    }

    /**
     * Shows or hide the toolbar
     * @param name sets the title of the toolbar
     * @param visibility sets if the toolbar should be shown or hide
     */
    fun showToolbar(name: String, visibility: Boolean) {
        if (visibility) {
            // The title changes only when showing. Hiding uses GONE, so the toolbar takes no
            // layout space.
            findViewById<Toolbar>(R.id.toolbar).title = name
            findViewById<Toolbar>(R.id.toolbar).visibility = View.VISIBLE
        } else {
            findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE
        }
    }

    /**
     * navigate to the new shared link view
     * @param id the id of the folder or item, which is in the link
     */
    fun navigateToSelf(id: String) {
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        // Navigating to itself pushes a new entry for each id, so back returns to the previous
        // link view.
        navController.navigate(SharedLinkViewFragmentDirections.actionSharedLinkViewFragmentSelf(id))
    }

    /**
     * navigate from the shared link view fragment to the image preview fragment
     * @param position the position of the first image in the arraylist of the images
     */
    fun navigateToImagePreview(position: Int, items: ArrayList<ImageItem>) {
        // The images are stored before navigating, because the destination only receives position,
        // an index into items.
        setImages(items)
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        navController.navigate(SharedLinkViewFragmentDirections.actionSharedLinkViewFragmentToImagePreviewFragment(position))
    }

    /**
     * navigate to the multiselect fragment with an item
     * @param id the id of the linkItem
     * @param item the linkItem
     */
    fun navigateToMultiselect(id: String, item: ExplorerItem) {
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        navController.navigate(
            SharedLinkViewFragmentDirections.actionSharedLinkViewFragmentToMultiselectSharedLinkFragment(
                id, item, false, true))
    }

    interface ListOfUploadedItems { fun updateView(text: String) }

}
