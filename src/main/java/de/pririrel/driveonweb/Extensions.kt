/*
 * Inflates a layout resource with this group as its parent, unattached unless asked.
 */
package de.pririrel.driveonweb

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

fun ViewGroup.inflate(layoutRes: Int, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}
