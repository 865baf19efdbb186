/*
 * Utility object for screens and file handling: it formats timestamps as month and year in the
 * stored app language, builds cache paths for files, and asks the server whether a folder sits
 * under a gallery or invitations folder. It also looks up MIME types, sends publish or share
 * actions from the current fragment to its main activity, marks spinner errors and checks whether
 * a MediaStore entry is still pending. Several methods return their result through callbacks, and
 * some of those callbacks may never run. The only shared state is the mutable photo path field.
 */
package de.pririrel.driveonweb.services.helper

import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.explorer.ExplorerItem
import de.pririrel.driveonweb.main.models.share.SharedUserItem
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.AllPublishFragment
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.ExplorerFragment
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.LastOpenedFragment
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.allShareFragment.AllShareFolderFragment
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.allShareFragment.AllShareFolderGroupExpandedFragment
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.cloudSyncFolder.CloudSyncFolder
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.galerieFragment.GalerieFragment
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.database.SharedPreferencesService
import de.pririrel.driveonweb.services.dow.operation_services.crudOperation.FolderService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.io.use

object Helper {

    /**
     * Process-wide because Helper is an object; it stays empty until some caller assigns it.
     */
    var currentPhotoPath = ""

    // MARK: calendar date format
    fun convertLongToTime(time: Long): String {
        // The stored language code picks the locale, so the month name comes out in that language,
        // followed by a four-digit year.
        val locale = Locale(SharedPreferencesService.getLanguage())
        val date = Date(time)
        val format = SimpleDateFormat("MMMM yyyy", locale)
        return format.format(date)
    }

    fun getPathAndNameForAnFile(item: BaseItem, completion: (path: String, name: String) -> Unit) {
        // Explorer items use their last-opened value as the version part of the cache path; all
        // other items reuse their id.
        var lastOpen = if (item is ExplorerItem) item.lastOpened else item.id
        // A slash means the value is a formatted date. It is parsed into epoch milliseconds so the
        // path segment contains no slashes.
        if (lastOpen.contains("/")) {
            lastOpen = SimpleDateFormat("dd/M/yy hh:mm:ss").parse(lastOpen)?.time.toString()
        }
        // Keeps only the last path segment, so "a/b/c.txt" becomes "c.txt".
        val name = item.name.substringAfterLast("/")
        val cacheDirPath = DowApplication.applicationContext().cacheDir
        // Gives cacheDir/id/lastOpen. A changed last-opened value therefore maps to a different
        // directory.
        completion("${cacheDirPath.path}/${item.id}/${lastOpen}", name)
    }

    // MARK: check if the folder lies in a gallery or invitation folder
    fun isSystemfolder(str: String, cop: () -> Unit, failure: () -> Unit) {
        var folderPath = ""

        // At most one callback runs. When the lookup fails or the response has no "path",
        // neither cop nor failure is called.
        FolderService.getPath(str, {
            if (it.has("path")) {
                folderPath = it.getString("path") + "/"
            }
            // The path stays empty only when the response had no "path"; in that case the block is
            // skipped.
            if (folderPath.isNotEmpty()) {
                folderPath += "/"  //("path") muss mit / beginnen und enden
                // The extra trailing slashes let a folder that is itself the gallery match. For
                // example, "x/Galerien" becomes "x/Galerien//", which contains "/Galerien/".
                if (folderPath.contains("/Galerien/") or folderPath.contains("/Meine Einladungen/")) {
                    cop()
                } else {
                    failure()
                }
            }
        }) {}
    }

    // MARK: Intent mime type
    fun getMimeTypeForIntent(extension: String): String? {
        var mime: String?
        try {
            val mimeTypeMap = MimeTypeMap.getSingleton()
            // The extension is lowercased before the lookup; an unknown extension gives null.
            mime = mimeTypeMap.getMimeTypeFromExtension(extension.toLowerCase())
        } catch (e: Exception) {
            // An exception also returns null, so callers cannot tell it apart from an unknown
            // extension.
            return null
        }
        return mime
    }

