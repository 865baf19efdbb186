/*
 * Lets the user publish a folder, gallery or file as a link, optionally protected by a password
 * and an expiration date. On activity creation it reads id, type and name from the navigation
 * arguments. It then fetches the current publish state through the service matching the type and
 * fills the form. It also asks RoleService for a bitmask that decides whether a password and a
 * date are mandatory. The publish button checks the form, writes it into the view model's
 * PublishItem, sends it as JSON through the matching service, and on success opens a share chooser
 * with the URL and navigates back.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.shareOrPublishFragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CalendarView
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.Operations
import de.pririrel.driveonweb.main.models.publish.PublishItem
import de.pririrel.driveonweb.main.models.publish.PublishViewModel
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.BaseMainFragment
import de.pririrel.driveonweb.services.dow.operation_services.crudOperation.FileService
import de.pririrel.driveonweb.services.dow.operation_services.crudOperation.FolderService
import de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService.GalerieService
import de.pririrel.driveonweb.services.dow.operation_services.roleService.RoleService
import de.pririrel.driveonweb.services.helper.MessageBox

import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONObject

class PublishFragment : BaseMainFragment() {

    /**
     * Stays empty unless the navigation arguments supply a value; an empty or unknown type matches
     * no branch in publish or in the link fetch, so nothing is sent.
     */
    private var id = ""
    var name = ""
    private var type = ""
    var link = ""

    /**
     * Both flags are set asynchronously from the role bitmask; until that callback runs they are
     * false and block nothing.
     */
    var passwordRequired = false
    var dateRequired = false
    /**
     * Expiration as epoch milliseconds, coming either from the calendar selection or from loaded
     * publish data; null when neither has given one.
     */
    var calendarDatetime: Long? = null

    /**
     * Assigned in onActivityCreated; getViewModel, jsObject and the service callbacks all read it
     * and fail if it is accessed before then.
     */
    private lateinit var publishViewModel: PublishViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.publish_layout, container, false)
        // Stored in the base class field so listeners and async callbacks can look views up after
        // creation.
        rootView = root
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val passwordEdit = rootView.findViewById<TextInputEditText>(R.id.passwordEdit)

        // passwords must be longer than 7 characters after trimming
        passwordEdit.setOnFocusChangeListener { _, _ ->
            if (rootView.findViewById<TextInputEditText>(R.id.passwordEdit).text.toString()
                    .trim().length <= 7
            ) {
                // The error is set on the surrounding layout so it shows under the field. Text
                // like "  abc1234  " trims to 7 characters and still fails.
                val textInputLayout = view!!.findViewById<TextInputLayout>(R.id.passwordLayout)
                textInputLayout.error = getString(R.string.passwordFailure)
            } else {
                val textInputLayout = view!!.findViewById<TextInputLayout>(R.id.passwordLayout)
                textInputLayout.error = null
            }
        }

        // The host activity's select-all controls do not apply to this screen, so they are hidden
        // while it is shown.
        activity.findViewById<TextView>(R.id.selectAll).visibility = View.GONE
        activity.findViewById<TextView>(R.id.unselectAll).visibility = View.GONE

        val calendarLayout = rootView.findViewById<ConstraintLayout>(R.id.calendarLayout)
        val calendar = calendarLayout.findViewById<CalendarView>(R.id.calendar)
        // Setting minDate to the current moment keeps past days from being picked.
        calendar.minDate = Date().time
        val publishBtn = rootView.findViewById<Button>(R.id.publish)

        // Usually still empty here; fillPublishFields writes the fetched URL into this field once
        // the response arrives.
        rootView.findViewById<EditText>(R.id.link).setText(link)


        val setPassword = rootView.findViewById<Switch>(R.id.setPassword)
        // Visibility is flipped from its current state rather than taken from isChecked.
        // requestFocus can fire the focus listener above, which shows the length error while the
        // field is still empty.
        setPassword.setOnCheckedChangeListener { _, _ ->
            if (rootView.findViewById<TextInputEditText>(R.id.passwordEdit).visibility != View.GONE) {
                rootView.findViewById<TextInputEditText>(R.id.passwordEdit).visibility = View.GONE
            } else {
                rootView.findViewById<TextInputEditText>(R.id.passwordEdit).visibility =
                    View.VISIBLE
                rootView.findViewById<TextInputEditText>(R.id.passwordEdit).requestFocus()
            }
            if (rootView.findViewById<TextInputLayout>(R.id.passwordLayout).visibility != View.GONE) {
                rootView.findViewById<TextInputLayout>(R.id.passwordLayout).visibility = View.GONE
            } else {
                rootView.findViewById<TextInputLayout>(R.id.passwordLayout).visibility =
                    View.VISIBLE
                rootView.findViewById<TextInputLayout>(R.id.passwordLayout).requestFocus()
            }
        }

        val setExpiration = rootView.findViewById<Switch>(R.id.setExpiration)
        // When the calendar is shown again, a previously chosen or loaded date is put back into
        // it.
        setExpiration.setOnCheckedChangeListener { _, _ ->
            if (rootView.findViewById<ConstraintLayout>(R.id.calendarLayout).visibility != View.GONE) {
                rootView.findViewById<ConstraintLayout>(R.id.calendarLayout).visibility =
                    View.GONE
            } else {
                rootView.findViewById<ConstraintLayout>(R.id.calendarLayout).visibility =
                    View.VISIBLE
                if (calendarDatetime != null) {
                    calendarDatetime?.let {
                        rootView.findViewById<CalendarView>(R.id.calendar).date = it
                    }
                }
            }
        }

        calendar.setOnDateChangeListener { _, year, month, dayOfMonth ->
            val dateString = "$dayOfMonth-${month + 1}-$year"
            val sdf = SimpleDateFormat("dd-MM-yyyy")
            calendarDatetime = sdf.parse(dateString)?.time
        }

        publishBtn.setOnClickListener {
            // A required password counts as present if any text was typed, since the length rule
            // is checked separately below. A required date counts only when the expiration switch
            // is on, even if no day was picked.
            var requiredOk = true
            if (passwordRequired) {
                if (rootView.findViewById<TextInputEditText>(R.id.passwordEdit).text.toString()
                        .isEmpty()
                ) {
                    if (passwordRequired && dateRequired) {
                        Toast.makeText(
                            context,
                            R.string.error_required_password_and_date,
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Toast.makeText(
                            context,
                            R.string.error_required_password,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    requiredOk = false
                }
            }
            if (dateRequired) {
                if (!setExpiration.isChecked) {
                    if (dateRequired && passwordRequired) {
                        Toast.makeText(
                            context,
                            R.string.error_required_password_and_date,
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Toast.makeText(
                            context,
                            R.string.error_required_date,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    requiredOk = false
                }
            }

            // The view model's item is changed in place; jsObject later reads these same fields to
            // build the request.
            val publishItem = publishViewModel.publishItem
            var passwordOk = true
            // There are three cases. Switch on with text means the length check applies. Switch
            // off clears the password. Switch on with an empty field blocks publishing without a
            // message.
            if (setPassword.isChecked && rootView.findViewById<TextInputEditText>(R.id.passwordEdit).text.toString()
                    .isNotEmpty()
            ) {
                if (rootView.findViewById<TextInputEditText>(R.id.passwordEdit).text.toString()
                        .trim().length <= 7
                ) {
                    val textInputLayout = view!!.findViewById<TextInputLayout>(R.id.passwordLayout)
                    textInputLayout.error = getString(R.string.passwordFailure)
                    passwordOk = false
                } else {
                    val textInputLayout = view!!.findViewById<TextInputLayout>(R.id.passwordLayout)
                    textInputLayout.error = null
                    publishItem.password = rootView.findViewById<TextInputEditText>(R.id.passwordEdit).text.toString()
                    publishItem.passwordEnabled = true
                }
            } else if (!setPassword.isChecked) {
                publishItem.passwordEnabled = false
                publishItem.password = null
            } else {
                passwordOk = false
            }

            if (setExpiration.isChecked) {
                // Stored as the decimal string of the epoch milliseconds, which fillPublishFields
                // turns back with toLong; with the switch on and no day picked it becomes null.
                publishItem.expirationDate = calendarDatetime?.toString()
            } else {
                publishItem.expirationDate = null
            }

            if (passwordOk && requiredOk) {
                publish(publishItem)
            }
            // The keyboard is hidden whether or not the publish was sent.
            hideKeyboard(publishBtn)
        }

        // Scoped to this fragment, so the PublishItem is kept across configuration changes while
        // the fragment lives.
        publishViewModel = ViewModelProvider(this).get(PublishViewModel::class.java)

        // requireArguments throws if the fragment was opened without any arguments bundle.
        if (!requireArguments().isEmpty) {
            val args = PublishFragmentArgs.fromBundle(arguments)
            id = args.id
            type = args.type
            name = args.name
        }

        // The type selects which service returns the existing publish state; the response is
        // applied later in fillPublishFields.
        if (id.isNotEmpty() || type.isNotEmpty()) {
            when (type) {
                "folder" -> folderGetLink()
                "gallery" -> galleryGetLink()
                "file" -> fileGetLink()
            }
            // The fetch above is asynchronous, so calendarDatetime is normally still null at this
            // point.
            calendarDatetime?.let { calendar.date = it }
        }

        // The flags are written on the UI thread, where the click handler reads them. The error
        // callback does nothing, so both requirements stay off.
        RoleService.getBitmask(id, type, {
            activity.runOnUiThread {
                passwordRequired = Operations.hasPasswordRequired(it)
                dateRequired = Operations.hasDateRequired(it)
            }
        }, { })

        super.onActivityCreated(savedInstanceState)
    }

    override fun getViewModel(): ViewModel {
        return publishViewModel
    }

    /**
     * Each type uses its own service with identical callbacks. On success the share chooser opens
     * for the returned URL and the fragment navigates back. On failure a dialog names the item and
     * shows the service message.
     */
    private fun publish(item: PublishItem) {
        publishViewModel.publishItem = item
        val jsItem = jsObject()

        when (type) {
            "folder" -> {
                FolderService.publish(id, jsItem, {
                    activity.runOnUiThread {
                        publishUrl()
                        onBackpressed()
                    }
                }, {
                    activity.runOnUiThread {
                        MessageBox.showDialogMessage(
                            this,
                            getString(R.string.failed_to_upload, name),
                            it
                        ) {}
                    }
                })
            }
            "gallery" -> {
                GalerieService.publish(id, jsItem, {
                    activity.runOnUiThread {
                        publishUrl()
                        onBackpressed()
                    }
                }, {
                    activity.runOnUiThread {
                        MessageBox.showDialogMessage(
                            this,
                            getString(R.string.failed_to_upload, name),
                            it
                        ) {}
                    }
                })
            }
            "file" -> {
                FileService.publish(id, jsItem, {
                    activity.runOnUiThread {
                        publishUrl()
                        onBackpressed()
                    }
                }, {
                    activity.runOnUiThread {
                        MessageBox.showDialogMessage(
                            this,
                            getString(R.string.failed_to_upload, name),
                            it
                        ) {}
                    }
                })
            }
        }
    }

    /**
     * org.json's put removes the key when the value is null, so an unset expiration date or
     * password is simply absent from the request.
     */
    private fun jsObject(): JSONObject {
        val item = publishViewModel.publishItem
        val jsItem = JSONObject()
        jsItem.put("url", item.url)
        jsItem.put("canEdit", item.canEdit)
        jsItem.put("expirationDate", item.expirationDate)
        jsItem.put("password", item.password)
        jsItem.put("passwordEnabled", item.passwordEnabled)
        jsItem.put("publishedDate", item.publishedDate)
        jsItem.put("publisher", item.publisher)
        jsItem.put("type", item.type)
        return jsItem
    }

    /**
     * Subject is the item's type and text is its URL, both taken from the view model after a
     * successful publish.
     */
    fun publishUrl() {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, publishViewModel.publishItem.type)
        shareIntent.putExtra(Intent.EXTRA_TEXT, publishViewModel.publishItem.url)

        val title = requireActivity().getString(R.string.share_link)
        startActivity(Intent.createChooser(shareIntent, title))
    }

    private fun folderGetLink() {
        // The fragment may be gone before the response arrives, so both callbacks stop when the
        // view is null. On error a dialog is shown and the screen is left.
        FolderService.getPublish(id, {
            activity?.runOnUiThread {
                if (view == null) return@runOnUiThread
                fillPublishFields(it)
            }
        }, {
            activity?.runOnUiThread {
                if (view == null) return@runOnUiThread
                MessageBox.showDialogMessage(this, getString(R.string.failed), it) {}
                activity.onBackPressed()
            }
        })
    }

    private fun galleryGetLink() {
        // Same flow as the folder fetch, using the gallery service.
        GalerieService.getPublish(id, {
            activity?.runOnUiThread {
                if (view == null) return@runOnUiThread
                fillPublishFields(it)
            }
        }, {
            activity?.runOnUiThread {
                if (view == null) return@runOnUiThread
                MessageBox.showDialogMessage(this, getString(R.string.failed), it) {}
                activity.onBackPressed()
            }
        })
    }

    private fun fileGetLink() {
        // Same as the other fetches, except that on error the screen stays open after the dialog.
        FileService.getPublish(id, {
            activity?.runOnUiThread {
                if (view == null) return@runOnUiThread
                fillPublishFields(it)
            }
        }, {
            activity?.runOnUiThread {
                if (view == null) return@runOnUiThread
                MessageBox.showDialogMessage(this, getString(R.string.failed), it) {}
            }
        })
    }

    private fun fillPublishFields(response: JSONObject) {
        // The view model parses the response into its PublishItem, and every field below is then
        // read from it.
        publishViewModel.resultToPublishItem(response)
        link = publishViewModel.publishItem.url
        // Setting isChecked fires the toggle listeners only when the value changes, so loaded
        // state shows or hides the password and calendar views.
        rootView.findViewById<Switch>(R.id.setPassword).isChecked =
            publishViewModel.publishItem.passwordEnabled
        rootView.findViewById<TextInputEditText>(R.id.passwordEdit).setText(
            publishViewModel.publishItem.password
        )
        rootView.findViewById<Switch>(R.id.setExpiration).isChecked =
            publishViewModel.publishItem.expirationDate != null
        // toLong expects the millisecond string format written by the publish button and throws on
        // any other text.
        calendarDatetime = publishViewModel.publishItem.expirationDate?.toLong()
        if (calendarDatetime != null) {
            val calendar = view!!.findViewById<CalendarView>(R.id.calendar)
            calendarDatetime?.let { calendar.date = it }
        }
        rootView.findViewById<EditText>(R.id.link).setText(link)
    }

    private fun hideKeyboard(view: View) {
        // The button's window token identifies which window's soft keyboard to close; flags 0
        // means no special hide behaviour.
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
