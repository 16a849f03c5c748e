package com.dalberel.molin.lyric

import com.dalberel.molin.entity.LyricData
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Reads LRC text ("[mm:ss.xx]line") into LyricData, from the song itself or from the server.
 */
object LyricParser {
    /** The source that names a song's own (embedded) LRC text. */
    @JvmField
    val defaultSource = "embedded"

    private val timeTag = Regex("\\[(\\d+):(\\d{1,2})(?:[.:](\\d{1,3}))?]")

    /**
     * The player passes the song's own LRC text as text. Null when it holds no timed row.
     */
    @JvmStatic
    fun loadBySongName(source: String?, text: String?, artist: String?): LyricData? = parse(text)

    /**
     * Fetches "$onlinePath$artist/$localPath.lrc": the player passes the song's length in whole
     * seconds as localPath, the lyric channel as onlinePath and the song's app as artist. Runs on
     * a worker thread. Without an online path, localPath is an LRC file on the device. Null when
     * the fetch or read fails or the file holds no timed row.
     */
    @JvmStatic
    fun loadByPath(localPath: String?, onlinePath: String?, artist: String?): LyricData? {
        if (localPath == null) return null
        return try {
            if (onlinePath == null) return parse(File(localPath).readText())
            val conn = URL("$onlinePath$artist/$localPath.lrc").openConnection() as HttpURLConnection
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            try {
                parse(conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
            } finally {
                conn.disconnect()
            }
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Each line may start with several time tags; the rest of the line is the text of each.
     * Lines without a time tag ("[ar:...]", blank ones) are skipped.
     */
    private fun parse(text: String?): LyricData? {
        if (text == null) return null
        val rows = ArrayList<LyricData.Row>()
        for (line in text.lines()) {
            var rest = line.trim()
            val times = ArrayList<Long>()
            while (true) {
                val m = timeTag.find(rest)
                if (m == null || m.range.first != 0) break
                val (min, sec, frac) = m.destructured
                times.add(min.toLong() * 60000 + sec.toLong() * 1000 + frac.padEnd(3, '0').toLong())
                rest = rest.substring(m.range.last + 1)
            }
            for (time in times) rows.add(LyricData.Row(time, rest.trim()))
        }
        if (rows.isEmpty()) return null
        return LyricData(rows.sortedBy { it.time })
    }
}
