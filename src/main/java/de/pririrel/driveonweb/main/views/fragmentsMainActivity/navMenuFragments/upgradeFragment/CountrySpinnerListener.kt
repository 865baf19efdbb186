/*
 * Reacts to a new country choice in the upgrade form by asking for prices for the current storage
 * and user selection. It reads the country spinner from the fragment's view and marks the
 * fragment's costs as not finalized. It then branches on the fragment's accountType to the
 * business or normal cost check, passing a callback that later calls setTableValues.
 * enableDisableButton runs after every selection, even when no request was sent.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.upgradeFragment

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner

import com.google.android.material.textfield.TextInputEditText

import de.pririrel.driveonweb.R

import org.json.JSONObject

class CountrySpinnerListener(val fragment: UpgradeStepOneFragment): AdapterView.OnItemSelectedListener {


    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

        // The spinner is looked up again in the fragment's view instead of using parent. If it or
        // its selection is missing, nothing is requested, but the button is still updated.
        if (fragment.requireView().findViewById<Spinner>(R.id.countrySpinner) != null) {

            val countryValue = fragment.requireView().findViewById<Spinner>(R.id.countrySpinner)

            if (countryValue.selectedItem != null) {

                val selectedCountry =
                    fragment.requireView().findViewById<Spinner>(R.id.countrySpinner).selectedItem.toString()

                fragment.costsFinalized = false

                if (fragment.accountType == "BUSINESS")
                {


                    val jsonPostData: JSONObject = JSONObject()

                    val numberUsers = fragment.requireView().findViewById<TextInputEditText>(R.id.numberUserEditText)


                    // Business requests send the typed text as it is, for example "7". The normal
                    // branch puts the integer 1.
                    jsonPostData.put("users", numberUsers.text.toString())


                    val quota = fragment.requireView()
                        .findViewById<Spinner>(R.id.storageSpinnerBusiness).selectedItem

                    // An empty storage spinner gives a null selection and skips the request. The
                    // cast requires the adapter to hold Strings.
                    if (quota != null) {
                        fragment.checkAndGetCostsBusiness(quota as String, jsonPostData, selectedCountry, CountrySpinnerBusinessCallback(this))
                    }

                }
                else
                {



                    val jsonPostData: JSONObject = JSONObject()
                    jsonPostData.put("users", 1)


                    val quota = fragment.requireView()
                        .findViewById<Spinner>(R.id.storageSpinner).selectedItem

                    if (quota != null) {
                        fragment.checkAndGetCostsNormal(quota as String, jsonPostData, selectedCountry, CountrySpinnerNormalCallback(this))
                    }



                }
            }
        }

        fragment.enableDisableButton()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }
}
