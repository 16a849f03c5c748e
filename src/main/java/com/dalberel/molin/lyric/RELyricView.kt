package com.dalberel.molin.lyric

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.dalberel.molin.entity.LyricData
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Draws the lyric rows centred, the row at the play position highlighted in the middle. A tap
 * reports the tapped row's time, a vertical drag the time of the row it leaves in the middle.
 */
class RELyricView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    interface OnLyricClickListener {
        fun onClick()
    }

    interface OnSeekListener {
        fun onSeek(position: Int)
    }

    private var rows: List<LyricData.Row> = emptyList()
    private var clickListener: OnLyricClickListener? = null
    private var seekListener: OnSeekListener? = null
    private var paused = false
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downY = 0f
    private var dragging = false
    // How far a drag has moved the rows, in pixels
    private var dragOffset = 0f
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f, resources.displayMetrics)
    }
    private val highlightPaint = Paint(textPaint).apply { color = Color.YELLOW }
    private val rowHeight = textPaint.textSize * 2

    /** The highlighted row, -1 when none (no rows, or before the first row's time). */
    var highlightedRow = -1
        private set

    fun setOnLrcClickListener(l: OnLyricClickListener?) {
        clickListener = l
    }

    fun setOnSeekToListener(l: OnSeekListener?) {
        seekListener = l
    }

    fun setLrcRows(rows: List<LyricData.Row>?) {
        this.rows = rows ?: emptyList()
        highlightedRow = -1
        invalidate()
    }

    /**
     * Highlights the row at the play position progress (ms). While paused only the user's own
     * moves (fromUser) count. fromSeekBar does not change what is shown.
     */
    fun seekTo(progress: Int, fromSeekBar: Boolean, fromUser: Boolean) {
        if (paused && !fromUser) return
        var row = -1
        for (i in rows.indices) {
            if (rows[i].time > progress) break
            row = i
        }
        if (row != highlightedRow) {
            highlightedRow = row
            invalidate()
        }
    }

    fun syncTo(progress: Int) = seekTo(progress, false, false)

    fun pause() {
        paused = true
    }

    fun resume() {
        paused = false
    }

    fun reset() {
        rows = emptyList()
        highlightedRow = -1
        dragOffset = 0f
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (rows.isEmpty()) return
        val x = width / 2f
        // Shift from a row's centre to its text baseline
        val baseShift = -(textPaint.ascent() + textPaint.descent()) / 2
        for (i in rows.indices) {
            val y = height / 2f + dragOffset + (i - highlightedRow) * rowHeight
            if (y < -rowHeight || y > height + rowHeight) continue
            canvas.drawText(rows[i].text, x, y + baseShift, if (i == highlightedRow) highlightPaint else textPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (rows.isEmpty()) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = event.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && abs(event.y - downY) > touchSlop) dragging = true
                if (dragging) {
                    dragOffset = event.y - downY
                    invalidate()
                }
            }
            MotionEvent.ACTION_UP -> {
                val row = if (dragging) {
                    (highlightedRow - (dragOffset / rowHeight).roundToInt()).coerceIn(0, rows.size - 1)
                } else {
                    clickListener?.onClick()
                    highlightedRow + ((event.y - height / 2f) / rowHeight).roundToInt()
                }
                dragging = false
                dragOffset = 0f
                if (row in rows.indices) {
                    highlightedRow = row
                    seekListener?.onSeek(rows[row].time.toInt())
                }
                invalidate()
            }
            MotionEvent.ACTION_CANCEL -> {
                dragging = false
                dragOffset = 0f
                invalidate()
            }
        }
        return true
    }
}
