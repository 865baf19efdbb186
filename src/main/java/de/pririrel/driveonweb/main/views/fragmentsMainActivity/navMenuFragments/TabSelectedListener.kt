/*
 * Reloads the explorer when the user picks a tab. The tab position is handed to the fragment's
 * view holder so it can change the layout of the shared recycler view, and the load runs as that
 * call's callback. Reselecting or leaving a tab does nothing.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments

import com.google.android.material.tabs.TabLayout

import de.pririrel.driveonweb.services.helper.ViewholderItemView

class TabSelectedListener(private val fragment: ExplorerFragment) : TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab) {
        val viewHolder: ViewholderItemView = fragment.viewHolder

        viewHolder.changeView(fragment, fragment, fragment.recyclerview, tab.position) {
            fragment.loadExplorerData()
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
    }

    override fun onTabReselected(tab: TabLayout.Tab) {
    }
}
