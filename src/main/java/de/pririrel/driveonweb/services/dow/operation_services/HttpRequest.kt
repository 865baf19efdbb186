/*
 * Holds two shared mutable sets of strings and a listener interface with one cancel method.
 */
package de.pririrel.driveonweb.services.dow.operation_services

import java.util.HashSet

object HttpRequest {

    val canceledRequestSet = HashSet<String>()

    interface HttpRequestListener {
        fun cancel()
    }

    var cancelCloudSync = HashSet<String>()
}
