/*
 * Robolectric tests drive the login screen, registration, password and user-name recovery, the
 * navigation drawer, log out, the settings screens, a cancelled upload and biometric login through
 * view clicks, dialog buttons and preference listeners, then check the outcome through shadows:
 * started intents, the latest toast, the latest alert dialog and posted notifications. Most tests
 * first call newUser, which starts StubServer via loginScreen and registers a fresh account, so no
 * test depends on another's changes; others use AppRunner.logIn() without arguments, which the
 * drawer test shows to be the "demo" account. Server replies are awaited with AppRunner.waitFor,
 * whose boolean result is asserted where the outcome matters. The helpers openSettings and
 * reopened fix the order of navigation: drawer entry, then preference clicks with the main looper
 * idled between them, and after an account change the login-then-main intent chain.
 */
package de.pririrel.driveonweb

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import de.pririrel.driveonweb.main.views.activities.LoginActivity
import de.pririrel.driveonweb.main.views.activities.MainActivity
import de.pririrel.driveonweb.main.views.activities.NotificationActivity
import de.pririrel.driveonweb.services.dow.operation_services.HttpRequest
import de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService.ExplorerService
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.settingsFragment.ListViewAllSettingsFragment
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.settingsFragment.ListViewCloudSyncSettingsFragment
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.settingsFragment.ListViewLoginSettingsFragment
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.settingsFragment.ListViewSettingsFragment
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.settingsFragment.ListViewUserSettingsFragment
import de.pririrel.driveonweb.services.database.DatabaseManager
import de.pririrel.driveonweb.services.database.SharedPreferencesService
import de.pririrel.driveonweb.services.dow.operation_services.login_register.RegisterService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The core jobs (login screen, register, drawer, log out) and the settings, tried as a user does. */
@RunWith(RobolectricTestRunner::class)
class CoreSettingsTest {
    /**
     * Shared password for every account the tests create; it must pass the register screen's
     * length check, which refuses "short" but accepts this value.
     */
    private val pw = "Secret123!"

    /** A new account on the stand-in server, made through the app's register service. */
    private fun newUser(): String {
        // Starting the login screen first also starts StubServer, so the register request has a
        // server to answer it.
        loginScreen()
        // nanoTime gives each call a different name, so accounts from earlier tests in the same
        // run do not clash.
        val name = "u" + System.nanoTime()
        var done = false
        // The success callback only raises the flag; the failure callback calls error, which
        // throws IllegalStateException with the reported failure.
        RegisterService.register(name, "$name@example.com", pw, "PRIVATE", true, true, true, true, false, "en", { done = true }, { error(it) })
        // waitFor returns whether the condition became true, so a register call that never
        // succeeds fails the test here.
        assertTrue(AppRunner.waitFor { done })
        return name
    }

    private fun loginScreen(): LoginActivity {
        // Called for every login screen, so tests that skip newUser still have the server running.
        stubserver.StubServer.ensureStarted()
        return AppRunner.start(AppRunner.launcherIntent())
    }

    private fun dialogButton(which: Int) {
        // getLatestAlertDialog is the most recently shown dialog, so the caller must have just
        // opened the one it means; idling the main looper runs posted work, such as a follow-up
        // dialog, before the next step.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun autoLoginAtTheNextStartButNotAfterLoggingOut() {
        val user = newUser()
        val login = loginScreen()
        login.findViewById<EditText>(R.id.username).setText(user)
        login.findViewById<EditText>(R.id.password).setText(pw)
        login.findViewById<CheckBox>(R.id.auto_sign_in).isChecked = true
        login.findViewById<Button>(R.id.email_sign_in_button).performClick()
        // The sign-in must produce an intent naming MainActivity; the !! turns a missing intent
        // into a NullPointerException failure.
        assertEquals(MainActivity::class.java.name, AppRunner.nextActivity(login)!!.component!!.className)
        // next start: the login screen logs in by itself
        val again = loginScreen()
        // With auto sign-in stored, the new login screen emits the MainActivity intent by itself;
        // it is started only to have a drawer to log out from.
        val main = AppRunner.start<MainActivity>(AppRunner.nextActivity(again)!!)
        // after logging out the login screen waits, the stored password filled in
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.logout, 0)
        // Logging out starts the login screen through the application context, so the intent is
        // read from the application's shadow, not the activity's.
        val afterLogout = AppRunner.start<LoginActivity>(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertEquals(pw, afterLogout.findViewById<EditText>(R.id.password).text.toString())
        // generateSequence drains started intents until the first null; waitFor must time out and
        // return false, meaning no intent with a component appeared and auto login did not fire.
        assertFalse(AppRunner.waitFor(3000) { generateSequence { shadowOf(afterLogout).nextStartedActivity }.any { it.component != null } })
    }

