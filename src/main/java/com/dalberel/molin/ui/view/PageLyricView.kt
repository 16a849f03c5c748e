/*
 * Wraps a RELyricView inflated from its own layout. The player sets that view's rows, its seek
 * listener and its playback position through these one-line forwards, and each call goes straight
 * to the one inner view.
 */
package com.dalberel.molin.ui.view

import android.content.Context
import android.util.AttributeSet
import com.nicesongs.fanchangyueyu.R
import com.dalberel.molin.entity.LyricData
import com.dalberel.molin.lyric.RELyricView

/**
 * The full-screen lyric page. The player feeds and moves its own RELyricView through it.
 */
class PageLyricView(context: Context, attrs: AttributeSet?) : PageView(context, attrs) {
    private val lyricView: RELyricView

    /**
     * The layout is inflated with no parent and then added to this page, so the lyric view lives
     * inside the page.
     */
    init {
        val v = inflate(context, R.layout.pageview_lyric, null)
        lyricView = v.findViewById(R.id.page_lyric_lrcview)
        addView(v)
    }

    fun setSeekListener(l: RELyricView.OnSeekListener?) = lyricView.setOnSeekToListener(l)

    fun setLrcRows(rows: List<LyricData.Row>?) = lyricView.setLrcRows(rows)

    fun seekTo(progress: Int, fromSeekBar: Boolean, fromUser: Boolean) =
        lyricView.seekTo(progress, fromSeekBar, fromUser)

    fun pause() = lyricView.pause()

    fun resume() = lyricView.resume()

    fun reset() = lyricView.reset()
}
