/*
 * Shows the account settings form and checks what the user enters before a profile change. After
 * the view is inflated, onActivityCreated adjusts the host toolbar and reads the stored language
 * and login password. userSettingsTab then wires the form: it reveals the password fields, turns
 * the save button on or off whenever a field differs from the stored user data, and enables saving
 * when a language is picked. isInputValid sets an error on each input layout and combines five
 * flags, comparing the old password with the one read at start. changeProfile sends a JSONObject
 * through AuthService and, on success, stores the returned username and email, possibly the new
 * password, and then logs the user out.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.settingsFragment.other

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel

import com.google.android.material.textfield.TextInputLayout

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.BaseMainFragment
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.database.SharedPreferencesService
import de.pririrel.driveonweb.services.dow.operation_services.login_register.AuthService
import de.pririrel.driveonweb.services.dow.validator_service.Validator
import de.pririrel.driveonweb.utils.getInvalidCharacters

import org.json.JSONObject

/**
 * Relies on rV, set in onCreateView, and oldPassword, set in onActivityCreated; the other methods
 * read both, so they only work after those two lifecycle calls.
 */
class UserSettingsFragment: BaseMainFragment() {

    /**
     * Shortest accepted new password, counted after trim in isInputValid; for example "abcdefg "
     * trims to 7 characters and is rejected.
     */
    private val minPasswordLength = 8
    /**
     * Filled from SharedPreferencesService in onActivityCreated.
     */
    private var language: String? = null
    /**
     * Entries a username may not contain; isInputValid looks them up by index.
     */
    private var invalidCharacters = getInvalidCharacters()
    /**
     * Stored login password; it is lateinit, so reading it in isInputValid before the getLoginData
     * callback has assigned it throws.
     */
    private lateinit var oldPassword: String

    /**
     * Root view of the inflated layout; changeProfile and isInputValid look up their fields
     * through it.
     */
    private lateinit var rV: View

