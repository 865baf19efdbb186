/*
 * Shows the signed-in user's account settings (language, username, email, password, account id,
 * account deletion) as preferences and sends every accepted edit to the server as one complete
 * profile object. onActivityCreated sets the top title, binds the preferences in setView and then
 * attaches listeners in setListener. Each listener updates a preference summary, the stored
 * language or passwordNew, then calls saveChanges, which builds the profile from stored user data
 * plus those summaries. The username and email summaries act as the current values, so setView
 * must fill them before any save. A successful server answer goes to changeProfile, which stores
 * the new name and email.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.settingsFragment

import android.app.AlertDialog
import android.os.Bundle
import android.widget.Toast
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.views.activities.MainActivity
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.database.SharedPreferencesService
import de.pririrel.driveonweb.services.dow.operation_services.login_register.AccountService
import de.pririrel.driveonweb.services.dow.operation_services.login_register.AuthService
import de.pririrel.driveonweb.services.dow.operation_services.login_register.UserService
import de.pririrel.driveonweb.services.dow.operation_services.roleService.RoleService
import de.pririrel.driveonweb.services.dow.validator_service.Validator
import de.pririrel.driveonweb.services.helper.MessageBox
import de.pririrel.driveonweb.utils.invalidCharacters
import org.json.JSONObject
import java.util.Locale

class ListViewUserSettingsFragment : PreferenceFragmentCompat() {
    var language: ListPreference? = null
    var username: EditTextPreference? = null
    var email: EditTextPreference? = null
    var password: Preference? = null
    var deleteAccount: Preference? = null
    var accountID: Preference? = null
    /**
     * passwordNew is empty unless the change dialog returned a password different from
     * passwordOld; passwordOld is the password read from stored login data in setView.
     */
    var passwordNew = ""
    var passwordOld = ""

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.usersettings_preferences, rootKey)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as MainActivity).changeTopTitle(getString(R.string.account_settings))
        (activity as MainActivity).hideItems()
        setView()
        setListener()
    }

    private fun setView() {
        accountID = findPreference(getString(R.string.accountID))
        language = findPreference(getString(R.string.change_language))
        username = findPreference(getString(R.string.change_username))
        email = findPreference(getString(R.string.change_email))
        password = findPreference(getString(R.string.change_password))
        deleteAccount = findPreference(getString(R.string.delete_account))
        // saveChanges sends passwordOld back as the password when no new one is set, so it has to
        // be loaded here before any listener can fire.
        SharedPreferencesService.getLoginData{_,s2->passwordOld =s2}
        setLanguageSummary()
        setUsernameAndEmail()
        showDeleteAccountIfAdminAndSetAccountID()
    }

    private fun showDeleteAccountIfAdminAndSetAccountID(){
        // Non-admins start with deletion disabled; the account-info callback below may enable it
        // again, while admins keep the state defined in the preference resource.
        if(!RoleService.isAdmin())
            deleteAccount?.isEnabled = false

        // Free accounts and accounts with a quota of at most 5 may always be deleted
        AccountService.getAccountInfo(
            { jsonObject ->
                val accountRate = jsonObject.getJSONObject("accountRate")
                // When pricingType is present only "FREE" enables deletion and quota is not read;
                // otherwise the quota string decides, e.g. "3" enables it and "6" leaves it as it
                // was.
                if(accountRate.has("pricingType")){
                    if(accountRate.getString("pricingType") == "FREE"){
                        deleteAccount?.isEnabled = true
                    }
                }else {
                    val quota = accountRate.getString("quota").toInt()
                    if (quota <= 5)
                        deleteAccount?.isEnabled = true
                }
                // The account id is shown whatever the deletion outcome; the empty error callback
                // leaves both preferences untouched on failure.
                accountID?.summary = jsonObject.getString("id")
            }, {})
    }

    private fun setUsernameAndEmail() {
        // Only username and email are used here; their summaries are later read back by
        // saveChanges as the values to send.
        SharedPreferencesService.getUserData { uID,user,fname,lname,email,salutation,tmVersion,newsletter ->
            this.username?.summary = user
            this.email?.summary = email }
    }

    private fun setLanguageSummary() {
        // Value index 0 is German and 1 English; any stored language other than "de" is shown as
        // English.
        language?.summary = if (SharedPreferencesService.getLanguage() == "de") {
            language?.setValueIndex(0)
            getString(R.string.german)
        } else {
            language?.setValueIndex(1)
            getString(R.string.english)
        }
    }

    /**
     * Name and id come from stored user data inside the getUserData callback, while username and
     * email come from the summaries, which the listeners update before calling here.
     */
    fun saveChanges() {
        val profilData = JSONObject()

        SharedPreferencesService.getUserData { uID,_,fname,lname,_,_,_,_ ->
            profilData.put("firstname", fname)
            profilData.put("lastname", lname)
            profilData.put("id", uID)
        }
        profilData.put("username", username?.summary.toString())
        profilData.put("email", email?.summary.toString())
        profilData.put("password", passwordNew)
        profilData.put("active", true)
        profilData.put("newsLetter", SharedPreferencesService.getNewsletterFlag())
        profilData.put("salutation", "")
        // With no new password the stored old password is sent with both change flags false;
        // otherwise the new password, passwordOld and both flags true are sent.
        if (passwordNew=="") {
            profilData.put("mustChangePassword", false)
            profilData.put("passwordChangeRequest", false)
            profilData.put("password", passwordOld)
        } else {
            profilData.put("passwordOld", passwordOld)
            profilData.put("mustChangePassword", true)
            profilData.put("passwordChangeRequest", true)
            profilData.put("password", passwordNew)
        }
        profilData.put("language", SharedPreferencesService.getLanguage())

        val s = JSONObject()
        // parentId is the literal string "null", not a JSON null; the folder id comes from the
        // stored root folder id.
        s.put("parentId", "null")
        s.put("id", SharedPreferencesService.getRootFolderId())
        s.put("isParent", false)
        s.put("timestamp", "")
        s.put("description", false)
        s.put("name", "Root")

        profilData.put("startFolder", s)
        // A server answer goes to changeProfile; an error message string is shown as a long toast
        // and nothing local is changed.
        AuthService.changeProfile(profilData, { values ->
            changeProfile(values)
        }, { s1: String ->
            Toast.makeText(
                DowApplication.applicationContext(), s1, Toast.LENGTH_LONG
            ).show()
        })
    }

    /**
     * Handles the server's answer to the profile PUT: stores the returned username and email. Login data is re-saved only when a new password was
     * set. Both branches end in onLogoutAfterEditUser.
     */
    private fun changeProfile(profil: JSONObject) {
            val newUserName = profil.getString("username")
            val newMail = profil.getString("email")
            SharedPreferencesService.changeProfileData(newUserName, newMail)
            // A non-empty passwordNew means the password really changed, so the stored login is
            // replaced with the new name and password.
            if(passwordNew.isNotEmpty()) {
                SharedPreferencesService.saveLoginData(newUserName, passwordNew)
                Toast.makeText(
                    DowApplication.applicationContext(), R.string.password_changed,
                    Toast.LENGTH_SHORT
                ).show()
            }else{
                Toast.makeText(
                    DowApplication.applicationContext(), R.string.user_change_complete,
                    Toast.LENGTH_SHORT
                ).show()
            }
            (activity as MainActivity).onLogoutAfterEditUser()
    }

    private fun setListener() {
        language?.setOnPreferenceChangeListener { _, newVal ->
            var languageNew = (newVal as String).lowercase(Locale.ROOT).subSequence(0, 2).toString()
            if (languageNew != "en") languageNew = "de"

            // saveChanges reads the language from SharedPreferences, so it is saved first; an
            // unchanged language skips the server call.
            if (languageNew != SharedPreferencesService.getLanguage()) {
                SharedPreferencesService.saveLanguage(languageNew)
                setLanguageSummary()
                saveChanges()
            }
            // Returning true lets the ListPreference store the selected entry.
            true
        }
        setUsernameListener()
        setEmailListener()

        password?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            MessageBox.showChangePassword(this,passwordOld){
                // Reset first so an earlier dialog entry cannot be sent again; entering the
                // current password leaves it empty, so saveChanges sends the old one with the
                // change flags false.
                passwordNew = ""
                if(passwordOld != it)
                    passwordNew = it
                saveChanges()
            }
            true
        }

        deleteAccount?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            deleteAlert()
            true
        }
    }

    private fun setEmailListener(){
        // Prefills the edit box with the current summary rather than the stored preference value.
        email?.setOnBindEditTextListener { editText ->
            editText.setText(email!!.summary.toString())
        }
        email?.setOnPreferenceChangeListener { _, newValue ->
            if (newValue.toString()!=email!!.summary && Validator.isEmailValid(newValue.toString())) {
                email!!.summary = newValue.toString()
                saveChanges()
            } else
                Toast.makeText(
                    requireContext(),
                    getString(R.string.error_invalid_email),
                    Toast.LENGTH_LONG
                ).show()
            true
        }
    }

    private fun setUsernameListener(){
        username?.setOnBindEditTextListener { editText ->
            editText.setText(username!!.summary.toString())
        }
        username?.setOnPreferenceChangeListener { _, newValue ->
            if (newValue.toString() != username!!.summary) {
                var okToContinue = true
                var i = 0
                // Any character from invalidCharacters sets okToContinue to false for good: the
                // summary, which saveChanges reads, keeps the old name and saveChanges is skipped.
                while (i<invalidCharacters.size) {
                    // One toast appears per matching entry, so a name containing two different
                    // invalid entries shows two toasts.
                    if(newValue.toString().contains(invalidCharacters[i])){
                        okToContinue = false
                        Toast.makeText(
                            requireContext(), getString(R.string.invalidUsername),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    i++
                }

                if(okToContinue){
                    username!!.summary = newValue.toString()
                    saveChanges()
                }
            } else
                Toast.makeText(
                    requireContext(), getString(R.string.invalidUsername),
                    Toast.LENGTH_LONG
                ).show()
            true
        }
    }

    private fun deleteAlert() {
        val builder = AlertDialog.Builder(
            context
        )
        builder.setTitle(R.string.delete)
        builder.setMessage(R.string.question_delete_acc)
        builder.setPositiveButton(
            R.string.delete
        ) { _, _ ->
            UserService.deleteAccount(
                {
                    (activity as MainActivity).onLogout {
                        SharedPreferencesService.clearPreferences()
                    }
                }, { failed ->
                    val f = DowApplication.applicationContext().getString(R.string.failed)
                    MessageBox.showDialogMessage(this, f, failed) { }
                }
            )
        }
        builder.setNegativeButton(android.R.string.no) { _, _ ->
            if (isAdded) {
                Toast.makeText(
                    DowApplication.applicationContext(),
                    android.R.string.no, Toast.LENGTH_SHORT
                ).show()
            }
        }
        builder.show()
    }
}
