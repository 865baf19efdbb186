package de.pririrel.driveonweb.main.models.imagePreview

import android.os.Parcelable

import de.pririrel.driveonweb.main.models.explorer.ExplorerItem

import kotlinx.android.parcel.Parcelize

/**
 * It is the child of the ExplorerItem which use the Parcelable
 * This class is an image file that can be shown in the preview
 *
 * @param rotation the rotation of the picture
 * @param lastOpened also the cache signature of the thumbnail, so a rotation sets it anew
 * @param imageThumbnailUrl the url of the small thumbnail ("type=mini")
 */
@Parcelize
open class ImageItem(override var image: Int, override var name: String, override var id: String,
                     override var type: String, open var rotation: Float, override var lastOpened: String,
                     override var createdDate: String, override var size: String,
                     open var imageThumbnailUrl: String): ExplorerItem(image, name, id, type,
    false, lastOpened, createdDate, "", size
), Parcelable
