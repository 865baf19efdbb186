/*
 * Drives the app end to end under Robolectric. Each test logs in from the launcher against the
 * server that StubServer starts, then works the cloud-sync screen, its settings, its background
 * services and the upgrade wizard the way a user would. The tests check screen text, toasts,
 * notifications, the local sync database and fresh server answers. The helpers navigate through
 * the drawer or the nav controller, and copyOfPhotos makes a private copy of the seeded Photos
 * folder, so tests that change files leave the seeded data alone. They must run in order: logIn
 * first, copyOfPhotos next, then chooseSyncFolder before any cloud-sync screen. The Media provider
 * serves three fixed files under the media store authority and counts how often each one is
 * opened.
 */
package de.pririrel.driveonweb

import android.app.Activity
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import de.pririrel.driveonweb.services.database.DatabaseManager
import de.pririrel.driveonweb.services.database.SharedPreferencesService
import de.pririrel.driveonweb.services.helper.Helper
import de.pririrel.driveonweb.services.dow.background_services.FileObserverService
import de.pririrel.driveonweb.services.dow.operation_services.crudOperation.FolderService
import java.io.File
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.navigation.Navigation
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import de.pririrel.driveonweb.main.views.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import androidx.appcompat.widget.Toolbar
import org.json.JSONObject
import de.pririrel.driveonweb.services.dow.operation_services.login_register.AccountService
import de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService.ExplorerService
import de.pririrel.driveonweb.services.dow.operation_services.login_register.RegisterService

/**
 * Network answers are posted to the main looper, so they only arrive while AppRunner.waitFor idles
 * that looper.
 */
@RunWith(RobolectricTestRunner::class)
class CloudSyncUpgradeTest {
    /**
     * Returns the id of the nav graph destination now shown, or null while the graph has none.
     */
    private fun MainActivity.dest() = Navigation.findNavController(this, R.id.nav_host_fragment).currentDestination?.id

    private fun MainActivity.drawer(id: Int) {
        // Runs the drawer item as a tap would. The wait relies on each drawer item id used here
        // equalling its destination id.
        findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
        AppRunner.waitFor { dest() == id }
    }

    /**
     * Flattens the hosted fragment's view tree into text, so assertions can search for names and
     * labels anywhere on screen.
     */
    private fun MainActivity.text() = AppRunner.dump(findViewById(R.id.nav_host_fragment)).toString()

    /** The cloud-sync settings, opened from the cloud-sync entry of the settings. */
    private fun MainActivity.syncSettings(): PreferenceFragmentCompat {
        // Navigates straight to the settings destination instead of going through a menu.
        Navigation.findNavController(this, R.id.nav_host_fragment).navigate(R.id.listViewCloudSyncSettingsFragment)
        AppRunner.waitFor { dest() == R.id.listViewCloudSyncSettingsFragment }
        // The nav host's first child fragment is the one on screen, here the preference screen.
        return supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments[0] as PreferenceFragmentCompat
    }

    /**
     * Preference keys are string resources, so findPreference takes their text, and !! fails the
     * test at once if a key is unknown.
     */
    private fun PreferenceFragmentCompat.pref(key: Int) = findPreference<Preference>(getString(key))!!

