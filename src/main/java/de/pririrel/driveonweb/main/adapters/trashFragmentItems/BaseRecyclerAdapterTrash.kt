package de.pririrel.driveonweb.main.adapters.trashFragmentItems

import android.widget.RadioButton
import androidx.constraintlayout.widget.ConstraintLayout
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.adapters.BaseRecyclerAdapter
import de.pririrel.driveonweb.main.models.BaseItem

/**
 * An adapter class that handles the items of the trash Fragment
 * Constructor gets a basefragment which will be used to get needed data
 * @constructor Recycler adapter
 * @param [BaseRecyclerAdapter.RecyclerAdapterFragment] parent fragment
 */
class BaseRecyclerAdapterTrash(private val parentFragment: BaseRecyclerAdapter.RecyclerAdapterFragment) :
    BaseRecyclerAdapter(parentFragment) {

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val item = items[position]
        item.let {
            if (it is BaseItem) {
                holder.itemView.apply {
                    if (findViewById<ConstraintLayout>(R.id.view_holder_multi) != null) {
                        // Selection is matched with contains, which uses equals on BaseItem rather
                        // than comparing ids.
                        if(selectedItems.contains(it)){
                            val radioButton: RadioButton = findViewById(R.id.selectButton)
                            // Both branches set the check state because holders are reused, and a
                            // checked button would otherwise carry over to another row.
                            radioButton.setChecked(true)
                        }else{
                            val radioButton: RadioButton = findViewById(R.id.selectButton)
                            radioButton.setChecked(false)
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
     * Replaces the selected items with a copy of the given list
     * @param list list of items to set to
     */
    fun setSelectedItemsCopy(list: List<BaseItem>?) {
        // A fresh ArrayList receives the elements, so later changes to the caller's list do not
        // alter the selection. A null list leaves the selection empty.
        this.selectedItems = arrayListOf<BaseItem>()
        (this.selectedItems as ArrayList<BaseItem>).addAll(list.orEmpty())
        notifyDataSetChanged()
    }

    /**
     * Getter to get the selected items
     * @return List<BaseItem>
     */
    fun getSelectedItems(): List<BaseItem>{
        // Returns the list held by the adapter, not a copy of it.
        return this.selectedItems
    }
}
