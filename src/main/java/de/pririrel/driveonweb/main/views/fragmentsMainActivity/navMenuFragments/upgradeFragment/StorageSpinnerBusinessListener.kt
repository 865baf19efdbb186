/*
 * Recalculates upgrade costs whenever an entry of the business storage spinner is picked. It reads
 * the chosen storage and country, resets the fragment's costsFinalized flag, and asks the fragment
 * for either a business or a normal price. Each request is given setTableValues to run once the
 * costs are known. Every path past the country check ends by calling enableDisableButton, so the
 * next-step button follows the new state.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.upgradeFragment

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import com.google.android.material.textfield.TextInputEditText
import de.pririrel.driveonweb.R
import org.json.JSONObject

class StorageSpinnerBusinessListener(val fragment: UpgradeStepOneFragment) : AdapterView.OnItemSelectedListener{
    override fun onNothingSelected(parent: AdapterView<*>?) {
        fragment.enableDisableButton()
    }
    override fun onItemSelected(
        parent: AdapterView<*>?, view: View?, position: Int, l: Long
    ) {
        val storageLiz = fragment.requireView().findViewById<Spinner>(R.id.storageSpinnerBusiness).selectedItem.toString()
        //get country -- be aware if list changes
        val adspinner =
            fragment.requireView().findViewById<Spinner>(R.id.countrySpinner)
                // With no country selected the handler stops here, before any cost request or
                // button update.
                if (adspinner.selectedItem == null) { return;}
        val country = fragment.requireView().findViewById<Spinner>(R.id.countrySpinner).selectedItem.toString()
        //country symbol
        var symbol = ""
        // The flag is cleared before a new request so that earlier costs do not count as final.
        fragment.costsFinalized = false
            symbol =
                fragment.getLocalCodeForCountry(country)

        //only if we have selected a country
        if (symbol != "") {
                // Business accounts with a non-empty user count send that count. An empty field
                // falls through to the single-user normal calculation below.
                if (fragment.accountType == "BUSINESS" && (fragment.requireView()
                        .findViewById<TextInputEditText>(R.id.numberUserEditText).text.toString() != "")
                ) {
                    val businessUserJson = JSONObject()
                    businessUserJson.put("users",
                        fragment.requireView()
                            .findViewById<TextInputEditText>(R.id.numberUserEditText).text)
                    fragment.checkAndGetCostsBusiness(storageLiz, businessUserJson, country) { fragment.setTableValues() }
                    fragment.enableDisableButton()
                    return
                }

            //set costs for private user (=1) normal
            val businessUserJson = JSONObject()
            // Every other case is priced for exactly one user.
            businessUserJson.put("users", 1)

            fragment.checkAndGetCostsNormal(storageLiz, businessUserJson, country)
            { fragment.setTableValues() }
        }
        fragment.enableDisableButton()
    }
}
