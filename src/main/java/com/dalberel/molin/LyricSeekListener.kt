/*
 * Seeks the player's media player to a lyric's position, and does nothing when there is no player.
 */
package com.dalberel.molin

import com.dalberel.molin.lyric.RELyricView

internal object LyricSeekListener : RELyricView.OnSeekListener {

    override fun onSeek(position: Int) {
        PlayerActivity.getMediaPlayer()?.seekTo(position)
    }
}
