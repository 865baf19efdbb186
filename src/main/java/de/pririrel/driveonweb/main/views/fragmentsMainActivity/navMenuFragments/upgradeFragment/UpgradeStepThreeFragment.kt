/*
 * Shows step three of the upgrade flow as a read-only summary of what the user entered earlier,
 * before moving on to step four. Each time the screen resumes it reads the shared upgrade JSON
 * from UpgradeConstants, fills the text views with the step-two contact fields and the step-one
 * order fields, and marks step three as the last step reached. The continue button hands the same
 * object back to UpgradeConstants and then asks the activity to switch to step four.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.upgradeFragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.lifecycle.ViewModel

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.upgrade.JsonObjectStrings
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.BaseMainFragment
import de.pririrel.driveonweb.services.dow.operation_services.upgradeService.UpgradeConstants

import org.json.JSONObject

class UpgradeStepThreeFragment : BaseMainFragment() {

    private lateinit var upgradeData: JSONObject

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.upgrade_step_three_layout, container, false)

        return rootView
    }

    override fun getViewModel(): ViewModel? {
        return null
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()

        // The data is read again on every resume, so changes made in earlier steps show up when
        // the user returns here.
        upgradeData = UpgradeConstants.getUpgradeData()

        activity.changeTopTitle(getString(R.string.upgrade) + ": " + getString(R.string.step_title, "3"))

        // JSONObject.getString throws a JSONException if a key is absent, so all the step-one and
        // step-two keys must already be stored by this point.
        rootView.findViewById<TextView>(R.id.titelText).text = upgradeData.getString(JsonObjectStrings.STEP2SALUTATION.toString())
        rootView.findViewById<TextView>(R.id.firstnameText).text = upgradeData.getString(JsonObjectStrings.STEP2FIRSTNAME.toString())
        rootView.findViewById<TextView>(R.id.lastnameText).text = upgradeData.getString(JsonObjectStrings.STEP2LASTNAME.toString())
        // Street and house number share one line with a space between them, for example "Main
        // Street" and "5" become "Main Street 5".
        val street = upgradeData.getString(JsonObjectStrings.STEP2STREET.toString()) + " " + upgradeData.getString(JsonObjectStrings.STEP2HOUSENR.toString())
        rootView.findViewById<TextView>(R.id.streetText).text = street
        // Postcode comes before the city, for example "10115" and "Berlin" become "10115 Berlin".
        val city = upgradeData.getString(JsonObjectStrings.STEP2ZIPCODE.toString()) + " " + upgradeData.getString(JsonObjectStrings.STEP2CITY.toString())
        rootView.findViewById<TextView>(R.id.textCity).text = city
        rootView.findViewById<TextView>(R.id.phoneText).text = upgradeData.getString(JsonObjectStrings.STEP2PHONE.toString())
        rootView.findViewById<TextView>(R.id.emailText).text = upgradeData.getString(JsonObjectStrings.STEP2EMAIL.toString())

        rootView.findViewById<TextView>(R.id.storageText).text = upgradeData.getString(JsonObjectStrings.STEP1STORAGESIZE.toString())
        rootView.findViewById<TextView>(R.id.countryTextView).text = upgradeData.getString(JsonObjectStrings.STEP1COUNTRY.toString())
        rootView.findViewById<TextView>(R.id.totalCostText).text = upgradeData.getString(JsonObjectStrings.STEP1TOTALAMOUNT.toString())
        // The term is a fixed text and is not read from the upgrade data.
        rootView.findViewById<TextView>(R.id.termText).text = "12"

        view!!.findViewById<Button>(R.id.step3to4Button)
            .setOnClickListener {
                val list = ArrayList<JSONObject>()
                list.add(upgradeData)
                // The object is stored back before navigating, so step four reads the same data
                // this screen showed.
                UpgradeConstants.updateUpgradeData(upgradeData)
                activity.stepThreeToStepFour()
            }

        // The click handler reads the field when the button is pressed, so the object it stores
        // back already has LASTSTEP set to 3.
        upgradeData.put(JsonObjectStrings.LASTSTEP.toString(), 3)
    }
}
