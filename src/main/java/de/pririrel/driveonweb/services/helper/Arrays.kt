package de.pririrel.driveonweb.services.helper

import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.explorer.ExplorerItem
import de.pririrel.driveonweb.main.models.imagePreview.ImageItem
import kotlin.comparisons.compareBy
import kotlin.comparisons.compareByDescending
import kotlin.comparisons.reverseOrder
import kotlin.comparisons.thenBy

object Arrays {

    // MARK: sort list by type (descending) and name
    fun sortList(items: List<BaseItem>): ArrayList<BaseItem> {
        // Types sort highest first and ties sort by name ignoring case. The result is a new list
        // and the input is left unchanged.
        return  ArrayList(items.sortedWith(compareByDescending<BaseItem>{it.type} .thenBy(String.CASE_INSENSITIVE_ORDER) {it.name}))
    }

    // MARK: sort list by date
    fun sortListDate(items: List<BaseItem>): ArrayList<BaseItem> {
        // Every item must be an ExplorerItem, or the cast throws ClassCastException. Items sort by
        // oldest createdDate first, then by name ignoring case.
        return  ArrayList(items.sortedWith(compareBy<BaseItem>({ (it as ExplorerItem).createdDate }) .thenBy(String.CASE_INSENSITIVE_ORDER) {it.name}))
    }

    // MARK: sort image list by type (descending) and name
    fun sortImage(items: List<ImageItem>): ArrayList<ImageItem> {
        return  ArrayList(items.sortedWith(compareByDescending<ImageItem>{it.type} .thenBy(String.CASE_INSENSITIVE_ORDER) {it.name}))
    }

    // MARK: sort array list reversed
    fun sortArrayReversed(items: ArrayList<BaseItem>): ArrayList<BaseItem> {
        // asReversed only gives a view, so copying it into a new ArrayList keeps later changes to
        // the input from showing.
        return  ArrayList(items.asReversed())
    }

    // MARK: sort map by key, optionally in reverse order
    fun sortArrayReversed(items: MutableMap<String, ArrayList<BaseItem>>, reversed: Boolean): MutableMap<String, ArrayList<BaseItem>> {
        // Keys sort by case-sensitive String order. The copy is insertion-ordered, so keys added
        // later go to the end and are not re-sorted.
        return if (reversed) {
            (items.toSortedMap(reverseOrder()).toMap()).toMutableMap()
        } else {
            (items.toSortedMap()).toMutableMap()
        }
    }

    // MARK: sort array list reversed
    fun sortImageArrayReversed(items: ArrayList<ImageItem>): ArrayList<ImageItem> {
        return  ArrayList(items.asReversed())
    }
}
