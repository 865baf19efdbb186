package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.allShareFragment

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Clears the pull-to-refresh spinner only from the refresh callback, so it stays visible until
 * refreshAllSharedItems completes.
 */
class AllShareRefreshListener(var fragment: AllShareFolderFragment) : SwipeRefreshLayout.OnRefreshListener {

    override fun onRefresh() {
        with(fragment) {
            shareFolderViewModel.refreshAllSharedItems(folderId, type) {
                swipeRefreshLayout.isRefreshing = false
            }
        }
    }
}
