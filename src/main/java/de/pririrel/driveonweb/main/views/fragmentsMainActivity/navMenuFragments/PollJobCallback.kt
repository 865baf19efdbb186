/*
 * Handles the result of a polled search job by filling the explorer list with the found items. It
 * hops to the UI thread, makes the list visible, hands the raw results to the view model for
 * conversion, and then gives the converted items to the adapter. A toast confirms the finished
 * search.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments

import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.adapters.explorerFragmentItems.BaseRecyclerAdapterStandard

import org.json.JSONArray
import org.json.JSONObject

class PollJobCallback(private val fragment: ExplorerFragment) : (JSONObject) -> Unit {
    override fun invoke(it: JSONObject) {
        // The safe call drops the result when the fragment is detached; requireView below throws
        // IllegalStateException when there is no view, which the catch also turns into a silent
        // drop.
        fragment.activity?.runOnUiThread(Runnable {
            try {

                val searchResult: JSONArray = it.getJSONArray("searchResult")

                // The placeholder is hidden and the list shown first, so emptyContent below can
                // still switch to the empty state afterwards.
                val emptyContentView = fragment.requireView().findViewById<ConstraintLayout?>(R.id.empty_explorer)
                emptyContentView?.visibility = INVISIBLE
                val recyclerView = fragment.requireView().findViewById<RecyclerView?>(R.id.explorerRecyclerView)
                recyclerView?.visibility = VISIBLE
                val searchedItems = fragment.explorerViewModel.pollJobResult(searchResult)
                // With no hits, the no-result message is shown, but the toast and adapter update
                // still run, leaving the adapter with an empty list.
                if (searchedItems.isEmpty()){
                    fragment.emptyContent(fragment.getString(R.string.no_search_result))
                }
                Toast.makeText(
                    fragment.context,
                    fragment.getString(R.string.searchfinished),
                    Toast.LENGTH_SHORT
                ).show()
                (fragment.recyclerview.adapter as BaseRecyclerAdapterStandard).setItems(searchedItems)

            } catch (e: IllegalStateException) {
                // Thrown when the fragment is no longer attached; the result is dropped
            }
        })
    }
}
