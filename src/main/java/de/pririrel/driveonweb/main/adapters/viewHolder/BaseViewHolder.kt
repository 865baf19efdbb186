package de.pririrel.driveonweb.main.adapters.viewHolder

import android.view.View

import de.pririrel.driveonweb.main.adapters.BaseRecyclerAdapter

/**
 * Holder of a row that shows items of the type [T].
 */
abstract class BaseViewHolder<T>(v: View) : BaseRecyclerAdapter.ItemHolder(v)
