/*
 * Turns a notification dismissal into a cancellation mark for HTTP requests. getDismissIntent
 * builds a pending intent that starts this activity with a key string in the NOTIFICATION_CANCELED
 * extra. When that intent fires, onCreate adds the key to HttpRequest.canceledRequestSet and
 * finishes at once, without setting a layout.
 */
package de.pririrel.driveonweb.main.views.activities

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.dow.operation_services.HttpRequest
import de.pririrel.driveonweb.utils.CLOUDSYNC_CANCELED

class NotificationActivity : BaseActivity() {
    companion object {
        private const val NOTIFICATION_ID = "NOTIFICATION_ID"
        const val NOTIFICATION_CANCELED = "NOTIFICATION_CANCELED"

        fun getDismissIntent(
            notificationId: Int, uri: Uri?, folderId: String?, folderName: String?
        ): PendingIntent {
            val intent =
                Intent(DowApplication.applicationContext(), NotificationActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra(NOTIFICATION_ID, notificationId)
            // The key comes from the arguments: with no uri but both folder values, it is their
            // plain concatenation, so folderId "f1" and folderName "Photos" give "f1Photos"; a uri
            // wins whenever present.
            if (uri == null && folderId != null && folderName != null) {
                intent.putExtra(NOTIFICATION_CANCELED, folderId + folderName)
            } else if (uri != null) {
                intent.putExtra(NOTIFICATION_CANCELED, uri.toString())
            } else {
                intent.putExtra(NOTIFICATION_CANCELED, CLOUDSYNC_CANCELED)
            }
            // The request code is the notification id. With FLAG_CANCEL_CURRENT, a new dismiss
            // intent cancels only an earlier one for the same notification id.
            return PendingIntent.getActivity(
                DowApplication.applicationContext(),
                notificationId,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The extra is required here: !! throws if the activity is started without it, and
        // getDismissIntent sets it on every path.
        HttpRequest.canceledRequestSet.add(intent.getStringExtra(NOTIFICATION_CANCELED.toString())!!)
        finish()
    }
}
