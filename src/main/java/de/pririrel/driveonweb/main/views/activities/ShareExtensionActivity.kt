/*
 * Hosts the share-to flow in a navigation host under a titled toolbar. navigateToExplorerItem
 * stores the chosen item's id in the public id field and navigates the share fragment to itself
 * with that id as its argument. onCreate must run first, since it sets the layout the navigation
 * lookups rely on.
 */
package de.pririrel.driveonweb.main.views.activities

import android.content.Context
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.Navigation

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.explorer.ExplorerItem
import de.pririrel.driveonweb.main.views.fragmentsShareExtension.ShareExtensionFragmentDirections

open class ShareExtensionActivity : AppCompatActivity() {

    private lateinit var navController: NavController
    /**
     * Empty until navigateToExplorerItem runs, then the id of the last chosen item.
     */
    var id: String = ""
    lateinit var context: Context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_extension)
        context = applicationContext
        val toolbar = findViewById<Toolbar>(R.id.toolbar2)
        toolbar.title = getString(R.string.sharetodriveonweb)
        navController = Navigation.findNavController(this, R.id.nav_host_fragment)
    }
    fun navigateToExplorerItem(item: ExplorerItem) {
        id = item.id
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        navController.navigate(ShareExtensionFragmentDirections.actionShareExtensionFragmentSelf(item.id))
    }
    fun <VM: ViewModel> viewModelFactory(f: () -> VM) =
        object : ViewModelProvider.Factory {
            // The factory ignores aClass and returns whatever f builds, so a request for a
            // different ViewModel class fails with ClassCastException where the result is used.
            override fun <T : ViewModel?> create(aClass: Class<T>) = f() as T
        }
}
