package de.pririrel.driveonweb.main.adapters.multiselectFragmentItems

import android.widget.RadioButton
import androidx.constraintlayout.widget.ConstraintLayout
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.adapters.BaseRecyclerAdapter
import de.pririrel.driveonweb.main.models.BaseItem

/**
 * An adapter class to handle items of multiselect Fragment
 * Constructor gets a basefragment which will be used to get needed data from
 * @constructor Recycler adapter
 * @param [BaseRecyclerAdapter.RecyclerAdapterFragment] parent fragment
 */
class BaseRecyclerAdapterMultiSelect(private val parentFragment: BaseRecyclerAdapter.RecyclerAdapterFragment) :
    BaseRecyclerAdapter(parentFragment) {

    /**
     * Rows whose layout lacks view_holder_multi get no check state or listeners; they are only
     * bound through bindItem.
     */
    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val item = items[position]

        item.let {
            if (it is BaseItem) {
                holder.itemView.apply {
                    if (findViewById<ConstraintLayout>(R.id.view_holder_multi) != null) {
                        // Selection is matched by id, so a different BaseItem instance with the
                        // same id still shows as checked.
                        if(selectedItems.any { baseItem -> baseItem.id == it.id }){
                            // Both branches set the check state because holders are reused, and a
                            // checked button would otherwise carry over to another row.
                            val radioButton: RadioButton = findViewById(R.id.selectButton)
                            radioButton.isChecked = true
                        }else{
                            val radioButton: RadioButton = findViewById(R.id.selectButton)
                            radioButton.isChecked = false
                        }
                        holder.itemView.findViewById<ConstraintLayout>(R.id.view_holder_multi).setOnClickListener { _ ->
                            parentFragment.listItemClicked(it)
                        }
                        // clicks on the radio button are handled like clicks on the list item
                        holder.itemView.findViewById<ConstraintLayout>(R.id.view_holder_multi)
                            .findViewById<RadioButton>(R.id.selectButton).setOnClickListener { _ ->
                                parentFragment.listItemClicked(it)
                            }
                    }
                }
            }
            holder.bindItem(it)
        }
    }

    /**
     * Setter to change the items which should be shown as selected by the adapter
     * @param [list] list to set to
     */
    fun setSelectedItems(list: List<BaseItem>?) {
        // Passing null clears the selection, and every row is rebound so the buttons match the new
        // list.
        this.selectedItems = list ?: emptyList()
        notifyDataSetChanged()
    }
}
