package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.allShareFragment

import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.services.DowApplication

/**
 * Picks the refresh path from which ids the fragment holds. Every path stops the spinner on the UI
 * thread.
 */
class AllShareRefreshListener(val fragment: AllShareFolderGroupExpandedFragment): SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        // No share id: fetch all shared items of the folder, then redraw.
        if(fragment.shareId.isEmpty()) {
            fragment.shareFolderViewModel.refreshAllSharedItems(fragment.folderId, fragment.type) {
                fragment.getActivity_2().runOnUiThread {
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
            fragment.getActivity_2().runOnUiThread {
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
                fragment.getActivity_2().runOnUiThread {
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
            fragment.getActivity_2().runOnUiThread {
                fragment.loadShareData()
            }
        })
    }
}