    /**
     * No ViewModel backs this screen, so null is handed to BaseMainFragment.
     */
    override fun getViewModel(): ViewModel? {
        return null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflates without attaching (false), so the fragment manager adds the view to the
        // container itself.
        rV = inflater.inflate(R.layout.fragment_usersettings, container, false)
        return rV
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The toolbar belongs to the host activity and is shared, so the list actions (more, sort,
        // select all, unselect all) are hidden for this screen.
        activity.changeTopTitle(getString(R.string.settings))
        activity.findViewById<ImageView>(R.id.more).visibility = View.GONE
        activity.findViewById<ImageView>(R.id.sort).visibility = View.GONE
        activity.findViewById<TextView>(R.id.selectAll).visibility = View.GONE
        activity.findViewById<TextView>(R.id.unselectAll).visibility = View.GONE

        // Read once per activity creation; later preference changes do not update this field.
        language = SharedPreferencesService.getLanguage()
        // The old password typed in the form is checked against the one stored at login.
        SharedPreferencesService.getLoginData { _, password -> oldPassword = password }

        userSettingsTab(rV)
    }

    private fun userSettingsTab(rootView: View){

        // Reveals all three password rows at once and then hides the button itself.
        rootView.findViewById<Button>(R.id.resetPassword)?.setOnClickListener{
            rootView.findViewById<ConstraintLayout>(R.id.oldPasswordEditProfile)?.visibility = View.VISIBLE
            rootView.findViewById<ConstraintLayout>(R.id.passwordEditProfile)?.visibility = View.VISIBLE
            rootView.findViewById<ConstraintLayout>(R.id.reEnterPasswordEditProfile)?.visibility = View.VISIBLE
            rootView.findViewById<Button>(R.id.resetPassword)?.visibility = View.GONE
        }

        // One watcher is shared by all five fields, so any edit re-evaluates the whole form, not
        // only the field that changed.
        val watcher : TextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {

                // Stored user data arrives through a callback, and only the second (username) and
                // fifth (email) values are compared. Example: the stored username is user1 and the
                // field shows user12, so the first condition fails and the button is enabled.
                SharedPreferencesService.getUserData { _, username, _, _, email, _, _, _ ->

                    val currentUsername = rootView.findViewById<EditText>(R.id.editUsername)?.text.toString()
                    val currentEmail = rootView.findViewById<EditText>(R.id.editEmail)?.text.toString()

                    // Disable saving while nothing differs from the stored user data
                    if(currentUsername == username && rootView.findViewById<EditText>(R.id.editOldPassword).text.isEmpty() && rootView.findViewById<EditText>(R.id.editReEnterPassword).text.isEmpty()
                    && rootView.findViewById<EditText>(R.id.editPassword).text.isEmpty() && currentEmail == email && rootView.findViewById<EditText>(R.id.editOldPassword).text.isEmpty() && rootView.findViewById<EditText>(R.id.editReEnterPassword).text.isEmpty()
                    && rootView.findViewById<EditText>(R.id.editPassword).text.isEmpty()){
                        // The disabled look keeps the same background and lays the colorForground
                        // drawable over it as foreground; enabling clears the foreground.
                        rootView.findViewById<Button>(R.id.safeChangesButton)?.isEnabled = false
                        rootView.findViewById<Button>(R.id.safeChangesButton)?.background = ContextCompat.getDrawable(requireActivity(), R.drawable.background)
                        rootView.findViewById<Button>(R.id.safeChangesButton)?.foreground = ContextCompat.getDrawable(requireActivity(), R.color.colorForground)
                    }else{
                        rootView.findViewById<Button>(R.id.safeChangesButton)?.isEnabled = true
                        rootView.findViewById<Button>(R.id.safeChangesButton)?.background = ContextCompat.getDrawable(requireActivity(), R.drawable.background)
                        rootView.findViewById<Button>(R.id.safeChangesButton)?.foreground = null
                    }
                }
            }
        }

        rootView.findViewById<EditText>(R.id.editUsername).addTextChangedListener(watcher)
        rootView.findViewById<EditText>(R.id.editEmail).addTextChangedListener(watcher)
        rootView.findViewById<EditText>(R.id.editOldPassword).addTextChangedListener(watcher)
        rootView.findViewById<EditText>(R.id.editPassword).addTextChangedListener(watcher)
        rootView.findViewById<EditText>(R.id.editReEnterPassword).addTextChangedListener(watcher)

        // Picking either language enables saving without checking whether it differs from the
        // stored language.
        rootView.findViewById<RadioButton>(R.id.radioButtonGerman).setOnClickListener{
            rootView.findViewById<Button>(R.id.safeChangesButton)?.isEnabled = true
            rootView.findViewById<Button>(R.id.safeChangesButton)?.background = ContextCompat.getDrawable(requireActivity(), R.drawable.background)
            rootView.findViewById<Button>(R.id.safeChangesButton)?.foreground = null
        }

        rootView.findViewById<RadioButton>(R.id.radioButtonEnglish).setOnClickListener{
            rootView.findViewById<Button>(R.id.safeChangesButton)?.isEnabled = true
            rootView.findViewById<Button>(R.id.safeChangesButton)?.background = ContextCompat.getDrawable(requireActivity(), R.drawable.background)
            rootView.findViewById<Button>(R.id.safeChangesButton)?.foreground = null
        }

        rootView.findViewById<Button>(R.id.safeChangesButton).setOnClickListener{
        }
    }

    private fun changeProfile(jsonObject: JSONObject){
        // The success callback receives the server's JSONObject; getString throws JSONException if
        // username or email is missing.
        AuthService.changeProfile(jsonObject, {
            val username = it.getString("username")
            val email = it.getString("email")

            // Stores the values the server returned, not the text in the fields.
            SharedPreferencesService.changeProfileData(username, email)

            // The new password is stored only when it is non-empty, passes the trimmed length
            // check and equals the re-entered one; every other path shows the generic completion
            // message.
            if (rV.findViewById<EditText>(R.id.editPassword).text.toString().count() > 0){
                if (rV.findViewById<EditText>(R.id.editPassword).text.toString().trim().count() >= 7){
                    if (rV.findViewById<EditText>(R.id.editReEnterPassword).text.toString().count() > 0){
                        if (rV.findViewById<EditText>(R.id.editReEnterPassword).text?.toString() == rV.findViewById<EditText>(R.id.editPassword).text?.toString()){
                            // Saves the returned username together with the new password, so the
                            // stored login data matches what the server now holds.
                            SharedPreferencesService.saveLoginData(username, rV.findViewById<EditText>(R.id.editPassword).text.toString())
                            Toast.makeText(DowApplication.applicationContext(), R.string.password_changed, Toast.LENGTH_SHORT).show()
                        }else{
                            Toast.makeText(DowApplication.applicationContext(),R.string.user_change_complete, Toast.LENGTH_SHORT).show()
                        }
                    }else{
                        Toast.makeText(DowApplication.applicationContext(),R.string.user_change_complete, Toast.LENGTH_SHORT).show()
                    }
                }else{
                    Toast.makeText(DowApplication.applicationContext(),R.string.user_change_complete, Toast.LENGTH_SHORT).show()
                }
            }else{
                Toast.makeText(DowApplication.applicationContext(),R.string.user_change_complete, Toast.LENGTH_SHORT).show()
            }

            // Runs on every success path after the toast, so the user must sign in again.
            activity.onLogoutAfterEditUser()
        },{error ->
            Toast.makeText(DowApplication.applicationContext(),error, Toast.LENGTH_SHORT).show()

        })
    }

