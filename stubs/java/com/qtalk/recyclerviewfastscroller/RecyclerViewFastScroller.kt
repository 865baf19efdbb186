// Stand-in for RecyclerViewFastScroller (com.qtalk.recyclerviewfastscroller), which no registry
// serves: a handle at the end edge that follows the attached RecyclerView and scrolls it when
// dragged, with a popup whose text an adapter implementing OnPopupViewUpdate fills.
package com.qtalk.recyclerviewfastscroller

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt

class RecyclerViewFastScroller @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    interface OnPopupViewUpdate {
        fun onUpdate(position: Int, popupTextView: TextView)
    }

    interface HandleStateListener {
        fun onEngaged() {}
        fun onReleased() {}
    }

    private val dp = resources.displayMetrics.density
    /**
     * The custom XML attributes are passed to FrameLayout but never read, so the handle is always
     * a plain gray 8 by 48 dp bar with no track and the popup is a fixed 24 sp white text. The
     * library instead styles its handle, track and popup from its own layout attributes, such as
     * handleDrawable and popupDrawable.
     */
    private val handle = View(context).apply { setBackgroundColor(Color.GRAY) }
    private val popup = TextView(context).apply {
        visibility = GONE
        gravity = Gravity.CENTER
        textSize = 24f
        setTextColor(Color.WHITE)
        minWidth = (56 * dp).toInt()
        minHeight = (56 * dp).toInt()
    }
    private var recyclerView: RecyclerView? = null
    private var listener: HandleStateListener? = null
    private var dragging = false

    init {
        addView(handle, LayoutParams((8 * dp).toInt(), (48 * dp).toInt(), Gravity.END or Gravity.TOP))
        addView(popup, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.TOP)
            .apply { marginEnd = (16 * dp).toInt() })
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // A RecyclerView given as a child in the layout would otherwise cover the handle.
        bringChildToFront(handle)
        bringChildToFront(popup)
    }

    fun attachFastScrollerToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                val range = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent()
                handle.visibility = if (range > 0) VISIBLE else INVISIBLE
                if (!dragging && range > 0) moveHandle(rv.computeVerticalScrollOffset().toFloat() / range)
            }
        })
    }

    fun setHandleStateListener(listener: HandleStateListener) {
        this.listener = listener
    }

    private fun moveHandle(fraction: Float) {
        handle.translationY = fraction.coerceIn(0f, 1f) * (height - handle.height)
        popup.translationY = (handle.translationY + (handle.height - popup.height) / 2f).coerceAtLeast(0f)
    }

    private fun onHandle(event: MotionEvent) = handle.visibility == VISIBLE &&
        event.x >= width - 3 * handle.width && event.y >= handle.translationY && event.y <= handle.translationY + handle.height

    override fun onInterceptTouchEvent(event: MotionEvent) = event.actionMasked == MotionEvent.ACTION_DOWN && onHandle(event)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val rv = recyclerView ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (!onHandle(event)) return false
                dragging = true
                parent?.requestDisallowInterceptTouchEvent(true)
                listener?.onEngaged()
            }
            MotionEvent.ACTION_MOVE -> if (dragging) {
                val fraction = ((event.y - handle.height / 2f) / (height - handle.height)).coerceIn(0f, 1f)
                val count = rv.adapter?.itemCount ?: 0
                if (count > 0) {
                    val position = (fraction * (count - 1)).roundToInt()
                    (rv.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(position, 0) ?: rv.scrollToPosition(position)
                    (rv.adapter as? OnPopupViewUpdate)?.let {
                        it.onUpdate(position, popup)
                        popup.visibility = VISIBLE
                    }
                }
                moveHandle(fraction)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!dragging) return false
                dragging = false
                popup.visibility = GONE
                listener?.onReleased()
                return true
            }
        }
        return dragging
    }
}
