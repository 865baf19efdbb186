package de.pririrel.driveonweb.main.adapters.sharelink

import androidx.constraintlayout.widget.ConstraintLayout
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.adapters.BaseRecyclerAdapter
import de.pririrel.driveonweb.main.models.BaseItem

/**
 * An adapter class to handle items of Share Link Fragment
 * Constructor gets a basefragment which will be used to get needed data
 * @constructor Recycler adapter
 * @param [BaseRecyclerAdapter.RecyclerAdapterFragment] parent fragment
 */
class BaseRecyclerAdapterShareLink(private val parentFragment: BaseRecyclerAdapter.RecyclerAdapterFragment) :
    BaseRecyclerAdapter(parentFragment) {

    private var listitem: List<String>? = null

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {

        // Each row binds its own entry, items[position], regardless of what setItem has stored.
        val item = items[position]

        item.let {
            if (it is BaseItem) {
                holder.itemView.apply {
                    if (findViewById<ConstraintLayout>(R.id.view_holder_exp) != null) {
                        holder.itemView.findViewById<ConstraintLayout>(R.id.view_holder_exp).setOnClickListener { _ ->
                            parentFragment.listItemClicked(it)
                        }
                        holder.itemView.findViewById<ConstraintLayout>(R.id.view_holder_exp).setOnLongClickListener { _ ->
                            parentFragment.listItemLongClick(it)
                            // Returning true consumes the long click, so the ordinary click
                            // listener is not also triggered.
                            true
                        }
                    }
                }
            }
            holder.bindItem(it)
        }
        // The base binding runs last here, so whatever it sets on the holder is applied after the
        // item-specific setup.
        super.onBindViewHolder(holder, position)
    }

    /**
     * Setter to change the items which should get shown by the adapter
     * @param [list] list to set to
     */
    fun setItem(list: List<String>?) {
        this.listitem = list ?: emptyList()
        notifyDataSetChanged()
    }
}
