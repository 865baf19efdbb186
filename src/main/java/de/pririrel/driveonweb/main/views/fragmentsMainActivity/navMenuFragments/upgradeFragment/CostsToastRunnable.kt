/*
 * Runs on the UI thread to show the message as a long toast, then calls the owning callback's
 * finished function.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.upgradeFragment

import android.widget.Toast
import de.pririrel.driveonweb.services.DowApplication

class CostsToastRunnable(
    private val owner: CostsCallback,
    private val message: String
) : Runnable {

    override fun run() {
        Toast.makeText(
            DowApplication.applicationContext(),
            message,
            Toast.LENGTH_LONG
        ).show()
        // This runs only after the toast has been shown.
        owner.finished.invoke()
    }

}