    @Test
    fun emptyOrWrongPasswordShowsTheErrorAndStaysOnTheLoginScreen() {
        val login = loginScreen()
        val layout = login.findViewById<TextInputLayout>(R.id.text_input_layout_password_login)
        login.findViewById<EditText>(R.id.username).setText("demo")
        login.findViewById<Button>(R.id.email_sign_in_button).performClick()
        // The empty-password error is set synchronously on click, so it is asserted without
        // waiting.
        assertEquals(login.getString(R.string.enter_password_msg), layout.error.toString())
        login.findViewById<EditText>(R.id.password).setText("wrong-password")
        login.findViewById<Button>(R.id.email_sign_in_button).performClick()
        // A wrong password needs a server reply; the wait ends once the error differs from the
        // empty-password text, and the next line checks the exact message.
        AppRunner.waitFor { layout.error != null && layout.error.toString() != login.getString(R.string.enter_password_msg) }
        assertEquals(login.getString(R.string.error_incorrect_credentials), layout.error.toString())
        // No started intent names an activity, so the login screen stayed in front.
        assertTrue(generateSequence { shadowOf(login).nextStartedActivity }.none { it.component != null })
        // the next try drops the earlier errors: only the now empty user name is marked
        login.findViewById<EditText>(R.id.username).setText("")
        login.findViewById<Button>(R.id.email_sign_in_button).performClick()
        assertEquals(login.getString(R.string.enter_username_msg), login.findViewById<TextInputLayout>(R.id.text_input_layout_username_login).error.toString())
        assertNull(layout.error)
    }

