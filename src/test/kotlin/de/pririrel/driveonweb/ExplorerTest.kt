/*
 * Drives the app's file explorer end to end under Robolectric. Each test logs in through
 * AppRunner, works the real UI (rows, popup menus, dialogs, the folder chooser, search,
 * multi-select, pickers and notifications) and then checks both the screen and what the server
 * holds, read back through the app's own services. The helpers find the screen on show through the
 * nav host's primary navigation fragment, lay out the recycler so that rows exist, and poll with
 * AppRunner.waitFor because server calls finish off the main thread. Where a gesture cannot be
 * replayed, private fields are read by reflection and the listener they hold is called directly.
 * The FileProvider cache is cleared before each test and AppRunner.settle runs after each one.
 */
package de.pririrel.driveonweb

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import de.pririrel.driveonweb.main.adapters.BaseRecyclerAdapter
import de.pririrel.driveonweb.main.views.activities.MainActivity
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.ExplorerFragment
import de.pririrel.driveonweb.services.database.SharedPreferencesService
import de.pririrel.driveonweb.services.dow.operation_services.crudOperation.FolderService
import de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService.ExplorerService
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ExplorerTest {
    /**
     * Runs after every test, including tests whose assertions failed.
     */
    @After
    fun settle() = AppRunner.settle()

    /** The folder the user picks in the system's folder picker; its files are in the returned dir. */
    private fun pickedFolder(main: MainActivity): Pair<android.net.Uri, java.io.File> {
        // DocumentsProvider.attachInfo throws unless the provider is exported, grants URI
        // permissions and is guarded by MANAGE_DOCUMENTS for both reads and writes, so all of
        // these must be set.
        val info = android.content.pm.ProviderInfo().apply {
            authority = "downloads"; exported = true; grantUriPermissions = true
            readPermission = android.Manifest.permission.MANAGE_DOCUMENTS; writePermission = android.Manifest.permission.MANAGE_DOCUMENTS
        }
        // Each call builds and attaches a new PickedFolder under "downloads"; the full flag still
        // carries over, because it lives in the companion.
        org.robolectric.Robolectric.buildContentProvider(PickedFolder::class.java).create(info)
        // The document id "root" is the one PickedFolder maps to cacheDir/Download, the same
        // directory returned as the second value.
        return android.provider.DocumentsContract.buildTreeDocumentUri("downloads", "root") to java.io.File(main.cacheDir, "Download")
    }

    /** Each test has its own cache dir; the file provider would keep the first one's for the whole run. */
    @org.junit.Before
    fun forgetCacheRoots() {
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** A file the user picks in the system's picker. */
    private fun picked(main: MainActivity, name: String, text: String): android.net.Uri {
        // Registers PickedFiles under "picked", the authority of the URI returned below. The file
        // is written into the same cache dir PickedFiles reads from, so the URI's last segment is
        // the file's name.
        org.robolectric.Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
        java.io.File(main.cacheDir, name).writeText(text)
        return android.net.Uri.parse("content://picked/$name")
    }

    /**
     * The primary navigation fragment of the nav host's child manager is the destination on show;
     * this throws if there is no nav host or no destination yet.
     */
    private fun current(main: MainActivity): Fragment =
        main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!

    private fun recycler(main: MainActivity): RecyclerView = current(main).requireView().let {
        // The explorer and the folder chooser use different recycler ids; whichever is present is
        // used.
        it.findViewById(R.id.explorerRecyclerView) ?: it.findViewById(R.id.chooserRecyclerView)
    }

    private fun names(main: MainActivity): List<String> =
        ((recycler(main).adapter as? BaseRecyclerAdapter)?.items ?: emptyList()).map { it.name }

    /** The row showing [name], laid out as on screen. */
    private fun row(main: MainActivity, name: String): View {
        val rv = recycler(main)
        val pos = names(main).indexOf(name)
        assertTrue("$name in ${names(main)}", pos >= 0)
        // Rows only get view holders after a measure and layout pass. A fixed 1000 x 4000 px area
        // is used, so a row that falls below that height stays unbound and the !! on the next
        // lines fails.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1000, 4000)
        val item = rv.findViewHolderForAdapterPosition(pos)!!.itemView
        // Falls back to the item view when the layout has no view_holder_exp. Callers reach the
        // whole item through .parent, which relies on view_holder_exp sitting directly inside the
        // item view.
        return item.findViewById(R.id.view_holder_exp) ?: item
    }

    private fun openFolder(main: MainActivity, name: String): ExplorerFragment =
        (enter(main, name) as ExplorerFragment).also { AppRunner.waitFor { names(main).isNotEmpty() } }

    private fun enter(main: MainActivity, name: String): Fragment {
        // Kept so that navigation can be detected by identity: the wait below ends only once a
        // different fragment is current.
        val before = current(main)
        AppRunner.waitFor { names(main).contains(name) }
        row(main, name).performClick()
        AppRunner.waitFor { current(main) !== before }
        return current(main)
    }

    /** In a folder chooser: taps the bottom bar's "here" once the list is shown. */
    private fun chooseHere(main: MainActivity) {
        val bar = current(main).requireView().findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottom_navigation_view_choose)
        // The bar becomes visible only once the chooser's list is shown, and tapping earlier would
        // not act on the folder just entered.
        AppRunner.waitFor { bar.visibility == View.VISIBLE }
        // (the bar answers false for an item whose listener handled it)
        bar.menu.performIdentifierAction(R.id.open_item, 0)
    }

    /** What the server now holds in folder [id], read over the app's own service. */
    private fun serverItems(id: String): List<org.json.JSONObject> {
        var result: JSONArray? = null
        // The error callback is empty, so a failed request leaves result null and the wait below
        // never succeeds.
        ExplorerService.getExplorerItems(id, { result = it }, {})
        AppRunner.waitFor { result != null }
        return (0 until result!!.length()).map { result!!.getJSONObject(it) }
    }

    private fun serverNames(id: String) = serverItems(id).map { it.getString("name") }

    private fun folderId(name: String) =
        serverItems(SharedPreferencesService.getRootFolderId()).first { it.getString("name") == name }.getString("id")

    private fun menu(main: MainActivity, id: Int) {
        // performIdentifierAction answers false when no item has the id or no listener handles it,
        // so the assert catches a menu entry that is missing for the screen on show.
        assertTrue(shadowOf(main).optionsMenu.performIdentifierAction(id, 0))
        idle()
    }

    /**
     * Runs only the tasks already queued on the main looper; work on other threads is not covered,
     * which is why server-bound steps use AppRunner.waitFor instead.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The phone is turned: Android rebuilds the activity and its fragments from their saved state, keeping their view models; the new activity. */
    private fun turned(main: MainActivity): MainActivity {
        // ShadowActivity keeps its ActivityController in the private field controller. recreate()
        // swaps in a new activity there, so polling controller.get() until it differs from main
        // yields the rebuilt activity.
        val controller = org.robolectric.shadows.ShadowActivity::class.java.getDeclaredField("controller")
            .apply { isAccessible = true }.get(shadowOf(main)) as org.robolectric.android.controller.ActivityController<*>
        main.recreate()
        AppRunner.waitFor { controller.get() !== main }
        return controller.get() as MainActivity
    }

    /** The device has a camera app. */
    private fun hasCameraApp(main: MainActivity) =
        shadowOf(main.packageManager).addResolveInfoForIntent(android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE),
            android.content.pm.ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "camera"; name = "Camera" } })

    /** A folder the test makes in the root, through the app's service, shown after a pull to refresh. */
    private fun makeFolder(main: MainActivity, name: String) {
        var done = false
        // The folder is made on the server, not through the UI, so the list shows it only after
        // the refresh below.
        FolderService.create(SharedPreferencesService.getRootFolderId(), name, { done = true }, {})
        AppRunner.waitFor { done }
        refresh(main)
        AppRunner.waitFor { names(main).contains(name) }
    }

    /** A file the test uploads into the root through the app's service, shown after a pull to refresh. */
    private fun makeFile(main: MainActivity, name: String) {
        var done = false
        val file = java.io.File(main.cacheDir, name).apply { writeText("made by the test") }
        de.pririrel.driveonweb.services.dow.operation_services.crudOperation.upload.UploadService
            .upload(SharedPreferencesService.getRootFolderId(), file, { done = true }, {}, {}, {})
        AppRunner.waitFor { done }
        refresh(main)
        AppRunner.waitFor { names(main).contains(name) }
    }

    private fun refresh(main: MainActivity) {
        val swipe = current(main).requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        // as a pull down does: the layout calls its listener
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        listener.onRefresh()
    }

    /** Opens the popup of the row [name] and picks [action] once the server's permissions have arrived. */
    private fun popupAction(main: MainActivity, name: String, action: Int) {
        // The popup button is a sibling of the row view inside the item, so the search starts from
        // the row's parent.
        val button = (row(main, name).parent as View).findViewById<View>(R.id.button_popup)
        button.performClick()
        // The click just above is what shows this popup, so the latest shadow popup is the right
        // one.
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val listener = android.widget.PopupMenu::class.java.getDeclaredField("mMenuItemClickListener").apply { isAccessible = true }
        // Both conditions are needed: the action stays disabled, and the popup has no click
        // listener, until the server's answer has arrived, and picking earlier would do nothing.
        AppRunner.waitFor { popup.menu.findItem(action).isEnabled && listener.get(popup) != null }
        assertTrue(popup.menu.performIdentifierAction(action, 0))
        idle()
    }

    private fun yes() {
        // Clicks the positive button of the most recent dialog, then idles so the work the click
        // posts runs.
        ShadowAlertDialog.getLatestAlertDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun browseIntoAFolderAndBack() {
        val main = AppRunner.logIn()
        openFolder(main, "Documents")
        AppRunner.waitFor { names(main).contains("notes.txt") }
        assertTrue(names(main).containsAll(listOf("notes.txt", "todo.txt", "Projects")))
        assertEquals("Documents", main.supportActionBar!!.title.toString())
        // Back from a subfolder returns the explorer to the root listing.
        main.onBackPressedDispatcher.onBackPressed()
        AppRunner.waitFor { names(main).contains("Documents") }
        assertTrue(names(main).containsAll(listOf("Documents", "Photos", "Welcome.txt")))
    }

    @Test
    fun createFolderAndRejectEmptyName() {
        val main = AppRunner.logIn()
        val explorer = openFolder(main, "Documents")
        menu(main, R.id.create_new_folder)
        var dialog = ShadowAlertDialog.getLatestAlertDialog()!!
        // The field is still empty, so this click must be refused with the toast checked next.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(main.getString(R.string.empty_folder_msg), ShadowToast.getTextOfLatestToast())

        menu(main, R.id.create_new_folder)
        dialog = ShadowAlertDialog.getLatestAlertDialog()!!
        // The dialog's custom view is the EditText itself.
        org.robolectric.Shadows.shadowOf(dialog).view.let { it as EditText }.setText("Reports")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppRunner.waitFor { names(main).contains("Reports") }
        assertTrue(names(main).contains("Reports"))
        // getParentId() is used as the id of the folder on show, here Documents, whose contents
        // are read back from the server.
        assertTrue(serverNames(explorer.getParentId()).contains("Reports"))
    }

    @Test
    fun renameFolderFromItsPopup() {
        val main = AppRunner.logIn()
        makeFolder(main, "Rename me")
        popupAction(main, "Rename me", R.id.rename)
        // typed over the selected name, as the keyboard edits the field's text in place
        (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as EditText).text.let { it.replace(0, it.length, "Renamed") }
        yes()
        AppRunner.waitFor { names(main).contains("Renamed") }
        val root = serverNames(SharedPreferencesService.getRootFolderId())
        assertTrue(root.contains("Renamed") && !root.contains("Rename me"))
    }

    @Test
    fun deleteFolderFromItsPopupAfterAskingFirst() {
        val main = AppRunner.logIn()
        makeFolder(main, "Delete me")
        popupAction(main, "Delete me", R.id.delete)
        // The question is formatted with the folder's name.
        assertEquals(main.getString(R.string.question_delete_folder, "Delete me"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        yes()
        AppRunner.waitFor { !names(main).contains("Delete me") }
        assertTrue(!serverNames(SharedPreferencesService.getRootFolderId()).contains("Delete me"))
    }

    @Test
    fun swipeRightDeletesAfterAskingFirst() {
        val main = AppRunner.logIn()
        makeFolder(main, "Swipe me")
        val rv = recycler(main)
        val holder = rv.getChildViewHolder(row(main, "Swipe me").parent as View)
        // The ItemTouchHelper is attached as an item decoration. single() fails unless exactly one
        // helper is attached.
        val helper = (0 until rv.itemDecorationCount).map { rv.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
        // Its callback sits in the private field mCallback; calling onSwiped directly skips the
        // drag gesture and asks the same question a full swipe right would.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        callback.onSwiped(holder, ItemTouchHelper.RIGHT)
        yes()
        AppRunner.waitFor { !names(main).contains("Swipe me") }
        assertEquals(main.getString(R.string.success_delete), ShadowToast.getTextOfLatestToast())
        assertTrue(!serverNames(SharedPreferencesService.getRootFolderId()).contains("Swipe me"))
    }

    @Test
    fun infoShowsTheFilesNameAndSize() {
        val main = AppRunner.logIn()
        popupAction(main, "Welcome.txt", R.id.infoMenu)
        val info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view
        assertEquals("Welcome.txt", info.findViewById<TextView>(R.id.nameView).text.toString())
        // Only the unit is checked, so the number shown does not matter; a file of a few bytes is
        // still expected to read in MB.
        assertTrue(info.findViewById<TextView>(R.id.filesize).text.endsWith("MB"))
    }

    @Test
    fun uploadFromTheFilePickerWithItsNotification() {
        val main = AppRunner.logIn()
        val explorer = openFolder(main, "Documents")
        menu(main, R.id.upload_lokal_file)
        // Pops the picker intent the menu started; receiveResult below hands the answer to the
        // app's result handler for that intent.
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        shadowOf(main).receiveResult(pick.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(picked(main, "report.txt", "quarterly figures")))
        AppRunner.waitFor { names(main).contains("report.txt") }
        assertTrue(serverNames(explorer.getParentId()).contains("report.txt"))
        val notes = shadowOf(main.getSystemService(android.app.NotificationManager::class.java)).allNotifications
        // The last notification is checked, so any earlier notifications do not count.
        assertEquals(main.getString(R.string.upload_succeeded_title), notes.last().extras.getString(android.app.Notification.EXTRA_TITLE))
        assertTrue(notes.last().extras.getCharSequence(android.app.Notification.EXTRA_BIG_TEXT).toString().contains("report.txt"))
    }

    @Test
    fun searchTheWholeStoreNeedsThreeCharacters() {
        val main = AppRunner.logIn()
        makeFolder(main, "Bar Plans")
        val searchItem = shadowOf(main).optionsMenu.findItem(R.id.menu_search)
        searchItem.expandActionView()
        val search = searchItem.actionView as androidx.appcompat.widget.SearchView
        // Submits a two-character query, which must be refused with a toast and no search.
        search.setQuery("pl", true)
        assertEquals(main.getString(R.string.search_error_msg_min_3_char), ShadowToast.getTextOfLatestToast())
        // "plan" matches "Bar Plans" and plan.txt in Documents/Projects regardless of case; the
        // names are sorted so the order of hits does not matter.
        search.setQuery("plan", true)
        // found in a subfolder; the list shows each hit with its path
        AppRunner.waitFor { names(main).size == 2 }
        assertEquals(listOf("/Bar Plans", "/Documents/Projects/plan.txt"), names(main).sorted())
        assertEquals(main.getString(R.string.searchfinished), ShadowToast.getTextOfLatestToast())
        // a folder hit opens while the search is still open
        enter(main, "/Bar Plans")
        assertEquals("/Bar Plans", main.supportActionBar!!.title.toString())
    }

    @Test
    fun copyAFileIntoAnotherFolderThroughTheChooser() {
        val main = AppRunner.logIn()
        makeFolder(main, "Copies")
        popupAction(main, "Welcome.txt", R.id.copy)
        enter(main, "Copies")
        chooseHere(main)
        AppRunner.waitFor { current(main) is ExplorerFragment }
        // The toast is formatted with the copied file's name, and the original must stay in the
        // root.
        assertEquals(main.getString(R.string.success_copy, "Welcome.txt"), ShadowToast.getTextOfLatestToast())
        assertTrue(serverNames(folderId("Copies")).contains("Welcome.txt"))
        assertTrue(serverNames(SharedPreferencesService.getRootFolderId()).contains("Welcome.txt"))
    }

    @Test
    fun copyThroughTheChooserAfterTheScreenIsRecreated() {
        var main = AppRunner.logIn()
        makeFolder(main, "Turned")
        popupAction(main, "Welcome.txt", R.id.copy)
        enter(main, "Turned")
        // The activity is rebuilt while the chooser is showing Turned, so the chooser has to keep
        // the pending copy across the rebuild.
        main = turned(main)
        chooseHere(main)
        AppRunner.waitFor { serverNames(folderId("Turned")).contains("Welcome.txt") }
        // Comparing the whole list also catches a second copy made after the rebuild.
        assertEquals(listOf("Welcome.txt"), serverNames(folderId("Turned")))
    }

    @Test
    fun aFolderDeletedElsewhereSendsTheRecreatedScreenBackOnRefresh() {
        var main = AppRunner.logIn()
        makeFolder(main, "Short-lived")
        // Read before entering the folder, because the folder is deleted behind the app's back
        // below.
        val id = folderId("Short-lived")
        enter(main, "Short-lived")
        main = turned(main)
        // the folder is deleted on another device, then the user pulls to refresh
        var deleted = false
        // A failed delete throws in the callback, so the test cannot go on as if the folder were
        // gone.
        FolderService.delete(id, { deleted = true }, { throw AssertionError(it) })
        AppRunner.waitFor { deleted }
        refresh(main)
        // waitFor's result is asserted, so the test fails if the content_favorite_failed toast
        // never shows.
        assertTrue(AppRunner.waitFor { ShadowToast.showedToast(main.getString(R.string.content_favorite_failed)) })
    }

    @Test
    fun moveAFolderIntoAnotherFolderThroughTheChooser() {
        val main = AppRunner.logIn()
        makeFolder(main, "Moving")
        makeFolder(main, "Destination")
        popupAction(main, "Moving", R.id.move)
        enter(main, "Destination")
        chooseHere(main)
        AppRunner.waitFor { current(main) is ExplorerFragment && !names(main).contains("Moving") }
        // Destination must hold exactly the moved folder, and the root must have lost it.
        assertEquals(listOf("Moving"), serverNames(folderId("Destination")))
        assertTrue(!serverNames(SharedPreferencesService.getRootFolderId()).contains("Moving"))
    }

    /** The app the user is offered: the chooser's intent, and the text of the file it hands over. */
    private fun offered(main: MainActivity, from: android.content.Context): Pair<android.content.Intent, String> {
        var chooser: android.content.Intent? = null
        AppRunner.waitFor {
            // Pops started activities one at a time until none are left, from the activity when
            // from is one and otherwise from the application; non-chooser intents popped on the
            // way are dropped.
            generateSequence { if (from is android.app.Activity) shadowOf(from).nextStartedActivity else shadowOf(main.application).nextStartedActivity }
                .firstOrNull { it.action == android.content.Intent.ACTION_CHOOSER }?.also { chooser = it } != null
        }
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser!!.action)
        val target = chooser!!.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
        // The target's data URI is read through the app's content resolver, so whichever provider
        // issued it has to serve the file's bytes.
        val text = main.contentResolver.openInputStream(target.data!!)!!.bufferedReader().readText()
        return target to text
    }

    @Test
    fun openAFileDownloadsItAndOffersTheViewers() {
        val main = AppRunner.logIn()
        row(main, "Welcome.txt").performClick()
        // Opening a file starts the chooser from the application context, while sending a copy,
        // below, starts it from the activity.
        val (view, text) = offered(main, main.application)
        assertEquals(android.content.Intent.ACTION_VIEW, view.action)
        assertEquals("text/plain", view.type)
        assertTrue(text.startsWith("Welcome to the stand-in storage server."))
    }

    @Test
    fun sendACopyOfAFileToAnotherApp() {
        val main = AppRunner.logIn()
        openFolder(main, "Documents")
        popupAction(main, "notes.txt", R.id.send_copy)
        val (send, text) = offered(main, main)
        assertEquals(android.content.Intent.ACTION_SEND, send.action)
        assertTrue(text.startsWith("Shopping: milk"))
    }

    @Test
    fun downloadAFileIntoAFolderThePickerGives() {
        val main = AppRunner.logIn()
        openFolder(main, "Documents")
        popupAction(main, "notes.txt", R.id.download)
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        val (tree, dir) = pickedFolder(main)
        shadowOf(main).receiveResult(pick.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(tree))
        val notes = shadowOf(main.getSystemService(android.app.NotificationManager::class.java))
        // Waits for the notification whose title is download_ends, because the file is written off
        // the main thread.
        AppRunner.waitFor { notes.allNotifications.any { it.extras.getString(android.app.Notification.EXTRA_TITLE) == main.getString(R.string.download_ends) } }
        assertTrue(java.io.File(dir, "notes.txt").readText().startsWith("Shopping: milk"))
    }

    /** Long-presses [first], then taps [others] in the multi-select list, and picks [action] in its bottom bar. */
    private fun multiSelect(main: MainActivity, first: String, vararg others: String, action: Int) {
        val before = current(main)
        // The long press opens the multi-select screen with the first item already chosen, so only
        // the others are tapped.
        row(main, first).performLongClick()
        AppRunner.waitFor { current(main) !== before && names(main).containsAll(others.toList()) }
        // A name view with a positive width shows the row was laid out on screen before it is
        // tapped.
        others.forEach { row(main, it).also { r -> assertTrue(r.findViewById<TextView>(R.id.nameView).width > 0) }.performClick() }
        val bar = current(main).requireView().findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottom_navigation_view)
        assertEquals(View.VISIBLE, bar.visibility)
        // The result is not asserted; the bar answers false for items its listener handles, as in
        // chooseHere.
        bar.menu.performIdentifierAction(action, 0)
        idle()
    }

    @Test
    fun multiSelectDeletesEverySelectedItem() {
        val main = AppRunner.logIn()
        makeFolder(main, "Old 1")
        makeFolder(main, "Old 2")
        makeFolder(main, "Keep")
        multiSelect(main, "Old 1", "Old 2", action = R.id.delete_multiselect)
        yes()
        // Both conditions are needed: the explorer is back on show and its list no longer holds
        // the deleted item.
        AppRunner.waitFor { current(main) is ExplorerFragment && !names(main).contains("Old 2") }
        val root = serverNames(SharedPreferencesService.getRootFolderId())
        // Keep must survive, so only the selected items may be deleted.
        assertTrue(root.contains("Keep") && !root.contains("Old 1") && !root.contains("Old 2"))
    }

    @Test
    fun multiSelectCopiesEverySelectedItem() {
        val main = AppRunner.logIn()
        makeFolder(main, "Copy 1")
        makeFolder(main, "Copy 2")
        makeFolder(main, "Both copies")
        multiSelect(main, "Copy 1", "Copy 2", action = R.id.copy_multiselect)
        enter(main, "Both copies")
        chooseHere(main)
        AppRunner.waitFor { current(main) is ExplorerFragment }
        // Waits for both copies, because each item is copied on its own.
        AppRunner.waitFor { serverNames(folderId("Both copies")).size == 2 }
        assertEquals(listOf("Copy 1", "Copy 2"), serverNames(folderId("Both copies")).sorted())
    }

    @Test
    fun multiSelectMovesEverySelectedItem() {
        val main = AppRunner.logIn()
        makeFolder(main, "Move 1")
        makeFolder(main, "Move 2")
        makeFolder(main, "Moved here")
        multiSelect(main, "Move 1", "Move 2", action = R.id.move_multiselect)
        enter(main, "Moved here")
        chooseHere(main)
        AppRunner.waitFor { current(main) is ExplorerFragment }
        AppRunner.waitFor { serverNames(folderId("Moved here")).size == 2 }
        assertEquals(listOf("Move 1", "Move 2"), serverNames(folderId("Moved here")).sorted())
        // A move must also take the items out of the root.
        assertTrue(!serverNames(SharedPreferencesService.getRootFolderId()).contains("Move 1"))
    }

    @Test
    fun aDownloadTheFolderRefusesIsReportedAsFailed() {
        val main = AppRunner.logIn()
        popupAction(main, "Welcome.txt", R.id.download)
        val pick = shadowOf(main).nextStartedActivityForResult
        val (tree, dir) = pickedFolder(main)
        // Set after pickedFolder, which attaches a new provider; the shared flag makes its
        // createDocument throw, as a full device would.
        PickedFolder.full = true
        try {
            shadowOf(main).receiveResult(pick.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(tree))
            val notes = shadowOf(main.getSystemService(android.app.NotificationManager::class.java))
            val titles = listOf(R.string.download_failed, R.string.download_ends).map { main.getString(it) }
            AppRunner.waitFor { notes.allNotifications.any { it.extras.getString(android.app.Notification.EXTRA_TITLE) in titles } }
            // Always waits the whole 2000, so any later notification has arrived before the last
            // one is read.
            AppRunner.waitFor(2000) { false }
            assertEquals(titles[0], notes.allNotifications.last().extras.getString(android.app.Notification.EXTRA_TITLE))
            // list() gives null when the dir is missing, so a missing dir passes as well as an
            // empty one.
            assertTrue(dir.list().isNullOrEmpty())
        } finally {
            // full is shared in the companion and would make every later download fail if it were
            // left set.
            PickedFolder.full = false
        }
    }

    @Test
    fun gridListSortAndPullToRefresh() {
        val main = AppRunner.logIn()
        val tabs = current(main).requireView().findViewById<com.google.android.material.tabs.TabLayout>(R.id.listviewTabLayout)
        val shown = names(main)
        // Tab 1 switches to a grid, and the shown order must stay the same.
        tabs.getTabAt(1)!!.select()
        idle()
        assertTrue(recycler(main).layoutManager is androidx.recyclerview.widget.GridLayoutManager)
        assertEquals(shown, names(main))
        tabs.getTabAt(0)!!.select()
        idle()
        assertTrue(recycler(main).layoutManager !is androidx.recyclerview.widget.GridLayoutManager)
        menu(main, R.id.menu_sort)
        // Sorting is expected to give exactly the reverse of the starting order.
        assertEquals(shown.reversed(), names(main))
        // a folder made elsewhere shows after a pull
        var made = false
        FolderService.create(SharedPreferencesService.getRootFolderId(), "Made elsewhere", { made = true }, {})
        AppRunner.waitFor { made }
        // Made through the service behind the app's back, so the list must not show it before the
        // pull.
        assertTrue(!names(main).contains("Made elsewhere"))
        refresh(main)
        assertTrue(AppRunner.waitFor { names(main).contains("Made elsewhere") })
    }

    @Test
    fun addAFolderToTheFavouritesFromItsPopup() {
        val main = AppRunner.logIn()
        makeFolder(main, "Often used")
        popupAction(main, "Often used", R.id.favorite)
        AppRunner.waitFor { ShadowToast.getTextOfLatestToast() == main.getString(R.string.success_fav) }
        var favourites: JSONArray? = null
        de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService.FavoriteService.getFavoriteItems({ favourites = it }, {})
        AppRunner.waitFor { favourites != null }
        assertTrue((0 until favourites!!.length()).any { favourites!!.getJSONObject(it).getString("name") == "Often used" })
        // a second time it is refused
        popupAction(main, "Often used", R.id.favorite)
        // A second add of the same folder is refused with the already_exist toast.
        AppRunner.waitFor { ShadowToast.getTextOfLatestToast() == main.getString(R.string.already_exist) }
        assertEquals(main.getString(R.string.already_exist), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun multiSelectDownloadsEverySelectedItem() {
        val main = AppRunner.logIn()
        openFolder(main, "Documents")
        multiSelect(main, "notes.txt", "todo.txt", action = R.id.download_multiselect)
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        val (tree, dir) = pickedFolder(main)
        shadowOf(main).receiveResult(pick.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(tree))
        AppRunner.waitFor { java.io.File(dir, "todo.txt").length() > 0 }
        assertTrue(java.io.File(dir, "notes.txt").readText().startsWith("Shopping: milk"))
        assertTrue(java.io.File(dir, "todo.txt").length() > 0)
    }

    @Test
    fun uploadSeveralPhotosPickedFromTheGallery() {
        val main = AppRunner.logIn()
        makeFolder(main, "Picked photos")
        val explorer = enter(main, "Picked photos") as ExplorerFragment
        menu(main, R.id.upload_from_gallery)
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals("image/*", pick.intent.type)
        // The label is empty and each photo is one ClipData item, so the app has to read clipData
        // rather than the intent's data.
        val photos = android.content.ClipData.newRawUri("", picked(main, "one.jpg", "first photo"))
        photos.addItem(android.content.ClipData.Item(picked(main, "two.jpg", "second photo")))
        shadowOf(main).receiveResult(pick.intent, android.app.Activity.RESULT_OK, android.content.Intent().apply { clipData = photos })
        AppRunner.waitFor { serverNames(explorer.getParentId()).contains("two.jpg") }
        assertTrue(serverNames(explorer.getParentId()).containsAll(listOf("one.jpg", "two.jpg")))
    }

    @Test
    fun uploadAPhotoTakenWithTheCamera() {
        val main = AppRunner.logIn()
        makeFolder(main, "Camera roll")
        val explorer = enter(main, "Camera roll") as ExplorerFragment
        hasCameraApp(main)
        menu(main, R.id.take_photo)
        val shot = shadowOf(main).nextStartedActivityForResult
        // The app names the output URI; the test writes the photo's bytes there as a camera app
        // would and then answers with no data.
        val out = shot.intent.getParcelableExtra<android.net.Uri>(android.provider.MediaStore.EXTRA_OUTPUT)!!
        main.contentResolver.openOutputStream(out)!!.use { it.write("jpeg bytes".toByteArray()) }
        shadowOf(main).receiveResult(shot.intent, android.app.Activity.RESULT_OK, null)
        AppRunner.waitFor { serverNames(explorer.getParentId()).any { it.startsWith("IMG_") } }
        // The uploaded name is made by the app; only its IMG_ prefix and .jpg suffix are checked.
        assertTrue(serverNames(explorer.getParentId()).any { it.startsWith("IMG_") && it.endsWith(".jpg") })
    }

    @Test
    fun takingAPhotoAsksForTheCameraAndOpensItOnceAllowed() {
        val main = AppRunner.logIn()
        hasCameraApp(main)
        // Denied first, so the menu action has to ask for the permission rather than open the
        // camera.
        shadowOf(main.application).denyPermissions(android.Manifest.permission.CAMERA)
        menu(main, R.id.take_photo)
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(android.Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        // while the system asks, nothing says the camera was refused
        assertTrue(!ShadowToast.showedToast(main.getString(R.string.permission_camera)))
        shadowOf(main.application).grantPermissions(android.Manifest.permission.CAMERA)
        // Called directly, as the system does after the user allows the request; the capture
        // intent must follow.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(android.content.pm.PackageManager.PERMISSION_GRANTED))
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(main).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun tappingTheUploadNotificationOpensItsFolderOnce() {
        var main = AppRunner.logIn()
        openFolder(main, "Documents")
        menu(main, R.id.upload_lokal_file)
        val pick = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(pick.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(picked(main, "minutes.txt", "minutes")))
        val notes = shadowOf(main.getSystemService(android.app.NotificationManager::class.java))
        AppRunner.waitFor { notes.allNotifications.lastOrNull()?.extras?.getString(android.app.Notification.EXTRA_TITLE) == main.getString(R.string.upload_succeeded_title) }
        // savedIntent is the intent inside the notification's PendingIntent, started below as a
        // tap on the notification would.
        val tap = shadowOf(notes.allNotifications.last().contentIntent).savedIntent
        // the tap opens the login; once logged in, the explorer shows the uploaded file's folder
        val login = AppRunner.start<android.app.Activity>(tap)
        login.findViewById<EditText>(R.id.username).setText("demo")
        login.findViewById<EditText>(R.id.password).setText("Demo12345!")
        login.findViewById<android.widget.Button>(R.id.email_sign_in_button).performClick()
        // The activity the login starts after signing in is built and shown as the new main.
        main = AppRunner.start(AppRunner.nextActivity(login)!!)
        AppRunner.waitFor { names(main).contains("minutes.txt") }
        assertEquals("Documents", main.supportActionBar!!.title.toString())
        // a subfolder opened from there stays open
        openFolder(main, "Projects")
        // Projects holds only plan.txt, so an exact list comparison is used.
        assertEquals(listOf("plan.txt"), names(main))
    }

    @Test
    fun renamingToATakenNameIsRefusedWithAMessage() {
        val main = AppRunner.logIn()
        makeFolder(main, "Drafts")
        popupAction(main, "Drafts", R.id.rename)
        (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as EditText).text.let { it.replace(0, it.length, "Documents") }
        yes()
        // The refusal is shown as a dialog message, not a toast, and the server must keep the old
        // name.
        AppRunner.waitFor { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message?.toString() == main.getString(R.string.folder_exists) }
        assertEquals(main.getString(R.string.folder_exists), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        assertTrue(serverNames(SharedPreferencesService.getRootFolderId()).contains("Drafts"))
    }

    @Test
    fun systemFoldersCannotBeMultiSelected() {
        val main = AppRunner.logIn()
        val explorer = current(main)
        // Galerien is in the root listing; a long press on it must not leave the current screen.
        row(main, "Galerien").performLongClick()
        idle()
        assertEquals(main.getString(R.string.systemfolder), ShadowToast.getTextOfLatestToast())
        // Checks identity, so no navigation to the multi-select screen happened.
        assertTrue(current(main) === explorer)
    }

    @Test
    fun renameAFileKeepsItsExtension() {
        val main = AppRunner.logIn()
        makeFile(main, "draft.txt")
        popupAction(main, "draft.txt", R.id.rename)
        // the name without its extension is selected, and typing replaces it
        val field = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as EditText
        // For "draft.txt" the selection covers "draft", positions 0 to 5; replacing it with
        // "final" leaves "final.txt".
        field.text.replace(field.selectionStart, field.selectionEnd, "final")
        yes()
        AppRunner.waitFor { names(main).contains("final.txt") }
        val root = serverNames(SharedPreferencesService.getRootFolderId())
        assertTrue(root.contains("final.txt") && !root.contains("draft.txt"))
    }

    @Test
    fun deleteAFileFromItsPopup() {
        val main = AppRunner.logIn()
        makeFile(main, "old.txt")
        popupAction(main, "old.txt", R.id.delete)
        assertEquals(main.getString(R.string.question_delete_file, "old.txt"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        yes()
        AppRunner.waitFor { !names(main).contains("old.txt") }
        assertTrue(!serverNames(SharedPreferencesService.getRootFolderId()).contains("old.txt"))
    }

    @Test
    fun moveAFileThroughTheChooser() {
        val main = AppRunner.logIn()
        makeFile(main, "moving.txt")
        makeFolder(main, "File target")
        popupAction(main, "moving.txt", R.id.move)
        enter(main, "File target")
        chooseHere(main)
        AppRunner.waitFor { current(main) is ExplorerFragment && !names(main).contains("moving.txt") }
        assertEquals(listOf("moving.txt"), serverNames(folderId("File target")))
    }

    @Test
    fun copyAFolderThroughTheChooser() {
        val main = AppRunner.logIn()
        makeFolder(main, "Template")
        makeFolder(main, "Templates copied")
        popupAction(main, "Template", R.id.copy)
        enter(main, "Templates copied")
        chooseHere(main)
        AppRunner.waitFor { current(main) is ExplorerFragment }
        AppRunner.waitFor { serverNames(folderId("Templates copied")).isNotEmpty() }
        assertEquals(listOf("Template"), serverNames(folderId("Templates copied")))
        assertTrue(serverNames(SharedPreferencesService.getRootFolderId()).contains("Template"))
    }

    @Test
    fun downloadAFolderAsAZip() {
        val main = AppRunner.logIn()
        popupAction(main, "Documents", R.id.download)
        val pick = shadowOf(main).nextStartedActivityForResult
        val (tree, dir) = pickedFolder(main)
        shadowOf(main).receiveResult(pick.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(tree))
        val zip = java.io.File(dir, "Documents.zip")
        // A file that is still being written fails to open as a zip, so both the size and a
        // successful ZipFile open are waited for.
        AppRunner.waitFor { zip.length() > 0 && runCatching { java.util.zip.ZipFile(zip).close() }.isSuccess }
        val entries = java.util.zip.ZipFile(zip).use { z -> z.entries().toList().map { it.name } }
        // Entries are matched by suffix, so folder prefixes inside the zip do not matter; plan.txt
        // comes from the Projects subfolder, so the zip has to include subfolders.
        assertTrue(entries.toString(), entries.any { it.endsWith("notes.txt") } && entries.any { it.endsWith("plan.txt") })
    }

    @Test
    fun typingFiltersTheFolderAndASearchWithoutHitsSaysSo() {
        val main = AppRunner.logIn()
        val searchItem = shadowOf(main).optionsMenu.findItem(R.id.menu_search)
        searchItem.expandActionView()
        val search = searchItem.actionView as androidx.appcompat.widget.SearchView
        // Without submit, only the folder on show is filtered, and "MUS" matches Music regardless
        // of case.
        search.setQuery("MUS", false)
        assertEquals(listOf("Music"), names(main))
        search.setQuery("", false)
        assertTrue(names(main).containsAll(listOf("Documents", "Music", "Welcome.txt")))
        // Submitting starts a search over the whole store; with no hits, the empty view shows
        // no_search_result once the search has finished.
        search.setQuery("nothing like this", true)
        val empty = current(main).requireView().findViewById<TextView>(R.id.emptyFolder_content)
        AppRunner.waitFor { ShadowToast.getTextOfLatestToast() == main.getString(R.string.searchfinished) }
        assertEquals(main.getString(R.string.no_search_result), empty.text.toString())
        // clearing the search shows the folder again; a folder tapped in the filtered list opens
        search.setQuery("", false)
        assertEquals(View.VISIBLE, recycler(main).visibility)
        // After the search is cleared, the empty view is hidden again and the list is back.
        assertEquals(View.INVISIBLE, current(main).requireView().findViewById<View>(R.id.empty_explorer).visibility)
        search.setQuery("mus", false)
        enter(main, "Music")
        assertEquals("Music", main.supportActionBar!!.title.toString())
    }

    @Test
    fun anEmptyFolderSaysSo() {
        val main = AppRunner.logIn()
        makeFolder(main, "Nothing inside")
        enter(main, "Nothing inside")
        val empty = current(main).requireView().findViewById<TextView>(R.id.emptyFolder_content)
        // Waits because the folder's contents arrive from the server after the screen opens.
        AppRunner.waitFor { empty.text.toString() == main.getString(R.string.emptyFolder_content) }
        assertEquals(View.VISIBLE, current(main).requireView().findViewById<View>(R.id.empty_explorer).visibility)
        assertEquals(main.getString(R.string.emptyFolder_content), empty.text.toString())
    }
}