    /** Picks the explorer folder [folderId] through the folder chooser (request 2700). */
    private fun MainActivity.pickSyncFolder(settings: PreferenceFragmentCompat, folderId: String) {
        // The click starts the folder chooser for a result; the test never runs that activity and
        // answers the request directly instead.
        settings.pref(R.string.chosen_folder).performClick()
        val chooser = shadowOf(this).nextStartedActivityForResult
        // Confirms that the click started the chooser with request code 2700 before handing back
        // its answer.
        assertEquals(2700, chooser.requestCode)
        // The chosen id travels under the extra "folderID".
        shadowOf(this).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().putExtra("folderID", folderId))
    }

    private fun MainActivity.chooseSyncFolder(folderId: String) {
        val settings = syncSettings()
        pickSyncFolder(settings, folderId)
        // Copies of the folder are named "Photos (…)", so a summary that contains "Photos" means
        // the pick was stored.
        AppRunner.waitFor { settings.pref(R.string.chosen_folder).summary?.contains("Photos") == true }
    }

    /** A copy of the seeded Photos folder (sunset.jpg, forest.png) of this test's own, made in the explorer's root; its id. */
    private fun MainActivity.copyOfPhotos(): String {
        val root = SharedPreferencesService.getRootFolderId()
        var copied: String? = null
        // Success sets copied to "" and failure sets it to the error text, so the assertion below
        // shows the server's message whenever the copy fails.
        FolderService.copy(folderId("Photos"), JSONObject().put("id", root), { copied = "" }, { copied = it })
        // The result of waitFor is discarded and copied itself is compared; it is still null if no
        // answer came in time.
        assertEquals("", AppRunner.waitFor { copied != null }.let { copied })
        var items: org.json.JSONArray? = null
        ExplorerService.getExplorerItems(root, { items = it }, {})
        AppRunner.waitFor { items != null }
        // Of the root items named "Photos (…)", the one with the largest numeric id is taken as
        // the copy just made. toLong throws if an id is not a number.
        return (0 until items!!.length()).map { items!!.getJSONObject(it) }.filter { it.getString("name").startsWith("Photos (") }
            .maxByOrNull { it.getString("id").toLong() }!!.getString("id")
    }

    /** Each test starts as a newly installed app: no local database of an earlier test. */
    @Before
    fun freshInstall() {
        // Clearing the singleton makes the app create its database manager anew instead of reusing
        // the previous test's instance and its sync records.
        DatabaseManager.databaseManager = null
    }

    private fun MainActivity.folderId(name: String): String {
        val recycler = findViewById<RecyclerView>(R.id.explorerRecyclerView)
        val adapter = recycler.adapter as de.pririrel.driveonweb.main.adapters.BaseRecyclerAdapter
        // first throws if no item has that name, so this only works once the explorer list has
        // loaded, as logIn waits for.
        return adapter.items.first { it.name == name }.id
    }

    @Test
    fun cloudSyncScreenListsTheChosenFolderGroupedByMonth() {
        val main = AppRunner.logIn()
        // Syncing a private copy keeps the seeded Photos folder unchanged for the other tests.
        main.chooseSyncFolder(main.copyOfPhotos())
        main.drawer(R.id.cloudSyncFolder)
        // waitFor returns false on timeout, so a screen that never loads fails the assertion after
        // 15 seconds instead of hanging.
        assertTrue(AppRunner.waitFor { main.text().contains("sunset.jpg") })
        assertTrue(main.text().contains("forest.png"))
        // both were made this month: one header above them
        assertTrue(main.text().contains("text=\"" + Helper.convertLongToTime(System.currentTimeMillis()) + "\""))
    }

    /** Opens step one and waits until it shows the account's country (Germany) and has settled. */
    private fun MainActivity.openStepOne() {
        drawer(R.id.upgradeStepOneFragment)
        // The country is filled in from the account, so seeing "Germany" means the account data
        // has arrived.
        AppRunner.waitFor { findViewById<Spinner>(R.id.countrySpinner).selectedItem == "Germany" }
        // The condition never holds, so this simply runs the looper for one second and lets late
        // answers land before the test changes anything.
        AppRunner.waitFor(1000) { false }
    }

    /** [viaText]: each box is ticked by tapping its text rather than the box. */
    private fun MainActivity.stepOne(country: String = "Germany", storage: String = "500", viaText: Boolean = false) {
        openStepOne()
        val storageSpinner = findViewById<Spinner>(R.id.storageSpinner)
        val countries = resources.getStringArray(R.array.country_arrays)
        // Selects by index in the country resource array; indexOf returns -1 for a name that is
        // not in the list.
        findViewById<Spinner>(R.id.countrySpinner).setSelection(countries.indexOf(country))
        val sizes = (0 until storageSpinner.adapter.count).map { storageSpinner.adapter.getItem(it) }
        // Sizes are read from the spinner's own adapter, so "500" is found by its text whatever
        // its position.
        storageSpinner.setSelection(sizes.indexOf(storage))
        for ((box, text) in listOf(R.id.acceptAGB2 to R.id.linkagb2, R.id.acceptDataProtection2 to R.id.linkDataProtection2, R.id.downloadADV2 to R.id.linkAdv2))
            // A box that is already ticked is left alone so the click does not untick it. With
            // viaText the tap lands on the label paired with the box.
            if (!findViewById<CheckBox>(box).isChecked) findViewById<View>(if (viaText) text else box).performClick()
    }

    @Test
    fun upgradeStepOneShowsTheServersPriceAndNextOpensStepTwo() {
        val main = AppRunner.logIn()
        main.stepOne()
        // 500 GB private: 7.99 a month, 12 months, 19% VAT in Germany
        assertTrue(main.text(), AppRunner.waitFor { main.findViewById<TextView>(R.id.netAmountText).text.contains("7,99") })
        // Next is pressed only after the price has arrived.
        main.findViewById<Button>(R.id.nextStepOneButton).performClick()
        assertTrue(main.text(), AppRunner.waitFor { main.dest() == R.id.upgradeStepTwoFragment })
    }

    @Test
    fun termsTickedByTappingTheirTextsAreStillTickedBackFromStepTwo() {
        val main = AppRunner.logIn()
        main.stepOne(viaText = true)
        // Waiting for the gross total makes sure the price request has been answered before Next
        // is pressed.
        AppRunner.waitFor { main.findViewById<TextView>(R.id.grossAmountTotalText).text.isNotEmpty() }
        main.findViewById<Button>(R.id.nextStepOneButton).performClick()
        assertTrue(AppRunner.waitFor { main.dest() == R.id.upgradeStepTwoFragment })
        // Going back rebuilds step one, and the wait checks that all three ticks, made through the
        // texts, come back with it.
        main.onBackPressedDispatcher.onBackPressed()
        val boxes = listOf(R.id.acceptAGB2, R.id.acceptDataProtection2, R.id.downloadADV2)
        // findViewById may return null while the fragments change, hence the safe call.
        assertTrue(AppRunner.waitFor { main.dest() == R.id.upgradeStepOneFragment && boxes.all { main.findViewById<CheckBox>(it)?.isChecked == true } })
    }

    @Test
    fun wholeWizardEndsUnpaidWhenTheDropInIsCancelled() {
        val main = AppRunner.logIn()
        main.stepOne()
        AppRunner.waitFor { main.findViewById<TextView>(R.id.grossAmountTotalText).text.isNotEmpty() }
        main.findViewById<Button>(R.id.nextStepOneButton).performClick()
        AppRunner.waitFor { main.dest() == R.id.upgradeStepTwoFragment && main.findViewById<EditText>(R.id.textInputFirstname) != null }
        // The extra half second lets the account data fill the prefilled fields before they are
        // read.
        AppRunner.waitFor(500) { false }
        // step two: the user's name comes from the account; an empty street keeps Next disabled
        assertEquals("Demo", main.findViewById<EditText>(R.id.textInputFirstname).text.toString())
        main.findViewById<Spinner>(R.id.spinner).setSelection(1)
        for ((id, value) in listOf(R.id.textInputLastname to "User", R.id.textInputNr to "7", R.id.textInputZip to "10115", R.id.textInputCity to "Berlin", R.id.textInputPhone to "030123"))
            main.findViewById<EditText>(id).setText(value)
        // Copies the prefilled e-mail into the repeat field so the two match.
        main.findViewById<EditText>(R.id.textInputEmailRepeat).setText(main.findViewById<EditText>(R.id.textInputEmail).text)
        AppRunner.waitFor(300) { false }
        // Every field but the street is filled at this point, so the street alone decides whether
        // Next is enabled in the next two steps.
        assertFalse(main.findViewById<Button>(R.id.step2to3Button).isEnabled)
        main.findViewById<EditText>(R.id.textInputStreet).setText("Main Street")
        assertTrue(main.findViewById<Button>(R.id.step2to3Button).isEnabled)
        main.findViewById<Button>(R.id.step2to3Button).performClick()
        // step three: the summary
        assertTrue(AppRunner.waitFor { main.dest() == R.id.upgradeStepThreeFragment && main.text().contains("Main Street") })
        // 7.99 × 12 = 95.88 net; adding 19% VAT gives 114.0972, shown rounded as 114,10.
        assertTrue(main.text().contains("114,10"))
        main.findViewById<Button>(R.id.step3to4Button).performClick()
        AppRunner.waitFor { main.dest() == R.id.upgradeStepFourFragment }
        // step four: once the client token has come, the card button opens the Drop-in, which answers unpaid
        assertTrue(AppRunner.waitFor { main.findViewById<View>(R.id.creditcardButton).visibility == View.VISIBLE })
        main.findViewById<View>(R.id.creditcardButton).performClick()
        val dropInIntent = shadowOf(main).nextStartedActivityForResult.intent
        // The payment activity is built from the intent the app started, its class loaded by name.
        // It runs with no user input, so it ends with its own result.
        val dropIn = Robolectric.buildActivity(Activity::class.java.classLoader!!.loadClass(dropInIntent.component!!.className) as Class<Activity>, dropInIntent).setup().get()
        // Hands that result back to main as if the payment screen had closed.
        shadowOf(main).receiveResult(dropInIntent, shadowOf(dropIn).resultCode, shadowOf(dropIn).resultIntent)
        AppRunner.waitFor(300) { false }
        assertTrue(ShadowToast.showedToast(main.getString(R.string.upgrade_skipped)))
        var account: JSONObject? = null
        // Asking the server directly shows that nothing was booked: the rate stays FREE with quota
        // "5".
        AccountService.getAccountInfo({ account = it }, {})
        assertTrue(AppRunner.waitFor { account != null })
        assertEquals("FREE", account!!.getJSONObject("accountRate").getString("pricingType"))
        assertEquals("5", account!!.getJSONObject("accountRate").getString("quota"))
    }

    /** The device's media store, holding the photos and videos the user took: name to bytes. */
    class Media : ContentProvider() {
        /**
         * Nothing is set up here, because the data lives in the companion object.
         */
        override fun onCreate() = true
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
        /**
         * A name ending in .mp4 matches only paths containing /video/, and any other name matches
         * only the other paths. Row ids are the 1-based position in files: holiday1.jpg is 1,
         * holiday2.jpg is 2 and party.mp4 is 3. A last segment of "media" selects every row of its
         * kind, while a number selects only that row.
         */
        private fun rows(uri: Uri) = files.keys.withIndex().filter { (it.value.endsWith(".mp4")) == uri.path!!.contains("/video/") }
            .filter { uri.lastPathSegment == "media" || uri.lastPathSegment == (it.index + 1).toString() }
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            // Without a projection, all five listed columns are returned.
            val columns = projection ?: arrayOf("_id", "_display_name", "_size", "date_modified", "date_added")
            val cursor = MatrixCursor(columns)
            for ((i, name) in rows(uri)) cursor.addRow(columns.map {
                // _id is the position plus one and _size is the byte count; every other column
                // gets the same fixed value.
                when (it) { "_id" -> i + 1; "_display_name" -> name; "_size" -> files[name]!!.size; else -> 1700000000L }
            })
            return cursor
        }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            // single() fails unless the address names exactly one file.
            val name = rows(uri).single().value
            // Counts the opens per name, so a test can tell whether a file was read more than
            // once.
            opened.merge(name, 1, Int::plus)
            // The bytes go to a cache file because ParcelFileDescriptor.open needs a real file,
            // and each open rewrites that file.
            val file = File(context!!.cacheDir, name).apply { writeBytes(files[name]!!) }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        /**
         * files keeps insertion order, which fixes the row ids. opened lives in the companion
         * object, so it persists across tests unless it is cleared.
         */
        companion object { val opened = java.util.concurrent.ConcurrentHashMap<String, Int>(); val files = linkedMapOf("holiday1.jpg" to ByteArray(300) { 1 }, "holiday2.jpg" to ByteArray(200) { 2 }, "party.mp4" to ByteArray(500) { 3 }) }
    }

    /** The system runs the job that the app scheduled. */
    @Suppress("UNCHECKED_CAST")
    private fun MainActivity.runScheduledJob() {
        // single() fails unless exactly one job is pending.
        val job = getSystemService(JobScheduler::class.java).allPendingJobs.single()
        // Creates the job's service as the system would and starts its work directly, passing no
        // JobParameters.
        Robolectric.buildService(Class.forName(job.service.className) as Class<JobService>).create().get().onStartJob(null)
    }

    @Test
    fun syncNowUploadsTheNewPhotosAndVideosIntoTheSyncFolder() {
        // Registers Media under the media store authority, so the app's queries and file opens
        // reach it.
        Robolectric.setupContentProvider(Media::class.java, MediaStore.AUTHORITY)
        // Empties the open counts left over from an earlier test.
        Media.opened.clear()
        val main = AppRunner.logIn()
        main.chooseSyncFolder(main.copyOfPhotos())
        // After chooseSyncFolder the settings screen is still shown, so its fragment is taken from
        // the nav host.
        val settings = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments[0] as PreferenceFragmentCompat
        // Turns video sync on; photo sync is already on once a folder has been picked.
        settings.pref(R.string.sync_videos).performClick()
        main.drawer(R.id.cloudSyncFolder)
        AppRunner.waitFor { main.text().contains("sunset.jpg") }
        // The tap schedules the sync job, and runScheduledJob below starts it.
        main.findViewById<View>(R.id.syncNow).performClick()
        // the user opens the cloud-sync settings from the screen's menu while the job uploads
        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_settings, 0)
        // The settings must have opened before the job runs, so the uploads happen while the
        // cloud-sync screen is closed.
        AppRunner.waitFor { main.dest() == R.id.listViewCloudSyncSettingsFragment }
        main.runScheduledJob()
        val db = DatabaseManager.databaseManager!!
        // the local database records each uploaded item by its media-store address
        assertTrue(AppRunner.waitFor(60000) { db.getAllSyncFiles().keys == setOf("content://media/external/images/media/1", "content://media/external/images/media/2", "content://media/external/video/media/3") })
        // Leaving and reopening the screen makes it load the folder again.
        main.drawer(R.id.explorerFragment)
        main.drawer(R.id.cloudSyncFolder)
        // the sync folder now holds them beside its two pictures
        assertTrue(AppRunner.waitFor { main.findViewById<TextView>(R.id.info).text == "4 images and 1 videos" })
        // each photo and video was read for one upload only
        assertEquals(Media.files.keys.associateWith { 1 }, Media.opened.toMap())
    }

    /** The watch service that Restarter starts runs only while photo or video sync is on, and stops watching when it ends. */
    @Test
    fun theWatchServiceStopsItselfWhenSyncIsOffAndStopsWatchingWhenDestroyed() {
        val main = AppRunner.logIn()
        main.chooseSyncFolder(main.copyOfPhotos())
        // Builds the content URI of the external images collection, where the service's observer
        // is expected to be registered.
        val images = MediaStore.Images.Media.getContentUri("external")
        val resolver = shadowOf(main.application.contentResolver)
        // Starts the service with flags 0 and start id 1.
        val service = Robolectric.buildService(FileObserverService::class.java).create().startCommand(0, 1)
        // !! fails the test if the running service holds no observer.
        val observer = service.get().observer!!
        assertTrue(resolver.getContentObservers(images).contains(observer))
        // Destroying the service must unregister that same observer object.
        service.destroy()
        assertFalse(resolver.getContentObservers(images).contains(observer))
        // the user turns photo sync off
        (main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments[0] as PreferenceFragmentCompat)
            .pref(R.string.synch_Photos).performClick()
        // Photo sync was the only switch turned on, so after turning it off a fresh instance stops
        // itself while starting.
        val off = Robolectric.buildService(FileObserverService::class.java).create().startCommand(0, 2).get()
        assertTrue(shadowOf(off).isStoppedBySelf)
    }

    @Test
    fun uploadFromTheCloudSyncScreenGoesIntoTheSyncFolderAndTheFilterShowsVideosOnly() {
        Robolectric.setupContentProvider(Media::class.java, MediaStore.AUTHORITY)
        val main = AppRunner.logIn()
        main.chooseSyncFolder(main.copyOfPhotos())
        main.drawer(R.id.cloudSyncFolder)
        AppRunner.waitFor { main.text().contains("sunset.jpg") }
        val toolbar = main.findViewById<Toolbar>(R.id.toolbar)
        // The upload entry opens a picker for a result, which is checked below to use request code
        // 1001.
        toolbar.menu.performIdentifierAction(R.id.upload_lokal_file, 0)
        val picker = shadowOf(main).nextStartedActivityForResult
        assertEquals(1001, picker.requestCode)
        // The answer is the address of party.mp4, the third row, which Media serves among its
        // video rows.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/video/media/3")))
        // once the upload's notification is up, the user opens the screen again
        val notifications = shadowOf(main.getSystemService(android.app.NotificationManager::class.java))
        // The notification's title is read from the standard "android.title" extra.
        assertTrue(AppRunner.waitFor { notifications.allNotifications.any { it.extras.getString("android.title") == main.getString(R.string.upload_succeeded_title) } })
        main.drawer(R.id.explorerFragment)
        main.drawer(R.id.cloudSyncFolder)
        // The copy's two pictures plus the one uploaded video.
        assertTrue(AppRunner.waitFor { main.findViewById<TextView>(R.id.info).text == "2 images and 1 videos" })
        toolbar.menu.performIdentifierAction(R.id.menu_filter, 0)
        // The filter opens a popup menu; choosing its video entry should hide the images.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.video, 0)
        assertTrue(AppRunner.waitFor { main.text().contains("party.mp4") && !main.text().contains("sunset.jpg") })
    }

    @Test
    fun cloudSyncSettingsPickAFolderSwitchAndReset() {
        val main = AppRunner.logIn()
        // Galerien is looked up in the root list before the copy is made.
        val explorerIds = mapOf("Galerien" to main.folderId("Galerien"), "Photos" to main.copyOfPhotos())
        val settings = main.syncSettings()
        // Photo sync stays disabled until a folder has been chosen.
        assertFalse(settings.pref(R.string.synch_Photos).isEnabled)
        // a system folder can't be synced
        main.pickSyncFolder(settings, explorerIds["Galerien"]!!)
        assertTrue(AppRunner.waitFor { ShadowToast.showedToast(main.getString(R.string.systemfolder)) })
        // The refused folder is not stored.
        assertTrue(DatabaseManager.databaseManager!!.getAllSyncFolders().isEmpty())
        main.pickSyncFolder(settings, explorerIds["Photos"]!!)
        // The summary shows the folder's path from the root, so it starts with "/Photos (".
        assertTrue(AppRunner.waitFor { settings.pref(R.string.chosen_folder).summary?.startsWith("/Photos (") == true })
        // Picking a folder turns photo sync on and leaves video sync and Wi-Fi only off.
        assertEquals(listOf(true, false, false), listOf(R.string.synch_Photos, R.string.sync_videos, R.string.synchronize_only_via_wifi).map { (settings.pref(it) as SwitchPreference).isChecked })
        // Wi-Fi only: the sync job now waits for an unmetered network
        settings.pref(R.string.synchronize_only_via_wifi).performClick()
        val job = main.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertEquals(android.app.job.JobInfo.NETWORK_TYPE_UNMETERED, job.networkType)
        // Reset asks for confirmation first, and the positive button carries it out.
        settings.pref(R.string.reset).performClick()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(AppRunner.waitFor { DatabaseManager.databaseManager!!.getAllSyncFolders().isEmpty() })
        assertEquals("", settings.pref(R.string.chosen_folder).summary ?: "")
        // Reset also turns Wi-Fi only off again.
        assertFalse((settings.pref(R.string.synchronize_only_via_wifi) as SwitchPreference).isChecked)
    }

    @Test
    fun cancellingTheSyncStopsTheUploadsAndTheNextSyncCompletesThem() {
        Robolectric.setupContentProvider(Media::class.java, MediaStore.AUTHORITY)
        val main = AppRunner.logIn()
        main.chooseSyncFolder(main.copyOfPhotos())
        // With videos on, the sync covers three files: two images and one video.
        main.syncSettings().pref(R.string.sync_videos).performClick()
        main.drawer(R.id.cloudSyncFolder)
        AppRunner.waitFor { main.text().contains("sunset.jpg") }
        val button = main.findViewById<View>(R.id.syncNow)
        val db = DatabaseManager.databaseManager!!
        button.performClick()
        main.runScheduledJob()
        // the running sync turns the button into cancel
        button.performClick()
        assertTrue(ShadowToast.showedToast(main.getString(R.string.notification_cloudsync_content2)))
        // Three seconds of looper time let the uploads already under way either finish or stop.
        AppRunner.waitFor(3000) { false }
        // Fewer than three records means the cancel held back at least one upload.
        assertTrue(db.getAllSyncFiles().size < 3)
        button.performClick()
        main.runScheduledJob()
        // The next sync brings the records up to three, one for each media file.
        assertTrue(AppRunner.waitFor(60000) { db.getAllSyncFiles().size == 3 })
    }

    @Test
    fun businessPricesFollowTheCountryAndTheNumberOfUsers() {
        stubserver.StubServer.ensureStarted()
        var registered = false
        // Registers a business account first. The success callback only sets a flag and failures
        // are ignored, so a failed registration shows up later as a failed login.
        RegisterService.register("company", "boss@example.com", "Company123!", "BUSINESS", true, true, true, true, false, "en", { registered = true }, {})
        AppRunner.waitFor { registered }
        val main = AppRunner.logIn("company", "Company123!")
        main.openStepOne()
        val storage = main.findViewById<Spinner>(R.id.storageSpinnerBusiness)
        // The business storage spinner must be visible and offer more than one size.
        assertTrue(storage.visibility == View.VISIBLE && (storage.adapter?.count ?: 0) > 1)
        // 500 GB for 10 users in France: 10 x 8.99 a month, 20% VAT
        // one change at a time, each after the answer to the one before, as a user would
        main.findViewById<Spinner>(R.id.countrySpinner).setSelection(main.resources.getStringArray(R.array.country_arrays).indexOf("France"))
        // Waits for the new tax rate before changing anything else, since each change brings its
        // own price answer.
        assertTrue(AppRunner.waitFor { main.findViewById<TextView>(R.id.taxRate).text.toString() == "VAT (20.0%)" })
        storage.setSelection((0 until storage.adapter.count).indexOfFirst { storage.adapter.getItem(it) == "500" })
        val net = main.findViewById<TextView>(R.id.netAmountText)
        // 44,95 is 5 × 8,99, the net shown before any user count is typed.
        assertTrue(AppRunner.waitFor { net.text.contains("44,95") })
        val users = main.findViewById<EditText>(R.id.numberUserEditText)
        users.setText("10")
        // 10 × 8,99 = 89,90.
        assertTrue(main.text(), AppRunner.waitFor { net.text.contains("89,90") })
        users.setText("20")
        // 20 × 8,99 = 179,80.
        assertTrue(AppRunner.waitFor { net.text.contains("179,80") })
        main.findViewById<Spinner>(R.id.countrySpinner).setSelection(main.resources.getStringArray(R.array.country_arrays).indexOf("Switzerland"))
        assertTrue(AppRunner.waitFor { main.findViewById<TextView>(R.id.taxRate).text.toString() == "VAT (0.0%)" })
        // The net amount excludes VAT, so changing the country to one at 0% leaves it at 179,80.
        assertTrue(net.text.contains("179,80"))
    }

    @Test
    fun searchInTheSyncFolderNeedsThreeLettersAndListsWhatMatches() {
        val main = AppRunner.logIn()
        main.chooseSyncFolder(main.copyOfPhotos())
        main.drawer(R.id.cloudSyncFolder)
        AppRunner.waitFor { main.text().contains("sunset.jpg") }
        val search = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_search).actionView as androidx.appcompat.widget.SearchView
        // setQuery with submit set to true runs the search at once, and two letters only raise the
        // minimum-length toast.
        search.setQuery("su", true)
        assertEquals(main.getString(R.string.search_error_msg_min_3_char), ShadowToast.getTextOfLatestToast())
        search.setQuery("forest", true)
        // The search is done when the searchfinished toast has shown and only forest.png is
        // listed.
        assertTrue(AppRunner.waitFor { ShadowToast.showedToast(main.getString(R.string.searchfinished)) && main.text().contains("forest.png") && !main.text().contains("sunset.jpg") })
    }

    private fun MainActivity.tile(name: String): View {
        val recycler = findViewById<RecyclerView>(R.id.explorerRecyclerView)
        // Only tiles that are laid out are searched, and first throws if no tile shows that name.
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }.first { it.findViewById<TextView>(R.id.nameView)?.text == name }
    }

    @Test
    fun openingAPictureOfTheSyncFolderShowsTheImageViewer() {
        val main = AppRunner.logIn()
        main.chooseSyncFolder(main.copyOfPhotos())
        main.drawer(R.id.cloudSyncFolder)
        AppRunner.waitFor { main.text().contains("sunset.jpg") }
        main.tile("sunset.jpg").performClick()
        assertTrue(AppRunner.waitFor { main.dest() == R.id.imageViewPagerFragment })
    }

    @Test
    fun renameFromTheItemPopupOfTheSyncFolder() {
        val main = AppRunner.logIn()
        val folder = main.copyOfPhotos()
        main.chooseSyncFolder(folder)
        main.drawer(R.id.cloudSyncFolder)
        AppRunner.waitFor { main.text().contains("sunset.jpg") }
        main.tile("sunset.jpg").findViewById<View>(R.id.button_popup).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // the entries follow the item's rights once the server has answered
        assertTrue(AppRunner.waitFor { shadowOf(popup).onMenuItemClickListener != null })
        assertTrue(popup.menu.findItem(R.id.rename).isEnabled)
        popup.menu.performIdentifierAction(R.id.rename, 0)
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        // typed over the name in the dialog's field
        (shadowOf(dialog).view as EditText).text.replace(0, "sunset".length, "dusk")
        // Replacing the first six characters, "sunset", keeps ".jpg", so the file becomes
        // dusk.jpg.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        var names = ""
        // Each round asks the server again and gives its answer half a second, until the listing
        // contains dusk.jpg.
        assertTrue(AppRunner.waitFor { ExplorerService.getExplorerItems(folder, { names = it.toString() }, {}); AppRunner.waitFor(500) { false }; names.contains("dusk.jpg") })
        // the screen shows the new name when the user opens it again
        main.drawer(R.id.explorerFragment)
        main.drawer(R.id.cloudSyncFolder)
        assertTrue(AppRunner.waitFor { main.text().contains("dusk.jpg") && !main.text().contains("sunset.jpg") })
    }

    @Test
    fun createAFolderInTheSyncFolderButNotWithoutAName() {
        val main = AppRunner.logIn()
        val photos = main.copyOfPhotos()
        main.chooseSyncFolder(photos)
        main.drawer(R.id.cloudSyncFolder)
        AppRunner.waitFor { main.text().contains("sunset.jpg") }
        val toolbar = main.findViewById<Toolbar>(R.id.toolbar)
        // Opens the new-folder dialog, types name into its field and confirms.
        fun createFolder(name: String) {
            toolbar.menu.performIdentifierAction(R.id.create_new_folder, 0)
            val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
            (shadowOf(dialog).view as EditText).setText(name)
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        }
        createFolder("")
        // An empty name only raises the empty_folder_msg toast.
        assertTrue(AppRunner.waitFor { ShadowToast.showedToast(main.getString(R.string.empty_folder_msg)) })
        createFolder("Trip")
        assertTrue(AppRunner.waitFor { ShadowToast.showedToast(main.getString(R.string.success_create, "Trip")) })
        var names: String? = null
        // The new folder is checked in the server's listing, not on screen.
        ExplorerService.getExplorerItems(photos, { names = it.toString() }, {})
        assertTrue(AppRunner.waitFor { names != null })
        assertTrue(names!!.contains("Trip"))
    }

    @Test
    fun sortTurnsTheOrderOfTheSyncFolderAround() {
        val main = AppRunner.logIn()
        main.chooseSyncFolder(main.copyOfPhotos())
        main.drawer(R.id.cloudSyncFolder)
        AppRunner.waitFor { main.text().contains("sunset.jpg") }
        // order() is true when sunset.jpg appears above forest.png in the dumped text.
        fun order() = main.text().let { it.indexOf("sunset.jpg") < it.indexOf("forest.png") }
        val before = order()
        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_sort, 0)
        assertTrue(AppRunner.waitFor { order() != before })
        // Running the looper one more second and checking again confirms that a late reload does
        // not restore the old order.
        AppRunner.waitFor(1000) { false }
        assertTrue(order() != before)
    }
}
