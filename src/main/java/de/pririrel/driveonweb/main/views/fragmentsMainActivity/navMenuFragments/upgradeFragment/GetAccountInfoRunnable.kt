/*
 * Applies fetched account data to the upgrade form on the UI thread. It stores the user, account
 * rate and address objects on the fragment and saves upgrade values to shared preferences. Then it
 * lays out the form by account type: business accounts get the business storage spinner,
 * tax-number field and user count, and other accounts get the normal storage spinner. Storage
 * options are filtered against the current quota and put in a new adapter. Spinner selections are
 * posted to a Handler on this thread's looper, so they run after this method returns. Finally, the
 * address country goes to the complete callback.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.upgradeFragment

import android.os.Handler
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.upgrade.JsonObjectStrings
import de.pririrel.driveonweb.services.database.SharedPreferencesService

import org.json.JSONObject

class GetAccountInfoRunnable(private val lambda: GetAccountInfoLambda, private val json: JSONObject): Runnable {
    override fun run() {

        // getString and getJSONObject throw JSONException when a key is missing. Nothing here
        // catches it, so the later setup and the complete call would not happen.
        val accountID = json.getString("id")
        lambda.fragment.user = json.getJSONObject(JsonObjectStrings.OBJECT_USER.toString())
        lambda.fragment.accountRate = json.getJSONObject(JsonObjectStrings.OBJECT_ACCOUNTRATE.toString())
        lambda.fragment.address = json.getJSONObject(JsonObjectStrings.OBJECT_ADDRESS.toString())
        val country = lambda.fragment.address.getString(JsonObjectStrings.COUNTRY.toString())

        val countryArray = lambda.fragment.resources.getStringArray(R.array.country_arrays);

        val handler = Handler()
        handler.post(object : Runnable {
            override fun run() {

                // The country index comes from country_arrays through getLocaleIdForLanguageCode.
                // Because the selection is posted, it is applied only after complete has already
                // been called below.
                lambda.fragment.rootView.findViewById<Spinner>(R.id.countrySpinner).setSelection(
                    lambda.fragment.getLocaleIdForLanguageCode(
                        countryArray,
                        country
                    )
                )

            }
        })


        // CountrySpinnerListener later reads this field to choose the business or normal price
        // request.
        lambda.fragment.accountType = lambda.fragment.accountRate.getString(JsonObjectStrings.ACCOUNTTYPE.toString())
        val currentSubscription = lambda.fragment.accountType
        val newsLetter: String = lambda.fragment.user.getString("newsLetter")
        val idUserId = lambda.fragment.user.getString("id")

        SharedPreferencesService.saveUpgradeValues("true", currentSubscription, accountID, newsLetter, idUserId)


        // Only the exact string "BUSINESS" gets the business layout; any other account type falls
        // to the else branch.
        when (lambda.fragment.accountType) {

            "BUSINESS" -> {
                lambda.fragment.rootView.findViewById<Spinner>(R.id.storageSpinnerBusiness).visibility = View.VISIBLE
                lambda.fragment.rootView.findViewById<Spinner>(R.id.storageSpinner).visibility = View.GONE
                lambda.fragment.rootView.findViewById<TextInputEditText>(R.id.ustNrEditText).visibility = View.VISIBLE
                lambda.fragment.rootView.findViewById<TextInputLayout>(R.id.numberOfUserLayout).visibility = View.VISIBLE

                val quota = lambda.fragment.accountRate.getString(JsonObjectStrings.QUOTA.toString())
                val storageArray = lambda.fragment.resources.getStringArray(R.array.storage_array_business)

                lambda.fragment.filteredArray = lambda.fragment.getFilteredStorageArray(storageArray, quota, true)

                lambda.fragment.rootView.findViewById<Spinner>(R.id.storageSpinnerBusiness).adapter = ArrayAdapter(lambda.fragment.requireActivity(), android.R.layout.simple_spinner_dropdown_item, lambda.fragment.filteredArray)

                Handler().post(object : Runnable {
                    override fun run() {
                        // The first element's indexOf is always 0, so this selects the first
                        // filtered option. If the filtered list were empty, indexing [0] would
                        // throw when the posted code runs.
                        lambda.fragment.rootView.findViewById<Spinner>(R.id.storageSpinnerBusiness).setSelection(lambda.fragment.filteredArray.indexOf(lambda.fragment.filteredArray[0]))
                    }
                })


                // toInt throws NumberFormatException if the stored user count is not a plain
                // integer.
                val numberOfActualUsers = lambda.fragment.accountRate.getString(JsonObjectStrings.NUMBEROFUSERS.toString()).toInt()

                // The field shows at least 5 users: a count of 3 becomes 5, and 8 stays 8.
                val value = if (numberOfActualUsers > 5) {numberOfActualUsers}else{5}
                lambda.fragment.rootView.findViewById<TextInputEditText>(R.id.numberUserEditText).setText(value.toString())
            }

            else -> {
                lambda.fragment.rootView.findViewById<TextInputLayout>(R.id.numberOfUserLayout).visibility = View.GONE
                lambda.fragment.rootView.findViewById<TextInputLayout>(R.id.ustIdNrLayout).visibility = View.GONE
                lambda.fragment.rootView.findViewById<Spinner>(R.id.storageSpinnerBusiness).visibility = View.GONE
                lambda.fragment.rootView.findViewById<Spinner>(R.id.storageSpinner).visibility = View.VISIBLE

                val quota = lambda.fragment.accountRate.getString(JsonObjectStrings.QUOTA.toString())
                val storageArray = lambda.fragment.resources.getStringArray(R.array.storage_array)

                lambda.fragment.filteredArray = lambda.fragment.getFilteredStorageArray(storageArray, quota, false)



                lambda.fragment.rootView.findViewById<Spinner>(R.id.storageSpinner).adapter = ArrayAdapter(lambda.fragment.requireActivity(), android.R.layout.simple_spinner_dropdown_item, lambda.fragment.filteredArray)

                // This posts to the same handler as the country selection, so the country is
                // selected first and the storage second.
                handler.post(object : Runnable {
                    override fun run() {
                        lambda.fragment.rootView.findViewById<Spinner>(R.id.storageSpinner).setSelection(lambda.fragment.filteredArray.indexOf(lambda.fragment.filteredArray[0]))
                    }
                })

            }
        }

        // getString returns a JSON null as the text "null", and in that case the tax-number field
        // is left unchanged.
        val umstId = json.getString(JsonObjectStrings.UMSTID.toString())

        if (umstId != "null"){
            lambda.fragment.rootView.findViewById<TextInputEditText>(R.id.ustNrEditText).setText(umstId)
        }

        // This runs synchronously, before any of the posted spinner selections take effect.
        lambda.complete(country)

    }
}