    @Test
    fun resetPasswordAndRecoverUserName() {
        val user = newUser()
        val login = loginScreen()
        login.findViewById<TextView>(R.id.resetpassword).performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).let { shadowOf(it).view as EditText }.setText(user)
        // In this dialog the negative button sends the reset request, while the positive button
        // opens the user-name dialog.
        dialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(AppRunner.waitFor { ShadowToast.getTextOfLatestToast() == login.getString(R.string.reset_password_success) })
        // the user name reminder: from the reset dialog to the user name dialog
        login.findViewById<TextView>(R.id.resetpassword).performClick()
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).let { shadowOf(it).view as EditText }.setText("$user@example.com")
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        // The wait's result is not asserted; the next line checks the same toast so a failure
        // shows both texts.
        AppRunner.waitFor { ShadowToast.getTextOfLatestToast() == login.getString(R.string.success_get_username) }
        assertEquals(login.getString(R.string.success_get_username), ShadowToast.getTextOfLatestToast())
        // an unknown user name fails
        login.findViewById<TextView>(R.id.resetpassword).performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).let { shadowOf(it).view as EditText }.setText("nobody-such")
        dialogButton(DialogInterface.BUTTON_NEGATIVE)
        // An unknown user name ends in the generic failed toast.
        assertTrue(AppRunner.waitFor { ShadowToast.getTextOfLatestToast() == login.getString(R.string.failed) })
    }

    @Test
    fun registerANewAccountThenLogInWithIt() {
        val login = loginScreen()
        login.findViewById<TextView>(R.id.registerNow).performClick()
        // The register form is looked up in the same activity, so the wait ends once its button is
        // in the hierarchy.
        AppRunner.waitFor { login.findViewById<Button>(R.id.registerButton) != null }
        val name = "r" + System.nanoTime()
        login.findViewById<EditText>(R.id.inputusername).setText(name)
        login.findViewById<EditText>(R.id.inputemail).setText("$name@example.com")
        login.findViewById<EditText>(R.id.inputpassword).setText("short")
        login.findViewById<EditText>(R.id.inputReEnterPassword).setText("short")
        // All three boxes are ticked so only the password check can refuse the first attempt.
        for (id in listOf(R.id.acceptAGB, R.id.acceptDataProtection, R.id.downloadADV)) login.findViewById<CheckBox>(id).isChecked = true
        login.findViewById<Button>(R.id.registerButton).performClick()
        // too short a password is refused before anything is sent
        assertEquals(login.getString(R.string.passwordFailure),
            login.findViewById<TextInputLayout>(R.id.text_input_layout_password_reg).error.toString())
        login.findViewById<EditText>(R.id.inputpassword).setText(pw)
        login.findViewById<EditText>(R.id.inputReEnterPassword).setText(pw)
        login.findViewById<Button>(R.id.registerButton).performClick()
        // A successful registration goes straight to MainActivity without a separate sign-in.
        assertEquals(MainActivity::class.java.name, AppRunner.nextActivity(login)!!.component!!.className)
        // the new account logs in from the login screen
        val main = AppRunner.logIn(name, pw)
        val header = main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        assertEquals(name, header.findViewById<TextView>(R.id.nav_name).text.toString())
    }

    @Test
    fun drawerShowsTheUserAndTheMenuByRole() {
        val main = AppRunner.logIn()
        val nav = main.findViewById<NavigationView>(R.id.nav_view)
        val header = nav.getHeaderView(0)
        assertEquals("demo", header.findViewById<TextView>(R.id.nav_name).text.toString())
        assertEquals("demo@example.com", header.findViewById<TextView>(R.id.nav_email).text.toString())
        assertEquals("DE", header.findViewById<TextView>(R.id.profileCircleText).text.toString())
        // the stand-in gives the admin role: the trash and the upgrade entries show
        assertTrue(AppRunner.waitFor { nav.menu.findItem(R.id.paperBasketFragment).isVisible })
        assertTrue(nav.menu.findItem(R.id.upgradeStepOneFragment).isVisible)
    }

    @Test
    fun drawerLinksOpenTheBrowser() {
        val main = AppRunner.logIn()
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        // Each drawer link fires an ACTION_VIEW intent from the activity; only the URI's ending is
        // checked, so the base address may vary.
        menu.performIdentifierAction(R.id.impressum, 0)
        val impressum = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, impressum.action)
        assertTrue(impressum.data.toString().endsWith("/impressum"))
        menu.performIdentifierAction(R.id.blogItem, 0)
        assertTrue(shadowOf(main).nextStartedActivity.data.toString().endsWith("/blog/"))
    }

    @Test
    fun logOutLeadsBackToTheLoginScreen() {
        val main = AppRunner.logIn()
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.logout, 0)
        // Logging out must finish MainActivity rather than leave it behind the login screen.
        assertTrue(main.isFinishing)
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        // The default false makes a missing loggedOut extra fail the assertion.
        assertTrue(next.getBooleanExtra("loggedOut", false))
        val login = AppRunner.start<LoginActivity>(next)
        // The login screen comes back with the last user name filled in.
        assertEquals("demo", login.findViewById<EditText>(R.id.username).text.toString())
    }

    // the settings

    private fun MainActivity.shown(): Fragment =
        supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments.last()

    /** Opens the settings from the drawer, then the entries with these keys one after another. */
    private fun MainActivity.openSettings(vararg keys: String): PreferenceFragmentCompat {
        // Every call starts from the drawer entry, so earlier calls do not affect which screen the
        // keys apply to.
        findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.listViewAllSettingsFragment, 0)
        for (key in keys) {
            // Idling before each lookup lets the previous click's navigation commit, so shown()
            // returns the new screen instead of the old one.
            shadowOf(Looper.getMainLooper()).idle()
            (shown() as PreferenceFragmentCompat).findPreference<Preference>(key)!!.performClick()
        }
        // For example, ("app_settings", "login_settings") goes all-settings list, then
        // ListViewSettingsFragment, then ListViewLoginSettingsFragment, which is returned.
        shadowOf(Looper.getMainLooper()).idle()
        return shown() as PreferenceFragmentCompat
    }

    /** After an account change the app logs out and in again; returns the MainActivity it reopens. */
    private fun reopened(main: MainActivity): MainActivity {
        // The old MainActivity's next intent leads to the login screen, whose own next intent
        // reopens MainActivity; the returned activity replaces the stale one passed in.
        val login = AppRunner.start<LoginActivity>(AppRunner.nextActivity(main)!!)
        return AppRunner.start(AppRunner.nextActivity(login)!!)
    }

    /**
     * Returns the pair of MainActivity and its account settings screen, logged in with pw unless
     * told otherwise.
     */
    private fun userSettings(user: String, password: String = pw) =
        AppRunner.logIn(user, password).let { it to it.openSettings("account_settings") as ListViewUserSettingsFragment }

    @Test
    fun settingsMenusLeadToEachSettingsScreen() {
        val main = AppRunner.logIn()
        assertTrue(main.openSettings() is ListViewAllSettingsFragment)
        assertTrue(main.openSettings("app_settings") is ListViewSettingsFragment)
        assertTrue(main.openSettings("app_settings", "login_settings") is ListViewLoginSettingsFragment)
        // Opening the login settings also sets the activity title.
        assertEquals(main.getString(R.string.loginsettings), main.title.toString())
        assertTrue(main.openSettings("account_settings") is ListViewUserSettingsFragment)
        assertTrue(main.openSettings("cloud_sync_settings") is ListViewCloudSyncSettingsFragment)
    }

    @Test
    fun changeUserNameAndEmailInAccountSettings() {
        val user = newUser()
        var (main, settings) = userSettings(user)
        // A summary on accountID shows the account data has arrived from the server.
        AppRunner.waitFor { settings.accountID?.summary != null }
        assertEquals(user, settings.username!!.summary)
        // a user name with a blank is refused on the spot
        settings.username!!.callChangeListener("bad name")
        assertEquals(main.getString(R.string.invalidUsername), ShadowToast.getTextOfLatestToast())
        assertEquals(user, settings.username!!.summary)
        // An accepted name triggers the log-out-and-in cycle, so the header is read only from the
        // reopened activity.
        settings.username!!.callChangeListener(user + "x")
        main = reopened(main)
        assertEquals(user + "x", main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<TextView>(R.id.nav_name).text.toString())
        // The fragment held before belongs to the old activity, so the settings are opened again.
        settings = main.openSettings("account_settings") as ListViewUserSettingsFragment
        settings.email!!.callChangeListener("not-an-address")
        assertEquals(main.getString(R.string.error_invalid_email), ShadowToast.getTextOfLatestToast())
        // The "new" prefix keeps the address unique as well as different from the old one.
        settings.email!!.callChangeListener("new$user@example.org")
        main = reopened(main)
        assertEquals("new$user@example.org", main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<TextView>(R.id.nav_email).text.toString())
        // the server holds the new name: it logs in
        AppRunner.logIn(user + "x", pw)
    }

    @Test
    fun changePasswordInAccountSettings() {
        val user = newUser()
        val (main, settings) = userSettings(user)
        // The password dialog holds three EditTexts in the order old, new, repeat; new is typed
        // twice so only the length or the server can refuse it.
        fun enter(old: String, new: String) {
            settings.password!!.performClick()
            val fields = (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as ViewGroup)
            (fields.getChildAt(0) as EditText).setText(old)
            (fields.getChildAt(1) as EditText).setText(new)
            (fields.getChildAt(2) as EditText).setText(new)
            dialogButton(DialogInterface.BUTTON_POSITIVE)
        }
        enter(pw, "short")
        // The too-short password is reported with the generic failed toast, checked right after
        // the button.
        assertEquals(main.getString(R.string.failed), ShadowToast.getTextOfLatestToast())
        enter(pw, "Longer4567!")
        assertTrue(AppRunner.waitFor { ShadowToast.getTextOfLatestToast() == main.getString(R.string.password_changed) })
        // The returned activity is unused; the call only follows the log-out-and-in chain.
        reopened(main)
        AppRunner.logIn(user, "Longer4567!")
    }

    @Test
    fun deleteTheAccount() {
        val user = newUser()
        val (main, settings) = userSettings(user)
        // The delete entry is usable once the account data has loaded, so both conditions are
        // awaited together.
        assertTrue(AppRunner.waitFor { settings.deleteAccount!!.isEnabled && settings.accountID?.summary != null })
        settings.deleteAccount!!.performClick()
        // Confirming deletes the account and sends the app to the login screen.
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(LoginActivity::class.java.name, AppRunner.nextActivity(main)!!.component!!.className)
        // the account is gone: logging in with it fails
        val login = loginScreen()
        login.findViewById<EditText>(R.id.username).setText(user)
        login.findViewById<EditText>(R.id.password).setText(pw)
        login.findViewById<Button>(R.id.email_sign_in_button).performClick()
        val layout = login.findViewById<TextInputLayout>(R.id.text_input_layout_password_login)
        // Any error on the password field counts; its text is not checked.
        assertTrue(AppRunner.waitFor { layout.error != null })
    }

    @Test
    fun pickAnotherLanguage() {
        val user = newUser()
        val (main, settings) = userSettings(user)
        // Choosing whichever of "de" and "en" is not current makes the test pass from either
        // starting language.
        val other = if (SharedPreferencesService.getLanguage() == "de") "en" else "de"
        val title = main.title.toString()
        settings.language!!.callChangeListener(other)
        // The choice is stored at once, before the app reopens.
        assertEquals(other, SharedPreferencesService.getLanguage())
        val next = reopened(main)
        // The reopened activity must run with the new locale in its configuration.
        assertEquals(other, next.resources.configuration.locales[0].language)
        assertEquals(main.getString(if (other == "de") R.string.german else R.string.english),
            (next.openSettings("account_settings") as ListViewUserSettingsFragment).language!!.summary)
        // the screen's own texts are in the other language now
        assertNotEquals(title, next.title.toString())
    }

    @Test
    fun biometricSwitchIsRefusedWithoutAScreenLock() {
        val main = AppRunner.logIn()
        val settings = main.openSettings("app_settings", "login_settings") as ListViewLoginSettingsFragment
        // Without a secure keyguard set up, the click disables and unchecks the switch and shows a
        // toast.
        settings.biometric!!.performClick()
        assertFalse(settings.biometric!!.isEnabled)
        assertFalse(settings.biometric!!.isChecked)
        assertEquals(main.getString(R.string.screen_security), ShadowToast.getTextOfLatestToast())
        // Starting at true means the assertion only passes if getLoginFlags calls back
        // synchronously with false.
        var stored = true
        SharedPreferencesService.getLoginFlags { finger, _ -> stored = finger }
        assertFalse(stored)
    }

    @Test
    fun eachUserGetsTheirOwnDatabase() {
        AppRunner.logIn()
        assertNotNull(DatabaseManager.databaseManager)
        val user = newUser()
        // Logging in as a second user must move the database manager to that user's file.
        AppRunner.logIn(user, pw)
        var uid = ""
        // The user id is the first of the eight values; for an id of "42" the expected file is
        // "42.db".
        SharedPreferencesService.getUserData { id, _, _, _, _, _, _, _ -> uid = id }
        assertEquals("$uid.db", DatabaseManager.databaseManager!!.databaseName)
    }

    @Test
    fun cancelARunningUploadFromItsNotification() {
        val main = AppRunner.logIn(newUser(), pw)
        // the picked file arrives slowly, through a pipe the test feeds
        val pipe = java.io.File(main.cacheDir, "big.bin")
        // mkfifo must exit with 0; reading the named pipe blocks until data is written, which
        // keeps the upload in progress.
        assertEquals(0, ProcessBuilder("mkfifo", pipe.path).start().waitFor())
        // The provider is registered under the authority "picked", matching the content URI handed
        // back below.
        org.robolectric.Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
        assertTrue(shadowOf(main).optionsMenu.performIdentifierAction(R.id.upload_lokal_file, 0))
        val pick = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(pick.intent, android.app.Activity.RESULT_OK, Intent().setData(android.net.Uri.parse("content://picked/big.bin")))
        // Opening a FIFO for writing blocks until a reader has it open, so a stream here shows the
        // app began reading; the limit turns a hang into a TimeoutException.
        val feed = java.util.concurrent.CompletableFuture.supplyAsync { java.io.FileOutputStream(pipe) }.get(10, java.util.concurrent.TimeUnit.SECONDS)
        // the user taps "cancel" on the upload's notification
        val notifications = shadowOf(main.getSystemService(android.app.NotificationManager::class.java))
        // single() fails unless the latest notification has exactly one action, the cancel.
        notifications.allNotifications.last().actions.single().actionIntent.send()
        val cancel = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // NotificationActivity finishes itself as soon as it is set up.
        assertTrue(org.robolectric.Robolectric.buildActivity(NotificationActivity::class.java, cancel).setup().get().isFinishing)
        // The cancel key joins the root folder id and the file name, for root "r1" giving
        // "r1big.bin".
        assertTrue(HttpRequest.canceledRequestSet.contains(SharedPreferencesService.getRootFolderId() + "big.bin"))
        // Writing unblocks the reader so the upload reaches its cancel check; use then closes the
        // pipe.
        feed.use { it.write(ByteArray(4096)) }
        assertTrue(AppRunner.waitFor { notifications.allNotifications.last().extras.getString(android.app.Notification.EXTRA_TITLE) == main.getString(R.string.upload_fail) })
        // the server holds no such file
        var onServer: org.json.JSONArray? = null
        ExplorerService.getExplorerItems(SharedPreferencesService.getRootFolderId(), { onServer = it }, {})
        assertTrue(AppRunner.waitFor { onServer != null })
        // No entry in the server's listing of the root folder may carry the name.
        assertTrue((0 until onServer!!.length()).none { onServer!!.getJSONObject(it).getString("name") == "big.bin" })
    }

    @Test
    fun biometricLoginOnceSwitchedOnInTheLoginSettings() {
        // the device has a screen lock and enrolled biometrics
        DeviceKeyStore.install()
        val app = RuntimeEnvironment.getApplication()
        // A secure keyguard and biometrics that can authenticate keep the switch from being
        // refused as in the earlier test.
        shadowOf(app.getSystemService(android.app.KeyguardManager::class.java)).setIsKeyguardSecure(true)
        org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowBiometricManager>(app.getSystemService(android.hardware.biometrics.BiometricManager::class.java)).setCanAuthenticate(true)
        // Waits for a prompt to appear, then reports a successful scan.
        fun touchSensor() {
            assertTrue(AppRunner.waitFor { org.robolectric.shadows.ShadowBiometricPrompt.getCurrentPrompt() != null })
            org.robolectric.shadows.ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        }
        val main = AppRunner.logIn(newUser(), pw)
        val settings = main.openSettings("app_settings", "login_settings") as ListViewLoginSettingsFragment
        // the prompt dismissed: the switch goes back off, nothing is stored
        settings.biometric!!.performClick()
        assertTrue(AppRunner.waitFor { org.robolectric.shadows.ShadowBiometricPrompt.getCurrentPrompt() != null })
        // A user cancel stands for the dismissed prompt.
        org.robolectric.shadows.ShadowBiometricPrompt.authenticateCurrentSessionWithError(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "canceled")
        assertTrue(AppRunner.waitFor { !settings.biometric!!.isChecked })
        var stored = false
        SharedPreferencesService.getLoginFlags { finger, _ -> stored = finger }
        assertFalse(stored)
        settings.biometric!!.performClick()
        touchSensor()
        // The flags are read again on each poll because they are stored only after the prompt
        // succeeds.
        assertTrue(AppRunner.waitFor { SharedPreferencesService.getLoginFlags { finger, _ -> stored = finger }; stored })
        assertTrue(settings.biometric!!.isChecked)
        // the next start asks for the finger and logs in with the stored credentials
        val login = loginScreen()
        // At the next start the login screen shows the prompt itself; success must lead to
        // MainActivity.
        touchSensor()
        assertEquals(MainActivity::class.java.name, AppRunner.nextActivity(login)!!.component!!.className)
    }
}
