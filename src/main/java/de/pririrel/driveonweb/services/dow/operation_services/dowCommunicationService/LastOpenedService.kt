/*
 * Keeps a history of opened file items as a string set held by the database singleton, each entry
 * pairing an item id with the time it was recorded. addLastOpened reads the set, trims it,
 * replaces any earlier entry for that id and writes it back; the other functions remove one entry,
 * clear all after confirmation, or read the set.
 */
package de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService

import androidx.fragment.app.Fragment

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.imagePreview.ImageGalleryDetailItem
import de.pririrel.driveonweb.services.database.DatabaseManager
import de.pririrel.driveonweb.services.helper.MessageBox

import java.text.SimpleDateFormat
import java.util.Date

object LastOpenedService {

    // Entries are stored as "<id>|<date>"
    fun addLastOpened(item: Any) {
        // Only BaseItem objects of type "file" pass; anything else leaves the history unchanged.
        if (item !is BaseItem || item.type != "file")
            return
        var lastOpened =
            DatabaseManager.databaseManager?.getLastOpened() ?: mutableSetOf()

        val date = SimpleDateFormat("dd/M/yy hh:mm:ss").format(Date())

        // With 21 entries stored, one is dropped before the add, so the set stays at 21 at most.
        if (lastOpened.size > 20)
            lastOpened.remove(lastOpened.elementAt(0))

        if (item.type == "file") {
            // Matching on the text before the last "|" keeps each id once, carrying its newest
            // date.
            lastOpened.removeIf { it.substringBeforeLast("|") == item.id }
            lastOpened.add("${item.id}|${date}")
        } else if (item.type == "gallerypicture") {
            lastOpened.removeIf { it.substringBefore("|") == (item as ImageGalleryDetailItem).fileId }
            lastOpened.add("${(item as ImageGalleryDetailItem).fileId}|${date}")
        }

        try {
            DatabaseManager.databaseManager?.setLastOpened(lastOpened)
        } catch (ex: Exception) { }

    }

    fun removeLastOpenedItem(id: String) {
        // Only the text before the first "|" is passed, so a full "<id>|<date>" entry and a bare
        // id both work.
        DatabaseManager.databaseManager?.removeLastOpened(id.substringBefore("|"))
    }

    fun clearLastOpenedItem(fragment: Fragment, finished: () -> Unit){
        MessageBox.showDialogDeleteTrash(
            fragment,
            fragment.getString(R.string.clearHistoryTitle),
            fragment.getString(R.string.clearHistoryMessage)
        ) {
            DatabaseManager.databaseManager?.clearLastOpened()
            // Runs only from the dialog's confirm action, and still runs when no database is
            // available.
            finished()
        }
    }

    fun getLastOpened() : MutableSet<String> {
        return DatabaseManager.databaseManager?.getLastOpened() ?: mutableSetOf()
    }
}
