package de.pririrel.driveonweb.main.adapters.shareExtensionsFragmentItems

import androidx.constraintlayout.widget.ConstraintLayout
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.adapters.BaseRecyclerAdapter
import de.pririrel.driveonweb.main.models.BaseItem

/**
 * An adapter class to handle items of ShareExtensions Fragment
 * Constructor gets a basefragment which which will be used to get needed data from
 * @constructor Recycler adapter
 * @param [BaseRecyclerAdapter.RecyclerAdapterFragment] parent fragment
 */
class BaseRecyclerAdapterShareExtensions(private val parentFragment: BaseRecyclerAdapter.RecyclerAdapterFragment) :
    BaseRecyclerAdapter(parentFragment) {
    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val item = items[position]
        item.let {
            if (it is BaseItem) {
                holder.itemView.apply {
                    // Only layouts containing view_holder_shareextension get a click listener;
                    // other rows are bound without one.
                    if (findViewById<ConstraintLayout>(R.id.view_holder_shareextension) != null) {
                        holder.itemView.findViewById<ConstraintLayout>(R.id.view_holder_shareextension).setOnClickListener { _ ->
                            parentFragment.listItemClicked(it)
                        }
                    }
                }
                // Here bindItem runs only for BaseItem entries, so any other item type is left
                // unbound.
                holder.bindItem(it)
            }
        }
    }

}
