/*
 * Shows a details dialog for one BaseItem: the item's image and name, plus, for an ExplorerItem,
 * its last-opened time and size. The layout is inflated without a parent and handed to an
 * AlertDialog. If the time or size text cannot be parsed as a number, an error dialog is shown
 * instead of the details dialog.
 */
package de.pririrel.driveonweb.services.helper

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.explorer.ExplorerItem
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.database.SharedPreferencesService

import java.text.SimpleDateFormat
import java.util.Date

object InfoView {

    @SuppressLint("SetTextI18n")
    fun show(context: Context, item: BaseItem) {
        val customView =
            LayoutInflater.from(context).inflate(R.layout.snackbar_file_details, null)

        customView.findViewById<ImageView>(R.id.imageView).setImageResource(item.image)

        val name = customView.findViewById<TextView>(R.id.nameView)
        name.text = item.name

        try {
            if (item is ExplorerItem) {
                // The date pattern depends on the stored language: "de" gives day first, and any
                // other value gives year first.
                val dateFormat = if (SharedPreferencesService.getLanguage() == "de")
                    "dd-MM-yyyy HH:mm"
                else
                    "yyyy-MM-dd HH:mm "
                customView.findViewById<TextView>(R.id.lastOpened).text =
                    SimpleDateFormat(dateFormat).format(Date(item.lastOpened.toLong()))
                customView.findViewById<TextView>(R.id.filesize).text = ""
                if (item.size.isNotEmpty()) {
                    // The size is divided by one million, so the unit is decimal megabytes. For
                    // example, "2500000" becomes 2.5 and is shown as "2.50 MB".
                    val sizeMb = (item.size.toDouble() / 1000000)
                    val size = "%.2f".format(sizeMb) + " MB"
                    customView.findViewById<TextView>(R.id.filesize).text = size
                } else {
                    // An empty size string hides the size title and leaves the size text blank.
                    customView.findViewById<TextView>(R.id.sizeTitle).visibility = View.GONE
                }
            }

            AlertDialog.Builder(context)
                .setTitle(" ")
                .setView(customView)
                .setPositiveButton(android.R.string.ok) { _, _ -> }
                .show()
        } catch (ex: NumberFormatException) {
            AlertDialog.Builder(context)
                .setTitle(DowApplication.applicationContext().getString(R.string.failed))
                .setMessage(DowApplication.applicationContext().getString(R.string.error_occurred))
                .setPositiveButton(android.R.string.ok) { _, _ -> }
                .show()
        }
    }
}
