/*
 * An adapter for a flat list that mixes CloudSyncGroupedItem header rows with ExplorerItem rows,
 * reporting them to RecyclerView as TYPE_HEADER and TYPE_ITEM. setItemList replaces the list by
 * reference and redraws everything. The host fragment supplies every holder whatever its type.
 * Binding forwards popup, click and long-click events to the host on rows whose layout has
 * view_holder_exp, then hands the item to the holder's bindItem. The fast-scroll popup shows a
 * header's year or a row's formatted creation date.
 */
package de.pririrel.driveonweb.main.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.qtalk.recyclerviewfastscroller.RecyclerViewFastScroller

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.DefaultItem
import de.pririrel.driveonweb.main.models.cloudSettings.CloudSyncGroupedItem
import de.pririrel.driveonweb.main.models.explorer.ExplorerItem
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.helper.Helper

class BaseRecyclerAdapterCloudSyncGrouped (private val parentFragment: BaseRecyclerAdapter.RecyclerAdapterFragment) : RecyclerView.Adapter<BaseRecyclerAdapter.ItemHolder>(), RecyclerViewFastScroller.OnPopupViewUpdate {

    private var searchItems: ArrayList<BaseItem> = ArrayList()
    /**
     * Public and mutable; it holds whatever list setItemList was given.
     */
    var item: ArrayList<DefaultItem> = ArrayList()

    override fun getItemCount() = item.size

    override fun getItemViewType(position: Int): Int{
        // Any element that is not a CloudSyncGroupedItem counts as a normal row.
        if(item[position] is CloudSyncGroupedItem) {
            return BaseRecyclerAdapter.TYPE_HEADER
        }
        else return BaseRecyclerAdapter.TYPE_ITEM
    }
    fun setItemList(list:  ArrayList<DefaultItem>) {
        // The caller's list is kept, not copied, so later changes to it show up only after another
        // notify call.
        item = list
        notifyDataSetChanged()
    }

    override fun onUpdate(position: Int, popupTextView: TextView) {
        popupTextView.background = DowApplication.applicationContext().getDrawable(R.drawable.my_scroll)
        var s = ""
        // A header row shows its year. Every other row must be an ExplorerItem, or the cast throws
        // ClassCastException.
        if(item[position] is CloudSyncGroupedItem) {
            s =  (item[position] as CloudSyncGroupedItem).year

        }
        else {
            s = Helper.convertLongToTime((item[position] as ExplorerItem).createdDate.toLong())
        }

        popupTextView.text = s
    }

    override fun onBindViewHolder(holder: BaseRecyclerAdapter.ItemHolder, position: Int) {
        // This local shadows the list property for the rest of the method.
        val item = item[position]
        // This check smart-casts the item, so it can be passed to the host's BaseItem callbacks.
        if(item is BaseItem) {
            holder.itemView.apply {
                if (holder.itemView.findViewById<ConstraintLayout>(R.id.view_holder_exp) != null) {
                    holder.itemView.findViewById<ImageView>(R.id.button_popup).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            parentFragment.popupmenu(item, view)
                        }
                    })
                    holder.itemView.findViewById<ConstraintLayout>(R.id.view_holder_exp).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            parentFragment.listItemClicked(item)
                        }
                    })
                    holder.itemView.findViewById<ConstraintLayout>(R.id.view_holder_exp).setOnLongClickListener(object : View.OnLongClickListener {
                        override fun onLongClick(view: View): Boolean {
                            parentFragment.listItemLongClick(item)
                            // Returning true consumes the long press, so no click follows it.
                            return true
                        }
                    })
                }
            }
        }

        // This runs for every row, headers included, whether or not listeners were attached above.
        holder.bindItem(item)
    }
    fun setItemsCopy( second: List<BaseItem>?) {
        searchItems = ArrayList()
        searchItems.addAll(second as ArrayList<BaseItem>)
        notifyDataSetChanged()

    }
    /**
     * viewType is ignored, so headers and rows get holders from the same host call.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerAdapter.ItemHolder {
        return parentFragment.getViewHolder(parent)
    }
}
