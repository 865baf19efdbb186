// Stand-in for ANError of Fast Android Networking (com.androidnetworking), which no registry serves.
// An answer with HTTP status >= 400 gives errorCode = status, errorBody = body and errorDetail
// "responseFromServer"; a failed connection gives errorCode 0 and "connectionError"; a body that
// is not the expected JSON gives "parseError".
package com.androidnetworking.error

import okhttp3.Response

class ANError : Exception {
    var errorCode = 0
    var errorBody: String? = null
    var errorDetail: String? = null
    var response: Response? = null

    constructor(message: String?) : super(message)

    constructor(cause: Throwable, errorDetail: String) : super(cause) {
        this.errorDetail = errorDetail
    }

    constructor(response: Response) : this(response, "")

    constructor(response: Response, body: String) : super(response.message()) {
        errorCode = response.code()
        errorBody = body
        errorDetail = "responseFromServer"
        this.response = response
    }
}
