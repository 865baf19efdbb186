/*
 * Handles results that pickers and folder choosers return to fragments, turning each request code
 * into an upload, a download, a folder-option check or closing the activity. result first calls
 * the setUpResultService overload that matches the fragment's type. That overload stores the host
 * activity and, for main and shared-link fragments, the target folder id in this object's fields.
 * Later steps and the asynchronous upload callbacks read those fields rather than taking
 * parameters, so a later result replaces the values that earlier callbacks see. Uploads go through
 * UploadService or Upload, report to UploadService.progressInterface, and end in uploadFinished or
 * uploadResult on the UI thread.
 */
package de.pririrel.driveonweb.services.dow.validator_service

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.ProgressBar
import android.widget.Toast

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.BaseFragment
import de.pririrel.driveonweb.main.models.BaseViewModel
import de.pririrel.driveonweb.main.views.activities.BaseActivity
import de.pririrel.driveonweb.main.views.activities.MainActivity
import de.pririrel.driveonweb.main.views.activities.SharedLinkViewActivity
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.BaseMainFragment
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.galerieFragment.GalerieDetailFragment
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.settingsFragment.ListViewCloudSyncSettingsFragment
import de.pririrel.driveonweb.main.views.fragmentsSharedLinkViewActivity.MultiselectSharedLinkFragment
import de.pririrel.driveonweb.main.views.fragmentsSharedLinkViewActivity.SharedLinkViewFragment
import de.pririrel.driveonweb.main.views.fragmentsSharedLinkViewActivity.imagePreviewFragment.ImagePreviewFragment
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.database.SharedPreferencesService
import de.pririrel.driveonweb.services.dow.operation_services.HttpRequest
import de.pririrel.driveonweb.services.dow.operation_services.crudOperation.download.HttpDownloadRequest
import de.pririrel.driveonweb.services.dow.operation_services.crudOperation.upload.Upload
import de.pririrel.driveonweb.services.dow.operation_services.crudOperation.upload.UploadService
import de.pririrel.driveonweb.services.dow.operation_services.roleService.RoleService
import de.pririrel.driveonweb.services.helper.Helper
import de.pririrel.driveonweb.utils.ErrorHandling

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

object OnActivityResultService {

    /**
     * Host activity of the fragment last passed to result. The helpers below read it, so using
     * them before result has run throws UninitializedPropertyAccessException.
     */
    lateinit var activity: BaseActivity
    /**
     * Counts download cancels since the last resetDownloadUriList.
     */
    private var canceledCounter = 0
    /**
     * Destination URIs gathered for the pending download; downloadRequestCode passes only the
     * first one on.
     */
    private var uriArray = ArrayList<Uri>()
    private lateinit var progressUpload: ProgressBar
    private lateinit var progressDownload: ProgressBar
    /**
     * Application context, so the toasts shown right before activity.finish() in the share and
     * cancel paths do not depend on the activity.
     */
    var context: Context = DowApplication.applicationContext()
    /**
     * Folder that uploads go into and that progress and finish notifications name.
     * setUpResultService sets it, and so does the folder id returned for request codes 1101 and
     * 1234.
     */
    lateinit var id: String
    lateinit var type: String
    /**
     * Intent holding the shared files; its data or clip data is uploaded once request 1101 or 1234
     * returns a folder id.
     */
    var shareExtensionFilesIntent = Intent()

    /**
     * Runs before each new download selection so URIs and cancels left from an earlier run do not
     * count toward the size check in downloadMulti.
     */
    private fun resetDownloadUriList() {
        uriArray = ArrayList()
        canceledCounter = 0
    }

