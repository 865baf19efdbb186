/*
 * Runs the first step of the account upgrade: the user picks a country and a storage package, plus
 * a user count and VAT id for business accounts, sees the net, VAT and gross prices, and must tick
 * the required checkboxes before moving on. On every resume the saved upgrade data is reloaded
 * from UpgradeConstants, the account info is fetched to fill the form, and the listeners are
 * attached again. isValid is the hub: besides judging the form, it marks errors and, while no
 * price is final, calls checkAndGetCostsBusiness or checkAndGetCostsNormal to request costs, whose
 * result setTableValues shows and uses to set costsFinalized. The next button proceeds only when
 * the form is valid, the price is final and the choice really raises the plan; it then writes
 * every value into UpgradeConstants and moves the activity to step two.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.upgradeFragment

import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModel

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.upgrade.JsonObjectStrings
import de.pririrel.driveonweb.main.models.upgrade.JsonObjectStrings.*
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.BaseMainFragment
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.database.SharedPreferencesService
import de.pririrel.driveonweb.services.dow.operation_services.login_register.AccountService
import de.pririrel.driveonweb.services.dow.operation_services.upgradeService.PriceService
import de.pririrel.driveonweb.services.dow.operation_services.upgradeService.UpgradeConstants
import de.pririrel.driveonweb.services.dow.textWatcher_service.TextwatcherService
import de.pririrel.driveonweb.services.helper.Helper

import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

class UpgradeStepOneFragment : BaseMainFragment() {

    /**
     * Account data. Each must be assigned before setBusinessValues, setPrivateValues, isUpgrade or
     * the next button read it, or Kotlin throws for an uninitialized lateinit property;
     * accountRate supplies QUOTA and NUMBEROFUSERS for the storage filter and the upgrade check.
     */
    lateinit var user: JSONObject
    lateinit var address: JSONObject
    lateinit var accountRate: JSONObject

    /**
     * Working copy of the upgrade data, replaced from UpgradeConstants on each resume and handed
     * back to it when the next button succeeds.
     */
    var upgradeData = JSONObject()
    /**
     * Empty until the account is known, and isValid sends no cost request while it is empty;
     * "BUSINESS" selects the business spinner, the user count and the business pricing path.
     */
    var accountType = ""
    /**
     * True once a cost result with a non-empty net amount has been shown. While false, every
     * isValid call may start a cost request; only while true can the next button proceed.
     */
    var costsFinalized = false
    var costsRequests = 0

    var filteredArray = emptyArray<String>()

    // The user count of the last business cost request; the business price depends on it.
    private var costsUsers = ""

    // The user count watcher added last, so a resume replaces it instead of adding another.
    private var numberUserTextWatcher: TextWatcher? = null

    /**
     * No view model; the state lives in the fields and in UpgradeConstants.
     */
    override fun getViewModel(): ViewModel? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only a fresh start drops the upgrade state; a recreated fragment keeps it, so saved
        // choices can be restored.
        if(savedInstanceState == null) {
            UpgradeConstants.clear()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.upgrade_step_one_layout, container, false)
        // Added here rather than in onResume, because onCreateView runs once per view while
        // onResume runs on every return to the screen.
        addValidationWatchers()

        return rootView
    }

    override fun onResume() {
        super.onResume()

        upgradeData = UpgradeConstants.getUpgradeData()

        // initViews runs first because it resets costsFinalized, which the validation started by
        // the listeners uses to decide whether to ask for costs again.
        initViews()
        initListener()
    }

    private fun initViews(){

        val linkAgb = rootView.findViewById(R.id.linkagb2) as TextView
        // Lets the links inside these texts be tapped.
        linkAgb.movementMethod = LinkMovementMethod.getInstance()

        val linkDataProtection = rootView.findViewById(R.id.linkDataProtection2) as TextView
        linkDataProtection.movementMethod = LinkMovementMethod.getInstance()

        val linkAdv = rootView.findViewById(R.id.linkAdv2) as TextView
        linkAdv.movementMethod = LinkMovementMethod.getInstance()

        upgradeData = UpgradeConstants.getUpgradeData()
        // Makes the next isValid call check again whether prices must be fetched.
        costsFinalized = false

        activity.changeTopTitle(getString(R.string.upgrade)+ ": " + getString(R.string.step_title, "1"))

        setValues()
    }

    private fun initListener() {
        infoTextAndLink()
        countrySpinnerListener()
        numberUserEdiTextSpinnerListener()
        storageSpinnerListener()
        nextButton()

        // Marks step one as the last step reached in upgradeData.
        upgradeData.put(JsonObjectStrings.LASTSTEP.toString(), 1)
    }

    private fun setValues() {
        val taxRateView: TextView? = view?.findViewById(R.id.taxRate)
        // Shows the VAT label without a rate until a cost result supplies one.
        taxRateView?.text = getString(R.string.vat, "")

        // The account info fills the form on the UI thread and then hands the account's country
        // code to SetValuesCountryCallback, which restores saved choices and asks for the costs.
        getAccountInfo(SetValuesCountryCallback(this))
    }

    private fun getAccountInfo(complete: (String) -> Unit) {
        // On a failed request the country is "", so the private layout is shown.
        AccountService.getAccountInfo(GetAccountInfoLambda(this, complete), GetAccountInfoEmptyCountryLambda(complete))
    }

    /**
     * Reads the stored costs from UpgradeConstants and writes all seven values into the table.
     * Each view lookup is null-safe, so a result that arrives after the view is gone changes
     * nothing on screen but still sets costsFinalized.
     */
    fun setTableValues() {
        UpgradeConstants.getCosts { netAmount, vat, grossAmount, netAmountTotal, vatTotal, grossAmountTotal, vatRate ->
            val taxRateView: TextView? = view?.findViewById(R.id.taxRate)
            taxRateView?.text = getString(R.string.vat, vatRate)

            val netAmountView: TextView? = view?.findViewById(R.id.netAmountText)
            netAmountView?.text = netAmount

            val vatView: TextView? = view?.findViewById(R.id.vatText)
            vatView?.text = vat

            val grossAmountView: TextView? = view?.findViewById(R.id.grossAmountText)
            grossAmountView?.text = grossAmount

            val netAmountTotalView: TextView? = view?.findViewById(R.id.netAmountTotalText)
            netAmountTotalView?.text = netAmountTotal

            val vatTotalView: TextView? = view?.findViewById(R.id.vatTotalText)
            vatTotalView?.text = vatTotal

            val grossAmountTotalView: TextView? = view?.findViewById(R.id.grossAmountTotalText)
            grossAmountTotalView?.text = grossAmountTotal

            // An empty net amount means no price is known, so the step stays unfinished and
            // isValid asks again; any other value allows the next button to proceed.
            costsFinalized = netAmount != ""
        }
    }

    /**
     * Switches the form to the business layout, then restores a saved storage size and user count.
     * loadUI runs only when upgradeData holds a storage size and accountRate a quota; otherwise
     * the business spinner keeps whatever adapter it had.
     */
    fun setBusinessValues(loadUI: () -> Unit) {
        activity.findViewById<Spinner>(R.id.storageSpinnerBusiness).visibility = View.VISIBLE
        activity.findViewById<Spinner>(R.id.storageSpinner).visibility = View.GONE

        activity.findViewById<TextInputEditText>(R.id.ustNrEditText).visibility = View.VISIBLE
        activity.findViewById<TextInputEditText>(R.id.numberUserEditText).visibility = View.VISIBLE

        val storageArrays = resources.getStringArray(R.array.storage_array_business)

        if(upgradeData.has(STEP1STORAGESIZE.toString())) {
            var storageSize = upgradeData.getString(STEP1STORAGESIZE.toString())

            if (accountRate.has(QUOTA.toString())) {
                val quota = accountRate.getString(QUOTA.toString())
                // Sizes equal to the current quota stay selectable, because isUpgrade accepts a
                // business plan with the same storage and more users.
                val mFilterArray = getFilteredStorageArray(storageArrays, quota, true)
                val adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, mFilterArray)
                activity.findViewById<Spinner>(R.id.storageSpinnerBusiness).adapter = adapter

                // Posted to the current thread's looper, so the selection is made after this
                // method returns and the new adapter is in place; indexOf gives -1 when the saved
                // size was filtered out.
                Handler().post {
                    activity.findViewById<Spinner>(R.id.storageSpinnerBusiness).setSelection(mFilterArray.indexOf(storageSize))
                }

                activity.findViewById<TextInputEditText>(R.id.numberUserEditText)
                    .setText(upgradeData.getString(STEP1NUMBEROFUSERS.toString()))

                loadUI()
            }
        }
    }

    /**
     * Private layout: the user count and VAT id are hidden, so isValid counts the user-count check
     * as passed. Only sizes strictly above the current quota are offered, because isUpgrade
     * accepts a private plan only with more storage.
     */
    fun setPrivateValues(loadUI: () -> Unit) {
        activity.findViewById<TextInputLayout>(R.id.numberOfUserLayout).visibility = View.GONE
        activity.findViewById<TextInputLayout>(R.id.ustIdNrLayout).visibility = View.GONE

        val storageArray = resources.getStringArray(R.array.storage_array)

        if(upgradeData.has(STEP1STORAGESIZE.toString())) {
            val storageSize = upgradeData.getString(STEP1STORAGESIZE.toString())

            if (accountRate.has(QUOTA.toString())) {
                val quota = accountRate.getString(QUOTA.toString())
                val filterArray = getFilteredStorageArray(storageArray, quota, false)
                val storageSpinner = activity.findViewById<Spinner>(R.id.storageSpinner)
                val adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, filterArray)
                storageSpinner.adapter = adapter

                Handler().post {
                    activity.findViewById<Spinner>(R.id.storageSpinner).setSelection(filterArray.indexOf(storageSize))
                }

                loadUI()
            }
        }
    }

    private fun infoTextAndLink(){
        // Tapping the link text is a click on its checkbox: it toggles, stores the state and
        // revalidates through the checkbox's own listener below.
        getView()?.findViewById<TextView>(R.id.linkagb2)?.setOnClickListener {
            // Tapping the AGB link text toggles its checkbox in the same way.
            getView()?.findViewById<CheckBox>(R.id.acceptAGB2)?.performClick()
        }

        // Click "Data protection link"
        getView()?.findViewById<TextView>(R.id.linkDataProtection2)?.setOnClickListener {
            getView()?.findViewById<CheckBox>(R.id.acceptDataProtection2)?.performClick()
        }

        getView()?.findViewById<TextView>(R.id.linkAdv2)?.setOnClickListener {
            getView()?.findViewById<CheckBox>(R.id.downloadADV2)?.performClick()
        }

        // Both the info text and its button only show the explanation; nothing here hides it
        // again.
        getView()?.findViewById<TextView>(R.id.infoText)?.setOnClickListener {
            val infoTextView = getView()?.findViewById<TextView>(R.id.infoTextView)
            infoTextView?.visibility = View.VISIBLE
        }

        getView()?.findViewById<ImageButton>(R.id.infoTextButton)?.setOnClickListener {
            val infoTextView = getView()?.findViewById<TextView>(R.id.infoTextView)
            infoTextView?.visibility = View.VISIBLE
        }
        // Each required box stores its state in UpgradeConstants and revalidates the button, since
        // isValid requires all three.
        getView()?.findViewById<CheckBox>(R.id.acceptAGB2)?.setOnClickListener {
            UpgradeConstants.acceptAGB2IsChecked = getView()?.findViewById<CheckBox>(R.id.acceptAGB2)!!.isChecked
            enableDisableButton()
        }

        getView()?.findViewById<CheckBox>(R.id.acceptDataProtection2)?.setOnClickListener {
            UpgradeConstants.acceptDataProtection2IsChecked = getView()?.findViewById<CheckBox>(R.id.acceptDataProtection2)!!.isChecked
            enableDisableButton()
        }

        getView()?.findViewById<CheckBox>(R.id.downloadADV2)?.setOnClickListener {
            UpgradeConstants.downloadADV2IsChecked = getView()?.findViewById<CheckBox>(R.id.downloadADV2)!!.isChecked
            enableDisableButton()
        }

        // This box is stored but does not revalidate, because isValid does not require it.
        getView()?.findViewById<CheckBox>(R.id.acceptADV2)?.setOnClickListener {
            UpgradeConstants.acceptADV2IsChecked = getView()?.findViewById<CheckBox>(R.id.acceptADV2)!!.isChecked
        }
    }

    private fun countrySpinnerListener() {
        // Without a view there is nothing to attach to, so the method returns without attaching
        // anything.
        val spinnerCountry =  view?.findViewById<Spinner>(R.id.countrySpinner) ?: return

        spinnerCountry.onItemSelectedListener = CountrySpinnerListener(this)
    }

    private fun storageSpinnerListener() {
        // Both storage spinners get listeners, though only one is visible for a given account
        // type.
        val storageSpinner = view?.findViewById<Spinner>(R.id.storageSpinner)!!
        storageSpinner.onItemSelectedListener = StorageSpinnerListener(this)

        val storageSpinnerBusiness = view?.findViewById<Spinner>(R.id.storageSpinnerBusiness)!!
        storageSpinnerBusiness.onItemSelectedListener = StorageSpinnerBusinessListener(this)
    }

    private fun numberUserEdiTextSpinnerListener() {
        val numberUserEditText = view?.findViewById<TextInputEditText>(R.id.numberUserEditText)
        numberUserTextWatcher?.let { numberUserEditText?.removeTextChangedListener(it) }
        val watcher = NumberUserTextWatcher(this)
        numberUserTextWatcher = watcher
        numberUserEditText?.addTextChangedListener(watcher)
    }

    /**
     * Maps the business storage label to a package id (100 to 13, 500 to 6, 1000 to 7) and
     * requests costs only when needed; otherwise complete runs at once. Index 0 of the country
     * list is not a real country, so countryNumber must be at least 1. A label outside the three
     * cases does nothing, and complete is not called.
     */
    fun checkAndGetCostsBusiness(packageId: String, body: JSONObject, countryName: String, complete: () -> Unit) {
        val countryNumber  = resources.getStringArray(R.array.country_arrays).indexOf(countryName)

        var isCountryChanged = false
        // A new, known country forces a new request even when the package is unchanged.
        if ((UpgradeConstants.country != countryName) && resources.getStringArray(R.array.country_arrays).contains(countryName) && countryNumber >= 1) {
            isCountryChanged = true
        }
        // The business price depends on the user count as well, so a new count asks again.
        if (body.optString("users") != costsUsers && countryNumber >= 1) {
            costsUsers = body.optString("users")
            isCountryChanged = true
        }

        when(packageId) {
            "100" -> {
                val costsInitialized = UpgradeConstants.packageId == 13
                // Parsed as (!costsInitialized && countryNumber >= 1) || isCountryChanged.
                // Example: packageId is 6, the user picks 100 and the country is at index 3, so
                // package 13 is requested; picking 100 again later finds packageId 13 and only
                // calls complete.
                if(!costsInitialized && countryNumber >= 1 || (isCountryChanged)) {

                    // packageId and country are set before the request, so validation calls during
                    // the request find the choice current and start no second request.
                    UpgradeConstants.packageId = 13
                    UpgradeConstants.country = countryName
                    body.put("packageId", 13)

                    getCosts(body, countryName, complete)
                } else {
                    complete()
                }
            }
            "500" -> {
                val costsInitialized = UpgradeConstants.packageId == 6
                if(!costsInitialized && countryNumber >= 1 || (isCountryChanged)) {

                    UpgradeConstants.packageId = 6
                    UpgradeConstants.country = countryName
                    body.put("packageId", 6)

                    getCosts(body, countryName, complete)
                } else {
                    complete()
                }
            }
            "1000" -> {
                val costsInitialized = UpgradeConstants.packageId == 7
                if(!costsInitialized && countryNumber >= 1 || (isCountryChanged)) {

                    UpgradeConstants.packageId = 7
                    UpgradeConstants.country = countryName
                    body.put("packageId", 7)

                    getCosts(body, countryName, complete)
                } else {
                    complete()
                }
            }

        }
    }

    /**
     * Follows the same rules as the business version for private plans, mapping 50 to 2, 500 to 3
     * and 1000 to 4, but without the user-count check, since the private body always carries 1
     * user.
     */
    fun checkAndGetCostsNormal(packageId: String, body: JSONObject, countryName: String, complete: () -> Unit) {
        val countryNumber = resources.getStringArray(R.array.country_arrays).indexOf(countryName)

        var isCountryChanged = false
        if ((UpgradeConstants.country != countryName) && resources.getStringArray(R.array.country_arrays).contains(countryName) && countryNumber >= 1) {
            isCountryChanged = true
        }
        when(packageId) {
            "50" -> {
                val costsInitialized = UpgradeConstants.packageId == 2
                if(!costsInitialized && countryNumber >= 1 || (isCountryChanged)) {

                    UpgradeConstants.packageId = 2
                    UpgradeConstants.country = countryName

                    body.put("packageId", 2)

                    getCosts(body, countryName, complete)
                } else {
                    complete()
                }
            }
            "500" -> {
                val costsInitialized = UpgradeConstants.packageId == 3
                if(!costsInitialized && countryNumber >= 1 || (isCountryChanged)) {

                    UpgradeConstants.packageId = 3
                    UpgradeConstants.country = countryName

                    body.put("packageId", 3)

                    getCosts(body, countryName, complete)
                } else {
                    complete()
                }
            }
            "1000" -> {
                val costsInitialized = UpgradeConstants.packageId == 4
                if(!costsInitialized && countryNumber >= 1 || (isCountryChanged)) {

                    UpgradeConstants.packageId = 4
                    UpgradeConstants.country = countryName

                    body.put("packageId", 4)

                    getCosts(body, countryName, complete)
                } else {
                    complete()
                }
            }
        }
    }

    /**
     * Runs isValid, with its error marks and possible cost request, and mirrors the result in the
     * button's enabled state and background.
     */
    fun enableDisableButton(){
        val button = rootView.findViewById<Button>(R.id.nextStepOneButton)
        button.isEnabled = isValid()

        if (button.isEnabled) {
            button.background = ResourcesCompat.getDrawable(resources, R.drawable.background, null)
        } else {
            button.background =
                ResourcesCompat.getDrawable(resources, R.drawable.bt_upgrade_disabled, null)
        }
    }

    /**
     * Revalidates on every edit of the user count and the VAT id. Added once per view, so the
     * watchers do not pile up.
     */
    private fun addValidationWatchers() {
        val button = rootView.findViewById<Button>(R.id.nextStepOneButton)
        val numberUserEditText = rootView.findViewById(R.id.numberUserEditText) as EditText
        // Each watcher gets the button and a lambda running isValid, so both fields feed the same
        // validation.
        numberUserEditText.addTextChangedListener(TextwatcherService(button) { isValid() }.textWatcher)
        val ustNrEditText = rootView.findViewById(R.id.ustNrEditText) as EditText
        ustNrEditText.addTextChangedListener(TextwatcherService(button) { isValid() }.textWatcher)
    }

    /**
     * A click does nothing unless the form is valid and a price is shown; a choice that does not
     * raise the plan only shows a warning.
     */
    private fun nextButton(){
        getView()?.findViewById<Button>(R.id.nextStepOneButton)?.setOnClickListener {
            if(isValid() && costsFinalized) {
                if (!isUpgrade()) {
                    Toast.makeText(
                        DowApplication.applicationContext(),
                        getString(R.string.warning_no_real_upgrade),
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    val objects = arrayListOf<JSONObject>()

                    upgradeData.put(JsonObjectStrings.OBJECT_USER.toString(), user)
                    upgradeData.put(JsonObjectStrings.OBJECT_ADDRESS.toString(), address)
                    upgradeData.put(JsonObjectStrings.OBJECT_ACCOUNTRATE.toString(), accountRate)
                    upgradeData.put(
                        JsonObjectStrings.UMSTID.toString(),
                        getView()?.findViewById<TextInputEditText>(R.id.ustNrEditText)?.text
                    )
                    // The storage size is read from whichever spinner matches the account type.
                    if (accountType == "BUSINESS") {
                        upgradeData.put(
                            STEP1STORAGESIZE.toString(),
                            getView()?.findViewById<Spinner>(R.id.storageSpinnerBusiness)?.selectedItem as String
                        )
                    } else {
                        upgradeData.put(
                            STEP1STORAGESIZE.toString(),
                            getView()?.findViewById<Spinner>(R.id.storageSpinner)?.selectedItem as String
                        )
                    }
                    upgradeData.put(
                        STEP1NUMBEROFUSERS.toString(),
                        getView()?.findViewById<TextInputEditText>(R.id.numberUserEditText)?.text
                    )
                    upgradeData.put(
                        STEP1COUNTRY.toString(),
                        getView()?.findViewById<Spinner>(R.id.countrySpinner)?.selectedItem as String
                    )
                    // The total is taken from the displayed gross total, so it reflects the last
                    // cost result shown.
                    upgradeData.put(STEP1TOTALAMOUNT.toString(), getView()?.findViewById<TextView>(R.id.grossAmountTotalText)?.text)
                    // The package id chosen by the last cost check; it is not 0 here, since
                    // isValid passed.
                    upgradeData.put(STEP1PACKAGEID.toString(), UpgradeConstants.packageId)

                    // Add the "agb accepted"  and "data protection accepted" flag.
                    upgradeData.put(
                        AGB_ACCEPTED.toString(), getView()?.findViewById<CheckBox>(R.id.acceptAGB2)?.isChecked
                    )
                    upgradeData.put(
                        DATA_PRIVACY_ACCEPTED.toString(),
                        getView()?.findViewById<CheckBox>(R.id.acceptDataProtection2)?.isChecked
                    )
                    upgradeData.put(
                        ADV_DOWNLOADED.toString(), getView()?.findViewById<CheckBox>(R.id.downloadADV2)?.isChecked
                    )
                    upgradeData.put(
                        ADV_ACCEPTED.toString(),
                        getView()?.findViewById<CheckBox>(R.id.acceptADV2)?.isChecked
                    )

                    objects.add(upgradeData)

                    // Saved before switching, so step two and a later return to this step read the
                    // filled data.
                    UpgradeConstants.updateUpgradeData(upgradeData)

                    activity.stepOneToStepTwo()
                }
            }
        }
    }

    /**
     * Judges the form and, as side effects, marks spinner and field errors, shows or hides the
     * conditions error and may start a cost request. Returns true only with the three required
     * boxes checked, real country and storage choices, a passing user count and a package id other
     * than 0.
     */
    private fun isValid():Boolean{
        var fields = 0

        val countrySpinner = rootView.findViewById<Spinner>(R.id.countrySpinner)
        val storageSpinner = rootView.findViewById<Spinner>(R.id.storageSpinner)
        val storageSpinnerBusiness = getView()?.findViewById<Spinner>(R.id.storageSpinnerBusiness)

        // The visible storage spinner decides which rules apply: the private ones when it is
        // shown, the business ones otherwise. Entry 0 of each array counts as no choice.
        val isCountrySelected = if(storageSpinner.visibility == View.VISIBLE) {
            if(storageSpinner.selectedItem == resources.getStringArray(R.array.storage_array)[0]
                && countrySpinner.selectedItem == resources.getStringArray(R.array.country_arrays)[0]) {
                Helper.setErrorOnSpinner(countrySpinner, true)
                Helper.setErrorOnSpinner(storageSpinner, true)
                false
            }
            else if(storageSpinner.selectedItem == resources.getStringArray(R.array.storage_array)[0]) {
                Helper.setErrorOnSpinner(storageSpinner, true)
                false
            }
            else if(countrySpinner.selectedItem == resources.getStringArray(R.array.country_arrays)[0]) {
                Helper.setErrorOnSpinner(countrySpinner, true)
                false
            }
            else {
                Helper.setErrorOnSpinner(countrySpinner, false)
                Helper.setErrorOnSpinner(storageSpinner, false)
                true
            }
        } else {
            if(storageSpinnerBusiness!!.selectedItem == resources.getStringArray(R.array.storage_array_business)[0]
                && countrySpinner.selectedItem == resources.getStringArray(R.array.country_arrays)[0]) {
                Helper.setErrorOnSpinner(countrySpinner, true)
                Helper.setErrorOnSpinner(storageSpinnerBusiness!!, true)
                false
            }
            else if(storageSpinnerBusiness!!.selectedItem == resources.getStringArray(R.array.storage_array_business)[0]) {
                Helper.setErrorOnSpinner(storageSpinnerBusiness, true)
                false
            }
            else if(countrySpinner.selectedItem == resources.getStringArray(R.array.country_arrays)[0]) {
                Helper.setErrorOnSpinner(countrySpinner, true)
                false
            }
            else {
                Helper.setErrorOnSpinner(countrySpinner, false)
                Helper.setErrorOnSpinner(storageSpinnerBusiness, false)
                true
            }
        }

        val errorConditions = getView()?.findViewById<TextView>(R.id.error_conditions)

        // The conditions error is hidden only when all three required boxes are checked.
        if (getView()?.findViewById<CheckBox>(R.id.downloadADV2)!!.isChecked) {
            if(getView()?.findViewById<CheckBox>(R.id.acceptAGB2)!!.isChecked){
                if(getView()?.findViewById<CheckBox>(R.id.acceptDataProtection2)!!.isChecked){
                    errorConditions?.visibility = View.GONE
                }
                else{
                    errorConditions?.visibility = View.VISIBLE
                }
            }
            else{
                errorConditions?.visibility = View.VISIBLE
            }
        }
        else{
            errorConditions?.visibility = View.VISIBLE
        }

        // fields becomes 1 when the user count is hidden or lies between 5 and 10000; for example,
        // 3 gives the minimum error and 12 passes. Text that does not parse as a Long throws, is
        // caught, and leaves fields at 0.
        try{
            if(getView()?.findViewById<TextInputLayout>(R.id.numberOfUserLayout)!!.visibility == View.VISIBLE){
                val numberUserEditText = getView()?.findViewById<TextInputEditText>(R.id.numberUserEditText)
                if (numberUserEditText?.text.isNullOrEmpty()){
                    numberUserEditText?.error = getString(R.string.error_field_required)
                } else {
                    if (numberUserEditText?.text.toString().toLong() < 5) {
                        numberUserEditText?.error = getString(R.string.error_min_users)
                    } else if (numberUserEditText?.text.toString().toLong() > 10000) {
                        numberUserEditText?.error = getString(R.string.error_max_users)
                    } else {
                        numberUserEditText?.error = null
                        fields = fields.inc()
                    }
                }
            }
            else {
                fields = fields.inc()
            }
        } catch (e: Exception){

        }

        // While no price is final, each validation may ask for costs. Business sends the typed
        // user count, private always sends 1, and an unknown account type sends nothing; a
        // finished check refreshes the table through setTableValues.
        if (!costsFinalized) {
            val numberUserEditText = getView()?.findViewById<TextInputEditText>(R.id.numberUserEditText)
            val numberOfUsers = numberUserEditText?.text.toString()
            val selectedCountryName = countrySpinner.selectedItem.toString()

            val body = JSONObject()
            if (accountType == "BUSINESS") {
                body.put("users", numberOfUsers)
                storageSpinnerBusiness?.selectedItem?.let {
                    checkAndGetCostsBusiness(it as String, body, selectedCountryName) {
                        setTableValues()
                    }
                }
            } else if (accountType != "") {
                body.put("users", 1)

                storageSpinner?.selectedItem?.let {
                    checkAndGetCostsNormal(it as String, body, selectedCountryName) {
                        setTableValues()
                    }
                }
            }
        }

        // Requiring packageId != 0 ties validity to a cost check that has not failed, because a
        // failed request resets it to 0.
        return getView()?.findViewById<CheckBox>(R.id.downloadADV2)!!.isChecked
                    && getView()?.findViewById<CheckBox>(R.id.acceptAGB2)!!.isChecked
                    && getView()?.findViewById<CheckBox>(R.id.acceptDataProtection2)!!.isChecked
                    && isCountrySelected
                    && fields != 0
                    && UpgradeConstants.packageId != 0
    }

    /**
     * Compares the choice with the current plan in accountRate. Business counts as an upgrade with
     * more users or more storage, private only with more storage; for example, a quota of 500 and
     * a choice of 1000 gives true. A missing key or a non-numeric value returns false.
     */
    private fun isUpgrade() : Boolean {
        try {
            val currentNumberOfUsers = accountRate.getString(NUMBEROFUSERS.toString())
            val numberOfUsers = getView()?.findViewById<TextInputEditText>(R.id.numberUserEditText)?.text.toString()

            val currentSizeOfStorage = accountRate.getString(QUOTA.toString())
            val sizeOfStorage = if(accountType == "BUSINESS"){
                getView()?.findViewById<Spinner>(R.id.storageSpinnerBusiness)?.selectedItem as String
            }
            else {
                getView()?.findViewById<Spinner>(R.id.storageSpinner)?.selectedItem as String
            }

            return if(accountType == "BUSINESS") {
                ((currentNumberOfUsers.toInt() < numberOfUsers.toInt()) || (currentSizeOfStorage.toInt() < sizeOfStorage.toInt()))
            } else {
                (currentSizeOfStorage.toInt() < sizeOfStorage.toInt())
            }
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Scans every ISO country code and returns the first whose display name in the default display
     * locale equals the given name, or null when none matches.
     */
    private fun getCountryCode(countryName: String): String? {
        var countryCode: String? = null

        val countries = Locale.getISOCountries()
        for (country in countries) {
            val locale = Locale("", country)
            if (locale.displayCountry == countryName) {
                countryCode = country
                break
            }
        }

        return countryCode
    }

    /**
     * The display name uses the language saved in SharedPreferencesService.
     */
    fun getCountryName(countryCode: String): String {
        return Locale(SharedPreferencesService.getLanguage(), countryCode).displayCountry
    }

    /**
     * Keeps sizes above the quota, or at or above it for business, and keeps any entry that is not
     * a number. Example: entries 50, 500 and 1000 with quota 500 give 1000 for private and 500 and
     * 1000 for business. A non-numeric quota makes every comparison throw, so the whole list is
     * kept.
     */
    fun getFilteredStorageArray(list: Array<String>, quota: String, isBusiness: Boolean) : Array<String> {
        val tmpList = mutableListOf<String>()

        list.forEach {
            try {
                if (isBusiness) {
                    if (it.toInt() >= quota.toInt())
                        tmpList.add(it)
                } else {
                    if (it.toInt() > quota.toInt())
                        tmpList.add(it)
                }
            } catch (e: Exception){
                tmpList.add(it)
            }
        }

        return tmpList.toTypedArray()
    }

    /**
     * Returns the position of the country's display name in the list, or -1 when the list lacks
     * it.
     */
    fun getLocaleIdForLanguageCode(list: Array<String>, langCode: String): Int {
        val tmpLocale = Locale("", langCode).displayCountry
        return list.indexOf(tmpLocale)
    }

    /**
     * Turns a country name into the code sent with the cost request. Both "Others" labels map to
     * XX; the placeholder or a name with no ISO match clears the stored costs and yields an empty
     * code.
     */
    fun getLocalCodeForCountry(country: String): String {
        if (country == "Others" || country == "Sonstige") {
            return "XX"
        }
        if (country != getString(R.string.please_select_country)) {
            val countryCode = getCountryCode(country)
            if (countryCode != null) {
                return countryCode
            }
        }
        UpgradeConstants.clearCosts()
        return ""
    }

    private fun getCosts(body: JSONObject, countryName: String, complete: () -> Unit) {
        // Success does not set costsFinalized itself. setTableValues decides that from the amounts
        // returned.
        // GetCostsLambda stores the returned prices in UpgradeConstants before complete runs.
        PriceService.getCosts(getLocalCodeForCountry(countryName), body, GetCostsLambda(this, complete), CostsCallback(this) {
            // On failure the price stays unfinished and the stored costs and package are
            // dropped, but complete still runs so the table is refreshed.
            costsFinalized = false
            UpgradeConstants.clearCosts()
            UpgradeConstants.packageId = 0
            complete()
        })
    }

}
