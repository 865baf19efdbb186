/*
 * Runs the fourth and last step of the account upgrade: each resume reloads the shared upgrade
 * data, fetches a Braintree client token through PaymentService and, once it arrives, swaps the
 * waiting text for the pay button. A tap starts the Braintree Drop-in activity for the step 1
 * total amount. Its result comes back in onActivityResult, which combines the payment nonce, the
 * step 1 and 2 values in upgradeData and the registered account data into one nested JSON request.
 * That request goes to PaymentService.sendPayments, and a dialog reports the outcome. Payment can
 * only start after the token has arrived, and onActivityResult reads the upgradeData that onResume
 * loaded.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.upgradeFragment

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.icu.text.NumberFormat
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel

import com.braintreepayments.api.BraintreeFragment
import com.braintreepayments.api.dropin.DropInRequest
import com.braintreepayments.api.dropin.DropInResult
import com.braintreepayments.api.models.PayPalAccountNonce

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.upgrade.JsonObjectStrings
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.BaseMainFragment
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.database.SharedPreferencesService
import de.pririrel.driveonweb.services.dow.operation_services.upgradeService.PaymentService
import de.pririrel.driveonweb.services.dow.operation_services.upgradeService.UpgradeConstants
import de.pririrel.driveonweb.services.helper.MessageBox

import java.util.Locale

import org.json.JSONObject

class UpgradeStepFourFragment : BaseMainFragment(){

    /**
     * Created from the client token inside the token callback on the UI thread.
     */
    private lateinit var mBraintreeFragment: BraintreeFragment
    /**
     * Set only by the token success callback; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var clientTokenPayment: String
    /**
     * Replaced on each onResume; onActivityResult and onBrainTreeSubmit read the step keys from
     * it, and getString, getInt or getBoolean throw JSONException for a missing key.
     */
    private var upgradeData = JSONObject()
    /**
     * Request code shared by startActivityForResult in onBrainTreeSubmit and the when branch in
     * onActivityResult.
     */
    private var PAYMENT = 1

    override fun getViewModel(): ViewModel?  = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.upgrade_step_four_layout, container, false)
        rootView.findViewById<View>(R.id.main)
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Reloaded on every resume so that values changed in earlier steps are used when building
        // the payment request.
        upgradeData = UpgradeConstants.getUpgradeData()

        // The callbacks may run off the main thread, so both are posted to the UI thread.
        PaymentService.getClientTokenPayment(
            complete = {
                clientTokenPayment = it
                activity.runOnUiThread {
                    try {
                        // Any exception here, including one from creating the BraintreeFragment,
                        // leaves the waiting text shown and only raises a "failed" toast.
                        mBraintreeFragment = BraintreeFragment.newInstance(activity as AppCompatActivity?, clientTokenPayment)

                        // Hides the waiting text and shows the button only after a usable token
                        // exists.
                        rootView.findViewById<TextView>(R.id.waitText).visibility = View.GONE
                        rootView.findViewById<TextView>(R.id.creditcardButton).visibility = View.VISIBLE
                    } catch (e: Exception) {
                        Toast.makeText(DowApplication.applicationContext(),
                            DowApplication.applicationContext().getString(R.string.failed), Toast.LENGTH_LONG).show()
                    }
                }
            },
            failure = { errorText ->
                activity.runOnUiThread {
                    Toast.makeText(DowApplication.applicationContext(), errorText, Toast.LENGTH_LONG)
                        .show()
                }
            })

        // Builds a title such as "Upgrade: " followed by the step_title string formatted with "4".
        activity.changeTopTitle(requireContext().getString(R.string.upgrade) + ": " + requireContext().getString(R.string.step_title, "4"))

        requireView().findViewById<TextView>(R.id.creditcardButton).setOnClickListener {
            // Reads clientTokenPayment directly, with no isInitialized check.
            onBrainTreeSubmit(clientTokenPayment)
        }

        // The text is visible before the token has come; a tap then does nothing.
        requireView().findViewById<TextView>(R.id.creditcardButtonText).setOnClickListener {
            if (::clientTokenPayment.isInitialized) onBrainTreeSubmit(clientTokenPayment)
        }

        // Records step 4 as the last step reached and writes the updated data back through
        // UpgradeConstants.
        upgradeData.put(JsonObjectStrings.LASTSTEP.toString(), 4)
        UpgradeConstants.updateUpgradeData(upgradeData)
    }

    /**
     * Only the PAYMENT request code is handled here; every code, handled or not, is still passed
     * to super at the end.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            PAYMENT -> if (resultCode == RESULT_OK) {
                // The Drop-in result is read from the intent extra; a null intent, extra or nonce
                // makes the non-null assertions throw NullPointerException.
                val result: DropInResult = data!!.getParcelableExtra("com.braintreepayments.api.dropin.EXTRA_DROP_IN_RESULT")!!
                val paymentMethodNonce = result.paymentMethodNonce
                val nonce = paymentMethodNonce!!.nonce

                val requestBody = JSONObject()

                val paxPalInfo = JSONObject()
                val creditCardInfo = JSONObject()

                // Holds the step 1 total amount string; if it is empty, nothing is built or sent
                // and no message is shown.
                val paymentType = upgradeData.getString(JsonObjectStrings.STEP1TOTALAMOUNT.toString())
                if(paymentType.isNotEmpty()){

                    var accountType = ""
                    var newsLetter = ""
                    var accountId =""
                    var username=""

                    var braintreePaymentType = ""
                    var braintreePaymentTypeValue = 0
                    var userId = ""

                    // The lambda copies the registered values into the locals above, and its
                    // non-null assertions throw if any of those values is null.
                    SharedPreferencesService.getRegisteredData {
                        _username , _, _, _accountType, _, _newsLetter, _, _userId, _accountId ->
                        accountType = _accountType!!
                        newsLetter = _newsLetter!!
                        accountId = _accountId!!
                        username = _username
                        userId = _userId!!
                    }

                    val accountUpgradeBean = JSONObject()
                    val paymentTypeData = JSONObject()
                    val user = JSONObject()

                    val startFolderBean = JSONObject()

                    val addressBean = JSONObject()
                    val countryBean = JSONObject()
                    val accountRateBean = JSONObject()


                    val country = upgradeData.getString(JsonObjectStrings.STEP1COUNTRY.toString())

                    // getCountryCode returns null when nothing matches, and Android's
                    // JSONObject.put with a null value removes the key, so every field set from
                    // langCode is then left out.
                    val langCode = getCountryCode(country)

                    // A PayPal nonce fills payPalInfo and selects PAYPAL_ABO with value 5. Any
                    // other nonce, such as a card, selects CREDITCARD with value 6 and fills
                    // creditCardInfo from the step 2 company, email and phone.
                    when (paymentMethodNonce) {
                        is PayPalAccountNonce -> {
                            val paypalAccountNonce = paymentMethodNonce as PayPalAccountNonce
                            paxPalInfo.put("firstName", paypalAccountNonce.firstName)
                            paxPalInfo.put("lastName", paypalAccountNonce.lastName)
                            paxPalInfo.put("payPalEmail", paypalAccountNonce.email)
                            paxPalInfo.put("countryCode", langCode)
                            paxPalInfo.put("payerId", paypalAccountNonce.payerId)
                            braintreePaymentType = "PAYPAL_ABO"

                            braintreePaymentTypeValue = 5
                        }
                        else -> {
                            braintreePaymentType = "CREDITCARD"
                            braintreePaymentTypeValue = 6
                            creditCardInfo.put("company", upgradeData.getString(JsonObjectStrings.STEP2COMPANY.toString()))
                            creditCardInfo.put("email", upgradeData.getString(JsonObjectStrings.STEP2EMAIL.toString()))
                            creditCardInfo.put("phone", upgradeData.getString(JsonObjectStrings.STEP2PHONE.toString()))
                        }
                    }

                    paymentTypeData.put("paymentType",braintreePaymentTypeValue)
                    paymentTypeData.put("paymentTypeName",braintreePaymentType)
                    paymentTypeData.put("name",braintreePaymentType)


                    // The user object mixes fixed values (active, empty passwords,
                    // mustChangePassword false) with step 2 fields and the registered user id and
                    // username.
                    user.put("active",true)
                    user.put("displayName","<i>demopay</i>")
                    user.put("lastLoginDate","")
                    user.put("lastPasswordChangeDate","")
                    user.put("email", upgradeData.getString(JsonObjectStrings.STEP2EMAIL.toString()))
                    user.put("salutation", upgradeData.getString(JsonObjectStrings.STEP2SALUTATION.toString()))
                    user.put("password","")
                    user.put("passwordOld","")
                    user.put("language", langCode)
                    user.put("newsLetter",newsLetter)
                    user.put("mustChangePassword",false)
                    user.put("id",userId)
                    user.put("username",username)
                    user.put("firstname", upgradeData.getString(JsonObjectStrings.STEP2FIRSTNAME.toString()))
                    user.put("lastname", upgradeData.getString(JsonObjectStrings.STEP2LASTNAME.toString()))
                    // Putting null removes the key, so no userType field is sent.
                    user.put("userType",null)
                    user.put("startFolder",startFolderBean)

                    addressBean.put("street",upgradeData.getString(JsonObjectStrings.STEP2STREET.toString()))
                    addressBean.put("houseNr",upgradeData.getString(JsonObjectStrings.STEP2HOUSENR.toString()))
                    addressBean.put("zipCode",upgradeData.getString(JsonObjectStrings.STEP2ZIPCODE.toString()))
                    addressBean.put("city",upgradeData.getString(JsonObjectStrings.STEP2CITY.toString()))
                    addressBean.put("type","address")
                    addressBean.put("country", langCode)
                    addressBean.put("company", upgradeData.getString(JsonObjectStrings.STEP2COMPANY.toString()))

                    countryBean.put("countryName", upgradeData.getString(JsonObjectStrings.STEP1COUNTRY.toString()))
                    countryBean.put("name",langCode)

                    // accountType comes from the registered data; users and quota are sent as the
                    // step 1 strings, and duration is fixed at 12.
                    accountRateBean.put("accountType",accountType)
                    accountRateBean.put("users", upgradeData.getString(JsonObjectStrings.STEP1NUMBEROFUSERS.toString()))
                    accountRateBean.put("businessExtended",false)
                    accountRateBean.put("quota", upgradeData.getString(JsonObjectStrings.STEP1STORAGESIZE.toString()))
                    accountRateBean.put("withIFrame",false)
                    accountRateBean.put("duration",12)

                    accountUpgradeBean.put("accountRate",accountRateBean)

                    accountUpgradeBean.put("umstidNr", upgradeData.getString(JsonObjectStrings.UMSTID.toString()))
                    accountUpgradeBean.put("phone", upgradeData.getString(JsonObjectStrings.STEP2PHONE.toString()))
                    accountUpgradeBean.put("registration",true)
                    accountUpgradeBean.put("paymentType", braintreePaymentType)
                    accountUpgradeBean.put("partnerId", "false")
                    accountUpgradeBean.put("type","accountInfo")
                    accountUpgradeBean.put("clientId","")

                    // Each consent flag must be stored as a boolean or a "true"/"false" string,
                    // otherwise getBoolean throws JSONException.
                    accountUpgradeBean.put("agbAccepted", upgradeData.getBoolean(JsonObjectStrings.AGB_ACCEPTED.toString()))
                    accountUpgradeBean.put("dataPrivacyAccepted", upgradeData.getBoolean(JsonObjectStrings.DATA_PRIVACY_ACCEPTED.toString()))
                    accountUpgradeBean.put("advDownloaded", upgradeData.getBoolean(JsonObjectStrings.ADV_DOWNLOADED.toString()))
                    accountUpgradeBean.put("advAccepted", upgradeData.getBoolean(JsonObjectStrings.ADV_ACCEPTED.toString()))

                    accountUpgradeBean.put("packageId", upgradeData.getInt(JsonObjectStrings.STEP1PACKAGEID.toString()))
                    accountUpgradeBean.put("activationKey", "")
                    accountUpgradeBean.put("id",accountId)

                    accountUpgradeBean.put("address",addressBean)
                    accountUpgradeBean.put("user",user)

                    requestBody.put("accountUpgradeBean",accountUpgradeBean)

                    // The same step 1 package id is sent both as packageId in the bean and as
                    // braintreePlanId.
                    requestBody.put("braintreePlanId", upgradeData.getInt(JsonObjectStrings.STEP1PACKAGEID.toString()))
                    requestBody.put("paymentMethodNonce",nonce)

                    // Both info objects are always sent; the one for the other payment kind stays
                    // empty.
                    requestBody.put("payPalInfo",paxPalInfo)

                    requestBody.put("creditCardInfo",creditCardInfo)
                    requestBody.put("paymentType", braintreePaymentType)

                    // Both callbacks are posted to the UI thread. Success shows a dialog whose
                    // close action returns to the main screen; failure shows the error text, and
                    // its non-null assertion throws if that text is null.
                    PaymentService.sendPayments(requestBody,
                        complete = {
                            activity.runOnUiThread {
                            val title = DowApplication.applicationContext().getString(R.string.success)
                            val text = DowApplication.applicationContext().getString(R.string.success_upgrade)

                            MessageBox.showDialogMessage(
                                this, title, text
                            ) { activity.onBackpressedToMain() }

                        } },
                        failure = {
                            exception ->
                            activity.runOnUiThread {
                                val failed = DowApplication.applicationContext().getString(R.string.failed)
                            MessageBox.showDialogMessage(
                                this, failed, exception!!
                            ) { }
                        } })
                }
            } else {
                // Any non-OK result, such as the user cancelling Drop-in, only shows the "upgrade
                // skipped" toast.
                Toast.makeText(DowApplication.applicationContext(), getString(R.string.upgrade_skipped),
                    Toast.LENGTH_LONG).show()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Parses the stored amount with the German currency format, where the comma is the decimal
     * mark. For example, "1.234,50 €" parses to 1234.5, and toString turns it into the dot-decimal
     * form that Drop-in takes. Text that does not parse makes parse throw ParseException. The
     * request asks for 3-D Secure verification.
     */
    private fun onBrainTreeSubmit(token: String) {
        val amount = upgradeData.getString(JsonObjectStrings.STEP1TOTALAMOUNT.toString())
        val c =
            NumberFormat.getCurrencyInstance(Locale.GERMANY)
        val bigDecimal = c.parse(amount)
        val amountStr = bigDecimal.toString()
        val dropInRequest = DropInRequest()
            .requestThreeDSecureVerification(true)
            .amount(amountStr)
            .clientToken(token)


        // The Drop-in result is delivered to onActivityResult under the PAYMENT request code.
        startActivityForResult(dropInRequest.getIntent(context), PAYMENT)
    }

    // Finds the ISO country code whose display name matches the given name
    private fun getCountryCode(countryName : String): String?{
        // Walks all ISO country codes and compares each one's name in the device's default locale,
        // so the step 1 name must be in that language and match exactly. For example,
        // "Deutschland" matches "DE" only on a German-language device.
        val countries = Locale.getISOCountries()
        for (countryCode in countries) {
            val locale = Locale("", countryCode)
            if(locale.displayCountry == countryName){
                return countryCode
            }
        }
        // Reached when no name matches, for example when the device language differs from the
        // language of the stored name.
        return null
    }
}
