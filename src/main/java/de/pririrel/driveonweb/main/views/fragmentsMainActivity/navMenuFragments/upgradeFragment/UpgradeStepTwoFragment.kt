/*
 * Step two of an upgrade wizard: it collects salutation, name, e-mail, address and, for business
 * accounts, a company name, then hands them on to step three. onCreateView inflates the layout and
 * attaches text watchers once. Each onResume reloads the shared upgrade JSON from UpgradeConstants
 * and fills the fields from one of three sources: earlier step-two answers, the login user and
 * address objects, or stored user data fetched through UserService. isValid checks every field and
 * sets its error text, and enableDisableButton uses the result to gate the continue button. The
 * click handler writes the STEP2 keys back, calls UpgradeConstants.updateUpgradeData, then asks
 * the activity to move to step three.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.upgradeFragment

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner

import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModel

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.upgrade.JsonObjectStrings
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.BaseMainFragment
import de.pririrel.driveonweb.services.database.SharedPreferencesService
import de.pririrel.driveonweb.services.dow.operation_services.login_register.UserService
import de.pririrel.driveonweb.services.dow.operation_services.upgradeService.UpgradeConstants
import de.pririrel.driveonweb.services.dow.textWatcher_service.TextwatcherService
import de.pririrel.driveonweb.services.dow.validator_service.Validator
import de.pririrel.driveonweb.services.helper.Helper

import org.json.JSONObject

class UpgradeStepTwoFragment : BaseMainFragment() {

    /**
     * No ViewModel is used. State lives in the JSON fields below and in the object kept by
     * UpgradeConstants.
     */
    override fun getViewModel(): ViewModel? {
        return null
    }

    /**
     * Starts empty and is replaced on every onResume. The click handler mutates this object and
     * passes it to UpgradeConstants.updateUpgradeData, so it carries earlier steps' keys forward.
     */
    private var upgradeData = JSONObject()
    /**
     * user, accountRate and address are sub-objects of upgradeData, re-read on each onResume. They
     * only feed the prefill and business-account logic.
     */
    private var user : JSONObject = JSONObject()
    private var accountRate : JSONObject = JSONObject()
    private var address : JSONObject = JSONObject()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // rootView must be assigned before addValidationWatchers, isValid and enableDisableButton
        // run, because all three look up views through it.
        rootView = inflater.inflate(R.layout.upgrade_step_two_layout, container, false)
        rootView.findViewById<View>(R.id.main)
        // Runs in onCreateView rather than onResume, so returning to this fragment without
        // re-inflating does not add another set of watchers.
        addValidationWatchers()

        // Inflate the layout for this fragment
        return rootView
    }


    override fun onResume() {
        super.onResume()

        // loads data from UpgradeConstant upgradeData
        upgradeData = UpgradeConstants.getUpgradeData()
        // getJSONObject throws JSONException if a key is missing, so the upgrade data must already
        // contain the user, account-rate and address objects when this step opens.
        user = upgradeData.getJSONObject(JsonObjectStrings.OBJECT_USER.toString())
        accountRate = upgradeData.getJSONObject(JsonObjectStrings.OBJECT_ACCOUNTRATE.toString())
        address = upgradeData.getJSONObject(JsonObjectStrings.OBJECT_ADDRESS.toString())

        // Builds a title such as "Upgrade: " followed by the step_title string formatted with "2".
        activity.changeTopTitle(getString(R.string.upgrade) + ": " + getString(R.string.step_title, "2"))

        // Setting onItemSelectedListener replaces any listener from an earlier onResume, so
        // re-entering the fragment does not stack listeners.
        var spinner = activity.findViewById<Spinner>(R.id.spinner)

        // connects to enable/disable Button check
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(
                p0: AdapterView<*>?,
                p1: View?,
                p2: Int,
                p3: Long
            ) {

                // Picking a salutation re-runs validation and updates the button. Any exception
                // thrown by that re-check is discarded.
                try { enableDisableButton() } catch (e: Exception){}
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {
            }

        }

        // checks if the Upgrade is for business user --> shows company field
        if(
            accountRate.has(JsonObjectStrings.ACCOUNTTYPE.toString()) &&
            accountRate.getString(JsonObjectStrings.ACCOUNTTYPE.toString()) == "BUSINESS"
        ){
            // The company field is only made visible for BUSINESS accounts. isValid requires the
            // company text only while this layout is VISIBLE.
            var t = requireView().findViewById<TextInputLayout>(R.id.companyTextInputLayout)
            t.visibility = View.VISIBLE
        }

        // init
        var salutation = ""
        // These locals are captured by the posted runnables and UserService callbacks below. Those
        // closures see the values chosen here, not later edits to the fields.
        var firstname = ""
        var lastname = ""
        var email = ""
        var street = ""
        var houseNr = ""
        var zip = ""
        var city = ""
        var company = ""

        // checks if the returned JSONOBJECT from step 2 exists (back-button)
        if(upgradeData.has(JsonObjectStrings.STEP2FIRSTNAME.toString())
            && upgradeData.has(JsonObjectStrings.STEP2LASTNAME.toString())
        ){
            // The click handler writes all STEP2 keys together, so checking first and last name is
            // taken to mean the rest exist. getString throws JSONException on any missing key. The
            // phone value is stored but not read back here.
            salutation = upgradeData.getString(JsonObjectStrings.STEP2SALUTATION.toString())
            firstname = upgradeData.getString(JsonObjectStrings.STEP2FIRSTNAME.toString())
            lastname = upgradeData.getString(JsonObjectStrings.STEP2LASTNAME.toString())
            email = upgradeData.getString(JsonObjectStrings.STEP2EMAIL.toString())
            street = upgradeData.getString(JsonObjectStrings.STEP2STREET.toString())
            houseNr = upgradeData.getString(JsonObjectStrings.STEP2HOUSENR.toString())
            zip = upgradeData.getString(JsonObjectStrings.STEP2ZIPCODE.toString())
            city = upgradeData.getString(JsonObjectStrings.STEP2CITY.toString())
            company = upgradeData.getString(JsonObjectStrings.STEP2COMPANY.toString())
        }
        else {
            // Login data is used only when both user and address are non-empty. If either is
            // empty, every field keeps its empty default.
            if (user.length() > 0 && address.length() > 0) {

                // checks if there is some data from login
                if(user.getString(JsonObjectStrings.SALUTATION.toString()) != "null") {
                    // org.json getString returns the text "null" for a JSON null value, so these
                    // checks keep nulls out of the form. For example, {"firstname": null} leaves
                    // firstname as "".
                    salutation = user.getString(JsonObjectStrings.SALUTATION.toString())}
                    else {salutation = ""}
                if(user.getString(JsonObjectStrings.FIRSTNAME.toString()) != "null") {
                    firstname = user.getString(JsonObjectStrings.FIRSTNAME.toString())
                    }
                if(user.getString(JsonObjectStrings.LASTNAME.toString()) != "null") {
                    lastname = user.getString(JsonObjectStrings.LASTNAME.toString()) }
                // E-mail additionally skips an empty string, though the default is already "".
                if((user.getString(JsonObjectStrings.EMAIL.toString()) != "null") && (user.getString(JsonObjectStrings.EMAIL.toString()) != "")) {
                    email = user.getString(JsonObjectStrings.EMAIL.toString())
                }
                if((address.getString(JsonObjectStrings.STREET.toString()) != "null")) {
                    street = address.getString(JsonObjectStrings.STREET.toString())
                }
                if(address.getString(JsonObjectStrings.HOUSENR.toString()) != "null") {
                    houseNr = address.getString(JsonObjectStrings.HOUSENR.toString())
                }
                if(address.getString(JsonObjectStrings.ZIPCODE.toString()) != "null") {
                    zip = address.getString(JsonObjectStrings.ZIPCODE.toString())
                }
                if(address.getString(JsonObjectStrings.CITY.toString()) != "null") {
                    city = address.getString(JsonObjectStrings.CITY.toString())
                }
                if(address.getString(JsonObjectStrings.COMPANY.toString()) != "null") {
                    company = address.getString(JsonObjectStrings.COMPANY.toString())
                }
            }
        }

        // every callback fills name and e-mail from the stored user data if nothing was prefilled
        UserService.getUserData(
            {
                // Overwrites first name, last name and e-mail only when all three locals ended up
                // empty. For example, if firstname is "Anna" from login data, nothing is
                // overwritten even when lastname and email are empty. Only the 3rd to 5th strings
                // (fn, ln, el) are used.
                SharedPreferencesService.getUserData(
                    returnValue = fun(
                        _: String,
                        _: String,
                        fn: String,
                        ln: String,
                        el: String,
                        _: String,
                        _: String,
                        _: String
                    ) {
                        // The write is deferred with Handler().post. The runnable at the
                        // salutation lookup below also sets these three fields, so whichever
                        // posted runnable runs later decides their final text.
                        Handler().post {
                            if (
                                (!firstname.isNotEmpty() && !lastname.isNotEmpty() && !email.isNotEmpty())
                            ) {
                                activity.findViewById<TextInputEditText>(R.id.textInputFirstname)
                                    .setText(fn)
                                activity.findViewById<TextInputEditText>(R.id.textInputLastname)
                                    .setText(ln)
                                activity.findViewById<EditText>(R.id.textInputEmail).setText(el)
                            }

                        }
                    }
                )
            },
            {
                // Same body as the first callback. Whichever callback UserService invokes, the
                // fill rule stays the same.
                SharedPreferencesService.getUserData(
                    returnValue = fun(
                        _: String,
                        _: String,
                        fn: String,
                        ln: String,
                        el: String,
                        _: String,
                        _: String,
                        _: String
                    ) {
                        Handler().post {
                            if (
                                (!firstname.isNotEmpty() && !lastname.isNotEmpty() && !email.isNotEmpty())
                            ) {
                                activity.findViewById<TextInputEditText>(R.id.textInputFirstname)
                                    .setText(fn)
                                activity.findViewById<TextInputEditText>(R.id.textInputLastname)
                                    .setText(ln)
                                activity.findViewById<EditText>(R.id.textInputEmail).setText(el)
                            }

                        }
                    }
                )
            },
            {
                // Third copy of the same fill logic.
                SharedPreferencesService.getUserData(
                    returnValue = fun(
                        _: String,
                        _: String,
                        fn: String,
                        ln: String,
                        el: String,
                        _: String,
                        _: String,
                        _: String
                    ) {
                        Handler().post {
                            if (
                                (!firstname.isNotEmpty() && !lastname.isNotEmpty() && !email.isNotEmpty())
                                ) {
                                activity.findViewById<TextInputEditText>(R.id.textInputFirstname)
                                    .setText(fn)
                                activity.findViewById<TextInputEditText>(R.id.textInputLastname)
                                    .setText(ln)
                                activity.findViewById<EditText>(R.id.textInputEmail).setText(el)
                            }

                        }
                    }
                )
            }
        )



        // spinner ArrayList
        var choices = this.resources.getStringArray(R.array.titel_array)
        // jsonObject to Int of titles
        var salutationIntId = choices.indexOf("$salutation")

        // Deferred until after onResume returns. Setting text here fires the text watchers, which
        // re-run isValid.
        Handler().post {
            // salutationIntId is the salutation's index in titel_array. indexOf returns -1 when
            // the stored salutation is empty or not in the array.
            activity.findViewById<Spinner>(R.id.spinner)
                .setSelection(salutationIntId)

            activity.findViewById<TextInputEditText>(R.id.textInputFirstname).setText(firstname)
            // Focus goes to the first-name field after prefilling.
            activity.findViewById<TextInputEditText>(R.id.textInputFirstname).requestFocus()

            activity.findViewById<TextInputEditText>(R.id.textInputLastname).setText(lastname)

            activity.findViewById<TextInputEditText>(R.id.textInputStreet).setText(street)
            activity.findViewById<EditText>(R.id.textInputNr).setText(houseNr)
            activity.findViewById<EditText>(R.id.textInputZip).setText(zip)

            activity.findViewById<EditText>(R.id.textInputEmail).setText(email)
            // The repeat field gets the same address, so a prefilled e-mail already passes the
            // match check in isValid.
            activity.findViewById<EditText>(R.id.textInputEmailRepeat).setText(email)

            activity.findViewById<TextInputEditText>(R.id.textInputCity).setText(city)

            activity.findViewById<TextInputEditText>(R.id.companyTextInput).setText(company)
            // The country comes from step one's STEP1COUNTRY key. getString throws JSONException
            // inside this runnable if step one did not store it.
            activity.findViewById<TextInputEditText>(R.id.countryText)
                .setText(upgradeData.getString(JsonObjectStrings.STEP1COUNTRY.toString()))
        }


        // button to continue
        requireView().findViewById<Button>(R.id.step2to3Button).setOnClickListener{
            // checks if all inputs are valid
            if(isValid()) {

                // putting all inputdata into json object
                upgradeData.put(JsonObjectStrings.STEP2SALUTATION.toString(), activity.findViewById<Spinner>(R.id.spinner).selectedItem as String)
                // put stores the fields' Editable objects, not Strings. Later getString calls on
                // these keys turn them back into text.
                upgradeData.put(JsonObjectStrings.STEP2FIRSTNAME.toString(), requireView().findViewById<TextInputEditText>(R.id.textInputFirstname).text)
                upgradeData.put(JsonObjectStrings.STEP2LASTNAME.toString(), requireView().findViewById<TextInputEditText>(R.id.textInputLastname).text)
                upgradeData.put(JsonObjectStrings.STEP2STREET.toString(), requireView().findViewById<TextInputEditText>(R.id.textInputStreet).text)
                upgradeData.put(JsonObjectStrings.STEP2HOUSENR.toString(), requireView().findViewById<EditText>(R.id.textInputNr).text)
                upgradeData.put(JsonObjectStrings.STEP2ZIPCODE.toString(), requireView().findViewById<EditText>(R.id.textInputZip).text)
                upgradeData.put(JsonObjectStrings.STEP2CITY.toString(), requireView().findViewById<TextInputEditText>(R.id.textInputCity).text)
                upgradeData.put(JsonObjectStrings.STEP2PHONE.toString(), requireView().findViewById<EditText>(R.id.textInputPhone).text)
                upgradeData.put(JsonObjectStrings.STEP2EMAIL.toString(), requireView().findViewById<EditText>(R.id.textInputEmail).text)
                upgradeData.put(JsonObjectStrings.STEP2COMPANY.toString(), requireView().findViewById<TextInputEditText>(R.id.companyTextInput).text)

                arrayListOf(upgradeData)

                // Pushes the merged data, with the earlier steps' keys plus the STEP2 answers, to
                // UpgradeConstants before navigation. onResume of this step reads it back on
                // return.
                UpgradeConstants.updateUpgradeData(upgradeData)

                // Navigation happens only after a successful isValid check and the data update.
                activity.stepTwoToStepThree()

            }


        }

        // Marks step 2 as the last step in upgradeData. The click handler later passes this same
        // object to updateUpgradeData.
        upgradeData.put(JsonObjectStrings.LASTSTEP.toString(), 2)

        // Sets the button state right away. Because isValid also sets error texts, empty fields
        // show their errors as soon as the step opens.
        enableDisableButton()
    }

    // enables or disables the button
    private fun enableDisableButton(){

        // The enabled flag comes from a full isValid pass, which also refreshes every field's
        // error display.
        var button = rootView.findViewById<Button>(R.id.step2to3Button)
        button.isEnabled = isValid()

        if(button.isEnabled){
            // Enabled and disabled buttons are told apart by swapping the background drawable, not
            // only by the enabled flag.
            button.background = ResourcesCompat.getDrawable(
                resources,
                R.drawable.background,
                null
            )
        }
        else{
            button.background = ResourcesCompat.getDrawable(
                resources,
                R.drawable.bt_upgrade_disabled,
                null
            )
        }

    }

    /**
     * Revalidates on every edit. Added once per view, so the watchers do not pile up.
     */
    private fun addValidationWatchers() {
        // Every watcher receives the same button and a lambda that runs the full isValid, not a
        // check of its own field.
        val button = rootView.findViewById<Button>(R.id.step2to3Button)

        // OnTextChanged Listener for a new try to enable the button
        rootView.findViewById<EditText>(R.id.textInputFirstname)
            .addTextChangedListener(
                TextwatcherService(
                    button,
                    isValid = { isValid() }
                )
                    .textWatcher
            )

        // Each of the ten watched fields gets its own TextwatcherService instance.
        rootView.findViewById<EditText>(R.id.textInputLastname)
            .addTextChangedListener(
                TextwatcherService(
                    button,
                    isValid = { isValid() }
                )
                    .textWatcher
            )

        rootView.findViewById<EditText>(R.id.textInputStreet)
            .addTextChangedListener(
                TextwatcherService(
                    button,
                    isValid = { isValid() }
                )
                    .textWatcher
            )

        rootView.findViewById<EditText>(R.id.textInputNr)
            .addTextChangedListener(
                TextwatcherService(
                    button,
                    isValid = { isValid() }
                )
                    .textWatcher
            )

        rootView.findViewById<EditText>(R.id.textInputZip)
            .addTextChangedListener(
                TextwatcherService(
                    button,
                    isValid = { isValid() }
                )
                    .textWatcher
            )

        rootView.findViewById<EditText>(R.id.textInputCity)
            .addTextChangedListener(
                TextwatcherService(
                    button,
                    isValid = { isValid() }
                )
                    .textWatcher
            )

        rootView.findViewById<EditText>(R.id.textInputEmail)
            .addTextChangedListener(
                TextwatcherService(
                    button,
                    isValid = { isValid() }
                )
                    .textWatcher
            )

        rootView.findViewById<EditText>(R.id.textInputEmailRepeat)
            .addTextChangedListener(
                TextwatcherService(
                    button,
                    isValid = { isValid() }
                )
                    .textWatcher
            )

        // The company field is watched even while hidden. In that case isValid treats it as valid.
        rootView.findViewById<EditText>(R.id.companyTextInput)
            .addTextChangedListener(
                TextwatcherService(
                    button,
                    isValid = { isValid() }
                )
                    .textWatcher
            )

        // Phone is watched, but isValid never checks it, so any phone text, including empty,
        // passes.
        rootView.findViewById<EditText>(R.id.textInputPhone)
            .addTextChangedListener(
                TextwatcherService(
                    button,
                    isValid = { isValid() }
                )
                    .textWatcher
            )
    }

    // checks all Inputs if empty, invalid or valid
    private fun isValid() : Boolean{

        // Validation order does not short-circuit. Every field below is checked on each call, so
        // all error messages update together.
        var spinner = rootView.findViewById<Spinner>(R.id.spinner)

        // spinner ArrayList
        var choices: ArrayList<String?> = this.resources.getStringArray(R.array.titel_array)
            .toCollection(ArrayList())

        var isOkSpinner = false

        // checks the selected item of the spinner
        if(spinner.selectedItem == choices[0]){
            // Index 0 of titel_array counts as "nothing chosen". Selecting it marks the spinner
            // with an error and blocks the button.
            Helper.setErrorOnSpinner(spinner, true)
        }
        else {
            Helper.setErrorOnSpinner(spinner, false)
            isOkSpinner = true
        }

        // checks if the company-field gets shown and if the text field is empty
        var isOkCompanyTextField = false
        // The company text is required only when the layout is VISIBLE, which onResume sets for
        // BUSINESS accounts.
        if(requireView().findViewById<TextInputLayout>(R.id.companyTextInputLayout).visibility == View.VISIBLE
            && requireView().findViewById<TextInputEditText>(R.id.companyTextInput).text!!.isEmpty())
        {
            requireView().findViewById<TextInputEditText>(R.id.companyTextInput)
                .error = getString(R.string.error_input_company)
        }
        else {
            requireView().findViewById<TextInputEditText>(R.id.companyTextInput)
                .error = null
            isOkCompanyTextField = true
        }

        // checks if the firstname field is empty
        var isOkFirstnameTextField = false
        // An empty first name sets the layout's error. Any non-empty text clears it.
        if (requireView().findViewById<TextInputEditText>(R.id.textInputFirstname).text!!.isEmpty())
        {
            requireView().findViewById<TextInputLayout>(R.id.textInputLayoutFirstname)
                .error = getString(R.string.error_firstname)
        }
        else {
            requireView().findViewById<TextInputLayout>(R.id.textInputLayoutFirstname)
                .error = null
            isOkFirstnameTextField = true
        }

        // checks if the lastname field is empty
        var isOkLastnameTextField = false
        if(requireView().findViewById<TextInputEditText>(R.id.textInputLastname).text!!.isEmpty())
        {
            requireView().findViewById<TextInputLayout>(R.id.textInputLayoutLastname)
                .error = getString(R.string.error_lastname)
        }
        else {
            requireView().findViewById<TextInputLayout>(R.id.textInputLayoutLastname)
                .error = null
            isOkLastnameTextField= true
        }

        // check if the email input Textfield is empty or invalid
        var isOkEmailTextField = false
        // checks if the email field is empty
        if(requireView().findViewById<EditText>(R.id.textInputEmail).text.isEmpty())
        {
            requireView().findViewById<TextInputLayout>(R.id.textInputLayoutEmail)
                .error = getString(R.string.error_email)
        }
        else {
            // checks if the email is valid
            if(!isValidEmail(requireView().findViewById<EditText>(R.id.textInputEmail).text.toString()))
            {
                // A non-empty but malformed address fails here. Validator.isEmailValid decides
                // what counts as well-formed.
                requireView().findViewById<TextInputLayout>(R.id.textInputLayoutEmail)
                    .error = getString(R.string.error_invalid_email)
            }
            else {  // is means the email is valid
                // checks if email and email.repeat are the same
                if(!requireView().findViewById<EditText>(R.id.textInputEmail).text.toString().equals(requireView().findViewById<EditText>(R.id.textInputEmailRepeat).text.toString()))
                {
                    // The repeat layout's error is set or cleared only in this innermost branch.
                    // While the first address is empty or invalid, it keeps whatever state it had
                    // last.
                    requireView().findViewById<TextInputLayout>(R.id.textInputLayoutRepeatEmail)
                        .error = getString(R.string.error_repeat_email)

                }
                else { // email and email.repeat are valid
                    requireView().findViewById<TextInputLayout>(R.id.textInputLayoutRepeatEmail)
                        .error = null

                    requireView().findViewById<TextInputLayout>(R.id.textInputLayoutEmail)
                        .error = null

                    // E-mail counts as valid only if it is non-empty, passes Validator and exactly
                    // equals the repeat field. The comparison is case-sensitive.
                    isOkEmailTextField = true
                }
            }
        }

        // checks if the textField in Street is Empty
        var isOkStreetTextField = false
        if(requireView().findViewById<TextInputEditText>(R.id.textInputStreet).text!!.isEmpty())
        {
            requireView().findViewById<TextInputLayout>(R.id.textInputLayoutStreet)
                .error = getString(R.string.error_street)
        }
        else {
            requireView().findViewById<TextInputLayout>(R.id.textInputLayoutStreet)
                .error = null

            isOkStreetTextField = true
        }

        // checks if the textField in City is Empty
        var isOkCityTextField = false
        if(requireView().findViewById<TextInputEditText>(R.id.textInputCity).text!!.isEmpty())
        {
            requireView().findViewById<TextInputLayout>(R.id.textInputLayoutCity)
                .error = getString(R.string.error_city)
        }
        else {
            requireView().findViewById<TextInputLayout>(R.id.textInputLayoutCity)
                .error = null

            isOkCityTextField = true
        }

        // checks if the textField in Housenumber is Empty
        var isOkHouseNumberTextField = false
        // The house number is only checked for emptiness, so any characters pass.
        if(requireView().findViewById<EditText>(R.id.textInputNr).text.isEmpty())
        {
            requireView().findViewById<TextInputLayout>(R.id.textInputLayoutNr)
                .error = getString(R.string.error_nr)
        }
        else {
            requireView().findViewById<TextInputLayout>(R.id.textInputLayoutNr)
                .error = null

            isOkHouseNumberTextField = true
        }

        // check if the zipCode is Empty or invalid
        var isOkZipCodeTextField = false
        if(requireView().findViewById<EditText>(R.id.textInputZip).text.isEmpty())
        {
            requireView().findViewById<TextInputLayout>(R.id.textInputLayoutZip)
                .error = getString(R.string.error_zip)
        }
        else {
            // After the emptiness check, the format check follows, so an empty field shows
            // error_zip rather than error_invalid_zip.
            if(!isZipValid(requireView().findViewById<EditText>(R.id.textInputZip).text.toString()))
            {
                requireView().findViewById<TextInputLayout>(R.id.textInputLayoutZip)
                    .error = getString(R.string.error_invalid_zip)
            }
            else {  // is means the zip code is valid
                requireView().findViewById<TextInputLayout>(R.id.textInputLayoutZip)
                    .error = null

                isOkZipCodeTextField = true
            }
        }

        // boolean array
        var isValid = arrayOf(
            isOkCompanyTextField,
            isOkFirstnameTextField,
            isOkLastnameTextField,
            isOkZipCodeTextField,
            isOkEmailTextField,
            isOkStreetTextField,
            isOkHouseNumberTextField,
            isOkCityTextField,
            isOkSpinner
        )

        // checks if one value is false
        if(isValid.contains(false))
        {
            // All nine checks must be true. For example, a BUSINESS account with every field
            // filled except company returns false here.
            return false
        }

        return true
    }

    // email validation
    private fun isValidEmail(email: String): Boolean {
        // Returns false for an empty string without calling Validator.
        return !email.isEmpty() && Validator.isEmailValid(email)
    }

    // zip code validation
    private fun isZipValid(zipCode: String): Boolean {
        // Accepts five digits, optionally followed by a hyphen or one whitespace character and
        // four more digits. "12345" and "12345-6789" match; "1234" and "12345-678" do not.
        val regex = """^\d{5}(?:[-\s]\d{4})?$""".toRegex()
        return regex.matches(zipCode)
    }
}
