/*
 * Binds gallery tiles with a selection state. selectedItems, held by the base adapter, decides
 * whether a tile's radio button is visible and checked, while taps and long presses go to the
 * parent fragment. setSelectedItems replaces the selection and rebinds all rows, and
 * getSelectedItems returns the current list. clearSelectedItems empties the selection without
 * notifying, so rows already on screen keep their marks until they are bound again.
 */
package de.pririrel.driveonweb.main.adapters.galleryFragmentItems

import android.view.View
import android.widget.RadioButton

import androidx.constraintlayout.widget.ConstraintLayout

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.adapters.BaseRecyclerAdapter
import de.pririrel.driveonweb.main.models.BaseItem

/**
 * Adapter for RecyclerView which shows gallery items
 */
class BaseRecyclerAdapterGallery(private val parentFragment: RecyclerAdapterFragment) :
    BaseRecyclerAdapter(parentFragment) {


    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        val item = items[position]

        if (item is BaseItem) {

            if (holder.itemView.findViewById<ConstraintLayout>(R.id.view_holder_gall) != null) {

                // Visibility is set in both branches because recycled tiles keep whatever state
                // the previous item left on them.
                if (selectedItems.contains(item)) {
                    holder.itemView.findViewById<RadioButton>(R.id.imageRadioButton).visibility =
                        View.VISIBLE
                } else {
                    holder.itemView.findViewById<RadioButton>(R.id.imageRadioButton).visibility =
                        View.GONE
                }


                holder.itemView.findViewById<RadioButton>(R.id.imageRadioButton).apply {
                    isChecked = selectedItems.contains(item)
                }

                holder.itemView.findViewById<ConstraintLayout>(R.id.view_holder_gall).apply {
                    setOnClickListener {
                        parentFragment.listItemClicked(item)
                    }
                    setOnLongClickListener {
                        parentFragment.listItemLongClick(item)
                        true
                    }
                }
            }
        }
        holder.bindItem(item)
    }

    fun setSelectedItems(list: List<BaseItem>?) {
        // A null argument becomes an empty list, so selectedItems is never null after this call.
        selectedItems = list ?: emptyList()
        // Every row is rebound so each radio button reflects the new selection.
        notifyDataSetChanged()
    }

    fun getSelectedItems(): List<BaseItem> {
        // This returns the held list itself, not a copy, so it may change later through
        // clearSelectedItems.
        return selectedItems
    }

    fun clearSelectedItems() {
        val list = selectedItems
        // a list set from outside may be read-only, so it is replaced instead of cleared
        if (list is ArrayList) list.clear() else selectedItems = ArrayList()
    }
}
