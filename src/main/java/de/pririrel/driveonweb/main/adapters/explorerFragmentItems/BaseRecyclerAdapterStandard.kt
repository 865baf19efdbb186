/*
 * Wires clicks for rows of the explorer list. After the base binding, a BaseItem row whose layout
 * holds view_holder_exp sends taps to listItemClicked and long presses to listItemLongClick on the
 * parent fragment. holder.bindItem then draws the item.
 */
package de.pririrel.driveonweb.main.adapters.explorerFragmentItems

import androidx.constraintlayout.widget.ConstraintLayout

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.adapters.BaseRecyclerAdapter
import de.pririrel.driveonweb.main.models.BaseItem

open class BaseRecyclerAdapterStandard(private val parentFragment: RecyclerAdapterFragment) :
    BaseRecyclerAdapter(parentFragment) {

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        val item = items[position]

        if (item is BaseItem) {
            if (holder.itemView.findViewById<ConstraintLayout>(R.id.view_holder_exp) != null) {
                holder.itemView.findViewById<ConstraintLayout>(R.id.view_holder_exp).also {
                    it.setOnClickListener {
                        parentFragment.listItemClicked(item)
                    }
                    it.setOnLongClickListener {
                        parentFragment.listItemLongClick(item)
                        // Returning true marks the long press as consumed, so Android does not
                        // also fire the click listener for the same touch.
                        true
                    }
                }
            }
        }
        // This runs for every position, including entries that are not BaseItem.
        holder.bindItem(item)
    }

}
