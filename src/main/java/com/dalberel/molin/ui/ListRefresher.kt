package com.dalberel.molin.ui

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.AdapterView
import android.widget.FrameLayout
import com.nicesongs.fanchangyueyu.R
import kotlin.math.abs

/**
 * A playlist row that slides open on a horizontal drag, showing its R.id.slide_delete and
 * R.id.slide_favorite views. The listener hears status 2 when it opens and 0 when it closes.
 */
class ListRefresher(context: Context) : FrameLayout(context) {

    interface OnSlideListener {
        fun onSlide(view: View?, status: Int)
    }

    private var slideListener: OnSlideListener? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var moved = false
    private var isOpen = false

    fun setContentView(view: View) {
        removeAllViews()
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setOnSlideListener(l: OnSlideListener?) {
        slideListener = l
    }

    /**
     * Takes the touch from the row's buttons only once the drag is horizontal.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = slide(ev)

    /**
     * The row keeps the touch so that it sees the drag; the list still takes it over for a
     * vertical scroll. A tap is handed to the list as its item click.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        slide(ev)
        if (ev.actionMasked == MotionEvent.ACTION_UP && !moved) {
            (parent as? AdapterView<*>)?.let { list ->
                val position = list.getPositionForView(this)
                if (position != AdapterView.INVALID_POSITION) {
                    list.performItemClick(this, position, list.getItemIdAtPosition(position))
                }
            }
        }
        return true
    }

    /**
     * Records the press and opens the row once the drag is horizontal; true from then on.
     */
    private fun slide(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                moved = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = abs(ev.x - downX)
                val dy = abs(ev.y - downY)
                if (dx > touchSlop || dy > touchSlop) moved = true
                if (dx > touchSlop && dx > dy) {
                    parent?.requestDisallowInterceptTouchEvent(true)
                    open()
                    return true
                }
            }
        }
        return false
    }

    private fun open() {
        if (isOpen) return
        isOpen = true
        showSlideViews(View.VISIBLE)
        REListView.openItem = this
        slideListener?.onSlide(this, 2)
    }

    fun close() {
        if (REListView.openItem === this) REListView.openItem = null
        if (!isOpen) return
        isOpen = false
        showSlideViews(View.GONE)
        slideListener?.onSlide(this, 0)
    }

    private fun showSlideViews(visibility: Int) {
        findViewById<View>(R.id.slide_delete)?.visibility = visibility
        findViewById<View>(R.id.slide_favorite)?.visibility = visibility
    }
}
