/*
 * Wires click handling for rows of the shared-folder list. After the base adapter's own binding, a
 * BaseItem row whose layout holds view_holder_allSharedFolder sends taps on the row to
 * parentFragment.listItemClicked, and taps on its delete icon to parentFragment.popupmenu.
 * holder.bindItem then draws the entry.
 */
package de.pririrel.driveonweb.main.adapters.allshareFolderItems

import android.view.View
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.adapters.BaseRecyclerAdapter
import de.pririrel.driveonweb.main.models.BaseItem

class BaseRecyclerAdapterAllShareFolder(private val parentFragment: RecyclerAdapterFragment) :
    BaseRecyclerAdapter(parentFragment) {

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        val item = items[position]

        // Only BaseItem entries get click handlers, but every entry still reaches bindItem below.
        if (item is BaseItem) {

            if (holder.itemView.findViewById<ConstraintLayout>(R.id.view_holder_allSharedFolder) != null) {
                holder.itemView.findViewById<ConstraintLayout>(R.id.view_holder_allSharedFolder).also {
                    it.setOnClickListener {
                        parentFragment.listItemClicked(item)
                    }
                    (it as View).findViewById<ImageView>(R.id.delete).setOnClickListener {
                        // Inside this lambda, it is the clicked delete view, and it is handed to
                        // the fragment together with the item.
                        parentFragment.popupmenu(item, it)
                    }
                }
            } else if (holder.itemView.findViewById<ConstraintLayout>(R.id.view_holder_explorer) != null) {
                holder.itemView.findViewById<ConstraintLayout>(R.id.view_holder_exp).apply {
                    setOnClickListener {
                        parentFragment.listItemClicked(item)
                    }
                }
            }
        }


        holder.bindItem(item)
    }

}
