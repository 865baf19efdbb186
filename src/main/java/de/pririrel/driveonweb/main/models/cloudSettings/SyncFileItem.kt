/*
 * Represents a synced file as a Parcelable ExplorerItem with the file icon, using path as the name
 * and the index as the id. Parceling writes the index, path, timestamp and created date in that
 * order, and the Parcel constructor reads them back in the same order.
 */
package de.pririrel.driveonweb.main.models.cloudSettings

import android.os.Parcel
import android.os.Parcelable

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.explorer.ExplorerItem

/**
 * lastModified reaches the base class as a decimal string, so 1500 becomes "1500".
 */
open class SyncFileItem(private val indexID: Int, var path: String, var lastModified: Long, override var createdDate: String): ExplorerItem(R.drawable.ic_insert_drive_file_blue_24dp, path, indexID.toString(), "file", false, lastModified.toString(), createdDate, "", ""), Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readLong(),
        parcel.readString()!!) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(indexID)
        parcel.writeString(path)
        parcel.writeLong(lastModified)
        parcel.writeString(createdDate)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SyncFileItem> {
        override fun createFromParcel(parcel: Parcel): SyncFileItem {
            return SyncFileItem(parcel)
        }

        override fun newArray(size: Int): Array<SyncFileItem?> {
            return arrayOfNulls(size)
        }
    }

}
