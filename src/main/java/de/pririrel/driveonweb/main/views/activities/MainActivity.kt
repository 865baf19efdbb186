/*
 * Hosts the app's navigation graph and acts as the router that its fragments call to move between
 * the explorer, cloud sync, gallery, share, publish, settings and upgrade screens. onCreate opens
 * the per-user database, fills the drawer header from cached user data, sets drawer entries
 * visible by role and schedules the DOWJobService background job. A Wi-Fi state receiver is
 * registered in onStart and removed in onStop; it shows the connection type and then starts or
 * cancels that job. Many navigation helpers also write the target's id into the shared id field,
 * or pass selected items or images through setItems or setImages, before they navigate. The
 * visible fragment registers a UserInterface so the floating action button can hand its clicks to
 * that screen.
 */
package de.pririrel.driveonweb.main.views.activities

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.Navigation
import androidx.navigation.ui.NavigationUI
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.NetworkConnection
import de.pririrel.driveonweb.main.models.explorer.ExplorerItem
import de.pririrel.driveonweb.main.models.imagePreview.ImageGalleryItem
import de.pririrel.driveonweb.main.models.imagePreview.ImageItem
import de.pririrel.driveonweb.main.models.share.SharedUserItem
import de.pririrel.driveonweb.main.models.cloudSettings.SyncFileItem
import de.pririrel.driveonweb.main.models.cloudSettings.SyncFolderItem
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.MultiselectFragmentDirections
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.chooseFolder.ChooseFolderCopyFragmentDirections
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.chooseFolder.ChooseFolderMoveFragmentDirections
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.chooseFolder.mutliselect.ChooseFolderCopyMultiElementsFragmentDirections
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.chooseFolder.mutliselect.ChooseFolderMoveMultiElementsFragmentDirections
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.AllPublishFragmentDirections
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.ExplorerFragmentDirections
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.FavoritesFragmentDirections
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.LastOpenedFragmentDirections
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.allShareFragment.AllShareFolderFragmentDirections
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.allShareFragment.AllShareFolderGroupExpandedFragmentDirections
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.allShareFragment.AllShareFolderGroupedFragmentDirections
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.cloudSyncFolder.CloudSyncFolderDirections
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.galerieFragment.GalerieDetailFragmentDirections
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.galerieFragment.GalerieFragmentDirections
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.settingsFragment.ListViewAllSettingsFragment
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.settingsFragment.ListViewSettingsFragment
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.upgradeFragment.UpgradeStepOneFragmentDirections
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.upgradeFragment.UpgradeStepThreeFragmentDirections
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.upgradeFragment.UpgradeStepTwoFragmentDirections
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.database.DatabaseManager
import de.pririrel.driveonweb.services.database.SharedPreferencesService
import de.pririrel.driveonweb.services.dow.background_services.DOWJobService
import de.pririrel.driveonweb.services.dow.operation_services.DowServerCommunicationService
import de.pririrel.driveonweb.services.dow.operation_services.login_register.UserService
import de.pririrel.driveonweb.services.dow.operation_services.roleService.RoleService

import java.util.ArrayList
import java.util.HashMap

/**
 * Also answers preference taps from the settings list fragments through onPreferenceStartFragment,
 * which routes them by preference title.
 */
class MainActivity : BaseActivity(), PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {
    /**
     * Contract the visible fragment passes to updateUserInterface; the floating action button
     * forwards its clicks to actionButtonSetOnClick.
     */
    interface UserInterface {
        fun actionButtonSetOnClick(it: View?)
        fun animateButton(updateView: Boolean)
    }

    /**
     * Holds the application context, assigned in onCreate. The Wi-Fi receiver, the scheduler
     * lookup and the job's ComponentName all read it, so none of them may run before onCreate.
     */
    lateinit var context: Context
    /**
     * Every schedule call uses this id, and nothing here changes it. Scheduling again under the
     * same id replaces the pending job instead of adding a second one.
     */
    private var JOB_ID = 0
    /**
     * Folder id shared with the fragments. setUserData sets it to the user's root folder, and most
     * navigation helpers then overwrite it with the id of the item being opened. Being lateinit,
     * it throws if read before the first assignment.
     */
    lateinit var id: String
    lateinit var type: String
    /**
     * Must be set through updateUserInterface before the floating action button is tapped, because
     * this lateinit field throws on its first read otherwise.
     */
    lateinit var userInterface: UserInterface
    private lateinit var wifiManager: WifiManager
    /**
     * Nullable because getSystemService may return null. Every use goes through ?., so a missing
     * scheduler makes scheduling and cancelling do nothing.
     */
    private var mScheduler: JobScheduler? = null

