package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.allShareFragment

import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.services.DowApplication

/**
 * Pull-to-refresh of the share list of one folder and of the member list of one share.
 * On the share list it clears the spinner only from the refresh callback, so it stays visible
 * until refreshAllSharedItems completes. On the member list it picks the refresh path from which
 * ids the fragment holds; every path stops the spinner on the UI thread.
 */
class AllShareRefreshListener private constructor(var fragment: AllShareFolderFragment?, val expanded: AllShareFolderGroupExpandedFragment?) : SwipeRefreshLayout.OnRefreshListener {

    constructor(fragment: AllShareFolderFragment) : this(fragment, null)

    constructor(fragment: AllShareFolderGroupExpandedFragment) : this(null, fragment)

    override fun onRefresh() {
        expanded?.let { onRefresh(it) }
        with(fragment ?: return) {
            shareFolderViewModel.refreshAllSharedItems(folderId, type) {
                swipeRefreshLayout.isRefreshing = false
            }
        }
    }

    private fun onRefresh(fragment: AllShareFolderGroupExpandedFragment) {
        // No share id: fetch all shared items of the folder, then redraw.
        if(fragment.shareId.isEmpty()) {
            fragment.shareFolderViewModel.refreshAllSharedItems(fragment.folderId, fragment.type) {
                fragment.mainActivity.runOnUiThread {
                    fragment.loadShareData()
                    fragment.swipeRefreshLayout.isRefreshing = false
                    Toast.makeText(
                        DowApplication.applicationContext(),
                        fragment.getString(R.string.refreshed),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        } else if(fragment.folderId.isEmpty()) {
            // Share id but no folder id: nothing is fetched. Only the data already held is
            // redrawn.
            fragment.mainActivity.runOnUiThread {
                fragment.loadShareData()
                fragment.swipeRefreshLayout.isRefreshing = false
                Toast.makeText(
                    DowApplication.applicationContext(),
                    fragment.getString(R.string.refreshed),
                    Toast.LENGTH_SHORT
                ).show()
            }
        } else {
            // Both ids set: redrawing is left to the shareItems observer below. This callback only
            // stops the spinner.
            fragment.shareFolderViewModel.refreshAllShareGroupItems(
                fragment.folderId, fragment.shareId, fragment.type) {
                fragment.mainActivity.runOnUiThread {
                    fragment.swipeRefreshLayout.isRefreshing = false
                    Toast.makeText(
                        DowApplication.applicationContext(),
                        fragment.getString(R.string.refreshed),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
        // Redraws whenever shareItems changes. The observer is tied to the view lifecycle, so it
        // stops with the view.
        fragment.shareFolderViewModel.shareItems.observe(fragment.viewLifecycleOwner, Observer {
            fragment.mainActivity.runOnUiThread {
                fragment.loadShareData()
            }
        })
    }
}
