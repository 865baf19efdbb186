package de.pririrel.driveonweb.main.models.imagePreview

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

/**
 * A gallery. As the view model builds it, [id] is the folder of the gallery
 * and [folderId] the id of the gallery itself.
 *
 * @param imageThumbnailUrl the url of the cover thumbnail
 */
@Parcelize
class ImageGalleryItem(override var image: Int, override var name: String, override var id: String,
                       override var type: String, override var rotation: Float, var folderId: String,
                       override var imageThumbnailUrl: String): ImageItem(image, name, id, type,
    rotation, "", "", "", imageThumbnailUrl
), Parcelable