    override fun onStart() {
        super.onStart()
        // Listens only for Wi-Fi being enabled or disabled. onStop undoes this registration, so
        // each start/stop cycle registers the receiver once.
        val intentFilter = IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION)
        this.registerReceiver(wifiStateReceiver, intentFilter)
    }

    /*
        Update interface
     */
    fun updateUserInterface(userInterface: UserInterface) {
        // The last caller wins, so each fragment must call this when it becomes the screen that
        // owns the action button.
        this.userInterface = userInterface
    }

    /**
     * On each Wi-Fi state change it first tells the user which network now carries traffic. It
     * then starts the sync job if cloud-sync uploads are allowed, and otherwise cancels all
     * scheduled jobs.
     */
    private val wifiStateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Any status other than CELLULAR gets the Wi-Fi message.
            if (DowServerCommunicationService.networkStatus() == NetworkConnection.CELLULAR) {
                Toast.makeText(
                    this@MainActivity.context,
                    getString(R.string.using_cellular),
                    Toast.LENGTH_LONG
                ).show()
            } else {
                Toast.makeText(
                    this@MainActivity.context,
                    getString(R.string.using_wifi),
                    Toast.LENGTH_LONG
                ).show()
            }
            // This decision is made again on every broadcast. Toggling Wi-Fi is therefore what
            // keeps or drops the job that onCreate scheduled without any check.
            if (DowServerCommunicationService.cloudSyncUploadAllowed()) {
                startObserverService(false)
            } else {
                stopObserverService()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before context is assigned. That is fine, because initDatabaseManager passes the
        // activity itself to DatabaseManager.
        initDatabaseManager()
        context = this.applicationContext
        // The layout must be set before findNavController and every findViewById below, since they
        // look up views in it.
        setContentView(R.layout.main_activity)
        wifiManager = this.getSystemService(Context.WIFI_SERVICE) as WifiManager
        mScheduler = context.getSystemService(JobScheduler::class.java)
        var navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        // Fills the drawer header and sets id to the root folder before any navigation helper can
        // overwrite it.
        setUserData()
        // The launching intent may carry another Intent under "StringURL". The !! and the cast
        // expect that extra to hold an Intent, and any other type throws ClassCastException.
        if (this.intent.hasExtra("StringURL")) {
            var sharedContent = this.intent.extras!!.get("StringURL") as Intent
            handleSendContent(sharedContent)
        }
        setSupportActionBar(findViewById(R.id.toolbar))
        // This listener only prints the menu's visibility to standard output.
        supportActionBar!!.addOnMenuVisibilityListener(object : androidx.appcompat.app.ActionBar.OnMenuVisibilityListener {
            override fun onMenuVisibilityChanged(isVisible: Boolean) {
                println(isVisible)
            }
        })
        // The home button shows a menu icon. The ActionBarDrawerToggle built in setupDrawerToggle
        // is bound to the same toolbar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_menu)
        setupDrawerToggle()
        // Visibility is changed only inside the getRoles callback. Until it runs, the items keep
        // the visibility declared in the menu resource.
        RoleService.getRoles {
            // Admins get all four role-dependent entries: paper basket, grouped shares, all
            // publishes and the upgrade flow.
            if (RoleService.isAdmin()) {
                findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.paperBasketFragment).setVisible(
                    true
                )
                findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.allSharedFolderGrouped).setVisible(
                    true
                )
                findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.allPublishFragment).setVisible(
                    true
                )
                findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.upgradeStepOneFragment).setVisible(
                    true
                )
            } else {
                // Non-admins always lose the paper basket and upgrade entries. Shares and
                // publishes are hidden only when the matching role is missing, and are otherwise
                // left as the menu resource declares them.
                findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.paperBasketFragment).setVisible(
                    false
                )
                findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.upgradeStepOneFragment).setVisible(
                    false
                )
                if (!RoleService.isShareRole()) {
                    findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.allSharedFolderGrouped).setVisible(
                        false
                    )
                }
                if (!RoleService.isPublishRole()) {
                    findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.allPublishFragment).setVisible(
                        false
                    )
                }
            }
        }
        // Binds drawer items to graph destinations that share their ids. Impressum, blog and
        // logout get their own item click listeners below. Returning true from such a listener
        // consumes the click before the NavigationView's handling.
        NavigationUI.setupWithNavController(findViewById<NavigationView>(R.id.nav_view), navController)
        findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.impressum)
            .setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
                override fun onMenuItemClick(it: MenuItem): Boolean {
                    // The listener sits on a single item, so the id check always matches. The else
                    // branch returning false would let the click fall through to the default
                    // handling.
                    return when (it.itemId) {
                        R.id.impressum -> {
                            onImpressum()
                            true
                        }
                        else -> false
                    }
                }
            })
        findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.blogItem)
            .setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
                override fun onMenuItemClick(it: MenuItem): Boolean {
                    return when (it.itemId) {
                        R.id.blogItem -> {
                            onBlog()
                            true
                        }
                        else -> false
                    }
                }
            })
        findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.logout)
            .setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
                override fun onMenuItemClick(it: MenuItem): Boolean {
                    return when (it.itemId) {
                        R.id.logout -> {
                            // Logs out with an empty completion, since nothing has to follow the
                            // finish here.
                            onLogout {}
                            true
                        }
                        else -> false
                    }
                }
            })
        // Scheduled without checking the network rules. The Wi-Fi receiver later cancels it when
        // uploads are not allowed.
        startObserverService(false)
        findViewById<FloatingActionButton>(R.id.action).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                userInterface.actionButtonSetOnClick(view)
            }
        })
    }
    override fun onDestroy() {
        // Closes the shared DatabaseManager before the activity is torn down. The ?. lets this
        // pass when no manager is set.
        DatabaseManager.databaseManager?.close()
        super.onDestroy()
    }
    fun stopObserverService() {
        // JobScheduler.cancelAll removes every job this app has scheduled, not only the one with
        // JOB_ID.
        mScheduler?.cancelAll()
    }
    fun startObserverService(buttonPressed: Boolean) {
        // With the Wi-Fi-only sync preference, the job waits for an unmetered network. Otherwise
        // any connection satisfies the constraint.
        var networkType = if (SharedPreferencesService.getWIFISync()) {
            JobInfo.NETWORK_TYPE_UNMETERED
        } else {
            JobInfo.NETWORK_TYPE_ANY
        }
        var componentName = ComponentName(context, DOWJobService::class.java)
        // Rebuilt on each call with the same JOB_ID, so the calls from onCreate and from the
        // receiver replace one job rather than stacking several.
        var jobInfo = JobInfo.Builder(JOB_ID, componentName)
            .setRequiredNetworkType(networkType)
            .setRequiresDeviceIdle(false)
        mScheduler?.schedule(jobInfo.build())
    }
    /**
     * Called from setUserData at creation and again each time the drawer opens, once fresh user
     * data arrives.
     */
    fun setHeaderView(username: String, email: String, currentQuota: String?, maxQuota: String?) {
        val header = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        val nametext = header.findViewById<TextView>(R.id.nav_name)
        nametext.text = username
        val emailtext = header.findViewById<TextView>(R.id.nav_email)
        emailtext.text = email
        // The avatar circle shows the first two characters uppercased, for example "anna" becomes
        // "AN". A shorter name leaves the circle's text untouched.
        if (username.length >= 2) {
            header.findViewById<TextView>(R.id.profileCircleText)
                .setText(username.substring(0, 2).toUpperCase())
        }
        if (!currentQuota.isNullOrEmpty() &&!maxQuota.isNullOrEmpty()) {
            val currentDouble = currentQuota?.toDouble()!!
            // Divides the raw value by 1,000,000 and formats it with two decimals in the default
            // locale. For example, "1500000" becomes "1.50", or "1,50" where a comma is the
            // decimal separator.
            val currentString = String.format("%.2f",(currentDouble/ 1000000))
            val maxDouble = maxQuota?.toDouble()!!
            val maxQuotaString = String.format("%.2f",(maxDouble/ 1000000))
            val storageBar = header.findViewById<ProgressBar>(R.id.storageBar)
            // The bar uses the raw values truncated to Int. Double.toInt clamps, so a value above
            // 2147483647 becomes 2147483647.
            storageBar.progress = currentDouble.toInt()
            storageBar.max = maxDouble.toInt()
            val quotaText = header.findViewById<TextView>(R.id.storageText)
            // With current "1500000" and max "5000000" this reads "1.50 GB/ 5.00 GB".
            quotaText.text = "$currentString GB/ $maxQuotaString GB"
        }
    }
    fun initDatabaseManager() {
        // The database name is the uid followed by ".db", so uid "42" gives "42.db". The uid is
        // included only if the getUserData callback has already run when the constructor below is
        // called.
        var username = ".db"
        SharedPreferencesService.getUserData { uid, first, last, alias, mail, maxqota, currentquota, nid -> username = "$uid$username" }
        DatabaseManager.databaseManager = DatabaseManager(
            this@MainActivity,
            username,
            object : DatabaseManager.DatabaseCallbacks {
                // The sync-folder callback is left empty, so the lists it receives are not used by
                // this activity.
                override fun listOfSyncFolder(
                    allSyncFolders: HashMap<String, SyncFolderItem>,
                    allSyncFiles: HashMap<String, SyncFileItem>
                ) {
                }
            }
        )
    }
    fun onLogout(complete: () -> Unit) {
        // Logs out on the server first, then calls finish. complete runs right after finish
        // returns; finish only requests the end of the activity, so the callback runs while the
        // activity still exists.
        DowServerCommunicationService.logout()
        finish()
        complete()
    }
    fun onLogoutAfterEditUser() {
        finish()
        // The logout flag is saved before LoginActivity starts. finish ran first, but it only
        // marks this activity to end, so startActivity from this context still works.
        SharedPreferencesService.saveLogout(true)
        val intent = Intent(this, LoginActivity::class.java)
        intent.putExtra("usersettingslogout", true)
        startActivity(intent)
    }
    private fun setUserData() {
        // The lambda delivers max quota before current quota, while setHeaderView takes current
        // quota first. This call puts them back in the order setHeaderView expects.
        SharedPreferencesService.getUserData { _, username, _, _, mail, maxqota, currentquota, rootfolderid ->
            setHeaderView(username, mail, currentquota, maxqota)
            id = rootfolderid
        }
    }
    private fun onImpressum() {
        // When offline, nothing is opened; a long toast built with the application context reports
        // the missing connection instead.
        if (this.isNetworkAvailable()) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.filehub.example/impressum")))
        } else {
            if (context != null) {
                Toast.makeText(DowApplication.applicationContext(), DowApplication.applicationContext().getString(R.string.no_Internet), Toast.LENGTH_LONG)
            .show()
            }
        }
    }
    /**
     * Same flow as onImpressum, only with the blog address.
     */
    private fun onBlog() {
        if (this.isNetworkAvailable()) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.filehub.example/blog/")))
        } else {
            if (context != null) {
                Toast.makeText(DowApplication.applicationContext(), DowApplication.applicationContext().getString(R.string.no_Internet), Toast.LENGTH_LONG)
            .show()
            }
        }
    }
    private fun setupDrawerToggle() {
        // The toggle is tied to both the drawer and the toolbar. The open and close strings are
        // the descriptions the toggle uses for accessibility.
        val toggle: ActionBarDrawerToggle = object : ActionBarDrawerToggle(
            this, findViewById<DrawerLayout>(R.id.drawer_layout), findViewById<Toolbar>(R.id.toolbar), R.string.open, R.string.close
        ) {
        }
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        // Registered next to the toggle, so both receive drawer events. Only opening the drawer
        // does anything here.
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(object :
            DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
            override fun onDrawerOpened(drawerView: View) {
                // Hides the soft keyboard so it does not stay over the opened drawer.
                this@MainActivity.hideKeyboard(drawerView)

                // Requests fresh user data on every drawer open. The first callback re-reads the
                // cached values and redraws the header, the second does nothing, and the third
                // shows the given message as a toast.
                UserService.getUserData({
                    SharedPreferencesService.getUserData { _, username, _, _, mail, maxqota, currentquota, _ -> this@MainActivity.setHeaderView(username, mail, currentquota, maxqota) }
                }, {

                }, { message: String? ->
                    if (this@MainActivity.context != null) {
                        Toast.makeText(DowApplication.applicationContext(), message, Toast.LENGTH_LONG).show()
                    }

                })
            }
            override fun onDrawerClosed(drawerView: View) {}
            override fun onDrawerStateChanged(newState: Int) {}
        })
        // syncState makes the toggle's icon match whether the drawer is currently open.
        toggle.syncState()

    }
    override fun onStop() {
        super.onStop()
        // Pairs with the registration in onStart. Unregistering a receiver that is not registered
        // throws IllegalArgumentException, so the two must stay paired.
        unregisterReceiver(wifiStateReceiver)

    }
    fun settingsNavigateToCloudSync(
    ) {
        // Navigates by destination id rather than by a generated action, so it works from any
        // destination the graph can reach this screen from.
        var navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        navController.navigate(R.id.listViewCloudSyncSettingsFragment)
    }
    fun allsettingNavigateToUserSettings(
    ) {
        var navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        navController.navigate(R.id.listViewUserSettingsFragment)
    }
    fun allsettingNavigateToSettings(
    ) {
        var navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        navController.navigate(R.id.listViewSettingsFragment)
    }
    /*
        leads user to multi select folder from explorer
     */
    fun explorerNavigateToMultiSelect(
            id: String,
            item: ExplorerItem
    ) {
        var navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        // Safe Args actions are tied to their source destination. navigate throws
        // IllegalArgumentException if the current screen is not the explorer. Both flags are
        // passed as false.
        navController.navigate(ExplorerFragmentDirections.actionMainFragmentToMultiselectFragment(id, item, false, false))
    }
    /*
        leads user to multi select folder from Cloud Sync
     */
    fun cloudSyncNavigateToMultiSelect(
            id: String,
            item: ExplorerItem
    ) {
        var navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        // Same as the explorer variant, but the action starts at the cloud sync folder screen.
        navController.navigate(CloudSyncFolderDirections.actionCloudSyncFolderToMultiselectFragment(id, item, false, false))
    }
    fun galleryNavigateToMultiSelect(
            id: String,
            item: BaseItem
    ) {
        // Casts to ExplorerItem, which throws ClassCastException for other items. It also
        // overwrites the caller's item type with "folder".
        var model = item as ExplorerItem
        model.type="folder"
        var navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        // Unlike the explorer and cloud sync variants, the gallery passes true as the first flag.
        navController.navigate(GalerieFragmentDirections.actionGalerieFragmentToMultiselectFragment(id, model,true,false))
    }
    /*
        Leads User to Chooser Fragment => is used by multiselect
     */
    fun multiNavigateToChooserCopy(
            id: String,
            parentFolderId: String,
            items: ArrayList<BaseItem>
    ) {
        // The selection goes through setItems because the generated directions carry only the two
        // ids.
        setItems(items)
        var navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        navController.navigate(MultiselectFragmentDirections.actionMultiselectFragmentToChooseFolderCopyMultiElementsFragment(id, parentFolderId))
    }
    /*
        Leads User to Chooser Fragment => is used by Chooser fragment
     */
    fun navigateToChooserCopyMultiFragment(
        id: String,
        parentFolderId: String
    ) {
        var navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        // A self action pushes another chooser instance, one folder deeper, onto the back stack.
        navController.navigate(ChooseFolderCopyMultiElementsFragmentDirections.actionChooseFolderCopyMultiElementsFragmentSelf(id, parentFolderId))
    }
    fun multiNavigateToChooserMove(
            id: String,
            parentFolderId: String,
            items: ArrayList<BaseItem>
    ) {
        setItems(items)
        var navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        // Same hand-off as the copy variant, but to the move chooser.
        navController.navigate(MultiselectFragmentDirections.actionMultiselectFragmentToChooseFolderMoveMutliElementsFragment(id, parentFolderId))
    }
    fun navigateToChooserMoveMultiFragment(
        id: String,
        parentFolderId: String
    ) {
        var navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        navController.navigate(ChooseFolderMoveMultiElementsFragmentDirections.actionChooseFolderMoveMutliElementsFragmentSelf(id, parentFolderId))
    }
    /*
        leads user from Explorer fragment to Publish
     */
    fun explorerNavigateToPublishLink(item: BaseItem)
    {
        // id is updated first, and that same value goes into the navigation arguments.
        id=item.id!!
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        navController.navigate(ExplorerFragmentDirections.actionMainFragmentToShareLinkFragment(id, item.type, item.name))
    }
    /*
        leads user from Gallery fragment to Publish
     */
    fun galleryNavigateToPublishLink(item: BaseItem)
    {
        // The cast throws ClassCastException for non-gallery items. Gallery entries publish by
        // their folderId rather than their own id.
        item as ImageGalleryItem
        id=item.folderId!!
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)

        navController.navigate(GalerieFragmentDirections.actionGalerieFragmentToShareLinkFragment(id, item.type, item.name))
    }
    /*
        leads user from LastOpenFragment to Publish
     */
    fun lastOpenNavigateToPublishLink(item: BaseItem)
    {
        id=item.id!!
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        navController.navigate(LastOpenedFragmentDirections.actionLastOpenedFragmentToPublishFragment(id, item.type, item.name))
    }
    fun cloudSyncToPublishLink(item: BaseItem)
    {
        id=item.id!!
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        navController.navigate(CloudSyncFolderDirections.actionCloudSyncFolderToPublishFragment(id, item.type, item.name))
    }
    /*
        leads user from Explorer fragment to Share Link
     */
    fun explorerNavigateToShareLink(item: BaseItem)
    {
        id=item.id!!
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        // null as the last argument means no existing share id is supplied from the explorer.
        navController.navigate(ExplorerFragmentDirections.actionMainFragmentToShareFragment(id, item.type, item.name,null))
    }
    /*
        leads user from Gallery fragment to Share Link
     */
    fun galleryNavigateToShareLink(item: BaseItem)
    {
        item as ImageGalleryItem
        id=item.folderId!!
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        navController.navigate(GalerieFragmentDirections.actionGalerieFragmentToShareFragment(id, item.type, item.name,null))
    }
    /*
        leads user from Explorer Fragment to a new instance of Explorer fragment inside a folder
     */
    fun navigateToExplorerItem(
            item: ExplorerItem
    ) {
        id = item.id!!
        var navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        // A self action stacks a new explorer for the folder, so back returns to the parent
        // folder.
        navController.navigate(ExplorerFragmentDirections.actionMainFragmentSelf(item.id!!, item.name))
    }
    /*
        leads user from Cloud Sync Fragment to a new instance of Cloud Sync fragment inside a folder
     */
    fun navigateToCloudSyncItem(
            item: ExplorerItem
    ) {
        id = item.id!!
        var navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        navController.navigate(CloudSyncFolderDirections.actionCloudSyncFolderSelf(item.id!!, item.name))
    }

    /*
        leads user from Explorer Fragment to a new instance of Explorer fragment Cloud Sync Folder
     */
    fun explorerNavigateToCloudSyncItem(
            id: String,
            name: String
    ) {
        // The parameter shadows the field, so the field is written through this.
        this.id = id
        var navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        navController.navigate(ExplorerFragmentDirections.actionMainFragmentToCloudSyncFolder(id, name))
    }
    /*
        leads user from Last Opened Fragment to a new instance of Explorer fragment inside a folder
     */
    fun lOFnavigateToExplorerItem(
            item: ExplorerItem
    ) {
        id = item!!.id!!
        var navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        navController.navigate(LastOpenedFragmentDirections.actionLastOpenedFragmentToMainFragment(item.id!!, item.name))
    }
    fun lOFnavigateToImageView(position: Int, items: ArrayList<ImageItem>) {
        // Locks the screen to portrait before the image pager opens; nothing in this class unlocks
        // it.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        var navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        setImages(items)
        // position is the index into items that the pager opens first. "files" is passed as the
        // location argument.
        navController.navigate(LastOpenedFragmentDirections.actionLastOpenedFragmentToImageViewPagerFragment(position, "files"))
    }
    /*
        leads user from Explorer Fragment to Chooser View Copy
     */
    fun navigateToChooserCopy(
            item: BaseItem,
            parentFolderId: String,
            navigateToId: String
    ) {
        // Unlike the move variants, the copy path does not call setItems; only the id, name, type
        // and folder ids travel as arguments.
        id = item.id!!
        var navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        navController.navigate(ExplorerFragmentDirections.actionMainFragmentToChooseFolderCopyFragment(item.id!!, item.name, parentFolderId, navigateToId, item.type))
    }
    /*
        leads user from Last Opened Fragment to Chooser View Copy
     */
    fun navigateFromLastOpenToChooserCopy(
            item: BaseItem,
            parentFolderId: String,
            navigateToId: String
    ) {
        id = item.id!!
        var navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        navController.navigate(LastOpenedFragmentDirections.actionLastOpenedFragmentToChooseFolderCopyFragment(item.id!!, item.name, parentFolderId, navigateToId, item.type))
    }
    /*
        leads user from Cloud Sync Fragment to Chooser View Copy
     */
    fun navigateFromCloudSyncChooserCopy(
            item: BaseItem,
            parentFolderId: String,
            navigateToId: String
    ) {
        id = item.id!!
        var navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        navController.navigate(CloudSyncFolderDirections.actionCloudSyncFolderToChooseFolderCopyFragment(item.id!!, item.name, parentFolderId, navigateToId, item.type))
    }
    fun navigateToChooserCopyFragment(
        itemsID: String,
        itemsName:String,
        parentFolderId: String,
        navigateToId: String,
        itemsType:String
    )
    {
        var navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        // A self action steps the copy chooser into another folder while keeping the same item
        // arguments.
        navController.navigate(ChooseFolderCopyFragmentDirections.actionChooseFolderCopyFragmentSelf(itemsID,itemsName,parentFolderId,navigateToId,itemsType))
    }

    /*
       leads user from Explorer Fragment to Chooser View Move
    */
    fun navigateToChooserMove(
            item: BaseItem,
            parentFolderId: String,
            navigateToId: String
    ) {
        id = item.id!!
        // The single item is wrapped in a list for setItems, so the move chooser receives the same
        // shape as a multi-select move.
        setItems(arrayListOf(item))
        var navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        navController.navigate(ExplorerFragmentDirections.actionMainFragmentToChooseFolderMoveFragment(item.id!!, item.name, parentFolderId, navigateToId, item.type))
    }
    /*
       leads user from Last Opened Fragment to Chooser View Move
    */
    fun navigateFromLAstOpenToChooserMove(
            item: BaseItem,
            parentFolderId: String,
            navigateToId: String
    ) {
        id = item.id!!
        setItems(arrayListOf(item))
        var navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        navController.navigate(LastOpenedFragmentDirections.actionLastOpenedFragmentToChooseFolderMoveFragment(item.id!!, item.name, parentFolderId, navigateToId, item.type))
    }
    fun navigateFromCloudSyncToChooserMove(
            item: BaseItem,
            parentFolderId: String,
            navigateToId: String
    ) {
        id = item.id!!
        setItems(arrayListOf(item))
        var navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        navController.navigate(CloudSyncFolderDirections.actionCloudSyncFolderToChooseFolderMoveFragment(item.id!!, item.name, parentFolderId, navigateToId, item.type))
    }
    fun navigateToChooserMoveFragment(
        itemsID: String,
        itemsName:String,
        parentFolderId: String,
        navigateToId: String,
        itemsType:String
    )
    {
        var navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        // The move chooser's own self action, used like the copy chooser's to go into a subfolder.
        navController.navigate(ChooseFolderMoveFragmentDirections.actionChooseFolderMoveFragmentSelf(itemsID,itemsName,parentFolderId,navigateToId,itemsType))

    }

    /*
        leads user from Favorites Fragment to Explorer fragment inside a folder
     */
    fun navigateToExplorerItemFromFavorite(
        item: ExplorerItem
    ) {
        id = item.id!!
        var navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        navController.navigate(FavoritesFragmentDirections.actionFavoritesFragmentToMainFragment2(item.id!!, item.name))
    }
    /*
       leads user from Gallery Fragment to Gallery Detail
    */
    fun navigateToGalleryItem(item: ImageGalleryItem) {
        // id takes the gallery item's id, while the detail screen also receives its folderId; both
        // !! throw on null.
        id = item.id!!
        var navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        item?.let {
            navController.navigate(GalerieFragmentDirections.actionGalerieFragmentToGalerieDetailFragment(item.id!!, item.name, item.folderId!!))
        }
    }
    fun navigateToImageView(position: Int, items: ArrayList<ImageItem>) {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        var navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        // Same portrait lock and image hand-off as lOFnavigateToImageView, but starting from the
        // explorer.
        setImages(items)
        navController.navigate(ExplorerFragmentDirections.actionMainFragmentToImageViewPagerFragment(position, "files"))
    }
    fun cloudSyncNavigateToImageView(position: Int, items: ArrayList<ImageItem>) {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        var navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        setImages(items)
        navController.navigate(CloudSyncFolderDirections.actionCloudSyncFolderToImageViewPagerFragment(position, "files"))
    }
    fun navigateToImageViewPager(
            item: Int,
            items: ArrayList<ImageItem>,
            location: String
    ) {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        var navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        setImages(items)
        // The caller's location string is passed through unchanged instead of the fixed "files".
        navController.navigate(GalerieDetailFragmentDirections.actionGalerieDetailFragment3ToImageViewPagerFragment(item, location))
    }
    fun navigateToMultiSelect(
            id: String,
            item: ExplorerItem
    ) {
        var navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        // Opens multi-select from the gallery detail screen, with both flags false.
        navController.navigate(GalerieDetailFragmentDirections.actionGalerieDetailFragment3ToMultiselectFragment(id, item, false, false))
    }
    fun shareNavigateToShareLink(item: BaseItem)
    {
        var sharedItem:String
        // A SharedUserItem carries its share id. Any other item gets an empty share id.
        if (item is SharedUserItem)
        {
            sharedItem = item.shareId!!
        }
        else
        {
            sharedItem = ""
        }
        id=item.id!!
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        navController.navigate(AllShareFolderFragmentDirections.actionAllSharePublishFragmentToShareFragment(id, item.type, item.name,sharedItem))
    }
    /*
        leads user from All Shares fragment to the expanded group of shares
     */
    fun shareNavigateToShare(item: SharedUserItem)
    {
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        // Opens the expanded group of shares for one user item, keyed by the item id, the share id
        // and the type.
        navController.navigate(AllShareFolderFragmentDirections.actionAllSharePublishFragmentToAllSharedFolderGroupedExpanded(item.id, item.shareId!!, item.type))
    }
    /*
        From List of share folder They Can navigate to a group of share with that folder.
     */
    fun allSharesForFolderNavigateToShare(item: ExplorerItem)
    {
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        // The local id shadows the field, so this method leaves the shared id unchanged.
        var id = item?.id!!
        if (item.type == "gallery")
        {
            // Gallery shares are grouped by galleryId, and the cast throws ClassCastException if a
            // gallery-typed item is not a SharedUserItem.
            id = (item as SharedUserItem).galleryId!!
        }
        navController.navigate(AllShareFolderGroupedFragmentDirections.actionAllSharedFolderGroupedToAllSharePublishFragment(id, item.type))

    }
    fun folderGroupExpandedNavigateToShare(item: SharedUserItem)
    {
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        // Passes the existing shareId, so the share screen opens on that share rather than
        // creating a new one.
        navController.navigate(AllShareFolderGroupExpandedFragmentDirections.actionAllSharedFolderGroupedExpandedToShareFragment(item.id!!, item.type, item.name, item.shareId!!))

    }
    /*
        Rule: From All Publish to Publish
     */
    fun publishNavigateToPublishLink(item: BaseItem)
    {
        id=item.id!!
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        navController.navigate(AllPublishFragmentDirections.actionAllPublishFragmentToPublishFragment(id, item.type, item.name))
    }
    fun stepOneToStepTwo()
    {
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        // The upgrade flow moves forward one fixed step per call. Each call must come from the
        // matching step's screen, or navigate throws.
        navController.navigate(UpgradeStepOneFragmentDirections.actionUpgradeStepOneFragmentToUpgradeStepTwoFragment())
    }
    fun stepTwoToStepThree()
    {
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        navController.navigate(UpgradeStepTwoFragmentDirections.actionUpgradeStepTwoFragmentToUpgradeStepThreeFragment())
    }
    fun stepThreeToStepFour()
    {
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        navController.navigate(UpgradeStepThreeFragmentDirections.actionUpgradeStepThreeFragmentToUpgradeStepFourFragment())
    }

    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat, pref: Preference?): Boolean {
        var title: CharSequence? = null

        // The settings screen is chosen by comparing the tapped preference's title with string
        // resources. For example, a title equal to the app_settings string opens
        // listViewSettingsFragment.
        if (caller is ListViewAllSettingsFragment) {
            title = pref?.title
            if(title== getString(R.string.app_settings)){
                navigateToFragment(R.id.listViewSettingsFragment, Bundle())
            }else if(title== getString(R.string.account_settings)){
                navigateToFragment(R.id.listViewUserSettingsFragment, Bundle())
            }else if(title== getString(R.string.cloud_sync_name)){
                navigateToFragment(R.id.listViewCloudSyncSettingsFragment, Bundle())
            }

        } else if (caller is ListViewSettingsFragment) {
            // In the app settings list, only the login entry navigates further. Other titles do
            // nothing.
            title = pref?.title
            if(title== getString(R.string.login_name)){
                navigateToFragment(R.id.listViewLoginSettingsFragment, Bundle())
            }
        }
        // Always returns true, so the preference library's default fragment handling never runs,
        // even when no title matched.
        return true
    }
    fun navigateToFragment(fragmentId: Int, bundle: Bundle) {
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        // Looks the controller up again on each call and passes an empty bundle, because the
        // destinations reached here need no arguments.
        navController?.navigate(fragmentId, bundle)
    }
}
