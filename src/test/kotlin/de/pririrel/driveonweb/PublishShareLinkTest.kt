/*
 * Drives the app's share, publish and public-link screens under Robolectric against a stub server
 * and checks each outcome twice: on screen, and by asking the server through the app's own service
 * objects. Those services answer through callbacks, so each read stores the callback value in a
 * local variable and polls `AppRunner.waitFor` until it is set. Most tests log in first, set up
 * server state with helpers such as `publish`, `share` or `newFolder`, and then drive the UI
 * through `row`, `popupOf`, `choose` and `sharedText`. Activities started by the app are taken
 * from Robolectric's started-activity queues and started by hand, and their results are delivered
 * back with `receiveResult`. `AppRunner.settle` runs after each test.
 */
package de.pririrel.driveonweb

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import de.pririrel.driveonweb.main.views.activities.MainActivity
import de.pririrel.driveonweb.main.views.activities.ShareExtensionActivity
import de.pririrel.driveonweb.main.views.activities.SharedLinkViewActivity
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.shareOrPublishFragment.PublishFragment
import de.pririrel.driveonweb.services.database.SharedPreferencesService
import de.pririrel.driveonweb.services.dow.operation_services.crudOperation.FileService
import de.pririrel.driveonweb.services.dow.operation_services.crudOperation.FolderService
import de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService.ExplorerService
import de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService.GalerieService
import de.pririrel.driveonweb.services.dow.operation_services.roleService.PublishService
import de.pririrel.driveonweb.services.dow.operation_services.roleService.ShareService
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PublishShareLinkTest {
    /**
     * Runs after every test, so whatever `AppRunner.settle` handles is dealt with before the next
     * test starts.
     */
    @After
    fun settle() = AppRunner.settle()

    /** The rows of [recycler] once one shows the text [name], laid out as on a screen. */
    private fun rows(recycler: () -> RecyclerView?, name: String): List<View> {
        var found: List<View> = emptyList()
        AppRunner.waitFor {
            // A list that has not been inflated yet counts as not ready, and the lambda is retried
            // instead of failing.
            val r = recycler() ?: return@waitFor false
            // Without a measure and layout pass Robolectric binds no view holders, so the list is
            // laid out at an exact 1000×3000 px, which is large enough for the short lists used
            // here.
            r.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
            r.layout(0, 0, 1000, 3000)
            // Positions whose holder is not bound (rows below the 3000 px area) give null and are
            // dropped, so the result can be shorter than `itemCount`.
            found = (0 until (r.adapter?.itemCount ?: 0)).mapNotNull { r.findViewHolderForAdapterPosition(it)?.itemView }
            // The wait ends once any row's dump contains `name` as a substring, and `found` keeps
            // the rows from that last pass.
            found.any { name in AppRunner.dump(it) }
        }
        return found
    }

    /**
     * The match is a substring test on the row dump, so "Music" also matches a row such as "Music
     * to friend@…"; callers pass distinctive text like ": Photos\n" when they need one exact row.
     */
    private fun row(recycler: () -> RecyclerView?, name: String) = rows(recycler, name).first { name in AppRunner.dump(it) }

    /** Taps a row where its layout takes the tap. */
    private fun tap(row: View) = (row.findViewById(R.id.view_holder_exp) ?: row).performClick()

    /** Opens the popup menu of the row named [name] and returns it once [enabledId] is enabled (the server's options arrived). */
    private fun popupOf(recycler: () -> RecyclerView?, name: String, enabledId: Int): android.widget.PopupMenu {
        row(recycler, name).findViewById<View>(R.id.button_popup).performClick()
        // Robolectric records the last popup shown; the click above must run first, or an older
        // popup would be returned.
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Items stay disabled until the server's options load, so choosing earlier would tap a
        // disabled entry.
        assertTrue(AppRunner.waitFor { popup.menu.findItem(enabledId).isEnabled })
        return popup
    }

    private fun choose(popup: android.widget.PopupMenu, id: Int) {
        // The item listener may be attached after the popup is shown, so the code waits for it
        // before calling it directly, without going through a rendered menu.
        AppRunner.waitFor { shadowOf(popup).onMenuItemClickListener != null }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(id))
    }

    /** The share chooser the app starts from [activity], with the text it shares. */
    private fun sharedText(activity: Activity): String? {
        var chooser: Intent? = null
        // Each `nextStartedActivity` call removes one intent from the queue, and
        // `generateSequence` stops at the first null. Intents started before the chooser are
        // discarded, and a later call cannot see them again.
        AppRunner.waitFor { generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }?.also { chooser = it } != null }
        // The chooser wraps the real SEND intent in `EXTRA_INTENT`, and the shared text is read
        // from that inner intent.
        return chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
    }

    private fun publishedNames() = publishedFolders().let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("name") } }

    private fun publishedFolders(): JSONArray {
        var result: JSONArray? = null
        // The error callback throws, so a failed request stops the test with the server's error
        // body and does not leave it waiting.
        PublishService.getAllPublishFolder({ result = it }, { throw AssertionError(it?.errorBody) })
        AppRunner.waitFor { result != null }
        return result!!
    }

    private fun namesIn(folderId: String): List<String> {
        var result: JSONArray? = null
        // The failure callback is empty, so a failed listing leaves `result` null until `waitFor`
        // stops polling.
        ExplorerService.getExplorerItems(folderId, { result = it }, {})
        AppRunner.waitFor { result != null }
        return (0 until result!!.length()).map { result!!.getJSONObject(it).getString("name") }
    }

    /** Another app sends [send] (with its files) to the app; the user logs in; returns the main screen and the folder chooser it opens. */
    private fun shareFromOtherApp(send: Intent): Pair<MainActivity, Intent> {
        // The stub server must be running before the login activity sends its sign-in request.
        stubserver.StubServer.ensureStarted()
        // Copies the launcher intent and adds the incoming share's action, type and extras, so the
        // login screen starts the way it would when another app shares into it.
        val login = AppRunner.start<Activity>(Intent(AppRunner.launcherIntent()).setAction(send.action).setType(send.type).putExtras(send))
        login.findViewById<EditText>(R.id.username).setText("demo")
        login.findViewById<EditText>(R.id.password).setText("Demo12345!")
        login.findViewById<Button>(R.id.email_sign_in_button).performClick()
        // The activity started by the login screen is started here as `MainActivity`, which
        // carries the share on.
        val main = AppRunner.start<MainActivity>(AppRunner.nextActivity(login)!!)
        var chooserIntent: Intent? = null
        // Waits until the main screen starts an activity for result with request code 1101 and
        // keeps that intent, which the tests then start as the folder chooser. Queued intents
        // before it are consumed.
        AppRunner.waitFor { generateSequence { shadowOf(main).nextStartedActivityForResult }.firstOrNull { it.requestCode == 1101 }?.also { chooserIntent = it.intent } != null }
        return main to chooserIntent!!
    }

    @Test
    fun filesSharedFromAnotherAppArriveInTheChosenFolder() {
        val uris = listOf("shared-a.txt", "shared-b.txt").map { otherAppFile(it) }
        // `ACTION_SEND_MULTIPLE` carries its content URIs as a list in `EXTRA_STREAM`, unlike the
        // single-file tests, which use `ACTION_SEND`.
        val (main, chooserIntent) = shareFromOtherApp(Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList<Parcelable>(uris)))
        val chooser = AppRunner.start<ShareExtensionActivity>(chooserIntent)
        // Clicking "Documents" opens that folder in the chooser, and the next wait confirms this
        // by the appearance of its "Projects" subfolder.
        row({ chooser.findViewById(R.id.explorerRecyclerView) }, "Documents").performClick()
        AppRunner.waitFor { AppRunner.dump(chooser.findViewById(R.id.explorerRecyclerView)).contains("Projects") }
        // Choosing this bottom-bar item makes the chooser finish with `RESULT_OK` and put the open
        // folder's id in the result under "folderID".
        chooser.findViewById<BottomNavigationView>(R.id.bottom_navigation_shareextension).selectedItemId = R.id.chooseFolder
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).resultCode)
        val folderId = shadowOf(chooser).resultIntent.getStringExtra("folderID")!!
        // The two activities were started separately, so the chooser's result is handed to the
        // main screen by hand for the same request intent.
        shadowOf(main).receiveResult(chooserIntent, Activity.RESULT_OK, shadowOf(chooser).resultIntent)
        // The upload runs in the background, so the wait is raised to 20000 ms and polls the
        // server listing of the chosen folder.
        assertTrue(AppRunner.waitFor(20000) { namesIn(folderId).containsAll(listOf("shared-a.txt", "shared-b.txt")) })
    }

    @Test
    fun oneFileSharedFromAnotherAppArrivesInAFolderCreatedInTheChooser() {
        val (main, chooserIntent) = shareFromOtherApp(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, otherAppFile("single.txt")))
        val chooser = AppRunner.start<ShareExtensionActivity>(chooserIntent)
        // Navigation replaces the shown fragment, so the list is looked up again on every call
        // through the nav host's primary fragment and never cached.
        val folders = { chooser.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment?.view?.findViewById<RecyclerView>(R.id.explorerRecyclerView) }
        // Called only to wait until the root listing has loaded before the bottom bar is used.
        row(folders, "Documents")
        val bar = chooser.findViewById<BottomNavigationView>(R.id.bottom_navigation_shareextension)
        bar.selectedItemId = R.id.createFolder
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText("Inbox")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        tap(row(folders, "Inbox"))
        // The new "Inbox" folder is empty, so an item count of zero shows that navigation into it
        // has finished.
        AppRunner.waitFor { folders()?.adapter?.itemCount == 0 }
        // a folder made in the empty folder takes the place of the empty hint
        bar.selectedItemId = R.id.createFolder
        val inner = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(inner).view as EditText).setText("Receipts")
        inner.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        row(folders, "Receipts")
        // Checks that the empty-folder hint was hidden when the first folder was added to the
        // empty list.
        assertTrue(chooser.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!
            .requireView().findViewById<View>(R.id.emptyShareExtensionsFolder).visibility != View.VISIBLE)
        bar.selectedItemId = R.id.chooseFolder
        shadowOf(main).receiveResult(chooserIntent, Activity.RESULT_OK, shadowOf(chooser).resultIntent)
        // `rootItemId` looks "Inbox" up among the root's items, which works because the folder was
        // created directly under the root.
        assertTrue(AppRunner.waitFor(20000) { "single.txt" in namesIn(rootItemId("Inbox")) })
        // the app refreshes its list once the upload is done
        assertTrue(AppRunner.waitFor { row({ main.findViewById(R.id.explorerRecyclerView) }, "Inbox").isShown })
    }

    @Test
    fun aFolderDeletedElsewhereIsNotShownEmptyInTheChooser() {
        val (_, chooserIntent) = shareFromOtherApp(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, otherAppFile("late.txt")))
        // The folder is created before the chooser starts, so the chooser's first listing already
        // contains it.
        newFolder("Short-lived")
        val chooser = AppRunner.start<ShareExtensionActivity>(chooserIntent)
        val folders = { chooser.findViewById<RecyclerView>(R.id.explorerRecyclerView) }
        val shown = row(folders, "Short-lived")
        // the folder is deleted on another device before the user taps it
        var deleted = false
        // Deleting through the service changes the server only, while the chooser still shows the
        // row taken above.
        FolderService.delete(rootItemId("Short-lived"), { deleted = true }, { throw AssertionError(it) })
        AppRunner.waitFor { deleted }
        tap(shown)
        // Tapping the stale row must produce the `content_favorite_failed` toast instead of
        // opening an empty folder.
        assertTrue(AppRunner.waitFor { ShadowToast.showedToast(chooser.getString(R.string.content_favorite_failed)) })
    }

    @Test
    fun cancellingTheFolderChooserUploadsNothing() {
        val (main, chooserIntent) = shareFromOtherApp(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, otherAppFile("never.txt")))
        // A cancelled chooser result carries no data intent, so null is passed.
        shadowOf(main).receiveResult(chooserIntent, Activity.RESULT_CANCELED, null)
        assertEquals(main.getString(R.string.canceled), ShadowToast.getTextOfLatestToast())
        assertTrue(main.isFinishing)
        // The server is read once without waiting, since nothing is expected to arrive.
        assertTrue("never.txt" !in namesIn(SharedPreferencesService.getRootFolderId()))
    }

    @Test
    fun publishAFolderSharesItsLinkAndTheServerListsIt() {
        val main = AppRunner.logIn()
        choose(popupOf({ main.findViewById(R.id.explorerRecyclerView) }, "Documents", R.id.publish), R.id.publish)
        // The link field is filled in only after the server answers, so the test waits for a link
        // with the expected public-link prefix.
        assertTrue(AppRunner.waitFor { main.findViewById<EditText>(R.id.link)?.text?.startsWith("https://storage.driveonweb.de/link/") == true })
        val link = main.findViewById<EditText>(R.id.link).text.toString()
        main.findViewById<Button>(R.id.publish).performClick()
        assertEquals(link, sharedText(main))
        // The list of published names is used as the assertion message, so a failure shows what
        // the server did list.
        assertTrue(publishedNames().toString(), "Documents" in publishedNames())
    }

    @Test
    fun shareAFolderByEmailRefusesABadAddressThenInvites() {
        val main = AppRunner.logIn()
        choose(popupOf({ main.findViewById(R.id.explorerRecyclerView) }, "Music", R.id.share), R.id.share)
        assertTrue(AppRunner.waitFor { main.findViewById<View>(R.id.emailAuto) != null })
        val email = main.findViewById<EditText>(R.id.emailAuto)
        email.setText("friend@")
        main.findViewById<Button>(R.id.share).performClick()
        // An invalid address is named in the field error through the
        // `error_invalid_email_multiple` format, and no request is sent.
        assertEquals(main.getString(R.string.error_invalid_email_multiple, "friend@"), email.error?.toString())
        // Several addresses go in one comma-separated field.
        email.setText("friend@example.com, other@example.com")
        // With this switch on, every invite is expected to allow read-write but not delete, as the
        // assertion below checks.
        main.findViewById<CompoundButton>(R.id.setPermission).isChecked = true
        main.findViewById<Button>(R.id.share).performClick()
        assertTrue(AppRunner.waitFor { ShadowToast.getTextOfLatestToast() == main.getString(R.string.shared_send, "Music") })
        var shares: JSONArray? = null
        ShareService.getShareFoldersForFolder(rootItemId("Music"), { shares = it }, { throw AssertionError(it) })
        AppRunner.waitFor { shares != null }
        val invited = (0 until shares!!.length()).map { shares!!.getJSONObject(it) }
        assertEquals(setOf("friend@example.com", "other@example.com"), invited.map { it.getJSONObject("user").getString("email") }.toSet())
        assertTrue(invited.all { it.getJSONObject("share").let { s -> s.getBoolean("grantRW") && !s.getBoolean("grantDEL") } })
        // A second login as the invited user checks from the receiving side that the share is
        // shown under "Meine Einladungen".
        val friend = AppRunner.logIn("friend", "Friend12345!")
        val shown = { friend.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment?.view?.findViewById<RecyclerView>(R.id.explorerRecyclerView) }
        tap(row(shown, "Meine Einladungen"))
        row(shown, "Music")
    }

    @Test
    fun shareAGalleryByEmail() {
        val main = AppRunner.logIn()
        // The gallery screen reuses the `explorerRecyclerView` id, so the same popup helper works
        // there.
        Navigation.findNavController(main, R.id.nav_host_fragment).navigate(R.id.galerieFragment)
        choose(popupOf({ main.findViewById(R.id.explorerRecyclerView) }, "Holiday", R.id.share), R.id.share)
        assertTrue(AppRunner.waitFor { main.findViewById<View>(R.id.emailAuto) != null })
        main.findViewById<EditText>(R.id.emailAuto).setText("friend@example.com")
        main.findViewById<Button>(R.id.share).performClick()
        assertTrue(AppRunner.waitFor { ShadowToast.getTextOfLatestToast() == main.getString(R.string.shared_send, "Holiday") })
        var shares: JSONArray? = null
        ShareService.getAllShareGallery({ shares = it }, { throw AssertionError(it) })
        AppRunner.waitFor { shares != null }
        // `single()` fails unless the server lists exactly one gallery share.
        val share = (0 until shares!!.length()).map { shares!!.getJSONObject(it) }.single()
        assertEquals("Holiday", share.getJSONObject("gallery").getString("name"))
        assertEquals("friend@example.com", share.getJSONObject("user").getString("email"))
    }

    @Test
    fun publishAFileWithAPasswordRefusesAShortOne() {
        val main = AppRunner.logIn()
        choose(popupOf({ main.findViewById(R.id.explorerRecyclerView) }, "Welcome.txt", R.id.publish), R.id.publish)
        assertTrue(AppRunner.waitFor { main.findViewById<EditText>(R.id.link)?.text?.isNotEmpty() == true })
        main.findViewById<CompoundButton>(R.id.setPassword).isChecked = true
        main.findViewById<EditText>(R.id.passwordEdit).setText("short")
        main.findViewById<Button>(R.id.publish).performClick()
        // A short password must be rejected on the `passwordLayout` error, and the next check
        // confirms that no share chooser was started.
        assertEquals(main.getString(R.string.passwordFailure), main.findViewById<TextInputLayout>(R.id.passwordLayout).error)
        assertTrue(generateSequence { shadowOf(main).nextStartedActivity }.none { it.action == Intent.ACTION_CHOOSER })
        main.findViewById<EditText>(R.id.passwordEdit).setText("LongEnough1")
        main.findViewById<Button>(R.id.publish).performClick()
        // Once the password is accepted the link is shared, and the server's publish settings must
        // return the same URL with the password on and the link active.
        val link = sharedText(main)!!
        var settings: JSONObject? = null
        FileService.getPublish(rootItemId("Welcome.txt"), { settings = it }, { throw AssertionError(it) })
        AppRunner.waitFor { settings != null }
        assertEquals(link, settings!!.getString("url"))
        assertTrue(settings!!.getBoolean("passwordEnabled") && settings!!.getBoolean("active"))
    }

    @Test
    fun publishingWhereTheServerRequiresAPasswordAsksForOne() {
        val main = AppRunner.logIn()
        // The property is set before the publish popup opens, so the stub server already sees it
        // when it answers. The `finally` clears it, so later tests run without it.
        System.setProperty("stubserver.publishBitmask", "1")
        try {
            choose(popupOf({ main.findViewById(R.id.explorerRecyclerView) }, "Music", R.id.publish), R.id.publish)
            assertTrue(AppRunner.waitFor { main.findViewById<EditText>(R.id.link)?.text?.isNotEmpty() == true })
            // The publish form is taken as the first child fragment of the nav host, so that its
            // `passwordRequired` flag can be read directly.
            val fragment = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments[0] as PublishFragment
            assertTrue(AppRunner.waitFor { fragment.passwordRequired })
            // With no password entered, publishing must stop with the `error_required_password`
            // toast and must not start a chooser.
            main.findViewById<Button>(R.id.publish).performClick()
            assertEquals(main.getString(R.string.error_required_password), ShadowToast.getTextOfLatestToast())
            assertTrue(generateSequence { shadowOf(main).nextStartedActivity }.none { it.action == Intent.ACTION_CHOOSER })
        } finally {
            System.clearProperty("stubserver.publishBitmask")
        }
    }

    @Test
    fun changeAPublishedLinkFromAllPublishedAddsAPassword() {
        val main = AppRunner.logIn()
        // The link is created through the service first, so the "all published" list already
        // contains "Music" when it opens.
        val link = publish("Music")
        Navigation.findNavController(main, R.id.nav_host_fragment).navigate(R.id.allPublishFragment)
        choose(popupOf({ main.findViewById(R.id.publishItemsRecyclerView) }, "Music", R.id.edit_publish), R.id.edit_publish)
        // Editing must open the form with the existing link, not a new one.
        assertTrue(AppRunner.waitFor { main.findViewById<EditText>(R.id.link)?.text?.toString() == link })
        main.findViewById<CompoundButton>(R.id.setPassword).isChecked = true
        main.findViewById<EditText>(R.id.passwordEdit).setText("Changed123")
        main.findViewById<Button>(R.id.publish).performClick()
        assertEquals(link, sharedText(main))
        var settings: JSONObject? = null
        FolderService.getPublish(rootItemId("Music"), { settings = it }, { throw AssertionError(it) })
        AppRunner.waitFor { settings != null }
        // The password is read back from the folder's publish settings on the server.
        assertEquals("Changed123", settings!!.optString("password"))
    }

    @Test
    fun publishAGalleryFromTheGalleryScreen() {
        val main = AppRunner.logIn()
        Navigation.findNavController(main, R.id.nav_host_fragment).navigate(R.id.galerieFragment)
        choose(popupOf({ main.findViewById(R.id.explorerRecyclerView) }, "Holiday", R.id.publish), R.id.publish)
        assertTrue(AppRunner.waitFor { main.findViewById<EditText>(R.id.link)?.text?.isNotEmpty() == true })
        val link = main.findViewById<EditText>(R.id.link).text.toString()
        main.findViewById<Button>(R.id.publish).performClick()
        assertEquals(link, sharedText(main))
        var galleries: JSONArray? = null
        PublishService.getAllPublishGallery({ galleries = it }, { throw AssertionError(it?.errorBody) })
        AppRunner.waitFor { galleries != null }
        // Only the first published gallery is checked, which assumes that "Holiday" is the only
        // one or the first one listed.
        assertEquals("Holiday", galleries!!.getJSONObject(0).getString("name"))
    }

    @Test
    fun allPublishedListsTheLinksSharesOneAndDeletesIt() {
        val main = AppRunner.logIn()
        // Only "Music" is published here, so "Photos" must already be in the server's published
        // list for the final assertion to hold.
        publish("Music")
        Navigation.findNavController(main, R.id.nav_host_fragment).navigate(R.id.allPublishFragment)
        val list = { main.findViewById<RecyclerView>(R.id.publishItemsRecyclerView) }
        choose(popupOf(list, "Music", R.id.copy_publish_link), R.id.copy_publish_link)
        // Copying the link goes through the share chooser, and its text must equal the link the
        // server reports for "Music".
        assertEquals(linkOf("Music"), sharedText(main))
        choose(popupOf(list, "Music", R.id.delete_publishlink), R.id.delete_publishlink)
        // The row must leave the list, and the server must stop listing "Music" while "Photos"
        // stays.
        assertTrue(AppRunner.waitFor { "Music" !in AppRunner.dump(list()!!).toString() })
        assertTrue("Photos" in publishedNames() && "Music" !in publishedNames())
    }

    /** Publishes the root folder [name] over the app's folder service with [settings] and returns its link. */
    private fun publish(name: String, settings: JSONObject = JSONObject()): String {
        var done = false
        // `rootItemId` limits this helper to items directly under the root folder.
        FolderService.publish(rootItemId(name), settings, { done = true }, { throw AssertionError(it) })
        AppRunner.waitFor { done }
        // The link is read back through `linkOf`, so it comes from the server and not from the
        // app's screens.
        return linkOf(name)
    }

    /** Publishes the root file [name] over the app's file service and returns its link. */
    private fun publishFile(name: String): String {
        var link: String? = null
        FileService.publish(rootItemId(name), JSONObject(), {
            // The publish settings are requested from inside the success callback, so they are
            // read only after publishing has finished.
            FileService.getPublish(rootItemId(name), { link = it.getString("url") }, { throw AssertionError(it) })
        }, { throw AssertionError(it) })
        AppRunner.waitFor { link != null }
        return link!!
    }

    /** The folder the user picks in the system's folder picker, and its files' dir. */
    private fun pickedFolder(): Pair<Uri, File> {
        val info = android.content.pm.ProviderInfo().apply {
            // The provider is registered under the "downloads" authority and guarded by
            // `MANAGE_DOCUMENTS`, matching the tree URI built below.
            authority = "downloads"; exported = true; grantUriPermissions = true
            readPermission = android.Manifest.permission.MANAGE_DOCUMENTS; writePermission = android.Manifest.permission.MANAGE_DOCUMENTS
        }
        Robolectric.buildContentProvider(PickedFolder::class.java).create(info)
        // The returned directory is the cache dir's "Download" folder, where the tests then look
        // for saved files.
        return android.provider.DocumentsContract.buildTreeDocumentUri("downloads", "root") to File(RuntimeEnvironment.getApplication().cacheDir, "Download")
    }

    /** Answers the folder picker [activity] opened with the picked folder; returns that folder's files' dir. */
    private fun pickDownloadFolder(activity: Activity): File {
        // Takes the next activity started for result, which must be the folder picker, so it is
        // called right after the download action.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        val (tree, dir) = pickedFolder()
        // The picked tree URI goes back as the result data, the way the system picker returns a
        // chosen folder.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(tree))
        return dir
    }

    private fun rootItemId(name: String): String {
        var id: String? = null
        // Lists the root folder and takes the id of the first item whose name matches exactly,
        // unlike the substring match used for rows.
        ExplorerService.getExplorerItems(SharedPreferencesService.getRootFolderId(), { a ->
            id = (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("name") == name }.getString("id") }, {})
        AppRunner.waitFor { id != null }
        return id!!
    }

    /** Another app's file [name] as a content URI. */
    private fun otherAppFile(name: String): Uri {
        // The provider is registered again on every call, under the "other.app.files" authority
        // used in the returned URI.
        Robolectric.setupContentProvider(PickedFiles::class.java, "other.app.files")
        // Each shared file's body includes its own name, so the files differ in content.
        File(RuntimeEnvironment.getApplication().cacheDir, name).writeText("from another app: $name")
        return Uri.parse("content://other.app.files/$name")
    }

    /** The public link of the published folder [name], as the app's publish services tell it. */
    private fun linkOf(name: String): String {
        // The folder must already be in the server's published list, since `first` finds it there
        // by name.
        val folder = publishedFolders().let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.first { it.getString("name") == name }
        var url: String? = null
        FolderService.getPublish(folder.getString("id"), { url = it.getString("url") }, { throw AssertionError(it) })
        AppRunner.waitFor { url != null }
        return url!!
    }

    /** Opens [link] the way Android does when the user taps it: a VIEW intent resolved through the manifest. */
    private fun openLink(link: String): SharedLinkViewActivity {
        val app = RuntimeEnvironment.getApplication()
        // `setPackage` limits resolution to this app, so only its own intent filters for the link
        // are considered.
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.packageName)
        // `single()` requires exactly one activity in the manifest to accept the browsable VIEW
        // intent.
        val info = app.packageManager.queryIntentActivities(view, 0).single().activityInfo
        // The resolved class is set explicitly, because the activity is started by hand and not
        // through the system.
        return AppRunner.start(view.setClassName(info.packageName, info.name))
    }

    @Test
    fun aPublicFolderLinkShowsTheFolderContent() {
        AppRunner.logIn()
        val activity = openLink(linkOf("Photos"))
        // Waiting for "sunset.jpg" ensures the listing has loaded before "forest.png" is clicked.
        val rows = rows({ activity.findViewById(R.id.recyclerview) }, "sunset.jpg")
        rows.first { "forest.png" in AppRunner.dump(it) }.performClick()
        // The preview pager must hold both pictures of the folder and open on the one that was
        // tapped.
        assertTrue(AppRunner.waitFor { activity.findViewById<ViewPager2>(R.id.viewPager)?.let { it.adapter?.itemCount == 2 && activity.getImages()[it.currentItem].name == "forest.png" } == true })
    }

    @Test
    fun aPasswordLinkRefusesAWrongPasswordAndOpensWithTheRightOne() {
        AppRunner.logIn()
        // A published folder with a password must show the password panel before any content.
        val activity = openLink(publish("Documents", JSONObject().put("passwordEnabled", true).put("password", "Secret123")))
        assertTrue(AppRunner.waitFor { activity.findViewById<View>(R.id.passwordView).visibility == View.VISIBLE })
        activity.findViewById<EditText>(R.id.password).setText("Wrong1234")
        activity.findViewById<Button>(R.id.submit).performClick()
        val layout = activity.findViewById<TextInputLayout>(R.id.passwordLayout)
        // A wrong password must set the `error_incorrect_credentials` error and keep the password
        // panel open.
        assertTrue(AppRunner.waitFor { layout.error == activity.getString(R.string.error_incorrect_credentials) && activity.findViewById<View>(R.id.passwordView).visibility == View.VISIBLE })
        activity.findViewById<EditText>(R.id.password).setText("Secret123")
        activity.findViewById<Button>(R.id.submit).performClick()
        // With the right password the folder's "notes.txt" row appears, and `row` waits for it.
        assertTrue(AppRunner.dump(row({ activity.findViewById(R.id.recyclerview) }, "notes.txt")).isNotEmpty())
    }

    @Test
    fun anExpiredLinkShowsTheFailurePanel() {
        AppRunner.logIn()
        // The expiry is sent as a string of epoch milliseconds for the start of yesterday in the
        // device's time zone, so the link is already expired when it is opened.
        val activity = openLink(publish("Music", JSONObject().put("expirationDate", (java.time.LocalDate.now().minusDays(1).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()).toString())))
        assertTrue(AppRunner.waitFor { activity.findViewById<View>(R.id.failureView).visibility == View.VISIBLE })
        assertEquals(activity.getString(R.string.link_expired_hint), activity.findViewById<TextView>(R.id.failureMessage).text.toString())
    }

    @Test
    fun aGalleryLinkShowsThePicturesAndPreviewsOne() {
        AppRunner.logIn()
        var gallery: JSONObject? = null
        // Galleries are published and read by their `folderId`, not by a root item id.
        GalerieService.getAllGaleries { a -> gallery = (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("name") == "Holiday" } }
        AppRunner.waitFor { gallery != null }
        var done = false
        GalerieService.publish(gallery!!.getString("folderId"), JSONObject(), { done = true }, { throw AssertionError(it) })
        AppRunner.waitFor { done }
        var link: String? = null
        GalerieService.getPublish(gallery!!.getString("folderId"), { link = it.getString("url") }, { throw AssertionError(it) })
        AppRunner.waitFor { link != null }
        val activity = openLink(link!!)
        val list = { activity.findViewById<RecyclerView>(R.id.recyclerview) }
        // All three pictures fit in the 3000 px layout area, so the count equals the number of
        // bound rows.
        assertEquals(3, rows(list, "lake.png").size)
        val pager = { activity.findViewById<ViewPager2>(R.id.viewPager) }
        // each tapped picture opens in the preview, whose pager holds them all
        row(list, "mountain.jpg").performClick()
        // Each tap opens the preview on the tapped picture, and the pager holds every picture in
        // the gallery.
        assertTrue(AppRunner.waitFor { pager()?.let { it.adapter?.itemCount == 3 && activity.getImages()[it.currentItem].name == "mountain.jpg" } == true })
        activity.onBackPressedDispatcher.onBackPressed()
        row(list, "lake.png").performClick()
        assertTrue(AppRunner.waitFor { pager()?.let { it.adapter?.itemCount == 3 && activity.getImages()[it.currentItem].name == "lake.png" } == true })
        // the preview's download and the row's download save the picture
        fun saved(name: String, magic: Int) {
            val dir = pickDownloadFolder(activity)
            // The second byte is masked with 0xff because Kotlin bytes are signed. A stored 0xd8
            // reads as -40, `toInt()` keeps -40, and `and 0xff` turns it into 216, which equals
            // 0xd8.
            assertTrue(AppRunner.waitFor { File(dir, name).let { it.length() > 0 && it.readBytes()[1].toInt() and 0xff == magic } })
        }
        // The `ViewPager2` draws its pages through an inner `RecyclerView`, its first child, and
        // the current page's holder gives the page view that has the download button.
        val page = (pager()!!.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager()!!.currentItem)!!.itemView
        page.findViewById<View>(R.id.download).performClick()
        saved("lake.png", 'P'.code)
        activity.onBackPressedDispatcher.onBackPressed()
        // The test expects this row button to lead straight to the folder picker that `saved`
        // answers.
        row(list, "mountain.jpg").findViewById<View>(R.id.button_popup).performClick()
        saved("mountain.jpg", 0xd8)
    }

    @Test
    fun aDropPointLinkTakesAnUploadIntoTheFolder() {
        AppRunner.logIn()
        // With `canEdit` the link opens as a drop point, where a visitor can upload but the test
        // does not browse.
        val activity = openLink(publish("Music", JSONObject().put("canEdit", true)))
        assertTrue(AppRunner.waitFor { activity.findViewById<View>(R.id.droppoint).visibility == View.VISIBLE })
        activity.findViewById<View>(R.id.add).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // The picked document is answered with a file from the "other app" provider, as the system
        // picker would return it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(otherAppFile("dropped.txt")))
        row({ activity.findViewById(R.id.recyclerviewdroppoint) }, "dropped.txt")
        // The uploaded file must appear both in the drop-point list and in the server's "Music"
        // folder.
        assertTrue(namesIn(rootItemId("Music")).contains("dropped.txt"))
    }

    private fun newFolder(name: String) {
        var created = false
        // Creates the folder directly under the user's root, so `rootItemId` can find it
        // afterwards.
        FolderService.create(SharedPreferencesService.getRootFolderId(), name, { created = true }, { throw AssertionError(it) })
        AppRunner.waitFor { created }
    }

    /** Shares the root folder [name] with [emails] over the app's folder service. */
    private fun share(name: String, vararg emails: String) {
        var done = false
        // The share request sends the addresses with both rights switched off and a fixed message
        // and subject.
        val body = JSONObject().put("emails", JSONArray(emails.toList())).put("message", "hi").put("grantRW", false).put("grantDEL", false).put("subject", "Demo shares")
        FolderService.shares(rootItemId(name), body, { done = true }, { throw AssertionError(it) })
        AppRunner.waitFor { done }
    }

    /** The addresses invited to the root folder [name], as the app's share service reads them from the server. */
    private fun invited(name: String): Set<String> {
        var shares: JSONArray? = null
        ShareService.getShareFoldersForFolder(rootItemId(name), { shares = it }, { throw AssertionError(it) })
        AppRunner.waitFor { shares != null }
        // Returns a set, so the order of the server's answer does not matter.
        return (0 until shares!!.length()).map { shares!!.getJSONObject(it).getJSONObject("user").getString("email") }.toSet()
    }

    /** From the drawer's share overview, opens the shares of the folder [name]. */
    private fun sharesOf(main: MainActivity, name: String): () -> RecyclerView? {
        Navigation.findNavController(main, R.id.nav_host_fragment).navigate(R.id.allSharedFolderGrouped)
        val list = { main.findViewById<RecyclerView>(R.id.shareItemsRecyclerView) }
        // Clicking the folder in the grouped overview expands its shares in the same list, so the
        // same lookup is returned.
        row(list, name).performClick()
        return list
    }

    /** Opens the member list of the (one) group share of the folder [name]. */
    private fun membersOf(main: MainActivity, name: String) = sharesOf(main, name).also { list ->
        tap(row(list, ": $name\n"))
    }

    @Test
    fun allSharesShowsTheMembersOfAShareAndDeletesOnePerson() {
        val main = AppRunner.logIn()
        share("Photos", "friend@example.com", "other@example.com")
        val members = membersOf(main, "Photos")
        // The per-person row's menu offers removing just that person.
        choose(popupOf(members, "Photos to other@example.com", R.id.delete_sharelink_for_one), R.id.delete_sharelink_for_one)
        // The remaining member must still be listed, and the removed address must appear in no
        // row.
        assertTrue(AppRunner.waitFor { rows(members, "Photos to friend@example.com").none { "other@example.com" in AppRunner.dump(it) } })
        assertEquals(setOf("friend@example.com"), invited("Photos"))
    }

    @Test
    fun allSharesDeletesAWholeShareOfAFolder() {
        val main = AppRunner.logIn()
        newFolder("Team")
        share("Team", "friend@example.com", "other@example.com")
        val shares = sharesOf(main, "Team")
        // The group row's menu removes the share for every invited person at once.
        choose(popupOf(shares, ": Team\n", R.id.delete_sharelink_for_all), R.id.delete_sharelink_for_all)
        assertTrue(AppRunner.waitFor { invited("Team").isEmpty() && "Team" !in AppRunner.dump(shares()!!) })
    }

    @Test
    fun allSharesSearchAndSort() {
        val main = AppRunner.logIn()
        share("Photos", "friend@example.com")
        share("Music", "friend@example.com")
        Navigation.findNavController(main, R.id.nav_host_fragment).navigate(R.id.allSharedFolderGrouped)
        val list = { main.findViewById<RecyclerView>(R.id.shareItemsRecyclerView) }
        // Takes each row's first quoted text from its dump, so a row whose dump starts with
        // text="Music" gives "Music". `rows` first waits until a "Photos" row is shown.
        val names = { rows(list, "Photos").map { AppRunner.dump(it).toString().substringAfter("text=\"").substringBefore("\"") } }
        val before = names()
        assertTrue(before.toString(), before.containsAll(listOf("Music", "Photos")))
        val menu = main.findViewById<Toolbar>(R.id.toolbar).menu
        menu.performIdentifierAction(R.id.menu_sort, 0)
        // Sorting is expected to reverse the order that was shown first.
        assertTrue(AppRunner.waitFor { names() == before.reversed() })
        menu.performIdentifierAction(R.id.menu_search, 0)
        (menu.findItem(R.id.menu_search).actionView as SearchView).setQuery("PHO", false)
        assertTrue(AppRunner.waitFor { names() == listOf("Photos") })
    }

    @Test
    fun swipingAShareRightDeletesIt() {
        val main = AppRunner.logIn()
        newFolder("Swiped")
        share("Swiped", "friend@example.com")
        val shares = sharesOf(main, "Swiped")
        // a finger drags the row from the left edge to the right
        val y = row(shares, "friend@example.com").let { it.top + it.height / 2f }
        val t = android.os.SystemClock.uptimeMillis()
        // Event `i` is sent 10 ms after the start at x = 10 + 90·i, so the finger moves from x =
        // 10 to x = 910 across the 1000 px wide list.
        val move = { i: Int, action: Int -> shares()!!.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, 10f + i * 90, y, 0)) }
        move(0, MotionEvent.ACTION_DOWN)
        for (i in 1..10) move(i, MotionEvent.ACTION_MOVE)
        move(10, MotionEvent.ACTION_UP)
        // the swipe animation runs out before the share is deleted
        assertTrue(AppRunner.waitFor { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); invited("Swiped").isEmpty() })
    }

    @Test
    fun inviteMorePeopleToAnExistingShare() {
        val main = AppRunner.logIn()
        share("Documents", "friend@example.com")
        // The popup is opened on the row of the already invited person, which offers adding people
        // to that share.
        choose(popupOf(sharesOf(main, "Documents"), "friend@example.com", R.id.add_person_to_share), R.id.add_person_to_share)
        assertTrue(AppRunner.waitFor { main.findViewById<View>(R.id.emailAuto) != null })
        main.findViewById<EditText>(R.id.emailAuto).setText("third@example.com")
        main.findViewById<Button>(R.id.share).performClick()
        assertTrue(AppRunner.waitFor { "third@example.com" in invited("Documents") })
        // Inviting a third person must keep the earlier invite.
        assertTrue("friend@example.com" in invited("Documents"))
    }

    @Test
    fun aSingleFileLinkShowsTheFileAndDownloadsIt() {
        AppRunner.logIn()
        val activity = openLink(publishFile("Welcome.txt"))
        // A published single file opens on the download panel, which shows the file name and the
        // owner's user name.
        assertTrue(AppRunner.waitFor { activity.findViewById<View>(R.id.downloadView).visibility == View.VISIBLE })
        assertEquals("Welcome.txt", activity.findViewById<TextView>(R.id.filename).text.toString())
        assertEquals("demo", activity.findViewById<TextView>(R.id.user).text.toString())
        activity.findViewById<View>(R.id.download).performClick()
        val dir = pickDownloadFolder(activity)
        // The download is saved in the picked folder, and its text is checked against the start of
        // the server's file.
        assertTrue(AppRunner.waitFor { File(dir, "Welcome.txt").let { it.exists() && it.readText().startsWith("Welcome to the stand-in") } })
    }

    @Test
    fun multiSelectInsideALinkDownloadsTheSelection() {
        AppRunner.logIn()
        val activity = openLink(publish("Documents"))
        // A long press starts multi-select. The test expects the pressed row to be selected as
        // well, since "notes.txt" must also be saved.
        row({ activity.findViewById(R.id.recyclerview) }, "notes.txt").performLongClick()
        val chooser = { activity.findViewById<RecyclerView>(R.id.chooserRecyclerView) }
        // Rows in the chooser list may take clicks on an inner view, the same as in `tap`.
        row(chooser, "todo.txt").let { it.findViewById<View>(R.id.view_holder_exp) ?: it }.performClick()
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view_sharedlink).selectedItemId = R.id.download_multiselect
        val dir = pickDownloadFolder(activity)
        // Both selected files must be written, non-empty, into the picked folder.
        assertTrue(AppRunner.waitFor { File(dir, "notes.txt").length() > 0 && File(dir, "todo.txt").length() > 0 })
    }

    @Test
    fun browseIntoASubfolderOfALinkAndOpenAFile() {
        AppRunner.logIn()
        val activity = openLink(publish("Documents"))
        // Browsing into a subfolder replaces the shown fragment, so its list is looked up again on
        // every call.
        val shown = { activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment?.view?.findViewById<RecyclerView>(R.id.recyclerview) }
        tap(row(shown, "Projects"))
        tap(row(shown, "plan.txt"))
        var chooser: Intent? = null
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Here the chooser is looked for in the application's started-activity queue, not the
        // activity's.
        assertTrue(AppRunner.waitFor { generateSequence { app.nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }?.also { chooser = it } != null })
        val view = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", view.type)
        // The opened file's URI must be readable through the content resolver and contain the
        // subfolder file's text.
        assertTrue(activity.contentResolver.openInputStream(view.data!!)!!.reader().readText().startsWith("Phase 1"))
    }

    @Test
    fun publishAFolderWithAnExpiryDayTappedInTheCalendar() {
        val main = AppRunner.logIn()
        choose(popupOf({ main.findViewById(R.id.explorerRecyclerView) }, "Music", R.id.publish), R.id.publish)
        assertTrue(AppRunner.waitFor { main.findViewById<EditText>(R.id.link)?.text?.isNotEmpty() == true })
        main.findViewById<CompoundButton>(R.id.setExpiration).isChecked = true
        val calendar = main.findViewById<android.widget.CalendarView>(R.id.calendar)
        // Measures at 700 px wide with free height, so the calendar lays out its month pages
        // before a touch can hit a day cell.
        calendar.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        calendar.layout(0, 0, 700, calendar.measuredHeight)
        // the month on show (the calendar opens at today); the finger lands on the cell of its last day
        val month = generateSequence(listOf<View>(calendar)) { l -> l.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map { g.getChildAt(it) } } ?: emptyList() }.ifEmpty { null } }
            .flatten().first { it.javaClass.simpleName == "SimpleMonthView" && it.isShown && it.left - (it.parent as View).scrollX == 0 }
        val today = java.util.Calendar.getInstance()
        // For a 31-day month, `last` is 31, and the touch aims at the cell for day 31.
        val last = today.getActualMaximum(java.util.Calendar.DAY_OF_MONTH)
        // `getBoundsForDay` is called by reflection because the month view's class is not public
        // API, and it fills `bounds` with that day's cell.
        val bounds = android.graphics.Rect().also { month.javaClass.getMethod("getBoundsForDay", Int::class.java, android.graphics.Rect::class.java).invoke(month, last, it) }
        val at = IntArray(2).also { month.getLocationInWindow(it) }; val cal = IntArray(2).also { calendar.getLocationInWindow(it) }
        // The cell bounds are local to the month view, so the difference between the two window
        // positions shifts them into the calendar's coordinates, where the touch events are sent.
        val x = bounds.exactCenterX() + at[0] - cal[0]; val y = bounds.exactCenterY() + at[1] - cal[1]
        val t = android.os.SystemClock.uptimeMillis()
        calendar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // A down and an up at the same point, 50 ms apart, act as a tap on that day.
        calendar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        main.findViewById<Button>(R.id.publish).performClick()
        // Waiting for the share chooser shows that publishing has finished before the settings are
        // read.
        sharedText(main)
        var settings: JSONObject? = null
        FolderService.getPublish(rootItemId("Music"), { settings = it }, { throw AssertionError(it) })
        AppRunner.waitFor { settings != null }
        // `apply` changes `today` itself and sets it to midnight of the tapped last day in the
        // default time zone.
        val picked = today.apply { set(java.util.Calendar.DAY_OF_MONTH, last); set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0); set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0) }
        // The server must store that midnight as a string of epoch milliseconds in
        // "expirationDate".
        assertEquals(picked.timeInMillis.toString(), settings!!.optString("expirationDate"))
    }
}
