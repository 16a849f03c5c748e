package com.dalberel.molin.entity

/**
 * The lyrics of one song: rows sorted by their start time in milliseconds.
 */
class LyricData(rows: List<Row>) {
    class Row(val time: Long, val text: String)

    private var rows: List<Row> = rows

    fun getLrcRows(): List<Row> = rows

    /**
     * Records the song's length: rows that start at or after it are dropped, so the last row
     * ends with the song. A length of 0 or less (unknown) keeps every row.
     */
    fun applyDuration(durationMs: Long) {
        if (durationMs > 0) rows = rows.filter { it.time < durationMs }
    }
}
