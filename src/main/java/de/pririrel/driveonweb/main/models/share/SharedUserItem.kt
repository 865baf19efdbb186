/*
 * Describes a user or group that something is shared with, as an ExplorerItem that can travel
 * through a Parcel. writeToParcel and CREATOR.createFromParcel must handle the same eight fields
 * in the same order, or values are read into the wrong properties.
 */
package de.pririrel.driveonweb.main.models.share

import android.os.Parcel
import android.os.Parcelable

import de.pririrel.driveonweb.main.models.explorer.ExplorerItem

open class SharedUserItem(
    override var image: Int,
    override var name: String,
    override var id: String,
    override var type: String,
    var isGroup: Boolean,
    var shareId: String,
    var email: String,
    var galleryId: String?) : ExplorerItem(image, name, id, type, false, "", "", "", ""), Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(image)
        parcel.writeString(name)
        parcel.writeString(id)
        parcel.writeString(type)
        // The boolean is stored as an int: 1 for true, 0 for false, and createFromParcel treats
        // any non-zero value as true.
        parcel.writeInt(if (isGroup) 1 else 0)
        parcel.writeString(shareId)
        parcel.writeString(email)
        // galleryId may be null and is the only string read back without a non-null assertion.
        parcel.writeString(galleryId)
    }


    companion object CREATOR : Parcelable.Creator<SharedUserItem> {
        /**
         * Throws if any of the non-nullable strings comes back null from the parcel.
         */
        override fun createFromParcel(parcel: Parcel): SharedUserItem {
            return SharedUserItem(
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<SharedUserItem?> {
            return arrayOfNulls(size)
        }
    }

}
