// Stand-in for ANConstants of Fast Android Networking (com.androidnetworking), which no registry
// serves: the errorDetail values an ANError carries.
package com.androidnetworking.common

object ANConstants {
    const val CONNECTION_ERROR = "connectionError"
    const val PARSE_ERROR = "parseError"
}
