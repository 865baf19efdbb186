/*
 * Lets the user share a folder or gallery by email, or add invitees to an existing share, with
 * optional write and delete rights. onCreateView only inflates the layout; onActivityCreated binds
 * the permission switches to fields, reads the navigation arguments and installs the share button
 * handler. A click validates the comma-separated addresses, stores a ShareItem in the view model,
 * then calls publish or addInvite, both of which build the request through jsObject and close the
 * screen on success or failure. showEmailList loads device contact addresses off the main thread
 * into the auto-complete field.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.shareOrPublishFragment

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.share.ShareItem
import de.pririrel.driveonweb.main.models.share.ShareViewModel
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.BaseMainFragment
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.database.SharedPreferencesService
import de.pririrel.driveonweb.services.dow.operation_services.crudOperation.FolderService
import de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService.GalerieService
import de.pririrel.driveonweb.services.dow.operation_services.roleService.ShareService
import de.pririrel.driveonweb.services.dow.validator_service.Validator
import de.pririrel.driveonweb.services.helper.MessageBox

import org.json.JSONArray
import org.json.JSONObject

class ShareFragment : BaseMainFragment() {

    private lateinit var shareViewModel: ShareViewModel
    /**
     * Id of the folder or gallery being shared, passed to the service call chosen by type.
     */
    private var id_2 = ""
    private var name = ""
    /**
     * Either "folder" or "gallery"; publish sends nothing for any other value.
     */
    private var type = ""
    /**
     * Mirrors the write switch; read when the button is clicked to fill the ShareItem.
     */
    private var writePermission = false
    private var deletePermission = false
    /**
     * Stays empty unless the arguments carry a share id; empty means a new share is published,
     * non-empty means invites are added to that share.
     */
    private var shareId = ""


    public override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View  {
        val root = inflater.inflate(R.layout.share_layout, container, false)

        rootView = root
        return rootView
    }



    public override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val description = rootView.findViewById<EditText>(R.id.description)
        val writeLayout = rootView.findViewById<Switch>(R.id.setPermission)
        val deleteLayout = rootView.findViewById<Switch>(R.id.setDeletePermission)
        val shareLayout = rootView.findViewById<Button>(R.id.share)

        val email = rootView.findViewById<EditText>(R.id.email)
        val emailAuto = rootView.findViewById<AutoCompleteTextView>(R.id.emailAuto)

        // Forces the soft keyboard open as soon as the screen appears, so the user can type
        // addresses at once.
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)

        email?.requestFocus()


        writeLayout.setOnCheckedChangeListener { _, isChecked ->
            writePermission = isChecked
        }

        deleteLayout.setOnCheckedChangeListener { _, isChecked ->
            deletePermission = isChecked
        }

        // shareViewModel is assigned further down in this method, but this lambda only reads it
        // when a click arrives, after the method has returned.
        shareLayout.setOnClickListener {

            val shareItem = ShareItem(null, null, writePermission, deletePermission)

            var justEmail = false
            var justAutoEmails = false
            if(email != null){
                if(email.text.toString().isNotEmpty()) justEmail = true
            }
            if(emailAuto != null){
                if(emailAuto.text.toString().isNotEmpty()) justAutoEmails = true
            }

            if(justEmail){
                val stringEmails = email.text.toString().split(",", ",")
                val emails = JSONArray()
                for(str_email in stringEmails){
                    val possibly_email = str_email.replace("\\s".toRegex(), "")

                    if(isValidEmail(possibly_email)){
                        emails.put(possibly_email)
                    }
                    else{
                        // Each invalid entry overwrites the field error, so only the last invalid
                        // address is shown.
                        email.error = getString(R.string.error_invalid_email_multiple, possibly_email)
                    }
                }

                //Send Email only if every entry was a valid email
                if(stringEmails.size == emails.length()){
                    email.error = null
                    shareItem.emails = emails
                    shareItem.message = description.text.toString()
                    shareViewModel.publishItem = shareItem

                    if(shareId.isEmpty()){
                        publish()
                    }
                    else
                    {
                        addInvite()
                    }
                }

            }
            // Handles the auto-complete field exactly like the plain field above, reusing the same
            // ShareItem.
            if(justAutoEmails){
                val stringEmails = emailAuto.text.toString().split(",", ",")
                val emails = JSONArray()
                for(str_email in stringEmails){
                    val possibly_email = str_email.replace("\\s".toRegex(), "")

                    if(isValidEmail(possibly_email)){
                        emails.put(possibly_email)
                    }
                    else{
                        emailAuto.error = getString(R.string.error_invalid_email_multiple, possibly_email)
                    }
                }
                //Send Email only if every entry was a valid email
                if(stringEmails.size == emails.length()){
                    emailAuto.error = null
                    shareItem.emails = emails
                    shareItem.message = description.text.toString()
                    shareViewModel.publishItem = shareItem

                    if(shareId.isEmpty()){
                        publish()
                    }
                    else
                    {
                        addInvite()
                    }
                }
            }
            // Runs after every click, whether or not anything was sent.
            hideKeyboard(shareLayout)
        }

        //disable multiselection
        val selectAll: TextView = activity.findViewById(R.id.selectAll)
        selectAll.visibility = View.GONE

        val unselectAll: TextView = activity.findViewById(R.id.unselectAll)
        unselectAll.visibility = View.GONE


        shareViewModel = ViewModelProvider(this).get(ShareViewModel::class.java)

        // Arguments are read only when the bundle has entries; otherwise id, type and name keep
        // their empty defaults.
        if(!requireArguments().isEmpty) {
            val args = (ShareFragmentArgs.fromBundle(this.arguments))

            id_2 = args.id
            type = args.type
            name = args.name

            if(args.shareId != null) {
                shareId = args.shareId as String
            }

        }
    }

    override fun getViewModel(): ViewModel {
        return shareViewModel
    }



    /**
     * Queries every contact, then runs one email query per contact filtered by its id, collecting
     * each non-null address; a contact with several addresses adds several entries and duplicates
     * are kept. It blocks on the content resolver, so showEmailList calls it from a background
     * thread.
     */
    fun getEmailDetails(): ArrayList<String> {
        val emlRecs = ArrayList<String>()
        val cr: ContentResolver = requireContext().contentResolver
        val cur: Cursor? = cr.query(
            ContactsContract.Contacts.CONTENT_URI, null,
            null, null, null
        )
        // With no contacts the loop is skipped and an empty list is returned after closing the
        // cursor.
        if (cur!!.count > 0) {
            while (cur!!.moveToNext()) {
                val id = cur!!.getString(
                    cur.getColumnIndex(ContactsContract.Contacts._ID)
                )
                val curEmail = cr.query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                    arrayOf(id), null
                )
                while (curEmail!!.moveToNext()) {
                    val name =
                        curEmail.getString(curEmail.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
                    val email =
                        curEmail.getString(curEmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA))

                    if (email != null) {
                        emlRecs.add(email)
                    }
                }
                curEmail!!.close()
            }
        }
        cur.close()
        return emlRecs
    }

    /**
     * Rejects empty strings before the validator sees them, which is what makes an empty part from
     * the split count as invalid.
     */
    private fun isValidEmail(target: String): Boolean {
        return target.isNotEmpty() && Validator.isEmailValid(target)
    }


    /**
     * Builds the request body from the ShareItem stored in the view model, so it must run after
     * the click handler has set publishItem.
     */
    private fun jsObject(): JSONObject {
        val jsonBody = JSONObject()
        jsonBody.put("emails", shareViewModel.publishItem.emails)
        jsonBody.put("message", shareViewModel.publishItem.message)
        jsonBody.put("grantRW", shareViewModel.publishItem.grantRW)
        jsonBody.put("grantDEL", shareViewModel.publishItem.grantDEL)

        var firstname = ""
        var surname = ""
        var email = ""

        // The callback copies the stored first name, surname and email into the locals used for
        // the subject.
        SharedPreferencesService.getUserData { _, _, firstname_, surname_, email_, _, _, _ ->
            firstname = firstname_
            surname = surname_
            email = email_

        }

        // Uses the full name only when both parts are present; with first name "Ana" and an empty
        // surname the subject falls back to the email address.
        if(firstname.isNotEmpty() && surname.isNotEmpty()) {
            jsonBody.put("subject", DowApplication.applicationContext().getString(R.string.shareEmailTitle, "$firstname $surname"))
        }else{ jsonBody.put("subject", DowApplication.applicationContext().getString(R.string.shareEmailTitle, email)) }

        return jsonBody
    }

    private fun publish() {
        val jsonBody = jsObject()
        // The type argument picks the backend: folders go to FolderService and galleries to
        // GalerieService, both with the same body and callbacks.
        when(type) {
            "folder" -> {
                // On success the fragment navigates back and a toast names the shared item; the
                // toast uses the application context so it does not need the fragment.
                FolderService.shares(id_2, jsonBody, { result ->
                    onBackpressed()
                    Toast.makeText(
                        DowApplication.applicationContext(),
                        DowApplication.applicationContext().getString(
                            R.string.shared_send,
                            name
                        ),
                        Toast.LENGTH_LONG
                    ).show()
                }, {
                    // On failure a dialog with the error is shown and the activity is sent back as
                    // well, so the screen closes in both outcomes.
                    MessageBox.showDialogMessage(
                        this,
                        DowApplication.applicationContext().getString(
                            R.string.failed_to_send,
                            name
                        ), it
                    ) {}
                    activity.onBackPressed()
                })
            }
            "gallery" -> {
                GalerieService.shares(id_2, jsonBody, { result ->
                    onBackpressed()
                    Toast.makeText(
                        DowApplication.applicationContext(),
                        DowApplication.applicationContext().getString(
                            R.string.shared_send,
                            name
                        ),
                        Toast.LENGTH_LONG
                    ).show()
                }, {
                    MessageBox.showDialogMessage(
                        this,
                        DowApplication.applicationContext().getString(R.string.failed_to_send, name), it
                    ) {}
                    activity.onBackPressed()
                })
            }
        }
    }


    /**
     * Loads contact addresses on a new thread and attaches them to the auto-complete field on the
     * UI thread.
     */
    fun showEmailList() {
        Thread(Runnable {
            val emailsList = getEmailDetails()
            activity.runOnUiThread(Runnable {
                // Any exception on the UI side is swallowed, for example when the fragment's view
                // is already gone and view!! throws.
                try {

                    val adapter = ArrayAdapter(requireContext(), android.R.layout.select_dialog_item, emailsList)
                    val autoComplete: AutoCompleteTextView = view!!.findViewById(R.id.emailAuto)
                    // A threshold of 1 shows suggestions after the first typed character.
                    autoComplete.threshold = 1


                    view!!.findViewById<AutoCompleteTextView>(R.id.emailAuto).setAdapter(adapter)
                    view!!.findViewById<AutoCompleteTextView>(R.id.emailAuto).requestFocus()

                }
                catch (e: Exception){}
            })

        }).start()
    }

    /**
     * Adds the addresses as invites to the share named by shareId instead of creating a new share;
     * success and failure both leave the screen, as in publish.
     */
    private fun addInvite() {
        val jsonBody = jsObject()
        ShareService.addInvite(shareId, jsonBody, {
            onBackpressed()
            Toast.makeText(
                DowApplication.applicationContext(),
                DowApplication.applicationContext().getString(
                    R.string.shared_send2
                ),

                Toast.LENGTH_LONG
            ).show()
        }, {
            MessageBox.showDialogMessage(
                this,
                DowApplication.applicationContext().getString(
                    R.string.failed_to_share
                ), it!!
            ) {}
            activity.onBackPressed()
        })
    }

    /**
     * Uses the clicked view's window token, so the keyboard is hidden for the window that holds
     * the share button.
     */
    private fun hideKeyboard(view: View) {
        val inputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)

    }
}
