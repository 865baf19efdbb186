package de.pririrel.driveonweb.main.models.explorer

import android.os.Parcelable

import de.pririrel.driveonweb.main.models.BaseItem

import kotlinx.android.parcel.Parcelize

/*
 * It is the child of the BaseItem which use the Parcelable
 * This class is the standard explorer item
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
 */
@Parcelize
open class ExplorerItem constructor(override var image: Int, override var name: String, override var id: String,
                                    override var type: String, open var isSystemFolder: Boolean,
                                    open var lastOpened: String, open var createdDate: String,
                                    open var parentFolderPath: String, open var size: String): BaseItem(image, name, id, type), Parcelable