    /**
     * Only five fragment types are handled; any other fragment does nothing. The title becomes the
     * publish string, then " - ", then the item name.
     */
    fun showPublish(fragment: Fragment, listItem: BaseItem) {
        if (fragment is ExplorerFragment) {
            fragment.mainActivity.explorerNavigateToPublishLink(listItem)
            fragment.mainActivity.changeTopTitle(fragment.mainActivity.resources.getString(R.string.publish) + " - " + listItem.name)
        } else if (fragment is GalerieFragment) {
            fragment.mainActivity.galleryNavigateToPublishLink(listItem)
            fragment.mainActivity.changeTopTitle(fragment.mainActivity.resources.getString(R.string.publish) + " - " + listItem.name)
        } else if (fragment is AllPublishFragment) {
            fragment.mainActivity.publishNavigateToPublishLink(listItem)
            fragment.mainActivity.changeTopTitle(fragment.mainActivity.resources.getString(R.string.publish) + " - " + listItem.name)
        } else if (fragment is LastOpenedFragment) {
            fragment.mainActivity.lastOpenNavigateToPublishLink(listItem)
            fragment.mainActivity.changeTopTitle(fragment.mainActivity.resources.getString(R.string.publish) + " - " + listItem.name)
        } else if (fragment is CloudSyncFolder) {
            fragment.mainActivity.cloudSyncToPublishLink(listItem)
            fragment.mainActivity.changeTopTitle(fragment.mainActivity.resources.getString(R.string.publish) + " - " + listItem.name)
        }
    }

    /**
     * For the group-expanded fragment the item must be a SharedUserItem, or the cast throws.
     */
    fun showShare(fragment: Fragment, listItem: BaseItem) {
        if (fragment is ExplorerFragment) {
            fragment.mainActivity.explorerNavigateToShareLink(listItem)
            fragment.mainActivity.changeTopTitle(fragment.mainActivity.resources.getString(R.string.share) + " - " + listItem.name)
        } else if (fragment is GalerieFragment) {
            fragment.mainActivity.galleryNavigateToShareLink(listItem)
            fragment.mainActivity.changeTopTitle(fragment.mainActivity.resources.getString(R.string.share) + " - " + listItem.name)
        } else if (fragment is AllShareFolderFragment) {
            fragment.mainActivity.shareNavigateToShareLink(listItem)
            fragment.mainActivity.changeTopTitle(fragment.mainActivity.resources.getString(R.string.share) + " - " + listItem.name)
        } else if (fragment is AllShareFolderGroupExpandedFragment) {
            fragment.mainActivity.folderGroupExpandedNavigateToShare(listItem as SharedUserItem)
            fragment.mainActivity.changeTopTitle(fragment.mainActivity.resources.getString(R.string.share) + " - " + listItem.name)
        }
    }

    fun setErrorOnSpinner(spinner: Spinner, error: Boolean) {
        // The selected view is null when nothing is selected, and then the call has no effect.
        if (spinner.selectedView != null) {
            // Assumes the spinner's item layout is a TextView.
            val selectedTextView = spinner.selectedView as TextView
            if (error) {
                // Any non-null error shows the error marker; assigning null clears it.
                selectedTextView.error = "error"
            } else {
                selectedTextView.error = null
            }
        }
    }

    // MARK: check if a file is finished loading
    fun isPending(uri: Uri, complete: (isPending: Boolean) -> Unit) {
        // The IS_PENDING column exists only from Android Q onward, so older versions report the
        // file as finished.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val projection = arrayOf(MediaStore.MediaColumns.IS_PENDING)
            (DowApplication.applicationContext().contentResolver.query(uri, projection, null, null, null))?.use { cursor ->
                if (cursor.moveToNext()) {
                    val isPendingColumn: String = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.IS_PENDING.uppercase()))
                    // the column holds an integer flag ("0" / "1")
                    complete(isPendingColumn == "1" || java.lang.Boolean.parseBoolean(isPendingColumn))
                } else {
                    // With no row for the URI the file counts as pending. If the query returns no
                    // cursor at all, complete is never called.
                    complete(true)
                }
            }
        } else {
            // Pre-Q behavior
            complete(false)
        }
    }


}
