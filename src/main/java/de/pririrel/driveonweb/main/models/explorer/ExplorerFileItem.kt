package de.pririrel.driveonweb.main.models.explorer

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

/**
 * It is the child of the ExplorerItem which use the Parcelable
 * This class is used to organize the files
 *
 * @param image is simple an image which represents the Item
 * @param name is simple the name of the Item
 * @param id is simple the itemId of the Item
 * @param type is simple the type of the Item
 * @param isSystemFolder defines if the explorer item is a system folder or not
 * @param lastOpened defines the value which represents last time opened
 * @param createdDate defines the value which represents the createdAt
 * @param parentFolderPath path of the parent folder
 * @param size of the item
 * @param mimeType is the mime type of the file
 */
@Parcelize
open class ExplorerFileItem(override var image: Int, override var name: String, override var id: String,
                            override var type: String, override var isSystemFolder: Boolean, override var lastOpened: String,
                            override var createdDate: String, override var parentFolderPath: String, override var size: String,
                            var  mimeType: String): ExplorerItem(image,
    name, id, type,
    isSystemFolder, lastOpened, createdDate, parentFolderPath, size
),Parcelable
