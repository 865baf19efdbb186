package de.pririrel.driveonweb.services.helper

import android.content.Context

object Utility {

    /** How many columns of [columnWidthDp] fit side by side on the screen (at least one). */
    fun calculateNoOfColumns(context: Context, columnWidthDp: Float): Int {
        val displayMetrics = context.resources.displayMetrics
        val screenWidthDp = displayMetrics.widthPixels / displayMetrics.density
        return maxOf(1, (screenWidthDp / columnWidthDp).toInt())
    }
}
