/*
 * Represents a remote sync folder and its local folders as a Parcelable ExplorerItem with the
 * folder icon, using the sync folder id as its id. The list is parceled as a count followed by
 * each SyncLocalFolderItem, and the Parcel constructor reads the count and then that many entries.
 */
package de.pririrel.driveonweb.main.models.cloudSettings

import android.os.Parcel
import android.os.Parcelable

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.explorer.ExplorerItem

open class SyncFolderItem(var indexID: Int, var syncFolderId: String, override var name: String, val localPaths: ArrayList<SyncLocalFolderItem>): ExplorerItem(R.drawable.ic_folder_black_24dp, name, syncFolderId, "folder", false, "", "", "", ""), Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        arrayListOf<SyncLocalFolderItem>().apply {
            // With a count of 0 the range 1..0 is empty, so no entry is read.
            for(items in 1..parcel.readInt())
                // Loads SyncLocalFolderItem with this class's class loader; a null entry throws.
                add(parcel.readParcelable(SyncFolderItem::class.java.classLoader)!!)
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(indexID)
        parcel.writeString(syncFolderId)
        parcel.writeString(name)
        parcel.writeInt(localPaths.size)
        for(item in localPaths) {
            parcel.writeParcelable(item, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SyncFolderItem> {
        override fun createFromParcel(parcel: Parcel): SyncFolderItem {
            return SyncFolderItem(parcel)
        }

        override fun newArray(size: Int): Array<SyncFolderItem?> {
            return arrayOfNulls(size)
        }
    }
}
