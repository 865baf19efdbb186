/*
 * Submitting a query first checks for a network and for a length of at least three characters. If
 * either check fails, a toast appears and false is returned. The search is sent for the folder's
 * parent id with the current authorization. The reply's job reference is passed to `pollJob` on
 * the UI thread, using the same authorization.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.cloudSyncFolder

import android.widget.Toast

import androidx.appcompat.widget.SearchView

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.services.DowApplication

import de.pririrel.driveonweb.services.dow.operation_services.DowServerCommunicationService
import de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService.SearchService

/**
 * Starts a server-side search under the shown sync folder. The response names a job, which is then
 * polled for results.
 */
internal class SearchQueryListener(private val folder: CloudSyncFolder, private val searchView:SearchView): SearchView.OnQueryTextListener { //searchMenu
    override fun onQueryTextSubmit(query: String?): Boolean {
        if (!folder.mainActivity.isNetworkAvailable()) {
            if (folder.isAdded)
                Toast.makeText(DowApplication.applicationContext(), folder.getString(R.string.no_Internet), Toast.LENGTH_LONG).show()
            // Returning false lets the `SearchView` perform its default action, because the query
            // was not handled.
            return false
        }
        // A null query throws here. "ab" is rejected, while "abc" proceeds.
        if (query!!.length<3) {
            if (folder.isAdded)
                Toast.makeText(DowApplication.applicationContext(), R.string.search_error_msg_min_3_char, Toast.LENGTH_LONG).show()
            return false
        }
        val auth = DowServerCommunicationService.authorization
        SearchService.search(folder.getParentId().toInt(), auth, query) { json ->
            folder.activity.runOnUiThread {
                var jobId = json.getString("resultUrl")
                // The first character of "resultUrl" is dropped. An empty value would make
                // `substring(1)` throw.
                jobId = jobId.substring(1)
                folder.pollJob(jobId, auth)
            }
        }
        // Focus is cleared as soon as the request is sent, without waiting for the reply.
        searchView.clearFocus()
        return true
    }

    /**
     * Typing does nothing, and only a submitted query triggers a search.
     */
    override fun onQueryTextChange(newText: String?): Boolean {
        return true
    }
}
