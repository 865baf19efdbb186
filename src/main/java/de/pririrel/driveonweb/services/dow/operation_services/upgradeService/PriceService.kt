package de.pririrel.driveonweb.services.dow.operation_services.upgradeService

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.OkHttpResponseAndJSONObjectRequestListener
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.dow.operation_services.DowServerCommunicationService
import okhttp3.Response
import org.json.JSONObject

object PriceService {

    /**
     * Used to calculate the costs for an upgrade.
     *
     * @param countryCode String containing the code of the country selected by the user
     * @param jsonObject JSONObject request payload
     * @param complete Callback function
     * @param failure Callback function will be called in error case
     */
    fun getCosts(countryCode: String, jsonObject: JSONObject, complete: (result: JSONObject?) -> Unit, failure: (error: String) -> Unit) {
        AndroidNetworking.initialize(DowApplication.applicationContext())

        val authToken = "bearer ${DowServerCommunicationService.authorization}"

        val params = hashMapOf<String, String>()
        // countryCode travels as a query parameter, while jsonObject is sent as the request body.
        params["countryCode"] = countryCode

        AndroidNetworking.post("https://storage.backend-host.example/rest/account/costs")
                .addHeaders("Authorization", authToken)
                .addJSONObjectBody(jsonObject)
                .addQueryParameter(params)
                .build()
                .getAsOkHttpResponseAndJSONObject(object : OkHttpResponseAndJSONObjectRequestListener {
                    override fun onResponse(response: Response?, result: JSONObject?) {
                        // result may be null and is passed on unchanged, so complete must handle
                        // null.
                        complete(result)
                    }

                    override fun onError(error: ANError?) {
                        // The ANError details are dropped; every failure yields the same localized
                        // message.
                        failure(DowApplication.applicationContext().getString(R.string.error_cant_show_costs))
                    }
                })

    }

}