    /**
     * Zeroes both progress bars, which must exist in the activity's layout, then picks the folder.
     * Without a view model, or when its parent id is empty, the root folder is used. Gallery
     * request 325 from the detail fragment uses that fragment's parentFolderId, and every other
     * case uses the view model's parent id.
     */
    private fun setUpResultService(fragment: BaseMainFragment, requestCode: Int) {
        activity = fragment.activity as BaseActivity
        progressUpload = activity.findViewById(R.id.progressUpload)
        progressDownload = activity.findViewById(R.id.progressDownload)
        progressUpload.progress = 0
        progressDownload.progress = 0
        id = if (fragment.getViewModel() != null) {
            if (fragment !is BaseViewModel && (fragment.getViewModel() as BaseViewModel).getParentId().isEmpty()) {
                SharedPreferencesService.getRootFolderId()
            } else if (fragment is GalerieDetailFragment && requestCode == 325) {
                fragment.parentFolderId
            } else {
                (fragment.getViewModel() as BaseViewModel).getParentId()
            }
        } else {
            SharedPreferencesService.getRootFolderId()
        }
    }

    /**
     * Uses the same fallback to the root folder when the parent id is empty; the progress bars are
     * left untouched here.
     */
    private fun setUpResultService(fragment: SharedLinkViewFragment) {
        activity = fragment.activity as BaseActivity
        val viewModel = (fragment.viewModel as BaseViewModel)
        id = if (viewModel.getParentId().isEmpty()) {
            SharedPreferencesService.getRootFolderId()
        } else {
            (fragment.viewModel as BaseViewModel).getParentId()
        }
    }
    /**
     * Stores only the activity, so id keeps whatever value an earlier call left.
     */
    private fun setUpResultService(fragment: ImagePreviewFragment) {
        activity = fragment.activity as BaseActivity
    }

    private fun setUpResultService(fragment: MultiselectSharedLinkFragment) {
        activity = fragment.activity as BaseActivity
    }

    /**
     * Any fragment that is not one of the first three types is cast to
     * MultiselectSharedLinkFragment, so other BaseFragment subclasses throw ClassCastException
     * here.
     */
    fun result(requestCode: Int, resultCode: Int, data: Intent?, fragment: BaseFragment) {
        when (fragment) {
            is BaseMainFragment -> setUpResultService(fragment, requestCode)
            is SharedLinkViewFragment -> setUpResultService(fragment)
            is ImagePreviewFragment -> setUpResultService(fragment)
            else -> setUpResultService(fragment as MultiselectSharedLinkFragment)
        }

        // Every canceled result shows a toast before the code-specific handling below.
        if (resultCode == Activity.RESULT_CANCELED) {
            Toast.makeText(context,
                    context.getString(R.string.canceled),
                    Toast.LENGTH_SHORT).show()
            // The share flows close their activity when the folder choice is canceled.
            if (requestCode == 1101 || requestCode == 1234) {
                activity.finish()
            }
            // A canceled save dialog leaves its URI as the only entry and drops one item. With
            // items [a, b], b remains and the sizes match (1 and 1), so the download starts. With
            // [a, b, c], two items remain and nothing starts.
            if (requestCode == 2202 && data?.data != null) {
                uriArray.clear()
                uriArray.add(data.data!!)
                // Drop the item whose download was canceled
                val items = activity.items
                // Earlier cancels already removed the items before it, so the canceled pick is at
                // index 0. With items [a, b, c], the first cancel drops a, leaving [b, c]. The
                // second drops index 0 of that shortened list, which is b.
                items.removeAt(0)
                activity.items = items
                canceledCounter += 1

                if (uriArray.size == activity.items.size) {
                    downloadRequestCode(fragment)
                }
            }
        } else {
            // Codes 325, 562, 786 and 1001 upload, 2202 downloads, 2700 checks a folder for sync,
            // and 1101/1234 upload shared files. Any other code is ignored.
            when (requestCode) {
                325 -> galleryRequestCode(data)
                562 -> photoRequestCode()
                786 -> videoRequestCode(data)
                2202 -> {
                    if (data != null) {
                        resetDownloadUriList()
                        downloadMulti(data, fragment)
                    }
                }
                1001 -> fileUploadRequestCode(data)
                2700 -> {
                    // A missing folder id ends the 2700 case silently.
                    var folderId = data?.getStringExtra("folderID")
                    if (folderId != null) {
                        Toast.makeText(context, context.getString(R.string.wait), Toast.LENGTH_SHORT).show()
                        val sfolderId: String = folderId
                        // The callback runs asynchronously and accepts the folder only if its
                        // options include DELETE. For example, ["READ", "DELETE"] passes, while
                        // ["READ"] shows the system-folder toast.
                        RoleService.getOptionsFolder(sfolderId, { jsonline ->
                            val jsonArray: JSONArray = jsonline.getJSONArray("options")
                            var hasDelete = false
                            for (i in 0 until jsonArray.length()) {
                                if (jsonArray.getString(i) == "DELETE") {
                                    hasDelete = true
                                }
                            }

                            if (hasDelete) {
                                val instance = ListViewCloudSyncSettingsFragment.instance
                                // If no settings fragment instance is present, the chosen folder
                                // is dropped without a message.
                                if (instance is ListViewCloudSyncSettingsFragment) {
                                    instance.chooseLocalFolder(sfolderId)
                                }
                            } else {
                                Toast.makeText(context, context.getString(R.string.systemfolder),
                                    Toast.LENGTH_LONG).show()
                            }
                        })
                    }
                }
                1101, 1234 -> {
                    // Upload the shared files into the chosen folder
                    val folderId = data?.getStringExtra("folderID")
                    if (folderId != null) {
                        // Overwrites id so the upload and its notifications use the picked folder.
                        // The activity is finished right after the upload is started, and the
                        // upload callbacks still read that activity.
                        id = folderId
                        Toast.makeText(context, R.string.upload_starts, Toast.LENGTH_LONG).show()
                        fileUploadRequestCode(shareExtensionFilesIntent)
                        activity.finish()
                    }
                }
            }
        }
    }

