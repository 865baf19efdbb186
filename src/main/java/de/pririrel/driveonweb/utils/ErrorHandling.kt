/*
 * Turns network failures from two HTTP libraries into user-facing text and reacts to one HTTP
 * status by alerting the user. Fast Android Networking errors (ANError) are checked for a
 * connection failure first, and otherwise fall back to the "message" field of the JSON error body.
 * Volley errors are matched by error subclass first and then by HTTP status code. Every fixed
 * message is a string resource read through DowApplication's application context, so the text
 * follows the app's locale.
 */
package de.pririrel.driveonweb.utils

import com.android.volley.AuthFailureError
import com.android.volley.NetworkError
import com.android.volley.ParseError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.androidnetworking.error.ANError
import com.google.gson.JsonParser
import android.widget.Toast

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.helper.MessageBox

import org.jetbrains.anko.runOnUiThread

class ErrorHandling {

    companion object {

        private fun parseError(anError: ANError): String {
            var msg = ""
            try {
                // Any exception while parsing, such as a body that is not a JSON object, is
                // swallowed and leaves the result as the empty string.
                val jsonObject = JsonParser().parse(anError.errorBody).asJsonObject
                // toString on a JSON string value keeps its surrounding quotes, which is why all
                // double quotes are stripped below; for example "Fehler<br>x" becomes Fehler, a
                // newline, then x.
                msg = jsonObject["message"].toString()
                msg = msg.replace("<br>", "\n")
                msg = msg.replace("\"", "")
            } catch (e: Exception) {
            }

            return msg
        }

        private fun checkConnectionError(anError: ANError): Boolean {
            return  anError.errorDetail != null && anError.errorDetail == "connectionError"

        }

        /**
         * Returns an empty string when the error body holds no readable message.
         */
        fun handleError(anError: ANError): String{

            //Prefer handling connection error
            if (checkConnectionError(anError)) {
                return DowApplication.applicationContext().getString(R.string.no_connection)
            }

            return parseError(anError)


        }

        /**
         * Only status 412 triggers anything; for any other code nothing is shown and cancel is
         * never called.
         */
        fun handleError(responseCode: Int, cancel:() -> Unit) {

            if (responseCode == 412) {
                // The notification, the toast and cancel all run on the UI thread, in that order.
                DowApplication.applicationContext().runOnUiThread {
                    MessageBox.createNotification(
                            NOTIFICATION_COUNTER,
                            DowApplication.applicationContext().getString(R.string.storage_full),
                            "")


                    Toast.makeText(DowApplication.applicationContext(), DowApplication.applicationContext().getString(R.string.storage_full), Toast.LENGTH_SHORT).show()
                    cancel()
                }
            }

        }



        fun handleVolleyError(error: VolleyError): String {
            val errorMessage = when (error) {
                is TimeoutError -> DowApplication.applicationContext().getString(R.string.error_timeout)
                is NetworkError -> DowApplication.applicationContext().getString(R.string.error_network)
                is AuthFailureError -> DowApplication.applicationContext().getString(R.string.error_forbidden)
                is ParseError -> DowApplication.applicationContext().getString(R.string.error_parse)
                else -> {
                    // A missing networkResponse gives a null status, which falls through to the
                    // generic failure text.
                    when (error.networkResponse?.statusCode) {
                        400 -> DowApplication.applicationContext().getString(R.string.bad_request_error)
                        403 -> DowApplication.applicationContext().getString(R.string.forbidden)
                        404 -> DowApplication.applicationContext().getString(R.string.no_connection)
                        409 -> DowApplication.applicationContext().getString(R.string.conflict_rename)
                        else -> DowApplication.applicationContext().getString(R.string.failed)
                    }
                }
            }



            return errorMessage
        }
    }
}
