/*
 * Runs the login screen: it reads stored login flags and credentials, then picks one of several
 * login paths: resuming a login after recreation, a biometric prompt, automatic login, a login
 * started by the "usersettingslogout" extra, or a manual button login. Each path records its kind
 * in type, swaps the form for a progress bar, and calls DowServerCommunicationService.login;
 * success goes to navigateToMain, and failure resets type to NONE and shows the form again. Before
 * MainActivity starts, content shared through the launching intent is gathered into clipData and
 * passed on. Dialogs for resetting a password or recovering a user id also live here.
 */
package de.pririrel.driveonweb.main.views.fragmentsLoginActivity

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.LoginType
import de.pririrel.driveonweb.main.views.activities.LoginActivity
import de.pririrel.driveonweb.main.views.activities.MainActivity
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.crypto.Biometric
import de.pririrel.driveonweb.services.database.SharedPreferencesService
import de.pririrel.driveonweb.services.dow.operation_services.DowServerCommunicationService
import de.pririrel.driveonweb.services.dow.validator_service.AndroidPermissions
import de.pririrel.driveonweb.services.dow.validator_service.Validator

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class LoginFragment : Fragment() {

    // UI references.
    private lateinit var usernameEditText: TextInputEditText
    private lateinit var loginButton: Button
    private lateinit var autoLoginButton: CheckBox
    private lateinit var resetPasswordButton: TextView
    private lateinit var passwordEditText: TextInputEditText
    private lateinit var textInputLayoutPasswordLogin: TextInputLayout
    private lateinit var textInputLayoutUsernameLogin: TextInputLayout

    /**
     * Set in onCreateView; initViews and setListener look their views up in it, so they must run
     * after onCreateView.
     */
    private lateinit var rootView: View

    // Values To Proceed
    private var username = ""
    /**
     * Filled from stored login data or from the form; it is written back into the password field
     * only in the logged-out auto-login case.
     */
    private var password = ""
    private var language = "de"
    private var isFingerPrintActivated = false
    private var isAutoLoginActivated = false

    /**
     * Kind of login in progress, with NONE meaning none. It is saved in onSaveInstanceState so a
     * recreated fragment can resume a pending login, and every failure callback sets it back to
     * NONE.
     */
    var type: LoginType = LoginType.NONE
    /**
     * Collects the URIs shared to the app through EXTRA_STREAM; navigateToMain hands it to
     * MainActivity once collection is complete.
     */
    var clipData: ClipData? = null

    /**
     * The host activity's intent, captured in initViews; navigateToMain reads its extras.
     */
    private var intent: Intent? = null
    /**
     * True when the activity was started with the "loggedOut" extra set; it blocks automatic login
     * and allows the stored password to be prefilled.
     */
    private var loggedOut = false

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.login_fragment, container, false)
        rootView = view
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as LoginActivity).findViewById<ImageView>(R.id.dowLogo).visibility = View.VISIBLE
        initViews()
        setListener()

        // A non-null bundle means the fragment was recreated. If a login other than NONE was in
        // progress, it is restarted, and the return skips the rest of the setup, including
        // readSettings.
        if (savedInstanceState != null) {
            val loginT = savedInstanceState.getString("type")
            if (loginT != null && loginT != LoginType.NONE.toString()) {
                // first throws NoSuchElementException if no LoginType's toString matches;
                // onSaveInstanceState stores type.toString(), so a value saved by this class
                // matches.
                type = LoginType.values().first { it.toString() == loginT }
                showLoading()
                DowServerCommunicationService.login({
                    navigateToMain()
                }, {
                    type = LoginType.NONE
                    // The failure can arrive after the fragment was detached; this check keeps the
                    // Toast and the view changes away from a detached fragment.
                    if (isAdded) {
                        Toast.makeText(DowApplication.applicationContext(), DowApplication.applicationContext().getString(R.string.login_failed), Toast.LENGTH_SHORT).show()
                        hideLoading()
                    }
                })
                return
            }
        }
        // Must run before the branches below, which read isFingerPrintActivated,
        // isAutoLoginActivated, username and loggedOut.
        readSettings()
        // Without the "usersettingslogout" extra, the stored flags decide. Biometric login takes
        // precedence over automatic login, and it also needs a stored username that passes
        // Validator.
        if (!isAdded || !requireActivity().intent.hasExtra("usersettingslogout")) {
            if (isFingerPrintActivated && Validator.isInputValid(username)) {
                rootView.findViewById<ImageView>(R.id.fingerprintIcon).let {
                    it.visibility = View.VISIBLE
                    it.setOnClickListener {
                        showBiometricPrompt()
                    }
                }
                //Fast Login Biometric
                Handler().post {
                    showBiometricPrompt()
                }
            } else {
                // Auto login runs only when biometric is off, auto sign-in was ticked, and the
                // user did not just log out; the error text is shown on both input layouts.
                if (!isFingerPrintActivated && isAutoLoginActivated && !loggedOut) {
                    type = LoginType.AUTO_LOGIN
                    showLoading()
                    DowServerCommunicationService.login({ navigateToMain() }, { type = LoginType.NONE; hideLoading(); textInputLayoutPasswordLogin.error = it; textInputLayoutUsernameLogin.error = it })
                }
            }
        } else if (requireActivity().intent.getBooleanExtra("usersettingslogout", false)) {
            type = LoginType.USER_SETTINGS
            DowServerCommunicationService.login({ navigateToMain() }, { type = LoginType.NONE; hideLoading(); textInputLayoutPasswordLogin.error = it; textInputLayoutUsernameLogin.error = it })
        }
        // Permissions are requested at start only without biometric login; 9999 is the request
        // code passed on to AndroidPermissions.
        if (!isFingerPrintActivated) {
            AndroidPermissions.askPermissionOnStartApplication(requireActivity(), 9999)
        }
        // The password is put back into the field only after an explicit logout with auto login on
        // and biometric off; the username and the checkbox are always restored.
        setSavedValues(loggedOut && isAutoLoginActivated && !isFingerPrintActivated)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResult: IntArray) {
        // Each permission is checked on its own with its grant result, found by indexOf; a
        // permission listed twice gets the result at its first position.
        permissions.forEach {
            AndroidPermissions.checkRuntimePermission(arrayOf(it), intArrayOf(grantResult[permissions.indexOf(it)])) {}
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-applies the stored values when the fragment comes back, using the same password rule
        // as onActivityCreated.
        setSavedValues(loggedOut && isAutoLoginActivated && !isFingerPrintActivated)
    }

    private fun showBiometricPrompt() {
        if (isAdded) {
            // The first lambda sets type to BIOMETRIC and starts the stored-credential login; the
            // second only shows the form again.
            Biometric.start(requireActivity(), {
                type = LoginType.BIOMETRIC
                run {
                    showLoading()
                    DowServerCommunicationService.login({
                        navigateToMain()
                    }, {
                        type = LoginType.NONE
                        if (isAdded) {
                            Toast.makeText(DowApplication.applicationContext(), DowApplication.applicationContext().getString(R.string.login_failed), Toast.LENGTH_SHORT).show()
                            hideLoading()
                        }
                    })
                }
            }, {
                hideLoading()
            })
        }
    }

    private fun hideKeyboard(context: Context, view: View) {
        val inputMethodManager = context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Reads both fields into username and password, then validates each one separately, so both
     * error messages can appear in the same pass. Errors from the previous attempt are cleared
     * first.
     */
    private fun checkInputs(): Boolean {
        resetErrors()
        username = usernameEditText.text.toString()
        password = passwordEditText.text.toString()

        val isValid = Validator.isInputValid(username) && Validator.isInputValid(password)

        if (!Validator.isInputValid(username)) {
            textInputLayoutUsernameLogin.error = requireContext().getString(R.string.enter_username_msg)
        }
        if (!Validator.isInputValid(password)) {
            textInputLayoutPasswordLogin.error = requireContext().getString(R.string.enter_password_msg)
        }
        return isValid
    }

    private fun resetErrors() {
        textInputLayoutUsernameLogin.error = null
        textInputLayoutPasswordLogin.error = null
    }

    private fun initViews() {
        textInputLayoutPasswordLogin = rootView.findViewById(R.id.text_input_layout_password_login)
        textInputLayoutUsernameLogin = rootView.findViewById(R.id.text_input_layout_username_login)
        usernameEditText = rootView.findViewById(R.id.username)
        usernameEditText.requestFocus()
        passwordEditText = rootView.findViewById(R.id.password)
        autoLoginButton = rootView.findViewById(R.id.auto_sign_in)
        loginButton = rootView.findViewById(R.id.email_sign_in_button)
        resetPasswordButton = rootView.findViewById(R.id.resetpassword)
        // Also re-run by hideLoading, so the cached intent is refreshed from the activity each
        // time the form reappears.
        intent = activity?.intent
    }

    /**
     * When setPassword is false, the password field keeps its current text.
     */
    private fun setSavedValues(setPassword: Boolean) {
        if (setPassword) passwordEditText.setText(password)
        usernameEditText.setText(username)
        autoLoginButton.isChecked = isAutoLoginActivated
    }

    private fun setListener() {
        loginButton.setOnClickListener { startSigningProcess() }
        resetPasswordButton.setOnClickListener { resetPasswordDialog() }
        rootView.findViewById<TextView>(R.id.registerNow).setOnClickListener { (activity as LoginActivity).navigateToRegisterNowFragment() }
    }

    /**
     * Only this path passes the typed credentials to login, and only its success saves the auto
     * sign-in checkbox before leaving.
     */
    private fun startSigningProcess() {
        if (checkInputs()) {
            type = LoginType.LOGIN_BUTTON
            showLoading()
            DowServerCommunicationService.login(username, password, {
                saveUserDataOnSuccessfulLogin()
                navigateToMain()
            }, { type = LoginType.NONE; hideLoading(); textInputLayoutPasswordLogin.error = it; textInputLayoutUsernameLogin.error = it })
        }
    }

    /**
     * Takes the single EXTRA_STREAM parcelable, parses its string form into a Uri, stores it as a
     * one-item ClipData, then calls success. When the extra cannot be read as a Uri, the list form
     * is tried in handleSendMultipleContents.
     */
    private fun handleSendContent(intent: Intent, success: () -> Unit) {
        clipData = null
        val data: Parcelable? = intent.getParcelableExtra("android.intent.extra.STREAM")
        data?.run {
            val uri: Uri? = Uri.parse(this.toString())
            // clipData was just cleared, so the null check passes on this path and success runs
            // once.
            runBlocking {
                if (clipData == null) {
                    clipData = ClipData.newRawUri(null, uri)
                    success()
                }
            }
        }
        val link = intent.getParcelableExtra<Parcelable>("android.intent.extra.STREAM") as? Uri
        if (link != null) return else handleSendMultipleContents(intent, success)
    }

    private fun handleSendMultipleContents(intent: Intent, success: () -> Unit) {
        clipData = null
        intent.getParcelableArrayListExtra<Parcelable>("android.intent.extra.STREAM")?.let {
            startValidate(it, success).start()
        }
    }

    /**
     * Returns a thread that the caller starts. Item i is added after a delay of (i+1)*600 ms, and
     * runBlocking waits for its launched child before the loop moves on, so the items are handled
     * one after another. For three URIs the waits are 600, 1200 and 1800 ms, 3.6 s in total.
     */
    private fun startValidate(arrayList: ArrayList<Parcelable>, success: () -> Unit): Thread {
        return Thread {
            for (i in arrayList.indices) {
                runBlocking {
                    launch {
                        delay(((i + 1) * 600).toLong())
                        val uri = arrayList[i] as Uri
                        if (clipData == null)
                            clipData = ClipData.newRawUri(null, uri)
                        else
                            clipData!!.addItem(ClipData.Item(uri))

                        // success fires once, when the item count reaches the list size; it runs
                        // on this background thread, not the main thread.
                        if (clipData!!.itemCount == arrayList.size) {
                            println("Now processing of the request is complete")
                            success()
                        }
                    }
                }
            }
            println("request: I'm done and I don't explicitly join my children that are still active")
        }
    }

    /**
     * Shared Preference Read and Save
     */

    private fun readSettings() {
        // onActivityCreated reads the fields set in these callbacks right after this call, so
        // their values must be in place by then.
        SharedPreferencesService.getLoginFlags { isFinger, isAuto ->
            isFingerPrintActivated = isFinger
            isAutoLoginActivated = isAuto
            language = SharedPreferencesService.getLanguage()
        }

        SharedPreferencesService.getLoginData { user, pw ->
            username = user
            password = pw
        }

        loggedOut = requireActivity().intent.getBooleanExtra("loggedOut", false)
        if (loggedOut) type = LoginType.NONE
    }

    private fun saveUserDataOnSuccessfulLogin() {
        SharedPreferencesService.saveAutoSignIn(autoLoginButton.isChecked)
    }

    /**
     * Picks one of three ways to start MainActivity. With EXTRA_STREAM, it waits until the shared
     * content is collected and passes it as "StringURL", wrapped in an Intent's clipData. With
     * both the "1002" and "1003" extras, it copies those two extras over. Otherwise, or with no
     * cached intent, it starts MainActivity without extras. Each branch finishes the login
     * activity.
     */
    internal fun navigateToMain() {
        val intentToMain = Intent(DowApplication.applicationContext(), MainActivity::class.java)
        intent?.let {
            if (it.hasExtra(Intent.EXTRA_STREAM)) {
                handleSendContent(it) {
                    val retIntent = Intent().apply {
                        clipData = this@LoginFragment.clipData
                    }
                    intentToMain.putExtra("StringURL", retIntent)
                    activity?.startActivity(intentToMain)
                    activity?.finish()
                }
            } else if (!it.hasExtra(1002.toString()) || !it.hasExtra(1003.toString())) {
                activity?.startActivity(intentToMain)
                activity?.finish()
            } else {
                intentToMain.putExtra(1002.toString(),
                        it.extras!!.getString(1002.toString()))
                intentToMain.putExtra(1003.toString(),
                        it.extras!!.getString(1003.toString()))
                activity?.startActivity(intentToMain)
                activity?.finish()
            }
        } ?: run {
            activity?.startActivity(intentToMain)
            activity?.finish()
        }
    }

    /**
     * Toggles views owned by the activity rather than the fragment, which is why they are looked
     * up through activity; nothing happens while the fragment is not added.
     */
    internal fun showLoading() {
        if (isAdded) {
            activity?.findViewById<ScrollView>(R.id.login_form)?.visibility = View.GONE
            activity?.findViewById<ProgressBar>(R.id.login_progress)?.visibility = View.VISIBLE
            hideKeyboard(requireActivity(), rootView)
        }
    }

    internal fun hideLoading() {
        if (isAdded) {
            activity?.findViewById<ScrollView>(R.id.login_form)?.visibility = View.VISIBLE
            activity?.findViewById<ProgressBar>(R.id.login_progress)?.visibility = View.GONE
            // The form is set up again each time it is shown, so the views and listeners are
            // fetched anew.
            initViews()
            setListener()
        }
    }

    /**
     * The negative button sends the typed user id for a password reset, the neutral button only
     * shows a Toast, and the positive button switches to the user-id recovery dialog.
     */
    private fun resetPasswordDialog() {
        val builder = AlertDialog.Builder(context)
        val input = EditText(context)
        input.maxLines = 1
        builder.apply {
            setTitle(R.string.reset_password)
            setMessage(R.string.enter_user_id)
            setView(input)
            setNegativeButton(R.string.reset_pw) { _, _ ->
                hideKeyboard()
                val userId = input.text.toString()
                DowServerCommunicationService.resetPassword(userId)
            }
            setNeutralButton(android.R.string.no) { _, _ ->
                if (isAdded) {
                    Toast.makeText(context, android.R.string.no, Toast.LENGTH_SHORT).show()
                    hideKeyboard()
                }
            }
            setPositiveButton(R.string.forgot_user_id) { _, _ ->
                resetUsernameDialog()
            }
        }
        val alert = builder.create()
        alert.show()
    }

    private fun resetUsernameDialog() {
        hideKeyboard()
        val builder = AlertDialog.Builder(context)
        val input = EditText(context)
        input.maxLines = 1
        builder.apply {
            setTitle(R.string.forgot_user_id)
            setMessage(R.string.forgot_user_id_message)
            setView(input)
            setPositiveButton(R.string.get_username) { _, _ ->
                val email = input.text.toString()
                DowServerCommunicationService.resetUsername(email)
            }
            setNegativeButton(android.R.string.no) { _, _ ->
                Toast.makeText(context, android.R.string.no, Toast.LENGTH_SHORT).show()
            }
            // Back reopens the password dialog, so the user can switch between the two dialogs.
            setNeutralButton(getString(R.string.back)) { _, _ ->
                resetPasswordDialog()
            }
        }
        builder.show()
    }

    private fun hideKeyboard() {
        val imm: InputMethodManager = DowApplication.applicationContext().getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // requireView throws if the fragment has no view, for example when a dialog button fires
        // after the view is gone.
        imm.hideSoftInputFromWindow(requireView().windowToken, 0)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stored under "type" and read back in onActivityCreated to resume a login interrupted by
        // recreation.
        outState.putString("type", type.toString())
        super.onSaveInstanceState(outState)
    }
}
