package de.pririrel.driveonweb

import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import de.pririrel.driveonweb.main.views.activities.LoginActivity
import de.pririrel.driveonweb.main.views.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Test
    fun launcherShowsLoginForm() {
        val activity = AppRunner.start<LoginActivity>(AppRunner.launcherIntent())
        assertNotNull(activity.findViewById<EditText>(R.id.username))
        assertNotNull(activity.findViewById<EditText>(R.id.password))
        assertEquals(activity.getString(R.string.core_action_sign_in), activity.findViewById<Button>(R.id.email_sign_in_button).text.toString())
    }

    @Test
    fun logInOpensTheExplorerWithTheUsersRootFolder() {
        StubServer.ensureStarted()
        val login = AppRunner.start<LoginActivity>(AppRunner.launcherIntent())
        login.findViewById<EditText>(R.id.username).setText("demo")
        login.findViewById<EditText>(R.id.password).setText("Demo12345!")
        login.findViewById<Button>(R.id.email_sign_in_button).performClick()
        val main = AppRunner.start<MainActivity>(AppRunner.nextActivity(login)!!)
        val list = main.findViewById<RecyclerView>(R.id.explorerRecyclerView)
        AppRunner.waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        println(AppRunner.dump(main.window.decorView))
        assertTrue(AppRunner.dump(list).contains("Documents"))
    }
}
