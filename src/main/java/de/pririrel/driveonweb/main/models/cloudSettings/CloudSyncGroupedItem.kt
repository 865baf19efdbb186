/*
 * Groups a list of items under a year string, as a DefaultItem.
 */
package de.pririrel.driveonweb.main.models.cloudSettings

import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.DefaultItem

open class CloudSyncGroupedItem(var year: String, var items: ArrayList<BaseItem>): DefaultItem()
