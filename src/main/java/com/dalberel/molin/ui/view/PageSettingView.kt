/*
 * Shows the auto-exit choices from two resource arrays, one of labels and one of seconds, in a
 * list whose rows are always drawn white. Picking a row stores that row's seconds in the feature
 * flags, has the player restart its timer, toasts the label, then hides this page and shows the
 * player's main layout. The back button takes only that last step.
 */
package com.dalberel.molin.ui.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.nicesongs.fanchangyueyu.R
import com.dalberel.molin.PlayerActivity
import com.dalberel.molin.core.MusicAppState

/**
 * The auto-exit timer page. A choice sets FeatureFlags.autoExitSeconds (0 is off),
 * restarts the player's timer and returns to the player.
 */
class PageSettingView(context: Context, attrs: AttributeSet?) : PageView(context, attrs) {
    /**
     * The cast means this page can only be created inside a PlayerActivity; any other context
     * makes the constructor throw.
     */
    private val playerActivity: PlayerActivity = context as PlayerActivity

    init {
        val v = inflate(context, R.layout.pageview_setting, null)
        val choices = resources.getStringArray(R.array.auto_exit_choices)
        val seconds = resources.getIntArray(R.array.auto_exit_seconds)
        val list = v.findViewById<ListView>(R.id.page_setting_list)
        list.adapter = object : ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, choices) {
            // White rows on the page's dark background, whatever the theme
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                (super.getView(position, convertView, parent) as TextView).apply { setTextColor(Color.WHITE) }
        }
        // The clicked row's position indexes both arrays, so auto_exit_seconds must line up entry
        // for entry with auto_exit_choices. For example, the third label sets seconds[2].
        list.setOnItemClickListener { _, _, position, _ ->
            MusicAppState.FeatureFlags.autoExitSeconds = seconds[position]
            playerActivity.startAutoExitTimer()
            Toast.makeText(context, choices[position], Toast.LENGTH_SHORT).show()
            backToPlayer()
        }
        v.findViewById<View>(R.id.page_setting_back).setOnClickListener { backToPlayer() }
        addView(v)
    }

    private fun backToPlayer() {
        hide()
        playerActivity.showMainLayout()
    }
}