    /**
     * Every check writes its error, or null, into the matching TextInputLayout, so one call marks
     * all bad fields at once; the result is true only when all five flags are true.
     */
    private fun isInputValid(): Boolean {
        val username = rV.findViewById<TextInputLayout>(R.id.editUsernameInputLayout)
        val email = rV.findViewById<TextInputLayout>(R.id.editEmailInputLayout)
        val password = rV.findViewById<TextInputLayout>(R.id.editPasswordInputLayout)
        // This local shadows the oldPassword field, which is why the stored string is read below
        // as this.oldPassword.
        val oldPassword = rV.findViewById<TextInputLayout>(R.id.editOldPasswordInputLayout)
        val reEnterPassword = rV.findViewById<TextInputLayout>(R.id.editReEnterPasswordInputLayout)

        var valid = false
        var valid2 = false
        var valid3 = false
        var valid4 = false
        var valid5 = false

        // An empty username leaves valid false and skips the character scan.
        if (requireView().findViewById<EditText>(R.id.editUsername).text.isEmpty()) {
            username.error = requireContext().getString(R.string.error_field_required)
        } else {

        // valid is reset on every pass and the loop breaks at the first forbidden entry, so its
        // final value reflects the whole scan; if invalidCharacters is empty, the loop never runs
        // and valid stays false.
        for (i in 0 until invalidCharacters.size) {
            if (requireView().findViewById<EditText>(R.id.editUsername).text.contains(invalidCharacters[i])) {
                username.error = getString(R.string.invalidUsername)
                valid = false
                break
            } else {
                username.error = null
                valid = true
            }
        }
        }

        // Email is required even when it is unchanged.
        if (rV.findViewById<EditText>(R.id.editEmail).text.isEmpty()) {
            email.error = getString(R.string.error_field_required)
        } else if (isValidEmail(rV.findViewById<EditText>(R.id.editEmail).text.toString())) {
            email.error = null
            valid2 = true
        } else {
            email.error = getString(R.string.error_invalid_email)
        }

        // If the old password is left empty, it gets no error and valid5 stays false until the
        // all-empty check at the end.
        if (rV.findViewById<EditText>(R.id.editOldPassword).text.toString().count() > 0){
            if (rV.findViewById<EditText>(R.id.editOldPassword).text.toString() == this.oldPassword){
                oldPassword.error = null
                valid5 = true
            }else{
                oldPassword.error = getString(R.string.error_incorrect_credentials)
            }
        }

        if (rV.findViewById<EditText>(R.id.editPassword).text.toString().count() > 0){
            // Length is measured after trim, but the untrimmed text is what the re-entry check
            // compares.
            if (rV.findViewById<EditText>(R.id.editPassword).text.toString().trim().count() >= minPasswordLength){
                password.error = null
                valid3 = true
            }else{
                password.error = getString(R.string.passwordFailure)
            }
        }

        if (rV.findViewById<EditText>(R.id.editReEnterPassword).text.toString().count() > 0){
            if (rV.findViewById<EditText>(R.id.editReEnterPassword).text.toString().count() > 0){
                // Compared raw, so a trailing space in only one of the two fields makes them
                // differ.
                if (rV.findViewById<EditText>(R.id.editReEnterPassword).text.toString() == rV.findViewById<EditText>(R.id.editPassword).text.toString()){
                    reEnterPassword.error = null
                    valid4 = true
                }else{
                    reEnterPassword.error = getString(R.string.passwordNotMatch)
                }
            }
        }

        // No password change requested: the password fields count as valid
        if (rV.findViewById<EditText>(R.id.editPassword).text.toString().count() == 0 && rV.findViewById<EditText>(R.id.editOldPassword).text.toString().count() == 0 && rV.findViewById<EditText>(R.id.editReEnterPassword).text.toString().count() == 0){
            valid3 = true
            valid4 = true
            valid5 = true
        }

        // Example: username and email are fine, and only the old password is typed and correct.
        // valid5 is true, but valid3 and valid4 stay false because the all-empty check failed, so
        // the result is false.
        return valid && valid2 && valid3 && valid4 && valid5
    }

    private fun isValidEmail(email: String): Boolean {
        // For an empty string, isNotEmpty returns false before Validator is called.
        return (email.isNotEmpty() && Validator.isEmailValid(email))
    }
}
