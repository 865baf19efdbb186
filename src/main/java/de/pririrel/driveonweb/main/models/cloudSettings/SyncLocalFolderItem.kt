/*
 * Represents one local folder of a sync folder as a Parcelable ExplorerItem, parceled as the sync
 * folder id followed by the local path.
 */
package de.pririrel.driveonweb.main.models.cloudSettings

import android.os.Parcel
import android.os.Parcelable

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.explorer.ExplorerItem

/**
 * The display name is the last path segment, so "/sdcard/Photos" gives "Photos", and a path
 * without "/" is used whole. The id is the sync folder id, so all local folders of one sync folder
 * share it.
 */
open class SyncLocalFolderItem(val syncFolderId: String, val localPath: String): ExplorerItem(R.drawable.ic_folder_black_24dp, localPath.substringAfterLast("/"), syncFolderId, "folder", false, "", "", "", ""), Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(syncFolderId)
        parcel.writeString(localPath)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SyncLocalFolderItem> {
        override fun createFromParcel(parcel: Parcel): SyncLocalFolderItem {
            return SyncLocalFolderItem(parcel)
        }

        override fun newArray(size: Int): Array<SyncLocalFolderItem?> {
            return arrayOfNulls(size)
        }
    }

}
