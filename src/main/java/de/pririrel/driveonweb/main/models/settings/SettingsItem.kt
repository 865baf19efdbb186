/*
 * A list entry with a fixed settings icon and a changeable name, passing empty strings for
 * BaseItem's remaining arguments.
 */
package de.pririrel.driveonweb.main.models.settings

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.BaseItem

class SettingsItem(name: String) : BaseItem(R.drawable.ic_settings_blue_24dp, name, "", "") {
 
    override var name: String = name
        get() = field
        set(value) { field = value }

}
