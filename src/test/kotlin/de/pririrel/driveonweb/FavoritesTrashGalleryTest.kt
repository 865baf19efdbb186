/*
 * Robolectric UI tests that drive MainActivity through the last-opened list, the trash, favourites
 * and galleries, checking both what the screen shows and what the server holds. Screen state is
 * read by finding the primary fragment under the nav host, laying out its RecyclerView so rows
 * have view holders, and mapping the adapter's items to names. Actions go through the same widgets
 * a user would touch: drawer items, row taps, row popups, bottom bars and dialog buttons. Server
 * setup and checks use the app's own services, whose callbacks set a local variable that
 * AppRunner.waitFor polls until it is filled.
 */
package de.pririrel.driveonweb

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import de.pririrel.driveonweb.AppRunner.waitFor
import de.pririrel.driveonweb.main.adapters.BaseRecyclerAdapter
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.views.activities.MainActivity
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.BaseMainFragment
import de.pririrel.driveonweb.services.dow.operation_services.crudOperation.FileService
import de.pririrel.driveonweb.services.dow.operation_services.crudOperation.FolderService
import de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService.LastOpenedService
import de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService.TrashService
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.content.Intent
import android.provider.DocumentsContract
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import de.pririrel.driveonweb.main.adapters.galleryFragmentItems.BaseRecyclerAdapterGallery
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.imagePreviewFragment.ImageViewPagerFragment
import de.pririrel.driveonweb.services.database.SharedPreferencesService
import de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService.ExplorerService
import de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService.GalerieService
import org.robolectric.shadows.ShadowToast
import de.pririrel.driveonweb.services.dow.operation_services.DowServerCommunicationService
import de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService.FavoriteService
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class FavoritesTrashGalleryTest {
    /**
     * Runs after every test, so each test begins from AppRunner.logIn with whatever
     * AppRunner.settle leaves behind.
     */
    @After
    fun settle() = AppRunner.settle()

    /** The user picks [PickedFolder]'s folder in the system's folder picker that the app opened. */
    private fun pickDownloadFolder(main: MainActivity) {
        // Registers PickedFolder as the provider for the "downloads" authority before the picker's
        // result arrives, so the tree URI handed back below resolves to that provider; both
        // permissions require MANAGE_DOCUMENTS, as a documents provider does.
        org.robolectric.Robolectric.buildContentProvider(PickedFolder::class.java).create(android.content.pm.ProviderInfo().apply {
            authority = "downloads"; exported = true; grantUriPermissions = true
            readPermission = android.Manifest.permission.MANAGE_DOCUMENTS; writePermission = readPermission
        })
        // Takes the launch the app queued for a result and checks it is the system folder-tree
        // picker before answering it.
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        // Answers the picker with RESULT_OK and the tree URI of the provider's "root" document, as
        // if the user had chosen that folder.
        shadowOf(main).receiveResult(pick.intent, android.app.Activity.RESULT_OK, Intent().setData(DocumentsContract.buildTreeDocumentUri("downloads", "root")))
    }
    /**
     * A file that does not exist also has length 0, so this gives null both before the download
     * starts and while the file is still empty; polling it waits for real content.
     */
    private fun downloaded(name: String) = java.io.File(org.robolectric.RuntimeEnvironment.getApplication().cacheDir, "Download/$name").let { if (it.length() > 0) it else null }

    /**
     * A Robolectric view gets no layout pass by itself, so the RecyclerView is measured and laid
     * out at 1000x2000 on every call; otherwise it has no view holders and rows added since the
     * last call would not be bound.
     */
    private fun recycler(main: MainActivity) = current<BaseMainFragment>(main).recyclerview.apply {
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 2000)
    }
    /**
     * Falls back to an empty list when the current fragment's adapter is not a
     * BaseRecyclerAdapter, so polling conditions on names read as false during a switch instead of
     * throwing.
     */
    private fun shown(main: MainActivity): List<BaseItem> = (recycler(main).adapter as? BaseRecyclerAdapter)?.items ?: emptyList()
    private fun names(main: MainActivity) = shown(main).map { it.name }
    /**
     * Fires the drawer's menu item directly, with no flags, which navigates as a tap on that
     * drawer entry would.
     */
    private fun drawer(main: MainActivity, id: Int) = main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
    @Suppress("UNCHECKED_CAST")
    private fun <T : Fragment> current(main: MainActivity) =
        main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment as T
    private fun row(main: MainActivity, name: String): View =
        recycler(main).findViewHolderForAdapterPosition(shown(main).indexOfFirst { it.name == name })!!.itemView
    /**
     * Prefers the explorer or gallery row's inner clickable view, falling back to the row itself,
     * so the same helper serves every list type.
     */
    private fun tap(main: MainActivity, name: String) = row(main, name).let { it.findViewById(R.id.view_holder_exp) ?: it.findViewById(R.id.view_holder_gall) ?: it }
    private fun click(main: MainActivity, name: String) = tap(main, name).performClick()
    /** Opens the row's popup and picks [id] once the popup has its click listener (some wait for the server's permissions). */
    private fun popup(main: MainActivity, name: String, id: Int) {
        // The popup only appears once the row's menu button is clicked; the latest popup shadow is
        // then the one that button just opened.
        row(main, name).findViewById<View>(R.id.button_popup).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        waitFor { shadowOf(popup).onMenuItemClickListener != null }
        popup.menu.performIdentifierAction(id, 0)
    }
    /** Types [text] into the open dialog's field, editing its text in place as a keyboard does. */
    private fun typeInDialog(text: String) = dialogInput().text.run { clear(); append(text) }
    /**
     * Walks the dialog's view tree one level at a time: each step collects the children of every
     * ViewGroup on the previous level, and the sequence stops when a level has none. The first
     * EditText found is returned, and first() throws if the dialog has none.
     */
    private fun dialogInput(): EditText {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        return generateSequence(listOf(dialog.window!!.decorView)) { l -> l.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.ifEmpty { null } }
            .flatten().filterIsInstance<EditText>().first()
    }
    /**
     * Reads the server's favourites; a failure callback throws, and the names keep the order the
     * server returned them in.
     */
    private fun serverFavorites(): List<String> {
        var got: JSONArray? = null
        FavoriteService.getFavoriteItems({ got = it }, { throw AssertionError(it) })
        waitFor { got != null }
        return (0 until got!!.length()).map { got!!.getJSONObject(it).getString("name") }
    }

    /**
     * Idling the main looper after the click runs whatever the button's handler posted, so the
     * next step sees its effect.
     */
    private fun confirm() {
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }
    /**
     * Same pattern as serverFavorites, for the names of everything the server holds in the trash.
     */
    private fun serverTrash(): List<String> {
        var got: JSONArray? = null
        TrashService.getAllTrashItems({ got = it }, { throw AssertionError(it) })
        waitFor { got != null }
        return (0 until got!!.length()).map { got!!.getJSONObject(it).getString("name") }
    }

    @Test
    fun lastOpenedListsOpenedFilesOpensRemovesAndClears() {
        // Files opened from the explorer are expected to appear in the last-opened list under
        // their folder path, and opening one from there should start a chooser again.
        val main = AppRunner.logIn()
        click(main, "Documents")
        waitFor { names(main).contains("notes.txt") }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        for (file in listOf("notes.txt", "todo.txt")) {
            click(main, file)
            // nextStartedActivity removes each launch it returns, so every file must produce its
            // own chooser and none is counted twice.
            assertTrue(waitFor { app.nextStartedActivity?.action == Intent.ACTION_CHOOSER })
        }
        drawer(main, R.id.lastOpenedFragment)
        waitFor { names(main).size == 2 }
        // Entries show their parent folder prefixed to the name, as in "..Documents/notes.txt".
        assertEquals(setOf("..Documents/notes.txt", "..Documents/todo.txt"), names(main).toSet())

        click(main, "..Documents/todo.txt")
        var opened: Intent? = null
        // The launch is kept in opened because nextStartedActivity consumes it; a second read
        // would see the next launch or null.
        waitFor { app.nextStartedActivity?.also { opened = it } != null }
        // The chooser wraps the real view intent in EXTRA_INTENT, and that inner intent's data
        // points at the tapped file.
        assertTrue(opened!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data.toString().endsWith("todo.txt"))

        // The popup's clear item removes just this entry, both from the list and from
        // LastOpenedService's stored history.
        popup(main, "..Documents/notes.txt", R.id.clear)
        waitFor { names(main) == listOf("..Documents/todo.txt") }
        assertEquals(listOf("..Documents/todo.txt"), names(main))
        assertEquals(1, LastOpenedService.getLastOpened().size)

        // The remove button, once confirmed, empties the whole history, after which the list shows
        // its empty view.
        main.findViewById<View>(R.id.remove).performClick()
        confirm()
        waitFor { main.findViewById<View>(R.id.empty_explorer).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.empty_explorer).visibility)
        assertTrue(LastOpenedService.getLastOpened().isEmpty())
    }

    @Test
    fun aFileGoneFromTheServerLeavesTheHistory() {
        val main = AppRunner.logIn()
        // A copy of notes.txt is put into Music and opened there, so deleting that copy on the
        // server leaves the seeded Documents file in place.
        val music = shown(main).first { it.name == "Music" }.id
        var copied = false
        // serverItems maps names to ids; getValue throws if Documents holds no notes.txt.
        FileService.copy(serverItems(shown(main).first { it.name == "Documents" }.id).getValue("notes.txt"), org.json.JSONObject().put("id", music), { copied = true }, { throw AssertionError(it) })
        waitFor { copied }
        click(main, "Music")
        waitFor { "notes.txt" in names(main) }
        click(main, "notes.txt")
        waitFor { LastOpenedService.getLastOpened().size == 1 }
        var deleted = false
        // The copy is deleted straight through FileService, so the app's history still lists a
        // file the server no longer has.
        FileService.delete(shown(main).first { it.name == "notes.txt" }.id, { deleted = true }, { throw AssertionError(it) })
        waitFor { deleted }

        // Opening the last-opened list then shows the empty view, and the missing file's entry is
        // gone from the stored history as well.
        drawer(main, R.id.lastOpenedFragment)
        waitFor { main.findViewById<View>(R.id.empty_explorer).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.empty_explorer).visibility)
        assertTrue(LastOpenedService.getLastOpened().isEmpty())
    }

    /** Folders made in the root through the app's own service, then deleted into the trash. */
    private fun trashNewFolders(vararg names: String) {
        val root = SharedPreferencesService.getRootFolderId()
        var done = 0
        // Each delete is started from its create's success callback, so done counts finished
        // deletions and reaches names.size only once every folder is in the trash.
        for (name in names) FolderService.create(root, name, { FolderService.delete(it.getString("id"), { done++ }, { throw AssertionError(it) }) }, { throw AssertionError(it) })
        assertTrue(waitFor { done == names.size })
    }
    /**
     * The trash screen's bottom bar holds its restore and delete actions for the selected rows.
     */
    private fun trashBar(main: MainActivity) = main.findViewById<BottomNavigationView>(R.id.bottom_navigation_view_trash).menu

    @Test
    fun trashListsRestoresAndDeletesOneAndAll() {
        val main = AppRunner.logIn()
        trashNewFolders("Old A", "Old B", "Old C")
        drawer(main, R.id.paperBasketFragment)
        waitFor { names(main).containsAll(listOf("Old A", "Old B", "Old C")) }
        assertTrue(names(main).containsAll(listOf("Old A", "Old B", "Old C")))

        // In the trash a tap selects the row, so the bar's restore applies to Old A alone.
        click(main, "Old A")
        trashBar(main).performIdentifierAction(R.id.restore_multiselect_trash, 0)
        // isNotEmpty waits for the reloaded list, since the other folders are still in the trash
        // and an empty list would mean it has not been refilled yet.
        waitFor { !names(main).contains("Old A") && names(main).isNotEmpty() }
        click(main, "Old B")
        trashBar(main).performIdentifierAction(R.id.delete_multiselect_trash, 0)
        // A permanent delete from the trash asks for confirmation first, whereas the restore above
        // went ahead directly.
        confirm()
        waitFor { !names(main).contains("Old B") && names(main).isNotEmpty() }
        assertEquals(listOf("Old C"), names(main).filter { it.startsWith("Old") })
        // Filtering by the prefix ignores any other items the server's trash may hold.
        assertEquals(listOf("Old C"), serverTrash().filter { it.startsWith("Old") })

        // With everything selected, one restore empties the server's trash, and Old A and Old C
        // reappear in the explorer.
        main.findViewById<View>(R.id.selectAll).performClick()
        trashBar(main).performIdentifierAction(R.id.restore_multiselect_trash, 0)
        waitFor { serverTrash().isEmpty() }
        drawer(main, R.id.explorerFragment)
        waitFor { names(main).containsAll(listOf("Old A", "Old C")) }
        assertEquals(listOf("Old A", "Old C"), names(main).filter { it.startsWith("Old") }.sorted())

        // The two folders are trashed again through the service, with an empty success callback;
        // the wait below is on the server's trash instead.
        for (name in listOf("Old A", "Old C")) FolderService.delete(shown(main).first { it.name == name }.id, { }, { throw AssertionError(it) })
        waitFor { serverTrash().containsAll(listOf("Old A", "Old C")) }
        drawer(main, R.id.paperBasketFragment)
        waitFor { names(main).containsAll(listOf("Old A", "Old C")) }
        main.findViewById<View>(R.id.selectAll).performClick()
        // Deleting with everything selected and confirming empties the trash for good, so neither
        // folder comes back in the explorer.
        trashBar(main).performIdentifierAction(R.id.delete_multiselect_trash, 0)
        confirm()
        waitFor { serverTrash().isEmpty() }
        assertTrue(serverTrash().isEmpty())
        drawer(main, R.id.explorerFragment)
        waitFor { names(main).contains("Documents") }
        assertTrue(names(main).none { it.startsWith("Old") })
    }

    @Test
    fun selectAllAfterOneRowRestoresTheWholeTrashAtOnce() {
        val main = AppRunner.logIn()
        trashNewFolders("Both 1", "Both 2")
        drawer(main, R.id.paperBasketFragment)
        waitFor { names(main).containsAll(listOf("Both 1", "Both 2")) }
        // Old row selected first by a tap, then select-all, so the same row is chosen both ways
        // before the restore.
        click(main, "Both 1")
        main.findViewById<View>(R.id.selectAll).performClick()
        trashBar(main).performIdentifierAction(R.id.restore_multiselect_trash, 0)
        // the row picked first is in the selection once, so all of the trash is restored in one call
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == main.getString(R.string.success_restore) })
        assertTrue(waitFor { serverTrash().none { it.startsWith("Both") } })
    }

    @Test
    fun aFailedRestoreStillEndsTheSpinnerAndReloadsTheTrash() {
        val main = AppRunner.logIn()
        // Gone 1 and Gone 2 are selected on screen, then Gone 1 is restored behind the app's back,
        // so the multi-row restore includes an item that has already left the trash.
        trashNewFolders("Gone 1", "Gone 2", "Gone 3")
        drawer(main, R.id.paperBasketFragment)
        waitFor { names(main).containsAll(listOf("Gone 1", "Gone 2", "Gone 3")) }
        click(main, "Gone 1")
        click(main, "Gone 2")
        var elsewhere = false
        TrashService.restoreItemFromTrash(shown(main).first { it.name == "Gone 1" }.id, { elsewhere = true })
        waitFor { elsewhere }

        trashBar(main).performIdentifierAction(R.id.restore_multiselect_trash, 0)
        val spinner = main.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        // The spinner is on straight after the action, before any server reply arrives.
        assertTrue(spinner.isRefreshing)
        // Waits until the spinner is off and the list has been reloaded without Gone 2, showing
        // that the failing item did not stop the rest or leave the spinner running.
        waitFor { !spinner.isRefreshing && names(main).none { it == "Gone 2" } && names(main).isNotEmpty() }
        assertEquals(false, spinner.isRefreshing)
        assertEquals(listOf("Gone 3"), names(main).filter { it.startsWith("Gone") })
    }

    @Test
    fun theSameFolderCannotBecomeAFavouriteTwice() {
        // A folder made for this test, wrapped in an ExplorerItem of type "folder", is added to
        // favourites twice.
        val main = AppRunner.logIn()
        val root = SharedPreferencesService.getRootFolderId()
        var made: org.json.JSONObject? = null
        FolderService.create(root, "Once", { made = it }, { throw AssertionError(it) })
        waitFor { made != null }
        val folder = de.pririrel.driveonweb.main.models.explorer.ExplorerItem(R.drawable.ic_folder_black_24dp, "Once", made!!.getString("id"), "folder", false, "", "", "", "")
        var added = false
        DowServerCommunicationService.addFav(folder) { added = true }
        waitFor { added }
        // The second add must not succeed; its success callback throws if it runs.
        DowServerCommunicationService.addFav(folder) { throw AssertionError("added twice") }
        waitFor { ShadowToast.getTextOfLatestToast() == main.getString(R.string.already_exist) }
        assertEquals(main.getString(R.string.already_exist), ShadowToast.getTextOfLatestToast())
        // The server list holds the folder's name exactly once.
        assertEquals(1, serverFavorites().count { it == "Once" })
    }

    @Test
    fun favouritesListOpenRenameRemove() {
        val main = AppRunner.logIn()
        var added = 0
        // Each add waits for its own callback before the next one starts, so the two requests do
        // not overlap; added reaches 1, then 2.
        for (name in listOf("Documents", "Music")) {
            DowServerCommunicationService.addFav(shown(main).first { it.name == name }) { added++ }
            waitFor { added == listOf("Documents", "Music").indexOf(name) + 1 }
        }
        drawer(main, R.id.favoritesFragment)
        waitFor { names(main).containsAll(listOf("Documents", "Music")) }
        assertTrue(names(main).containsAll(listOf("Documents", "Music")))

        popup(main, "Music", R.id.rename)
        typeInDialog("Songs")
        confirm()
        waitFor { names(main).contains("Songs") }
        assertTrue(names(main).containsAll(listOf("Documents", "Songs")) && "Music" !in names(main))
        // Only the names this test touches are compared, since the server may hold other
        // favourites.
        assertEquals(listOf("Documents", "Songs"), serverFavorites().filter { it in listOf("Documents", "Music", "Songs") }.sorted())

        // The popup's delete item removes the favourite without a dialog and reports
        // success_remove in a toast.
        popup(main, "Songs", R.id.delete)
        waitFor { ShadowToast.getTextOfLatestToast() == main.getString(R.string.success_remove) }
        assertTrue("Songs" !in names(main) && "Documents" in names(main))
        assertEquals(listOf("Documents"), serverFavorites().filter { it in listOf("Documents", "Music", "Songs") })

        // Opening a favourite folder shows that folder's contents, as in the explorer.
        click(main, "Documents")
        waitFor { names(main).contains("notes.txt") }
        assertTrue(names(main).containsAll(listOf("notes.txt", "todo.txt", "Projects")))
    }

    @Test
    fun aRefusedFavouriteRenameIsNotReportedAsSuccess() {
        val main = AppRunner.logIn()
        var added = false
        DowServerCommunicationService.addFav(shown(main).first { it.name == "Music" }) { added = true }
        waitFor { added }
        drawer(main, R.id.favoritesFragment)
        waitFor { names(main).contains("Music") }
        // The toast count taken before the rename lets the check below wait for the reply's toast,
        // whatever its text.
        val toasts = ShadowToast.shownToastCount()
        // the server refuses a favourite without a name
        popup(main, "Music", R.id.rename)
        typeInDialog("")
        confirm()
        assertTrue(waitFor { ShadowToast.shownToastCount() > toasts })
        // Whatever the toast says, it must not be the success message, and the favourite keeps its
        // old name on the server.
        assertTrue(ShadowToast.getTextOfLatestToast() != main.getString(R.string.success_fav))
        assertTrue("Music" in serverFavorites())
    }

    @Test
    fun deletingAFolderWhoseFavouritesCannotBeSavedSaysItFailed() {
        val main = AppRunner.logIn()
        val made = HashMap<String, String>()
        // Both folders are created in the root at once; made holds the ids by name once both
        // callbacks have run.
        for (name in listOf("Linked", "Spare")) FolderService.create(SharedPreferencesService.getRootFolderId(), name, { made[name] = it.getString("id") }, { throw AssertionError(it) })
        waitFor { made.size == 2 }
        var added = false
        DowServerCommunicationService.addFav(de.pririrel.driveonweb.main.models.explorer.ExplorerItem(R.drawable.ic_folder_black_24dp, "Linked", made["Linked"]!!, "folder", false, "", "", "", "")) { added = true }
        waitFor { added }
        // the favourite's folder goes to the trash by another way than its own delete, so the favourites can't be saved
        var trashed = false
        FolderService.delete(made["Linked"]!!, { trashed = true }, { throw AssertionError(it) })
        waitFor { trashed }
        drawer(main, R.id.favoritesFragment)
        drawer(main, R.id.explorerFragment)
        waitFor { "Spare" in names(main) }
        // Deleting Spare means saving the favourites list, which still points at Linked, now in
        // the trash; the app is expected to show a dialog titled failed.
        popup(main, "Spare", R.id.delete)
        confirm()
        assertTrue(waitFor { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title == main.getString(R.string.failed) })
        var cleared = false
        // Setting an empty JSON array leaves the server with no favourites, removing the entry
        // that points at the trashed folder.
        FavoriteService.setFavorites(JSONArray(), { cleared = true }, { throw AssertionError(it) })
        waitFor { cleared }
    }

    /**
     * Reads gallery names from the server; GalerieService is given only a success callback here.
     */
    private fun serverGalleries(): List<String> {
        var got: JSONArray? = null
        GalerieService.getAllGaleries { got = it }
        waitFor { got != null }
        return (0 until got!!.length()).map { got!!.getJSONObject(it).getString("name") }
    }
    private fun newGallery(main: MainActivity, name: String) {
        // The options menu's add item opens the dialog for a new gallery name.
        shadowOf(main).optionsMenu.performIdentifierAction(R.id.menu_add, 0)
        typeInDialog(name)
        confirm()
    }
    /** A gallery made through the app's service, holding copies of the seeded photos; returns its id and folder id. */
    private fun galleryWithPhotos(name: String): Pair<String, String> {
        var gallery: org.json.JSONObject? = null
        // The created gallery carries both its own id and a folderId, the server folder that holds
        // its pictures.
        FolderService.createGallery(name, { gallery = it }, { throw AssertionError(it) })
        waitFor { gallery != null }
        val folderId = gallery!!.getString("folderId")
        // Copies every file in the root's Photos folder into that folder; copied counts finished
        // copies so the wait ends once all of them are done.
        val files = serverItems(serverItems(SharedPreferencesService.getRootFolderId()).getValue("Photos"))
        var copied = 0
        for (id in files.values) FileService.copy(id, org.json.JSONObject().put("id", folderId), { copied++ }, { throw AssertionError(it) })
        waitFor { copied == files.size }
        return gallery!!.getString("id") to folderId
    }
    /** Names and ids of the items the server holds in folder [id], read over the app's own service. */
    private fun serverItems(id: String): Map<String, String> {
        var got: JSONArray? = null
        // The failure callback does nothing, so on failure got stays null and the got!! below
        // throws. associate keeps the last id when two items share a name.
        ExplorerService.getExplorerItems(id, { got = it }, { })
        waitFor { got != null }
        return (0 until got!!.length()).map { got!!.getJSONObject(it) }.associate { it.getString("name") to it.getString("id") }
    }

    @Test
    fun galleriesListCreateRenameDelete() {
        val main = AppRunner.logIn()
        drawer(main, R.id.galerieFragment)
        waitFor { "Holiday" in names(main) }
        assertTrue("Holiday" in names(main))

        // An empty name is refused at once with the empty_folder_msg toast, checked without
        // waiting.
        newGallery(main, "")
        assertEquals(main.getString(R.string.empty_folder_msg), ShadowToast.getTextOfLatestToast())
        newGallery(main, "Trip")
        newGallery(main, "Party")
        waitFor { names(main).containsAll(listOf("Trip", "Party")) }
        assertTrue(names(main).containsAll(listOf("Holiday", "Trip", "Party")))

        popup(main, "Trip", R.id.rename)
        typeInDialog("Journey")
        confirm()
        waitFor { "Journey" in names(main) }
        assertTrue("Journey" in names(main) && "Trip" !in names(main))

        // On a gallery row, the popup item with id add, once confirmed, removes the gallery from
        // the list and from the server.
        popup(main, "Party", R.id.add)
        confirm()
        waitFor { "Party" !in names(main) }
        assertTrue("Party" !in names(main))
        assertTrue(serverGalleries().let { "Journey" in it && "Party" !in it && "Trip" !in it && "Holiday" in it })
    }

    @Test
    fun galleryPicturesListSelectAndDelete() {
        val main = AppRunner.logIn()
        // The gallery holds copies of the seeded photos, which the name check below expects to be
        // exactly forest.png and sunset.jpg.
        val (galleryId, _) = galleryWithPhotos("Pics")
        drawer(main, R.id.galerieFragment)
        waitFor { "Pics" in names(main) }
        click(main, "Pics")
        waitFor { names(main).size == 2 }
        assertEquals(listOf("forest.png", "sunset.jpg"), names(main).sorted())
        // the thumbnail Glide fetched from the server, faded in over the placeholder
        fun thumbnail() = (row(main, "sunset.jpg").findViewById<android.widget.ImageView>(R.id.galleryImage).drawable as? android.graphics.drawable.TransitionDrawable)?.getDrawable(1)
        assertTrue(waitFor { thumbnail() is android.graphics.drawable.BitmapDrawable })

        // A long press starts selecting, and the following tap adds a second picture, which brings
        // up the picture bar with two selected.
        tap(main, "sunset.jpg").performLongClick()
        click(main, "forest.png")
        val bar = main.findViewById<BottomNavigationView>(R.id.bottom_navigation_view_image)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(2, (recycler(main).adapter as BaseRecyclerAdapterGallery).selectedItems.size)
        bar.menu.performIdentifierAction(R.id.download_multiselect, 0)
        // Downloading asks for a target folder first; once the picker is answered, both files must
        // land in the cache's Download folder, with an explicit wait limit of 30000.
        pickDownloadFolder(main)
        waitFor(30000) { downloaded("sunset.jpg") != null && downloaded("forest.png") != null }

        assertTrue(downloaded("sunset.jpg") != null && downloaded("forest.png") != null)
        // Deleting the selection needs no confirmation: the list empties, the bar hides and the
        // gallery on the server has no entries left.
        bar.menu.performIdentifierAction(R.id.delete_multiselect, 0)
        waitFor { main.findViewById<View>(R.id.empty_explorer).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.empty_explorer).visibility)
        assertEquals(View.GONE, bar.visibility)
        var left: JSONArray? = null
        GalerieService.getGalerie(galleryId) { left = it }
        waitFor { left != null }
        assertEquals(0, left!!.length())
    }

    @Test
    fun imageViewerOpensPagesRotatesAndDownloads() {
        val main = AppRunner.logIn()
        galleryWithPhotos("Viewer")
        drawer(main, R.id.galerieFragment)
        waitFor { "Viewer" in names(main) }
        click(main, "Viewer")
        waitFor { names(main).size == 2 }
        // The first listed picture is opened, so the pager should start at page 0 with the same
        // item that main.images holds at that index.
        val first = names(main)[0]
        click(main, first)
        waitFor { current<Fragment>(main) is ImageViewPagerFragment }
        val pager = main.findViewById<ViewPager2>(R.id.viewPager)
        waitFor { pager.adapter?.itemCount == 2 && pager.currentItem == 0 }
        assertEquals(first, main.images[pager.currentItem].name)
        // After moving to page 1 the pager is laid out again, so its internal RecyclerView, child
        // 0, has a view holder for that page.
        pager.currentItem = 1
        pager.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        pager.layout(0, 0, 1000, 2000)
        val second = main.images[1]
        val page = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(1)!!.itemView
        // The item's lastOpened changing after the rotate tap is the signal that the rotation
        // round trip has finished.
        val before = second.lastOpened
        page.findViewById<View>(R.id.rotate).performClick()
        waitFor { second.lastOpened != before }
        assertTrue(second.lastOpened != before)
        var file: java.io.File? = null
        val dir = RuntimeEnvironment.getApplication().cacheDir
        // The rotated file is fetched straight from the server into the cache through
        // DownloadService, by the item's fileId, to look at its pixels.
        de.pririrel.driveonweb.services.dow.operation_services.crudOperation.download.DownloadService.downloadToCache(dir.path, "rotated", "https://storage.example/rest/files/${(second as de.pririrel.driveonweb.main.models.imagePreview.ImageGalleryDetailItem).fileId}/download", { file = java.io.File(dir, "rotated") }, { throw AssertionError("download") })
        waitFor { file != null }
        val img = javax.imageio.ImageIO.read(file)
        // The check expects the rotated picture to be taller than it is wide; the message gives
        // its width and height.
        assertTrue("${img.width}x${img.height}", img.height > img.width)

        // The page's own download button goes through the same folder picker, and the saved file
        // must have the rotated height.
        page.findViewById<View>(R.id.download).performClick()
        pickDownloadFolder(main)
        waitFor(30000) { downloaded(second.name) != null }
        assertEquals(img.height, javax.imageio.ImageIO.read(downloaded(second.name)).height)
    }
}
