package de.pririrel.driveonweb.main.models

/**
 * Base of every item that is shown in a list.
 *
 * @param image is simple an image which represents the Item
 * @param name is simple the name of the Item
 * @param id is simple the itemId of the Item
 * @param type is simple the type of the Item
 */
open class BaseItem(open var image: Int, open var name: String, open var id: String, open var type: String) : DefaultItem()
