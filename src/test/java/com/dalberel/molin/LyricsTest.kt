/*
 * Launches the player against the test server, moves the main looper's clock by hand and reads
 * back the lyric lines the views draw. launchWithLyrics pauses the choreographer so that time
 * moves only through play. waitFor advances one 16 ms frame per check. drawn records each drawText
 * call and marks yellow text with '*'. touch sends down, an optional move, then up. The tests
 * cover highlighting as the song plays, pausing, song changes, the lyric page, seeking by touch,
 * LRC parsing, a cancelled load and RELyricView's own choice of row.
 */
package com.dalberel.molin

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.dalberel.molin.core.MusicAppState
import com.dalberel.molin.e.LyricLoader
import com.dalberel.molin.entity.LyricData
import com.dalberel.molin.lyric.LyricParser
import com.dalberel.molin.lyric.RELyricView
import com.nicesongs.fanchangyueyu.R
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Lyrics loaded for the playing song, shown in the player and on the lyric page; a tap or drag seeks. */
@RunWith(RobolectricTestRunner::class)
class LyricsTest {
    @Before
    fun setUp() {
        TestApp.reset()
        TestApp.startServer()
    }

    /**
     * Pausing must freeze what is drawn for 6 s of clock. Resuming must then move the highlight on
     * by one row after 5 s more. Skipping must clear the lines before the next song's lyrics
     * arrive.
     */
    @Test
    fun ownLrcShowsAndFollowsPlaybackStopsWhilePausedAndClearsForTheNextSong() {
        val player = launchWithLyrics()
        val view = player.findViewById<View>(R.id.player_lyricview)
        player.playSong(0)
        waitFor("song 01's lines") { "First line" in drawn(view) }
        play(11000)
        val shown = drawn(view)
        assertTrue(shown.containsAll(listOf("Second line", "*Third line", "Fourth line")))

        player.findViewById<View>(R.id.btnPlay).performClick()
        play(6000)
        // Equal lists mean that neither the lines nor the highlight moved while paused.
        assertEquals(shown, drawn(view))
        player.findViewById<View>(R.id.btnPlay).performClick()
        play(5000)
        assertTrue(drawn(view).containsAll(listOf("Third line", "*Fourth line", "Last line")))

        player.findViewById<View>(R.id.btnNext).performClick()
        // This is checked right after the click, before the clock moves, so the old song's lines
        // must already be gone.
        assertEquals(emptyList<String>(), drawn(view))
        waitFor("song 02's lines") { "Morning light" in drawn(view) }
    }

