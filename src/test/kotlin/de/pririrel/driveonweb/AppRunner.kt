package de.pririrel.driveonweb

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.pririrel.driveonweb.main.views.activities.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts activities the way Android does and waits for the app's background work, for tests and the start. */
object AppRunner {
    /** The launcher intent, resolved through the manifest like a home screen does. */
    fun launcherIntent(): Intent {
        val context = RuntimeEnvironment.getApplication()
        val query = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        val info = context.packageManager.queryIntentActivities(query, 0).single().activityInfo
        return Intent(query).setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /** The user has granted every permission the manifest asks for. */
    fun grantPermissions() {
        val app = RuntimeEnvironment.getApplication()
        val requested = app.packageManager.getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions
        shadowOf(app).grantPermissions(*requested!!)
    }

    /** The next activity the app started from [from] (skipping system dialogs), once it has. */
    fun nextActivity(from: Activity): Intent? {
        var next: Intent? = null
        waitFor { generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component != null }?.also { next = it } != null }
        return next
    }

    fun <T : Activity> start(intent: Intent): T {
        grantPermissions()
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** From the launcher, logs the seeded user of the stand-in server in and returns the MainActivity that opens, its explorer loaded. */
    fun logIn(user: String = "demo", password: String = "Demo12345!"): MainActivity {
        stubserver.StubServer.ensureStarted()
        val login = start<Activity>(launcherIntent())
        login.findViewById<EditText>(R.id.username).setText(user)
        login.findViewById<EditText>(R.id.password).setText(password)
        login.findViewById<Button>(R.id.email_sign_in_button).performClick()
        val main = start<MainActivity>(nextActivity(login)!!)
        waitFor { (main.findViewById<RecyclerView>(R.id.explorerRecyclerView)?.adapter?.itemCount ?: 0) > 0 }
        return main
    }

    /** Runs the main looper until [done] holds (network answers arrive from other threads). */
    fun waitFor(timeoutMs: Long = 15000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Waits until the app has no request open, so a late answer lands in this test and not in the next one's set-up. */
    fun settle() {
        waitFor(200) { false }
        val open = com.android.volley.RequestQueue::class.java.getDeclaredField("mCurrentRequests").apply { isAccessible = true }
            .get(de.pririrel.driveonweb.services.dow.operation_services.DowVolleyService.requestQueue) as Set<*>
        // (a request of an earlier test whose answer was posted to a looper since reset stays in the set, marked delivered)
        waitFor { synchronized(open) { open.all { (it as com.android.volley.Request<*>).hasHadResponseDelivered() } } &&
            com.androidnetworking.AndroidNetworking.client.dispatcher().runningCallsCount() == 0 }
        waitFor(100) { false }
    }

    fun dump(view: View, indent: String = "", out: StringBuilder = StringBuilder()): StringBuilder {
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.let { " text=\"${it.text}\"" + if (it.hint != null) " hint=\"${it.hint}\"" else "" } ?: ""
        val visibility = when (view.visibility) { View.GONE -> " GONE"; View.INVISIBLE -> " INVISIBLE"; else -> "" }
        out.append(indent).append(view.javaClass.simpleName).append(id?.let { " #$it" } ?: "").append(text).append(visibility).append('\n')
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), "$indent  ", out)
        return out
    }
}
