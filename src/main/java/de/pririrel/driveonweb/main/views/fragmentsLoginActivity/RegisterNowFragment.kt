/*
 * Runs the registration screen inside the login activity. It checks the username, email, both
 * password fields and the required consent checkboxes, then sends a register request. On success
 * it saves the returned data, starts a login with the same credentials and leaves the fragment
 * through back navigation. onCreateView must run before onActivityCreated, which binds the
 * lateinit fields that isInputValid reads. The validity flags are kept as fields, written by
 * isInputValid on each button press and combined in its final return.
 */
package de.pririrel.driveonweb.main.views.fragmentsLoginActivity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputLayout
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.registernow.RegisterNowViewModel
import de.pririrel.driveonweb.main.views.activities.LoginActivity
import de.pririrel.driveonweb.main.views.activities.MainActivity
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.database.SharedPreferencesService
import de.pririrel.driveonweb.services.dow.operation_services.DowServerCommunicationService
import de.pririrel.driveonweb.services.dow.operation_services.login_register.RegisterService
import de.pririrel.driveonweb.services.dow.validator_service.Validator
import de.pririrel.driveonweb.services.helper.MessageBox
import de.pririrel.driveonweb.utils.invalidCharacters
import java.util.Locale
import org.json.JSONObject

class RegisterNowFragment : Fragment() {
    private lateinit var viewModel: RegisterNowViewModel
    /**
     * These four flags are written only by isInputValid and combined in its last statement. They
     * keep their value between presses of the register button.
     */
    private var usernameValid = false
    private var emailValid = false
    private var passwordValid = false
    private var reenterpasswordValid = false
    /**
     * These lateinit fields are assigned in onActivityCreated. Reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var username: EditText
    private lateinit var email: EditText
    private lateinit var password: EditText
    private lateinit var accountType: RadioGroup
    private lateinit var reEnterPassword: EditText
    /**
     * Set in onCreateView and used later by onActivityCreated and isInputValid to look up child
     * views.
     */
    private lateinit var rootView: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.register_now_fragment, container, false)
        val linkAgb = rootView.findViewById<TextView>(R.id.linkagb)
        // LinkMovementMethod makes link spans in these texts respond to taps.
        linkAgb.movementMethod = LinkMovementMethod.getInstance()
        val linkDataProtection = rootView.findViewById<TextView>(R.id.linkDataProtection)
        linkDataProtection.movementMethod = LinkMovementMethod.getInstance()
        val linkAcceptAdv = rootView.findViewById<TextView>(R.id.linkAcceptAdv)
        linkAcceptAdv.movementMethod = LinkMovementMethod.getInstance()
        // The cast assumes the host is a LoginActivity and throws ClassCastException otherwise.
        // The logo is hidden here and is not shown again in this class.
        val logo = (activity as LoginActivity).findViewById<ImageView>(R.id.dowLogo)
        logo.visibility = View.GONE
        return rootView
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val newsletter: CheckBox = rootView.findViewById(R.id.newsletter)
        viewModel = ViewModelProvider(this).get(RegisterNowViewModel::class.java)

        username = rootView.findViewById(R.id.inputusername)
        email = rootView.findViewById(R.id.inputemail)
        password = rootView.findViewById(R.id.inputpassword)
        reEnterPassword = rootView.findViewById(R.id.inputReEnterPassword)
        accountType = rootView.findViewById(R.id.accountType)

        // Tapping one of these texts flips its checkbox, so a checked box becomes unchecked and
        // the reverse.
        requireView().findViewById<TextView>(R.id.linkagb).setOnClickListener {
            var currentValue = requireView().findViewById<CheckBox>(R.id.acceptAGB).isChecked
            requireView().findViewById<CheckBox>(R.id.acceptAGB).isChecked = !currentValue
        }
        requireView().findViewById<TextView>(R.id.linkDataProtection).setOnClickListener {
            var currentValue = requireView().findViewById<CheckBox>(R.id.acceptDataProtection).isChecked
            requireView().findViewById<CheckBox>(R.id.acceptDataProtection).isChecked = !currentValue
        }
        requireView().findViewById<TextView>(R.id.linkAcceptAdv).setOnClickListener {
            var currentValue = requireView().findViewById<CheckBox>(R.id.acceptADV).isChecked
            requireView().findViewById<CheckBox>(R.id.acceptADV).isChecked = !currentValue
        }
        requireView().findViewById<TextView>(R.id.linkDownloadAdv).setOnClickListener {
            var currentValue = requireView().findViewById<CheckBox>(R.id.downloadADV).isChecked
            requireView().findViewById<CheckBox>(R.id.downloadADV).isChecked = !currentValue
        }


        rootView.findViewById<Button>(R.id.registerButton).setOnClickListener {
            // The device locale's language code, for example "de" for a German locale, is sent
            // with the registration.
            val langLocale = Locale.getDefault()
            val lang = langLocale.language
            // If this returns false, no request is sent. isInputValid has already shown field
            // errors or a dialog.
            if (isInputValid()) {

                activity?.findViewById<ProgressBar>(R.id.progressBar)?.visibility =
                    View.VISIBLE
                // Preferences are cleared before the request, so the success callback writes into
                // a freshly cleared store.
                SharedPreferencesService.clearPreferences()
                hideKeyboard(this)


                // If neither radio button is checked, the empty string is passed to register
                // unchanged.
                var acountType = "";
                if (accountType.findViewById<RadioButton>(R.id.radioButtonPrivate).isChecked) {
                    acountType = "PRIVATE";
                } else if (accountType.findViewById<RadioButton>(R.id.radioButtonBusiness).isChecked) {
                    acountType = "BUSINESS";
                } else {
                    System.out.println("Radio buttons uploadIfNewImage");
                }

                // The fifth argument is the constant true. The other consent values are read from
                // the checkboxes at click time. The acceptAGB box is not passed here, but
                // isInputValid requires it before this call can happen.
                RegisterService.register(
                    username.text.toString(),
                    email.text.toString(),
                    password.text.toString(),
                    acountType,
                    true,
                    requireView().findViewById<CheckBox>(R.id.acceptDataProtection).isChecked,
                    requireView().findViewById<CheckBox>(R.id.downloadADV).isChecked,
                    requireView().findViewById<CheckBox>(R.id.acceptADV).isChecked,
                    newsletter.isChecked,
                    lang,
                    { jsonObject: JSONObject ->
                        SharedPreferencesService.saveRegisterData(jsonObject)
                        // Kept, since this fragment is popped below before the login answers.
                        val loginActivity = activity
                        // The credentials are read from the fields when the register callback
                        // runs. The EditText references stay usable after the fragment is popped
                        // because the fields still hold them.
                        DowServerCommunicationService.login(
                            username.text.toString(),
                            password.text.toString(),
                            {
                                // The application context is used because the fragment may already
                                // be detached when this callback fires.
                                val intent = Intent(DowApplication.applicationContext(), MainActivity::class.java)

                                // startActivity is called before finish on the same kept activity,
                                // so MainActivity opens and LoginActivity is closed. If the
                                // activity reference was null, nothing happens.
                                loginActivity?.apply {
                                    startActivity(intent)
                                }
                                loginActivity?.apply {
                                    finish()
                                }
                            },
                            {
                                // getString and showDialogMessage can throw IllegalStateException
                                // once the fragment is detached. In that case the error is shown as
                                // a toast on the kept activity, and back navigation is used if the
                                // fragment is still attached.
                                try {
                                    // The progress bar shown before registration is hidden again
                                    // before the error is reported.
                                    loginActivity?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                                    MessageBox.showDialogMessage(this, getString(R.string.failed), it) {}
                                }   catch (e: IllegalStateException) {
                                    loginActivity?.let { a ->
                                        Toast.makeText(a, "${a.getString(R.string.failed)}: $it", Toast.LENGTH_LONG).show()
                                    }
                                    activity?.onBackPressed()
                                }
                            }
                        )
                        // This runs as soon as login has been started, not after it finishes. The
                        // login callbacks may therefore run after this fragment has been popped.
                        activity?.apply {
                            onBackPressed()
                        }
                    },
                    {
                        // This failure path for the register call runs while the fragment is
                        // still shown, and falls back to back navigation if it is detached.
                        try {
                            // The progress bar is hidden so the screen is usable again while the
                            // error dialog is shown.
                            activity?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                            MessageBox.showDialogMessage(this, getString(R.string.failed), it) {}
                        }   catch (e: IllegalStateException) { activity?.onBackPressed() }
                    }
                )

            }
        }

        // Focus is put on the username field once all listeners are set.
        val usernameEditText = rootView.findViewById<EditText>(R.id.inputusername)
        usernameEditText.requestFocus()
    }

    internal fun hideKeyboard(fragment: Fragment) {
        // Nothing happens if the fragment has no view or no activity, for example once it is
        // detached.
        fragment.view?.let { fragmentView ->
            fragment.activity?.let { activity ->
                hideKeyboard(activity, fragmentView)
            }
        }
    }

    private fun hideKeyboard(context: Context, view: View) {
        val mgr = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flag value 0 means no extra hide conditions are applied.
        mgr.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * An empty string returns false without calling Validator.
     */
    private fun isValidEmail(email: String): Boolean {
        return if (email.isEmpty()) {
            false
        } else {
            Validator.isEmailValid(email)
        }
    }

    /**
     * Every field is checked before returning, so all field errors are shown at once. Each branch
     * either sets or clears the error on its TextInputLayout. The checkbox check runs last and can
     * return false even when every field is valid. Only acceptAGB, downloadADV and
     * acceptDataProtection are required; acceptADV is not.
     */
    internal fun isInputValid(): Boolean {
        val ET_username_setError = requireView().findViewById<TextInputLayout>(R.id.text_input_layout_username_reg)
        val ET_email_setError = requireView().findViewById<TextInputLayout>(R.id.text_input_layout_email_reg)
        val ET_password_setError = requireView().findViewById<TextInputLayout>(R.id.text_input_layout_password_reg)
        val ET_reEnterPassword_setError = requireView().findViewById<TextInputLayout>(
            R.id.text_input_layout_password_reenter
        )

        if (username.text.toString().isEmpty()) {
            ET_username_setError.error = getString(R.string.empty_username_register_msg)
            usernameValid = false
        } else {
            // valid unless any of the invalid characters occurs
            ET_username_setError.error = null
            usernameValid = true
            // Every invalid character is tested, and the loop does not stop at the first hit. Any
            // match leaves usernameValid false with the invalid-username error.
            invalidCharacters.forEach {
                if (username.text.contains(it)) {
                    ET_username_setError.error = getString(R.string.invalidUsername)
                    usernameValid = false
                }
            }
        }

        // check if is empty or not
        if (email.text.toString().isEmpty()) {
            ET_email_setError.error = getString(R.string.empty_email_register_msg)
        } else {
            ET_email_setError.error = null
        }
        // check if email is valid or not
        if (!isValidEmail(email.text.toString())) {
            ET_email_setError.error = getString(R.string.error_invalid_email)
            emailValid = false
        } else {
            ET_email_setError.error = null
            emailValid = true
        }

        // check if password is empty or not
        if (password.text.toString().isEmpty()) {
            ET_password_setError.error = getString(R.string.empty_password_register_msg)
            passwordValid = false
        } else {
            // trim with it <= ' ' strips leading and trailing spaces and control characters, and
            // at least 8 characters must remain. For example, "  abc1234 " trims to "abc1234" (7
            // characters) and fails, while "abcd1234" (8 characters) passes.
            if (password.text.toString().trim { it <= ' ' }.length <= 7) {
                ET_password_setError.error = getString(R.string.passwordFailure)
            } else {
                ET_password_setError.error = null
                passwordValid = true
            }
        }

        // check if reentered password is empty or not & is valid
        if (reEnterPassword.text.toString().isEmpty()) {
            ET_reEnterPassword_setError.error = getString(R.string.empty_password_register_msg)
            reenterpasswordValid = false
        } else {
            ET_reEnterPassword_setError.error = null
            // The length rule here is the same as for the first password but uses a different
            // message, error_invalid_password.
            if (reEnterPassword.text.toString().trim { it <= ' ' }.length <= 7) {
                ET_reEnterPassword_setError.error = getString(R.string.error_invalid_password)
                reenterpasswordValid = false
            } else {
                // The untrimmed texts are compared, so "secret12 " and "secret12" count as
                // different even though both pass the length check.
                if (reEnterPassword.text.toString() != password.text.toString()) {
                    ET_reEnterPassword_setError.error = getString(R.string.error_incorrect_password)
                    reenterpasswordValid = false
                } else {
                    ET_reEnterPassword_setError.error = null
                    reenterpasswordValid = true
                }
            }
        }

        // A missing consent shows a dialog and returns at once. The field flags computed above are
        // not consulted in that case.
        if(!(rootView.findViewById<CheckBox>(R.id.acceptAGB).isChecked
                    && rootView.findViewById<CheckBox>(R.id.downloadADV).isChecked
                    && rootView.findViewById<CheckBox>(R.id.acceptDataProtection).isChecked)) {
            MessageBox.showDialogMessage(this, getString(R.string.preconditionFailed), getString(R.string.messageAcceptAgb)) {}
            return false
        }
        // Registration goes ahead only when all four flags are true after this pass.
        return  (usernameValid && emailValid && passwordValid && reenterpasswordValid)
    }
}
