/*
 * Checks under Robolectric that the launcher intent opens a login form with its sign-in button,
 * and that `AppRunner.logIn` yields a screen whose explorer list shows the root folder's
 * "Documents" entry.
 */
package de.pririrel.driveonweb

import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import de.pririrel.driveonweb.main.views.activities.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Test
    fun launcherShowsLoginForm() {
        val activity = AppRunner.start<LoginActivity>(AppRunner.launcherIntent())
        assertNotNull(activity.findViewById<EditText>(R.id.username))
        assertNotNull(activity.findViewById<EditText>(R.id.password))
        // The button label is compared with the string resource rather than a literal, so the test
        // keeps passing when the translation changes.
        assertEquals(activity.getString(R.string.core_action_sign_in), activity.findViewById<Button>(R.id.email_sign_in_button).text.toString())
    }

    @Test
    fun logInOpensTheExplorerWithTheUsersRootFolder() {
        val main = AppRunner.logIn()
        // `AppRunner.dump` renders the list so a plain substring check can find the row text.
        assertTrue(AppRunner.dump(main.findViewById<RecyclerView>(R.id.explorerRecyclerView)).contains("Documents"))
    }
}
