/*
 * Shows a vertical list with two entries, user settings and general settings, and opens the
 * matching screen when one is tapped. onCreateView inflates the layout and stores it as rootView.
 * onActivityCreated then sets the title, hides top-bar controls, and fills the recycler through
 * the standard adapter. The adapter works with this fragment for clicks and view holders, while
 * long clicks and popup menus do nothing.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.settingsFragment.other

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.LinearLayoutManager
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.inflate
import de.pririrel.driveonweb.main.adapters.BaseRecyclerAdapter
import de.pririrel.driveonweb.main.adapters.explorerFragmentItems.BaseRecyclerAdapterStandard
import de.pririrel.driveonweb.main.adapters.viewHolder.ItemViewHolder
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.settings.SettingsItem
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.BaseMainFragment
import de.pririrel.driveonweb.services.DowApplication

class SettingsFragment : BaseMainFragment(), BaseRecyclerAdapter.RecyclerAdapterFragment {

    /**
     * No view model backs this screen, so callers always get null.
     */
    override fun getViewModel(): ViewModel?{
        return null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the returned view is added to the container by the
        // fragment manager, not here.
        val view = inflater.inflate(R.layout.fragment_settings_list, container, false)
        rootView = view
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // changes the title in the AppBar and hides some of the buttons
        mainActivity.changeTopTitle(getString(R.string.settings))
        // These views must exist in mainActivity's layout, otherwise findViewById returns null and
        // setting visibility throws.
        mainActivity.findViewById<ImageView>(R.id.more).visibility = View.GONE
        mainActivity.findViewById<ImageView>(R.id.sort).visibility = View.GONE
        mainActivity.findViewById<TextView>(R.id.selectAll).visibility = View.GONE
        mainActivity.findViewById<TextView>(R.id.unselectAll).visibility = View.GONE

        recyclerview = rootView.findViewById(R.id.recyclerview)
        val layoutManager = LinearLayoutManager(DowApplication.applicationContext())
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerview.layoutManager = layoutManager

        // The adapter receives this fragment as its RecyclerAdapterFragment, and the overrides
        // below supply click handling and view holders.
        val adapter = BaseRecyclerAdapterStandard(this)
        recyclerview.adapter = adapter

        //Initialize Navigation menu items
        val user = getString(R.string.user_settings)
        val settings = getString(R.string.settings)
        // Each item's name is the same string that listItemClicked compares against, so a label
        // change in resources still routes correctly.
        val items = arrayOf(SettingsItem(user), SettingsItem(settings))
        adapter.setItems(items.asList())
    }

    ////////////////////
    // Item functions //
    ////////////////////
    override fun listItemClicked(item: BaseItem) {
        // Items are matched by their displayed name, and a name equal to neither string does
        // nothing.
        if (item.name == getString(R.string.user_settings)) {
            mainActivity.allsettingNavigateToUserSettings()
        } else if (item.name == getString(R.string.settings)) {
            mainActivity.allsettingNavigateToSettings()
        }
    }

    override fun listItemLongClick(item: BaseItem) {
    }

    /////////////////////
    // Recyclerview functions //
    /////////////////////
    override fun popupmenu(item: BaseItem, view: View) {
    }

    // specific viewHolder for Settings
    override fun getViewHolder(viewGroup: ViewGroup): BaseRecyclerAdapter.ItemHolder {
        // Each row uses the settings row layout wrapped in the shared ItemViewHolder.
        return ItemViewHolder(viewGroup.inflate(R.layout.view_holder_settings, false))
    }
}
