/*
 * A RecyclerView adapter over a list of BaseItem that leaves holder creation and item actions to a
 * host implementing RecyclerAdapterFragment. The host builds every holder, and binding here only
 * wires the popup button to the host's popupmenu; bindItem is not called. The list is replaced as
 * a whole by setItems or setItemsCopy, and each call refreshes the full view with
 * notifyDataSetChanged. When a holder is recycled, its itemDetachedFromWindow hook runs before the
 * framework's own handling. The fast scroller's popup shows the first character of the name at the
 * scrolled position.
 */
package de.pririrel.driveonweb.main.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.qtalk.recyclerviewfastscroller.RecyclerViewFastScroller

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.DefaultItem
import de.pririrel.driveonweb.services.DowApplication

abstract class BaseRecyclerAdapter(private val parentFragment: RecyclerAdapterFragment) : RecyclerView.Adapter<BaseRecyclerAdapter.ItemHolder>(), RecyclerViewFastScroller.OnPopupViewUpdate  {
    internal open var items: List<BaseItem> = emptyList()
    internal var selectedItems: List<BaseItem> = emptyList()

    companion object {
        // The grouped adapter returns this value for header rows, and TYPE_ITEM for the others.
        // Because 1 differs from 0, RecyclerView keeps separate recycle pools for the two kinds.
        var TYPE_HEADER=1
            private set
        val TYPE_ITEM = 0
    }

    override fun onUpdate(position: Int, popupTextView: TextView) {
        popupTextView.background  = DowApplication.applicationContext().getDrawable(R.drawable.my_scroll)
        val name = items[position].name
        // For a name such as "Music" the popup shows "M". An empty name makes substring(0,1) throw
        // StringIndexOutOfBoundsException.
        val s = name.substring(0,1)
        popupTextView.text = s
    }

    abstract class ItemHolder(v:  View): RecyclerView.ViewHolder(v), ItemHolderVisibility {
        abstract val view: View
        abstract fun bindItem(item: Any)
    }
    interface ItemHolderVisibility{
        fun itemDetachedFromWindow(view: View)
    }
    interface RecyclerAdapterFragment{
        fun getViewHolder(parent: ViewGroup): ItemHolder
        fun listItemClicked (item: BaseItem)
        fun listItemLongClick(item: BaseItem)
        fun popupmenu(item: BaseItem, v: View)
    }

    /**
     * viewType is ignored, so the host supplies the same kind of holder for every row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        return parentFragment.getViewHolder(parent)
    }
    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        if(items.isNotEmpty()) {
        // Every element must be a DefaultItem, or this cast throws ClassCastException.
        val item = items[position] as DefaultItem
            holder.itemView.apply {
                // Layouts without a button_popup view get no listener.
                if(holder.itemView.findViewById<ImageView>(R.id.button_popup) != null) {
                    holder.itemView.findViewById<ImageView>(R.id.button_popup).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            parentFragment.popupmenu(item as BaseItem, view)
                        }
                    })
                }
            }
        }
    }
    override fun onViewRecycled(holder: ItemHolder) {
        // Gets called by RecyclerView when the ViewHolder is recycled
        holder.itemDetachedFromWindow(holder.itemView)
        super.onViewRecycled(holder)
    }
    open fun setItems(new: List<BaseItem>?) {
        // A null list clears the adapter.
        items = new ?: emptyList()
        notifyDataSetChanged()
    }
    open fun getItems():List<BaseItem> {
        return items
    }
    open fun setItemsCopy(new: List<BaseItem>?) {
        // A fresh ArrayList holds the items, so later changes to the caller's list do not reach
        // the adapter. Despite the nullable type, the argument must be an ArrayList, because the
        // cast fails on null or any other list.
        items = ArrayList()
        (items as ArrayList).addAll(new as ArrayList<BaseItem>)
        notifyDataSetChanged()

    }
    open fun getItemsAsCopy():List<BaseItem> {
        // Returns a snapshot that later setItems calls do not change.
        return items.toList()
    }
    /**
     * The callback runs once for each item whose id matches, and never if none match. indexOf
     * reports the index of the first element equal to that item.
     */
    open fun getPosition(itemId: String, position:((Int) -> Unit)) {
        for (item in items) {
            if (item.id == itemId) {
                position(items.indexOf(item))

            }
        }
    }

}
