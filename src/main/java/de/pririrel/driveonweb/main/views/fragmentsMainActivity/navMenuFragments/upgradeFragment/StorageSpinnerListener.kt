/*
 * Follows the same flow as the business variant but is driven by the private storage spinner. Once
 * a country is confirmed selected, it reads storage and country, clears costsFinalized and
 * requests costs from the fragment, with setTableValues as the completion step. The business
 * request is still chosen when accountType is BUSINESS and a user count is entered, and everything
 * else gets the one-user normal request. Every path past the country check refreshes the next-step
 * button through enableDisableButton.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.upgradeFragment

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import com.google.android.material.textfield.TextInputEditText
import de.pririrel.driveonweb.R
import org.json.JSONObject

/**
 * Listener for the storage spinner, recalculates the costs for the selected storage and country.
 *
 */
class StorageSpinnerListener(val fragment: UpgradeStepOneFragment) : AdapterView.OnItemSelectedListener{
    override fun onNothingSelected(parent: AdapterView<*>?) {
        fragment.enableDisableButton()
    }
    override fun onItemSelected(
        parent: AdapterView<*>?, view: View?, position: Int, l: Long
    ) {
        val adspinner =
            fragment.requireView().findViewById<Spinner>(R.id.countrySpinner)
                // The country check comes before the storage read, so with no country selected
                // nothing further is read and the button is not refreshed.
                if (adspinner.selectedItem == null) { return;}
        //get storage value
        val storageLiz = fragment.requireView().findViewById<Spinner>(R.id.storageSpinner).selectedItem.toString()
        //get country -- be aware if list changes
        val country = fragment.requireView().findViewById<Spinner>(R.id.countrySpinner).selectedItem.toString()

        //country symbol
        var symbol = ""
        // Cleared before recalculating so that stale costs are not treated as final.
        fragment.costsFinalized = false
            symbol =
                fragment.getLocalCodeForCountry(country)

        //only if we have selected a country
        if (symbol != "") {
                // users takes the number field's content. An empty field falls through to users =
                // 1 with the normal calculation.
                if (fragment.accountType == "BUSINESS" && (fragment.requireView()
                        .findViewById<TextInputEditText>(R.id.numberUserEditText).text.toString() != "")
                ) {
                    val businessUserJson = JSONObject()
                    businessUserJson.put("users",
                        fragment.requireView()
                            .findViewById<TextInputEditText>(R.id.numberUserEditText).text)
                    fragment.checkAndGetCostsBusiness(
                        storageLiz,
                        businessUserJson,
                        country) { fragment.setTableValues() }
                    fragment.enableDisableButton()
                    return
                }

            //set costs for private user (=1) normal
            val businessUserJson = JSONObject()
            // Non-business accounts, or business accounts without a user count, are priced as one
            // user.
            businessUserJson.put("users", 1)

            fragment.checkAndGetCostsNormal(storageLiz, businessUserJson, country)
            { fragment.setTableValues() }
        }
        // Reached after a normal request, or when the country has no code.
        fragment.enableDisableButton()

    }
}