    private fun photoRequestCode() {
            UploadService.progressInterface = activity
            val currentFile = File(Helper.currentPhotoPath)
            var progress: Long = 0
            var totalkBytes: Long = 0
            // A missing or empty photo file (length 0) skips the upload entirely.
            if (currentFile.length().toInt() != 0) {
            // The canceled-set key is the folder id followed by the file name, the same pair
            // passed as the last two progress arguments.
            HttpRequest.canceledRequestSet.remove("" + id + currentFile.name + "")
                // Callbacks in order: success with the server JSON, failure message, total size,
                // bytes sent so far, and an empty last one.
                Upload.uploadFile(
                    currentFile, id,
                    { json ->
                        activity.runOnUiThread {
                            Toast.makeText(DowApplication.applicationContext(), R.string.upload_ends, Toast.LENGTH_SHORT).show()
                            // Runs inside runOnUiThread, so it blocks the UI thread for 200 ms
                            // before the result is posted.
                            Thread.sleep(200)
                            // Without a "parent" object the parent name is empty.
                            val parentname: String = if (json.has("parent")) {
                                json.getJSONObject("parent").getString("name")
                            } else {
                                ""
                            }
                            val uploadname: String = json.getString("name")
                            uploadResult(uploadname, parentname)
                            (activity as MainActivity).clearViewModel()
                        }
                    }, {
                        activity.runOnUiThread {
                            Toast.makeText(context, it, Toast.LENGTH_LONG).show()
                            UploadService.progressInterface.finished(
                                    DowApplication.applicationContext().getString(R.string.upload_fail), it, null, null, "")
                        }
                    },
                {
                    // progress and totalkBytes are locals shared by both lambdas, so each report
                    // carries the latest value of the other one.
                    totalkBytes = it
                    UploadService.progressInterface.progress(progress, totalkBytes, 1, 1,
                            activity.getString(R.string.upload_in_progress, "1", "1"),
                            activity.getString(R.string.notification_content, currentFile.name), null, id, currentFile.name)
                },
                {
                    progress = it
                    UploadService.progressInterface.progress(progress, totalkBytes, 1, 1,
                            activity.getString(R.string.upload_in_progress, "1", "1"),
                            activity.getString(R.string.notification_content, currentFile.name), null, id, currentFile.name)
                }, { })
        }
    }

    private fun videoRequestCode(data: Intent?) {
        fileUploadRequestCode(data)
    }

    private fun galleryRequestCode(data: Intent?) {
        fileUploadRequestCode(data)
    }

