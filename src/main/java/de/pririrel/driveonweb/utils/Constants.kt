package de.pririrel.driveonweb.utils

// Marker put into HttpRequest.canceledRequestSet to cancel the running cloud sync. It can't collide
// with a content URI or a folderId + file name.
const val CLOUDSYNC_CANCELED = "#cloudsync_canceled#"

// Request code of the cloud-sync permission request; its string form is the notification channel id.
const val REQ_CLOUDSYNC = 3001

// Notification id of the current upload or download; raised by one for each new operation.
var NOTIFICATION_COUNTER = 0

// Characters a user name must not contain.
val invalidCharacters = arrayOf(" ", "/", "\\", ":", "*", "?", "\"", "<", ">", "|", "#", "%", "&", "+", ";", ",")
