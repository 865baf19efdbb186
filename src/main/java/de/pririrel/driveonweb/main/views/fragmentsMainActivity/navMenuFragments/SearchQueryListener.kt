/*
 * Drives the explorer's search box in two modes. Typing filters the items already loaded by name,
 * without a network call. Submitting starts a server-side search. This happens only online and
 * with at least three characters. The result link is then handed to the fragment's job polling.
 * Both modes write into the fragment's shared currentItems and displayItems lists and push
 * displayItems to the adapter.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments

import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.adapters.explorerFragmentItems.BaseRecyclerAdapterStandard
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.database.SharedPreferencesService
import de.pririrel.driveonweb.services.dow.operation_services.DowServerCommunicationService
import de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService.SearchService

import java.util.Locale

class SearchQueryListener(private val fragment: ExplorerFragment, private val searchView: SearchView) :
    SearchView.OnQueryTextListener {
    /**
     * Returning true marks the submit as handled; false leaves the SearchView's default handling
     * in place after the toast.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        if (fragment.mainActivity.isNetworkAvailable()) {
            // The query needs at least three characters: "ab" is rejected with a toast, while
            // "abc" starts a search.
            if (query.length >= 3) {
                val authorization = DowServerCommunicationService.authorization
                val id = SharedPreferencesService.getRootFolderId().toInt()

                // The search runs asynchronously, and its callback is moved to the UI thread
                // before the polling starts.
                SearchService.search(id, authorization, query) {
                    fragment.activity?.runOnUiThread(Runnable {
                        try {
                            val srcResultUri: String = it.getString("resultUrl")
                            // Drops the first character of the returned URL, for example "/jobs/7"
                            // becomes "jobs/7", before polling it.
                            val specialUri = srcResultUri.substring(1)

                            fragment.pollJob(specialUri, authorization)
                        } catch (e: Exception) {
                            throw e
                        }
                    })
                }
                // Focus is cleared right after the search is requested, without waiting for the
                // result.
                searchView.clearFocus()
                return true
            } else {
                Toast.makeText(
                    DowApplication.applicationContext(),
                    R.string.search_error_msg_min_3_char, Toast.LENGTH_LONG
                ).show()
                return false
            }
        } else {
            Toast.makeText(
                DowApplication.applicationContext(),
                fragment.getString(R.string.no_Internet), Toast.LENGTH_LONG
            ).show()
            return false
        }

    }

    /**
     * Filters locally on every keystroke and always reports the change as handled.
     */
    override fun onQueryTextChange(query: String): Boolean {
        (fragment.displayItems as ArrayList<BaseItem>).clear()

        if (query.isNotEmpty()) {

            val emptyContentView = fragment.requireView().findViewById<ConstraintLayout?>(R.id.empty_explorer)
            emptyContentView!!.visibility = INVISIBLE
            val recyclerView = fragment.requireView().findViewById<RecyclerView?>(R.id.explorerRecyclerView)
            recyclerView!!.visibility = VISIBLE

            val lowercaseQuery = query.lowercase(Locale.getDefault())

            // Refreshes currentItems from the view model when it holds data; otherwise the
            // previous currentItems are filtered.
            if (fragment.explorerViewModel.getExplorerItems().value != null) {
                fragment.currentItems = fragment.explorerViewModel.getExplorerItems().value as ArrayList<BaseItem>
            }

            // The match is a case-insensitive substring test, so the query "rep" matches
            // "Report.pdf" and "PREP".
            fragment.currentItems.forEach { item ->
                val lowercaseFolderName = item.name.lowercase(Locale.getDefault())
                if (lowercaseFolderName.contains(lowercaseQuery)) (fragment.displayItems as ArrayList<BaseItem>).add(item)
            }
            // An empty filter result switches the fragment to its no-result message.
            if (fragment.displayItems.isEmpty()){
                fragment.emptyContent(fragment.getString(R.string.no_search_result))
            }
        } else {
            // view?: the listener also fires while the search collapses for a fragment whose view is gone.
            fragment.view?.findViewById<ConstraintLayout?>(R.id.empty_explorer)?.visibility = INVISIBLE
            // For an empty query, the full current list is restored unfiltered.
            fragment.view?.findViewById<RecyclerView?>(R.id.explorerRecyclerView)?.visibility = VISIBLE
            (fragment.displayItems as ArrayList<BaseItem>).clear()
            (fragment.displayItems as ArrayList<BaseItem>).addAll(fragment.currentItems)
        }
        (fragment.recyclerview.adapter as BaseRecyclerAdapterStandard).setItemsCopy(fragment.displayItems)

        return true
    }

}
