/*
 * Keeps one process-wide mutable list of items and one of image items.
 */
package de.pririrel.driveonweb.main.views.activities

import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.imagePreview.ImageItem

object ItemsSafer {
    var items: ArrayList<BaseItem> = arrayListOf()
    var images: ArrayList<ImageItem> = arrayListOf()
}
