package com.dalberel.molin.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * A full-screen page over the player. The activity's layout starts it hidden; onShow shows it,
 * onHide and hide hide it.
 */
open class PageView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    open fun onShow() {
        visibility = View.VISIBLE
    }

    open fun onHide() {
        visibility = View.GONE
    }

    fun hide() = onHide()

    open fun refreshList() {}
}