    /**
     * Repeats the setup with code 2202 so activity and id are refreshed before the download reads
     * activity.items.
     */
    private fun downloadRequestCode(fragment: BaseFragment) {
        when (fragment) {
            is BaseMainFragment -> setUpResultService(fragment, 2202)
            is SharedLinkViewFragment -> setUpResultService(fragment)
            is ImagePreviewFragment -> setUpResultService(fragment)
            else -> setUpResultService(fragment as MultiselectSharedLinkFragment)
        }
        // Only the first collected URI is used, whatever the list holds.
        HttpDownloadRequest.download(activity, activity.items, uriArray.first())
    }

    /**
     * Adds the same URI again until the list is as long as the item list. For example, with 3
     * items and an empty list, it adds it three times and then downloads. The canceled-set entry
     * is keyed by the URI string.
     */
    private fun downloadMulti(data: Intent, fragment: BaseFragment) {

        uriArray.add(data.data!!)
        HttpRequest.canceledRequestSet.remove(data.data!!.toString())
        if (activity.items.size <= uriArray.size) {
            downloadRequestCode(fragment)
        } else {
            downloadMulti(data, fragment)
        }
    }

    internal fun uploadFinished(result: Any?, uploadname: String) {
        when (result) {
            is Exception -> {
                activity.runOnUiThread {
                    // runCatching swallows anything thrown while posting the failure notification
                    // or the toast.
                    runCatching {
                        UploadService.progressInterface.finished(activity.getString(R.string.upload_fail), activity.getString(R.string.notification_content, uploadname), null, null, null)
                        Toast.makeText(DowApplication.applicationContext(),
                            activity.getString(R.string.upload_fail) + ": " +
                                activity.getString(R.string.notification_content, uploadname),
                            Toast.LENGTH_SHORT).show()
                    }
                }
            }
            else -> {
                // A non-JSON result, or one without "parent", yields an empty parent name.
                val parentname: String = if (result is JSONObject && result.has("parent")) {
                    result.getJSONObject("parent").getString("name")
                } else {
                    ""
                }
                uploadResult(uploadname, parentname)
            }
        }
    }

    /**
     * A single URI and clip data are handled independently, so an intent carrying both starts both
     * uploads.
     */
    private fun fileUploadRequestCode(data: Intent?) {
        if (data != null) {
            data.data?.let {
                UploadService.itemDataUpload(
                        activity, 1, it,
                        { result, error, uploadname ->
                            if (error != null) ErrorHandling.handleError(error) { }
                            uploadFinished(result, uploadname)
                        },
                        { uploadname, currentPosition, totalSize ->
                            UploadService.progressInterface.progress(currentPosition, totalSize, 1, 1,
                                    activity.getString(R.string.upload_in_progress, "1", "1"),
                                    activity.getString(R.string.notification_content, uploadname), null, id, uploadname)
                        })
            }
        }
        data?.clipData?.let {
            // Progress here carries the clip's index and size, so with 3 clips the second shows
            // "2" of "3".
            UploadService.clipdataUpload(activity, it,
                    { result, error, uploadname, currentIndex, clipsize ->
                        if (error != null) ErrorHandling.handleError(error) { }
                        uploadFinished(result, uploadname)
                    },
                    { uploadname, currentPosition, totalSize, currentIndex, clipsize ->
                        UploadService.progressInterface.progress(
                             currentPosition, totalSize, currentIndex, clipsize,
                             activity.getString(R.string.upload_in_progress, currentIndex.toString(), clipsize.toString()),
                             activity.getString(R.string.notification_content, uploadname), null, id, uploadname)
                    })
        }
    }

    /**
     * Posts the success notification with the current id and parent name. In a
     * SharedLinkViewActivity it also refreshes the list with the uploaded name.
     */
    internal fun uploadResult(uploadname: String, parentname: String) {
        activity.runOnUiThread {
            UploadService.progressInterface.finished(
            activity.getString(R.string.upload_succeeded_title),activity.getString(R.string.notification_content, uploadname), null, id, parentname)
            if (activity is SharedLinkViewActivity) {
                (activity as SharedLinkViewActivity).listOfItem.updateView(uploadname)
            }
        }
    }

}
