/*
 * Lyric click handler that does nothing when a lyric is clicked.
 */
package com.dalberel.molin

import com.dalberel.molin.lyric.RELyricView

internal object LyricClickListener : RELyricView.OnLyricClickListener {

    override fun onClick() = Unit
}
