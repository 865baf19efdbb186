/*
 * Handles the result of a polled search job, all on the UI thread, and does nothing if the
 * fragment is detached or has no view. It hides the empty placeholder and the explorer list, then
 * shows the folder's recycler. The "searchResult" array is turned into items through the view
 * model. An empty result shows a no-results message, while a non-empty one goes to `folder.list`.
 * Afterward a finished toast appears and the adapter receives a copy of the items.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.cloudSyncFolder

import android.view.View
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.adapters.BaseRecyclerAdapterCloudSyncGrouped
import de.pririrel.driveonweb.main.models.BaseItem

import org.json.JSONObject

class PollJobCallback(private val folder:CloudSyncFolder):Function1<JSONObject, Unit>{
    override fun invoke(json: JSONObject) {
            // If the fragment has no activity, the callback does nothing.
            folder.activity?.runOnUiThread {
                if (!folder.isAdded || folder.view == null) return@runOnUiThread
                // This throws if the reply lacks a "searchResult" array.
                val searchResult = json.getJSONArray("searchResult")
                folder.requireView().findViewById<ConstraintLayout>(R.id.empty_explorer).visibility = View.INVISIBLE
                folder.requireView().findViewById<RecyclerView>(R.id.explorerRecyclerView).visibility = View.INVISIBLE
                folder.recyclerview.visibility = View.VISIBLE

                val mutableListOf :MutableList<BaseItem> = CloudSyncFolder.getExplorerViewModel(folder).pollJobResult(searchResult)
                // The list is wrapped in `MutableLiveData` because `folder.list` takes that type.
                val search: MutableLiveData<List<BaseItem>> = MutableLiveData(mutableListOf)

                if (mutableListOf.isEmpty()) {
                    val string = folder.getString(R.string.no_search_result)
                    folder.emptyContent(string)
                } else {
                    folder.list(search)
                }
                if(folder.isAdded) {
                    Toast.makeText(folder.context,folder.getString(R.string.searchfinished),
                        Toast.LENGTH_SHORT).show()
                }
                (folder.recyclerview.adapter as BaseRecyclerAdapterCloudSyncGrouped).setItemsCopy(mutableListOf)
            }
    }
}
