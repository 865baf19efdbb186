/*
 * Checks the user-count field after each edit. If the count passes, it asks for new costs and
 * redraws the table. A country must be selected. The field gets an error when the count is above
 * 10000, below 5, or below the account's current user count, and the error is cleared otherwise.
 * Business accounts send the typed count, while every other account type sends one user. Any
 * exception, such as a non-numeric entry, is caught and dropped.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.upgradeFragment

import android.text.Editable
import android.text.TextWatcher
import android.widget.Spinner

import com.google.android.material.textfield.TextInputEditText

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.upgrade.JsonObjectStrings

import org.json.JSONObject

class NumberUserTextWatcher(
    val fragment: UpgradeStepOneFragment
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        val selectedCountry = fragment.requireView().findViewById<Spinner>(R.id.countrySpinner)
        // With no selected country no cost can be worked out, so the edit is ignored.
        if (selectedCountry.selectedItem == null) {
            return
        }

        val numberOfUsers:String = fragment.requireView().findViewById<TextInputEditText>(R.id.numberUserEditText).text.toString()
        val country = fragment.requireView().findViewById<Spinner>(R.id.countrySpinner).selectedItem.toString()

        try {
            if (numberOfUsers != "") {
                // This is the current user count from the account rate JSON. If the key is
                // missing, getString throws and the catch ends the method.
                val currentUserSize = fragment.accountRate.getString(JsonObjectStrings.NUMBEROFUSERS.toString())
                // Example: 12000 gets the maximum error, 3 gets the minimum error, and 20 passes
                // only when the current count is at most 20.
                if (numberOfUsers.toLong() > 10000) {
                    fragment.requireView().findViewById<TextInputEditText>(R.id.numberUserEditText).error =
                        fragment.getString(R.string.error_max_users)
                } else if (numberOfUsers.toLong() < 5) {
                    fragment.requireView().findViewById<TextInputEditText>(R.id.numberUserEditText).error =
                        fragment.getString(R.string.error_min_users)
                } else if (numberOfUsers.toInt() < currentUserSize.toInt() ) {
                    fragment.requireView().findViewById<TextInputEditText>(R.id.numberUserEditText).error =
                        fragment.getString(R.string.upgrade_noNumberUsersDecreaseAllowed)
                } else {
                    fragment.requireView().findViewById<TextInputEditText>(R.id.numberUserEditText).error = null
                }
                val localCountryCode = fragment.getLocalCodeForCountry(country)
                // Costs are asked for only when the country maps to a non-empty local code and the
                // checks above left no error on the field.
                if (localCountryCode != "" && fragment.requireView()
                        .findViewById<TextInputEditText>(R.id.numberUserEditText).error == null
                ) {
                    if (fragment.accountType == "BUSINESS") {
                        val jsonObject = JSONObject()
                        jsonObject.put("users", numberOfUsers)
                        val selectedItem = fragment.requireView().findViewById<Spinner>(R.id.storageSpinnerBusiness).selectedItem as String
                        fragment.checkAndGetCostsBusiness(selectedItem, jsonObject, country, RefreshTableAfterBusinessCost(this))
                    } else {
                        val jsonObject = JSONObject()
                        // Accounts that are not business accounts are always priced for a single
                        // user, whatever number was typed.
                        jsonObject.put("users", 1)
                        val selectedItem = fragment.requireView().findViewById<Spinner>(R.id.storageSpinner).selectedItem as String
                        fragment.checkAndGetCostsNormal(selectedItem, jsonObject, country, RefreshTableAfterNormalCost(this))
                    }
                }
            }
        }
        catch (e: Exception) {

        }
    }
}
