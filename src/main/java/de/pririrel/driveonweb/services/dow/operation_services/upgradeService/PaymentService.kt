package de.pririrel.driveonweb.services.dow.operation_services.upgradeService

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.OkHttpResponseListener
import com.androidnetworking.interfaces.StringRequestListener
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.dow.operation_services.DowServerCommunicationService
import de.pririrel.driveonweb.utils.ErrorHandling
import okhttp3.Response
import org.json.JSONObject

object PaymentService {

    /**
     * Used to get the payment clientToken
     *
     * @param complete Callback function providing the body in string from the server
     * @param failure Callback function will be called in error case
     */
    fun getClientTokenPayment(complete: (result: String) -> Unit, failure: (error: String) -> Unit) {
        // Initialization runs on every request, before the request is built.
        AndroidNetworking.initialize(DowApplication.applicationContext())

        // Read at call time, so the header carries whatever authorization is current; the scheme
        // is written as lowercase "bearer".
        val authToken = "bearer ${DowServerCommunicationService.authorization}"

        AndroidNetworking.get("https://storage.backend-host.example/rest/payment/clientToken")
                .addHeaders("Authorization", authToken)
                .build()
                .getAsString(object : StringRequestListener {
                    // The raw body string is handed on without parsing.
                    override fun onResponse(response: String?) {
                        complete(response!!)
                    }

                    override fun onError(anError: ANError?) {
                        failure(ErrorHandling.handleError(anError!!))
                    }
                })

    }

    /**
     * Used for upgrades. Calls complete if the server answers with 204,
     * failure otherwise.
     *
     * @param jsonObject JSONObject request payload
     * @param complete Callback function
     * @param failure Callback function will be called in error case
     */
    fun sendPayments(jsonObject: JSONObject, complete: () -> Unit, failure: (error: String) -> Unit) {
        AndroidNetworking.initialize(DowApplication.applicationContext())

        val authToken = "bearer ${DowServerCommunicationService.authorization}"

        AndroidNetworking.post("https://storage.backend-host.example/rest/payment/recurringBilling")
                .addHeaders("Authorization", authToken)
                .addJSONObjectBody(jsonObject)
                .build()
                .getAsOkHttpResponse(object : OkHttpResponseListener {
                    override fun onResponse(response: Response?) {
                        // Only 204 counts as success; any other status, including 200, ends in the
                        // generic upgrade error.
                        if (response!!.code() == 204) {
                            complete()
                        } else {
                            failure(DowApplication.applicationContext().getString(R.string.error_upgrade))
                        }
                    }

                    override fun onError(error: ANError?) {
                        // Network and HTTP errors go through ErrorHandling, unlike the non-204
                        // branch, which always gives the same fixed message.
                        failure(ErrorHandling.handleError(error!!))
                    }
                })

    }

}