    /**
     * The page holds its own RELyricView. After the page opens, the test reads that inner view,
     * which must show the same song's rows and keep its highlight in step with the player.
     */
    @Test
    fun lyricButtonOpensThePageWithTheSameLinesFollowingPlaybackAndBackReturns() {
        val player = launchWithLyrics()
        player.playSong(2)
        waitFor("song 03's lines") { "Hello again" in drawn(player.findViewById(R.id.player_lyricview)) }
        val page = openLyricPage(player)
        val pageView = player.findViewById<View>(R.id.page_lyric_lrcview)
        play(7000)
        assertEquals(listOf("Hello again", "*Old friend", "Walk with me", "To the end", "Hello again"), drawn(pageView))
        play(6000)
        assertTrue("*Walk with me" in drawn(pageView))

        // Back must hide the lyric page and bring the main layout back.
        player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(View.GONE, page.visibility)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.MainLayout).visibility)
    }

    /**
     * First, song 05 with this lrc value gets the server's 180 s lyrics. Then a server with no
     * content makes the next song's lookup fail. The player must log the failure, draw nothing and
     * keep playing that song for its full 120000 ms length.
     */
    @Test
    fun songWithoutLrcGetsLyricsByItsLengthAndNoneFoundLetsThePlayerGoOn() {
        val player = launchWithLyrics()
        val view = player.findViewById<View>(R.id.player_lyricview)
        MusicAppState.getInstance().playlist[4].lrc = "lw6i2fhFc1+IfqeNGlpFdw=="
        player.playSong(4)
        waitFor("the server's 180 s lyrics") { "Three minutes of song" in drawn(view) }

        // An empty temporary directory is served as the content root, so every lyric request from
        // here on finds nothing.
        TestApp.startServer(Files.createTempDirectory("nolyrics").toFile())
        // Every song the shadow player prepares from now on reports 120000 ms with no preparation
        // delay; that length is the seek bar's max checked below.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(120000, 0) }
        player.findViewById<View>(R.id.btnNext).performClick()
        waitFor("the failure message") {
            ShadowLog.getLogsForTag("Player Activity").any { it.msg == "match LRC failed" }
        }
        val position = TestApp.mediaPlayer()!!.currentPosition
        play(2000)
        assertEquals(emptyList<String>(), drawn(view))
        assertEquals("Sample Song 06", player.findViewById<TextView>(R.id.songTitle).text.toString())
        // Exactly 2000 ms more means the failed lookup neither stopped nor moved playback.
        assertEquals(position + 2000, TestApp.mediaPlayer()!!.currentPosition)
        // The seek bar still spans this song and follows it
        val bar = player.findViewById<SeekBar>(R.id.songProgressBar)
        assertEquals(120000, bar.max)
        // A 20 ms tolerance allows the bar to trail the player by up to one update.
        assertEquals(position + 2000.0, bar.progress.toDouble(), 20.0)
    }

    @Test
    fun tapOnTheLyricPageOrDragOnThePlayersLyricsSeeksThePlayerToThatLine() {
        val player = launchWithLyrics()
        val view = player.findViewById<View>(R.id.player_lyricview)
        player.playSong(0)
        waitFor("song 01's lines") { "First line" in drawn(view) }
        play(1000)
        // One row is two lines of 16 sp text; the highlighted row stands in the middle
        val row = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32f, view.resources.displayMetrics)
        val mid = view.height / 2f
        // This drags up by one row height, from just below the middle. The highlighted row is the
        // one at 1 s, and the drag is expected to seek to the next row, at 5 s.
        touch(view, mid + row / 2 + 2, mid - row / 2 + 2)
        // Running 40 ms of clock lets the seek land, and playback may go on for up to 40 ms after
        // it, hence the 5000..5040 range.
        play(40)
        assertTrue(TestApp.mediaPlayer()!!.currentPosition in 5000..5040)

        openLyricPage(player)
        val pageView = player.findViewById<View>(R.id.page_lyric_lrcview)
        // A tap two rows below the middle of the page's view picks the row two after the
        // highlighted one, expected at 15 s.
        touch(pageView, pageView.height / 2f + 2 * row)
        play(40)
        assertTrue(TestApp.mediaPlayer()!!.currentPosition in 15000..15040)
    }

    @Test
    fun loadForASkippedSongIsCancelledAndPostsNothing() {
        val player = launchWithLyrics()
        val view = player.findViewById<View>(R.id.player_lyricview)
        // A lyric server that holds its first answer until the song was skipped
        val paths = CopyOnWriteArrayList<String>()
        val release = CountDownLatch(1)
        val answered = CountDownLatch(1)
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.executor = java.util.concurrent.Executors.newCachedThreadPool()
        // The first request blocks until release, then answers and counts down answered. Later
        // requests answer at once with a different line, so the text drawn tells which load
        // posted.
        server.createContext("/") { ex ->
            paths.add(ex.requestURI.path)
            val first = paths.size == 1
            // The hold is bounded at 10 s, so a failing test cannot hang the server thread
            // forever.
            if (first) release.await(10, TimeUnit.SECONDS)
            val body = (if (first) "[00:00.00]Skipped song" else "[00:00.00]Next song").toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
            if (first) answered.countDown()
        }
        server.start()
        try {
            // Points the first server entry at this local server; the asserted path below shows
            // that lyric requests now arrive here.
            MusicAppState.getInstance().serverEntities!![0].ServiceURL = "http://127.0.0.1:${server.address.port}/"
            player.playSong(4)
            waitFor("the lyric request of song 05") { paths.size == 1 }
            assertEquals("/lyrics/fanchangyueyu/180.lrc", paths[0])
            player.findViewById<View>(R.id.btnNext).performClick()
            waitFor("song 06's lyrics") { "Next song" in drawn(view) }

            // The held answer is let out only after song 06's lines show. answered confirms the
            // answer was written. The sleep gives the loader thread time to finish, and one frame
            // then runs any message it posted, which must not replace "Next song".
            release.countDown()
            assertTrue(answered.await(10, TimeUnit.SECONDS))
            Thread.sleep(500)
            play(16)
            // removePrefix is there because the only row drawn may be highlighted.
            assertEquals(listOf("Next song"), drawn(view).map { it.removePrefix("*") })
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun lrcParsingReadsEveryTimeTagSkipsUntimedLinesAndDropsRowsPastTheSongsEnd() {
        // The [ar:] tag, blank lines and lines without a time are dropped. Two tags on one line
        // give two rows, and spaces before a tag are allowed. [00:03:20] reads its third field as
        // hundredths (3200 ms), [00:01.5] gives 1500 ms and [01:02.345] gives 62345 ms. A tag with
        // no text gives an empty row, and the rows come out sorted by time.
        val lyric = LyricParser.loadBySongName(LyricParser.defaultSource,
            "[ar:Singer]\n\n[01:02.345][00:00]Chorus\nno time\n  [00:01.5]Half\n[00:03:20]Colon\n[00:04.00]", "a")!!
        assertEquals(listOf(0L to "Chorus", 1500L to "Half", 3200L to "Colon", 4000L to "", 62345L to "Chorus"),
            lyric.getLrcRows().map { it.time to it.text })
        // Only rows strictly before 4000 ms stay: 0, 1500 and 3200. The 4000 row and the 62345 row
        // both go.
        lyric.applyDuration(4000)
        assertEquals(listOf(0L, 1500L, 3200L), lyric.getLrcRows().map { it.time })
        // A zero duration leaves the three rows as they are instead of dropping them all.
        lyric.applyDuration(0)
        assertEquals(3, lyric.getLrcRows().size)

        // Text with no timed row, or no text at all, gives null rather than an empty lyric.
        assertNull(LyricParser.loadBySongName(LyricParser.defaultSource, "[ti:Title]\nplain text", "a"))
        assertNull(LyricParser.loadBySongName(LyricParser.defaultSource, null, "a"))

        // A loader given a local LRC file and no online path reads that file
        val file = Files.createTempFile("song", ".lrc").toFile().apply { writeText("[00:01.00]On the device") }
        val posted = ArrayList<Any?>()
        // The handler records each message's obj. The loader runs on the test thread here, and
        // idle then delivers what it posted on the main looper.
        LyricLoader(RuntimeEnvironment.getApplication(), object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) { posted.add(msg.obj) }
        }, file.path, null, "a").run()
        TestApp.idle()
        assertEquals(listOf("On the device"), (posted.single() as LyricData).getLrcRows().map { it.text })
    }

    @Test
    fun highlightIsTheLastRowStartedTapsOutsideTheRowsSeekNothingAndDragsStopAtTheEnds() {
        // Laid out as a 300 px square, so the middle, where the highlighted row stands, is at y
        // 150.
        val view = RELyricView(RuntimeEnvironment.getApplication(), null)
        view.layout(0, 0, 300, 300)
        val seeks = ArrayList<Int>()
        view.setOnSeekToListener(object : RELyricView.OnSeekListener {
            override fun onSeek(position: Int) { seeks.add(position) }
        })
        // With no rows yet, a touch is not consumed.
        assertFalse(view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 150f)))
        view.setLrcRows(listOf(LyricData.Row(1000, "a"), LyricData.Row(5000, "b"), LyricData.Row(9000, "c")))
        val rowAt = { ms: Int -> view.syncTo(ms); view.highlightedRow }
        // The highlight is the last row whose time is at or before the position, and -1 before the
        // first row: 999 gives -1, 1000 and 4999 give 0, 5000 gives 1, and 9000 and later give 2.
        assertEquals(listOf(-1, 0, 0, 1, 2, 2), listOf(999, 1000, 4999, 5000, 9000, 99999).map(rowAt))

        // While paused, syncTo leaves the highlight at 2 even for 1000 ms, but a user seekTo still
        // moves it to 0. After resume, syncing moves the highlight again.
        view.pause()
        assertEquals(2, rowAt(1000))
        view.seekTo(1000, false, true)
        assertEquals(0, view.highlightedRow)
        view.resume()
        assertEquals(1, rowAt(5000))

        // Rows are 32 px at this density. With row 1 highlighted, a tap 4 rows below the middle
        // falls past the last row and seeks nothing. A drag of 10 rows down stops at the first row
        // and seeks to 1000, so seeks ends up holding that single value.
        touch(view, 150f + 32 * 4)
        touch(view, 150f, 150f + 32 * 10)
        assertEquals(listOf(1000), seeks)
        // reset clears the rows and the highlight, so nothing is drawn afterwards.
        view.reset()
        assertEquals(-1, view.highlightedRow)
        assertEquals(emptyList<String>(), drawn(view))
    }

    private fun launchWithLyrics(): PlayerActivity {
        val player = TestApp.launch()
        // Frames now wait for the test to move the clock: by default each frame moves it, and the
        // player's 10 ms progress loop then keeps it running to the song's end.
        ShadowChoreographer.setPaused(true)
        // Every test starts with the first song's lyrics already loaded and drawn.
        waitFor("the first song's lyrics") { drawn(player.findViewById(R.id.player_lyricview)).isNotEmpty() }
        return player
    }

    /**
     * Opens the lyric page with the player's button and checks that it replaces the main layout.
     * It then runs 100 ms of clock before returning the page.
     */
    private fun openLyricPage(player: PlayerActivity): View {
        player.findViewById<View>(R.id.btnPlayLyric).performClick()
        val page = player.findViewById<View>(R.id.page_lyricView)
        assertEquals(View.VISIBLE, page.visibility)
        assertEquals(View.GONE, player.findViewById<View>(R.id.MainLayout).visibility)
        play(100)
        return page
    }

    /** TestApp.waitUntil, one frame of the clock a round: a pending frame holds the main looper's messages. */
    private fun waitFor(what: String, condition: () -> Boolean) = TestApp.waitUntil(what) { play(16); condition() }

    /**
     * Moves the paused clock forward by ms and runs every main-looper message due in that span;
     * this is how the tests let the song play.
     */
    private fun play(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The lines the view draws, top to bottom; the highlighted one starts with '*'. */
    private fun drawn(view: View): List<String> {
        val lines = ArrayList<String>()
        // A Canvas that only records text: drawing the view on it collects each drawText call in
        // order, and the yellow paint is what marks the highlighted row.
        view.draw(object : Canvas() {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                lines.add(if (paint.color == Color.YELLOW) "*$text" else text)
            }
        })
        return lines
    }

    /**
     * A single-pointer event at x 100, timed now; only y matters to these views.
     */
    private fun event(action: Int, y: Float) =
        MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 100f, y, 0)

    /** A tap at y, or a drag from y to toY. */
    private fun touch(view: View, y: Float, toY: Float = y) {
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, y))
        if (toY != y) view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, toY))
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, toY))
    }
}
