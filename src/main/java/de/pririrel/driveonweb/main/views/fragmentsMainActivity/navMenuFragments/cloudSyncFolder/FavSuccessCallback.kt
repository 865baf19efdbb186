/*
 * Confirms an added favorite with a short toast posted to the UI thread, shown only while the
 * folder fragment is still attached and using the application context.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.cloudSyncFolder

import android.widget.Toast
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.services.DowApplication

internal class FavSuccessCallback(private val listener: CloudSyncFolderMenuListener): () -> Unit {
    override fun invoke() {
        listener.folder.activity.runOnUiThread {
            if(listener.folder.isAdded) {
                Toast.makeText(DowApplication.applicationContext(), R.string.success_fav, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
