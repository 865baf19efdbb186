/*
 * Restores the first upgrade step's form once a country code is known. When invoked with that
 * code, it switches to the UI thread and fills the country spinner, the four consent checkboxes,
 * the storage spinner and the VAT field from values held in the fragment's upgradeData and in
 * UpgradeConstants. Objects saved in upgradeData are copied back into the fragment's user,
 * accountRate, address and accountType before the account type is tested, so that test sees the
 * restored type. It then hands off to the fragment's business or private value loader, passing a
 * callback that carries the resolved country name. Spinner selections are posted to a Handler
 * instead of being set directly.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.upgradeFragment

import kotlin.jvm.internal.Ref
import android.os.Handler
import android.widget.CheckBox
import android.widget.Spinner
import com.google.android.material.textfield.TextInputEditText
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.upgrade.JsonObjectStrings
import de.pririrel.driveonweb.services.database.SharedPreferencesService
import de.pririrel.driveonweb.services.dow.operation_services.upgradeService.UpgradeConstants

class SetValuesCountryCallback(val fragment: UpgradeStepOneFragment): (String) -> Unit {
    internal val owner get() = fragment

    override fun invoke(countrycode: String) {
        // Everything below reads or changes views, so the whole block is moved onto the UI thread.
        fragment.requireActivity().runOnUiThread {
            val countryArray = fragment.resources
                .getStringArray(R.array.country_arrays)

            var countryName = fragment.getCountryName(countrycode)

            // The text "NULL" from getCountryName counts as no country and leaves an empty name.
            if (countryName == "NULL") countryName = ""

            //check upgradeData for country
            if (fragment.upgradeData.has(JsonObjectStrings.STEP1COUNTRY.toString())){
                val s = fragment.upgradeData.getString(JsonObjectStrings.STEP1COUNTRY.toString())
                if (s != "") countryName = s
            }

            // Storage defaults to "1"; StorageSizeCapture keeps the stored licence storage (the
            // maximum quota).
            val storageSize = Ref.ObjectRef<String>()
            storageSize.element = "1"
            SharedPreferencesService.getUserData(StorageSizeCapture(storageSize))
            val storage = storageSize.element



            // indexOf gives -1 when the name is absent from country_arrays, for example when it is
            // empty.
            val localeId = countryArray.indexOf(countryName)
            // Handler() binds to the looper of the current thread, here the main one, so the
            // selection is applied in a later message after this block finishes.
            Handler().post {
                val spinner = fragment.requireActivity().findViewById<Spinner>(R.id.countrySpinner)
                spinner.setSelection(localeId)
            }

            // The consent checkboxes take their checked state from the flags kept in
            // UpgradeConstants.
            fragment.requireView().findViewById<CheckBox>(R.id.downloadADV2).isChecked =
                UpgradeConstants.downloadADV2IsChecked
            fragment.requireView().findViewById<CheckBox>(R.id.acceptADV2).isChecked =
                UpgradeConstants.acceptADV2IsChecked
            fragment.requireView().findViewById<CheckBox>(R.id.acceptAGB2).isChecked =
                UpgradeConstants.acceptAGB2IsChecked
            fragment.requireView().findViewById<CheckBox>(R.id.acceptDataProtection2).isChecked =
                UpgradeConstants.acceptDataProtection2IsChecked


            //check for given values in upgrade object and fill bilder data
            if (fragment.upgradeData.has(JsonObjectStrings.OBJECT_USER.toString())) {
                val objUser = fragment.upgradeData.getJSONObject(JsonObjectStrings.OBJECT_USER.toString())
                fragment.user = objUser
            }
            if (fragment.upgradeData.has(JsonObjectStrings.OBJECT_ACCOUNTRATE.toString())) {
                val objAccR = fragment.upgradeData.getJSONObject(JsonObjectStrings.OBJECT_ACCOUNTRATE.toString())
                fragment.accountRate = objAccR
            }
            if (fragment.upgradeData.has(JsonObjectStrings.OBJECT_ADDRESS.toString())) {
                val objAdd = fragment.upgradeData.getJSONObject(JsonObjectStrings.OBJECT_ADDRESS.toString())
                fragment.address = objAdd
            }
            if (fragment.upgradeData.has(JsonObjectStrings.ACCOUNTTYPE.toString())) {
                val accType = fragment.upgradeData.getString(JsonObjectStrings.ACCOUNTTYPE.toString())
                fragment.accountType = accType
            }

            // accountType may have just been replaced from upgradeData above. Only the exact text
            // BUSINESS selects the business spinner and loader, and any other value, including an
            // unset one, selects the private ones.
            if (fragment.accountType == "BUSINESS") {
                // Example with three entries: storage matching entry 2 selects 2, while matching
                // entry 0 or no entry (-1) selects 1. With a single entry the found index is kept
                // unchanged.
                var temp = fragment.filteredArray.indexOf(storage)
                //set second element as selected if the first one or none was found
                if (temp <= 0 && fragment.filteredArray.size > 1) temp = 1
                Handler().post {
                    fragment.requireActivity().findViewById<Spinner>(R.id.storageSpinnerBusiness)
                        .setSelection(temp)
                }
                // The business loader receives this callback together with the resolved country
                // name.
                fragment.setBusinessValues(BusinessValuesCallback(this, countryName))
            } else {
                var temp = fragment.filteredArray.indexOf(storage)
                //set second element as selected if the first one or none was found
                if (temp <= 0 && fragment.filteredArray.size > 1) temp = 1
                Handler().post {
                    fragment.requireActivity().findViewById<Spinner>(R.id.storageSpinner)
                        .setSelection(temp)
                }
                fragment.setPrivateValues(PrivateValuesCallback(this, countryName))
            }

            if (fragment.upgradeData.has(JsonObjectStrings.UMSTID.toString())) {
                val umstId = fragment.upgradeData.getString(JsonObjectStrings.UMSTID.toString())
                // For a JSON null, getString yields the text "null", so that value leaves the VAT
                // field untouched; any other value is written into the field, which then takes
                // focus.
                if (umstId != "null") {
                    fragment.requireActivity().findViewById<TextInputEditText>(R.id.ustNrEditText)
                        .setText(umstId)
                    fragment.requireActivity().findViewById<TextInputEditText>(R.id.ustNrEditText)
                        .requestFocus()
                }
            }
        }
    }
}
