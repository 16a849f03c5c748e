package com.dalberel.molin.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.ListView

/**
 * The playlist's ListView. Its rows are ListRefreshers; at most one is left slid open.
 */
class REListView(context: Context, attrs: AttributeSet?) : ListView(context, attrs) {

    init {
        refresher = this
    }

    /**
     * Closes the row left slid open and redraws the rows.
     */
    fun refresh() {
        openItem?.close()
        invalidateViews()
    }

    companion object {
        /** The row left slid open, null when none. */
        var openItem: ListRefresher? = null

        /** The list that the playlist page refreshes when shown: the last one created. */
        var refresher: REListView? = null
    }
}
