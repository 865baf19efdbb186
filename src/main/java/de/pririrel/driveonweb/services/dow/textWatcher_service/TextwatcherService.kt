/*
 * Keeps a button's enabled state and background in step with a validity check. The caller passes
 * in the check and attaches textWatcher to its text fields. After each edit, the check runs again
 * and the button gets one of two drawables.
 */
package de.pririrel.driveonweb.services.dow.textWatcher_service

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import androidx.core.content.res.ResourcesCompat
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.services.DowApplication

class TextwatcherService(private val button: Button, isValid: () -> Boolean) {
    var textWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) {
            try {
                // An exception from the check or from the drawable lookup is swallowed, so the
                // button may keep its previous background.
                button.isEnabled = isValid()
                // The background is picked from the value just assigned to isEnabled, so the look
                // matches the state.
                if(button.isEnabled) {
                    button.background = ResourcesCompat.getDrawable(DowApplication.applicationContext().resources, R.drawable.background, null)
                } else {
                    button.background = ResourcesCompat.getDrawable(DowApplication.applicationContext().resources, R.drawable.bt_upgrade_disabled, null)
                }
            } catch (e: Exception) {
            }
        }
    }
}
