package de.pririrel.driveonweb.main.models.imagePreview

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

/**
 * A picture of a gallery.
 *
 * @param fileId the id of the file behind the picture
 */
@Parcelize
class ImageGalleryDetailItem(override var image: Int, override var name: String, override var id: String,
                             var fileId: String, override var type: String, override var rotation: Float,
                             override var lastOpened: String, override var createdDate: String,
                             override var size: String, override var imageThumbnailUrl: String): ImageItem(image,
    name, id, type, rotation, lastOpened, createdDate, size, imageThumbnailUrl
), Parcelable
