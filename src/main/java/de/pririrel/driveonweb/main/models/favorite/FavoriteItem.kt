/*
 * A favorite entry that can be passed through a Parcel. It extends ExplorerItem with a folderId
 * and fills the base class's other fields with false and empty strings. writeToParcel and CREATOR
 * must agree on field order, because a parcel is read back strictly in the order it was written.
 */
package de.pririrel.driveonweb.main.models.favorite

import android.os.Parcel
import android.os.Parcelable

import de.pririrel.driveonweb.main.models.explorer.ExplorerItem

open class FavoriteItem(
    override var image: Int,
    override var name: String,
    override var id: String,
    override var type: String,
    val folderId: String
) : ExplorerItem(image, name, id, type, false, "", "", "",
    ""), Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FavoriteItem> = object : Parcelable.Creator<FavoriteItem> {
            override fun createFromParcel(`in`: Parcel) : FavoriteItem {
                // These reads follow the write order: image, name, id, type, folderId. The !!
                // throws NullPointerException if a string comes back null.
                return FavoriteItem(`in`.readInt(), `in`.readString()!!, `in`.readString()!!, `in`.readString()!!, `in`.readString()!!)
            }

            override fun newArray(size: Int): Array<FavoriteItem?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Only the five constructor values are written. The fixed base-class values are restored by
     * the constructor when the item is read back.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {

        parcel.writeInt(image)
        parcel.writeString(name)
        parcel.writeString(id)
        parcel.writeString(type)
        parcel.writeString(folderId)

    }

}
