/*
 * Covers what the player gets from the test server: the playlist and its cache, the versions list
 * and its update dialog, server switching on playback errors, song downloads into the cache,
 * prefetching, and background images and their lock. Each test first resets TestApp and starts its
 * default server. serveWith copies the stub content into a temporary folder, overwrites one file
 * there and serves that copy. updateDialog launches against a given versions list and waits for an
 * update dialog.
 */
package com.dalberel.molin

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import com.dalberel.molin.core.AppExtend
import com.dalberel.molin.core.AppUtils
import com.dalberel.molin.core.MusicAppState
import com.google.firebase.analytics.FirebaseAnalytics
import com.nicesongs.fanchangyueyu.R
import com.nostra13.universalimageloader.core.ImageLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import kotlin.concurrent.thread

/** What the app fetches from its server and what it does when that fails. */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    /**
     * TemporaryFolder gives each test a fresh root that JUnit deletes afterwards; every served
     * copy and empty root lives under it.
     */
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * This is read after each launch rather than copied, so the assertions see the player's
     * current playlist, index and server.
     */
    private val state = MusicAppState.getInstance()

    @Before
    fun setUp() {
        TestApp.reset()
        TestApp.startServer()
    }

    /** The server's content with one file replaced. */
    private fun serveWith(path: String, text: String) {
        // newFolder throws if "content" already exists, so serveWith can run only once per test
        // unless the folder is emptied in between, as the loop below does.
        val root = folder.newFolder("content")
        // A relative path, resolved against the directory the tests run in.
        File("stubs/appserver/content").copyRecursively(root)
        File(root, path).writeText(text)
        TestApp.startServer(root)
    }

    private fun title(player: PlayerActivity) = player.findViewById<TextView>(R.id.songTitle).text.toString()

    /**
     * The playlist fetched at launch must replace the bundled one and be written to playlist.json
     * in the cache directory.
     */
    @Test
    fun fetchedPlaylistIsCachedAndReplacesTheBundledOne() {
        TestApp.launch()
        assertTrue(state.playlist.all { it.title!!.startsWith("Sample Song") })
        assertTrue(File(AppUtils.cachePath + "playlist.json").readText().contains("Sample Song 24"))
    }

    /**
     * Both an empty content root and a malformed playlist file must leave the bundled 22-song
     * playlist playing. The malformed case must also log a JsonParseException event to analytics.
     */
    @Test
    fun withoutTheServerOrWithBrokenJsonTheBundledPlaylistPlays() {
        TestApp.startServer(folder.newFolder("empty"))
        val player = TestApp.launch()
        assertEquals(22, state.playlist.size)
        assertTrue(title(player).startsWith("Bundled Song"))

        // Finishing the player and resetting between the two launches gives the second launch a
        // fresh start against the broken file.
        player.finish()
        TestApp.reset()
        serveWith("playlist/fanchangyueyu.json", "not a playlist")
        assertTrue(title(TestApp.launch()).startsWith("Bundled Song"))
        val events = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).loggedEvents
        // last throws if no event has that name, so a missing event fails the test here rather
        // than in assertEquals.
        assertEquals("JsonParseException", events.last { it.first == "JsonParseException" }.first)
    }

    /**
     * Builds a one-entry versions list for this app in JSON. version and isForeUpdate vary per
     * test, and the channel goes in appID, "googleplay" by default.
     */
    private fun versions(version: String, forced: Boolean, channel: String = "googleplay") =
        "[{\"app\":\"fanchangyueyu\",\"appID\":\"$channel\",\"version\":\"$version\",\"newURL\":\"\"," +
            "\"isForeUpdate\":$forced,\"isExitRecommand\":true,\"recommandTo\":\"music\",\"relatedApp\":\"songs\"}]"

    /** Serves a versions list, starts the app and returns it with the update dialog it shows. */
    private fun updateDialog(version: String, forced: Boolean): Pair<PlayerActivity, AlertDialog> {
        serveWith("versions.json", versions(version, forced))
        val player = TestApp.launch()
        val updates = listOf(player.getString(R.string.newversionfound), player.getString(R.string.datedversion))
        // The wait takes either update message, so one helper serves both the forced and the
        // unforced case; each caller then checks which message it got.
        TestApp.waitUntil("the update dialog") {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString() in updates
        }
        return player to ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun newerVersionOffersTheUpdateInTheStore() {
        // Version "1" shows no dialog in the test below, so "2" counts as newer here. Unforced, it
        // gives the newer-version message and a cancelable dialog whose positive button must open
        // the store's page for this package.
        val (player, dialog) = updateDialog("2", false)
        assertEquals(player.getString(R.string.newversionfound), shadowOf(dialog).message.toString())
        assertTrue(shadowOf(dialog).isCancelable)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestApp.idle()
        assertEquals("market://details?id=" + player.packageName,
            shadowOf(player).nextStartedActivity.dataString)
    }

    @Test
    fun forcedUpdateCannotBeCancelled() {
        // A forced version 5 gives the dated-version message, and the dialog cannot be cancelled.
        val (player, dialog) = updateDialog("5", true)
        assertEquals(player.getString(R.string.datedversion), shadowOf(dialog).message.toString())
        assertFalse(shadowOf(dialog).isCancelable)
    }

    @Test
    fun sameVersionOtherChannelOrNoVersionsListShowNoDialog() {
        // Three cases that must not prompt: the same version even when forced, a higher version
        // for another channel, and no versions file at all.
        for (versions in listOf(versions("1", true), versions("9", true, "other"), null)) {
            TestApp.reset()
            if (versions == null) TestApp.startServer(folder.newFolder()) else serveWith("versions.json", versions)
            val player = TestApp.launch()
            // With a versions list served, the test waits until the state holds this app's entry,
            // so the check below runs after the app has read it.
            if (versions != null) TestApp.waitUntil("the versions") { state.appVerson.app == "fanchangyueyu" }
            TestApp.idle()
            val message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
            // The versions string is the failure message, naming the case that prompted.
            assertFalse(versions, message == player.getString(R.string.newversionfound) ||
                message == player.getString(R.string.datedversion))
            player.finish()
            // Emptying the folder lets the next round's newFolder calls, including serveWith's
            // "content", avoid an existing name.
            folder.root.listFiles()!!.forEach { it.deleteRecursively() }
        }
    }

    /**
     * Each playback error moves productBaseUrl to the next of three servers, back to the first
     * after the third, shows buffering and moves to the next song. Over four errors the index
     * rises only three times: n = 1, 2, 3, 4 gives songs 1, 2, 3, 3 and servers secondary,
     * tertiary, primary, secondary.
     */
    @Test
    fun failingSongsMoveToTheNextServerAndSkipAtMostThreeTimes() {
        val player = TestApp.launch()
        val servers = listOf(state.primaryServer(), state.secondaryServer(), state.tertiaryServer())
        assertSame(servers[0], state.productBaseUrl)
        player.playSong(0)
        val mp = TestApp.mediaPlayer()!!
        val first = 0
        for (n in 1..4) {
            // what 1 is MediaPlayer's MEDIA_ERROR_UNKNOWN, with no extra code.
            shadowOf(mp).invokeErrorListener(1, 0)
            assertSame(servers[n % 3], state.productBaseUrl)
            assertEquals(player.getString(R.string.buffering),
                player.findViewById<TextView>(R.id.statusText).text.toString())
            assertEquals(first + minOf(n, 3), state.selectedIndex)
        }
        assertEquals(0, player.retryCount)
    }

    /**
     * The favourite button must download the playing song into the cache. Playing that song again
     * must then use the cached path as the data source.
     */
    @Test
    fun favouriteDownloadsTheSongWhichThenPlaysFromTheCache() {
        val player = TestApp.launch()
        player.playSong(0)
        val song = state.playlist[0]
        val cached = File(AppUtils.cachePath + song.fileName)
        player.findViewById<android.view.View>(R.id.btnPlayFavorite).performClick()
        TestApp.waitUntil("the download") { cached.exists() }
        // Compared by length only, against the stub file the server serves.
        assertEquals(File("stubs/appserver/content/Product/app/fanchangyueyu/mp3/" + song.fileName).length(), cached.length())

        player.playSong(0)
        assertEquals(DataSource.toDataSource(cached.path), shadowOf(TestApp.mediaPlayer()).dataSource)
    }

    @Test
    fun fullBufferingPrefetchesTheNextSong() {
        val player = TestApp.launch()
        // selectedIndex + 1 must exist, so the song picked at launch must not be the last one.
        val next = File(AppUtils.cachePath + state.playlist[state.selectedIndex + 1].fileName)
        player.onBufferingUpdate(TestApp.mediaPlayer()!!, 100)
        TestApp.waitUntil("the prefetch") { next.exists() }
    }

    /**
     * A file name containing ".." must not write outside the cache, and no .dat file may be left
     * in the cache either.
     */
    @Test
    fun aFileNameOutsideTheCacheDownloadsNothing() {
        val player = TestApp.launch()
        val url = state.productBaseUrl + "Product/app/fanchangyueyu/mp3/song01.wav"
        player.downloadFileTo(url, "../escaped.wav")
        assertFalse(File(AppUtils.cachePath + "../escaped.wav").exists())
        assertTrue(File(AppUtils.cachePath).list()!!.none { it.endsWith(".dat") })
    }

    /**
     * 3e8 is hexadecimal for 1000, the length of the run of x that follows. The server sends this
     * one chunk with no closing zero-length chunk and then closes, so the body is cut short.
     */
    @Test
    fun aDownloadBrokenOffMidwayLeavesNoPartSoTheNextDownloadRuns() {
        val player = TestApp.launch()
        // A server that sends one chunk of the song, then hangs up
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        // Handles a single connection: it reads the request once, writes the partial response, and
        // use closes the socket.
        thread {
            server.accept().use {
                it.getInputStream().read(ByteArray(4096))
                it.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3e8\r\n" +
                    "x".repeat(1000) + "\r\n").toByteArray())
            }
        }
        val cached = File(AppUtils.cachePath + "song01.wav")
        // The result is checked right after this call on the test thread, so the test relies on
        // the download finishing or failing before it returns.
        player.downloadFileTo("http://127.0.0.1:${server.localPort}/song01.wav", "song01.wav")
        server.close()
        // The broken download must leave no file under the final name, so the second download,
        // from the real server, still runs and creates it.
        assertFalse(cached.exists())
        player.downloadFileTo(state.productBaseUrl + "Product/app/fanchangyueyu/mp3/song01.wav", "song01.wav")
        assertTrue(cached.exists())
    }

    @Test
    fun backgroundsComeFromTheServerWhilePlayingAndDoubleTapLocksThem() {
        // Backgrounds change every second here. The finally restores 30, because the flag is a
        // shared object that outlives this test.
        MusicAppState.FeatureFlags.backgroundSeconds = 1
        // The image fades in over frames: here they must move the clock for the fade to end.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(15))
        try {
            val player = TestApp.launch()
            val uri = state.productBaseUrl + "playerbgimages/L_HHA_50.jpg"
            // Waits until the image loader's disk cache holds a background image fetched from the
            // server.
            TestApp.waitUntil("the background image") { ImageLoader.getInstance().diskCache.get(uri)?.exists() == true }

            // Two taps of 50 ms each, starting 120 ms apart and all timed from the same start t,
            // must count as a double tap that locks the background and toasts the locked text.
            val t = SystemClock.uptimeMillis()
            for ((time, action) in listOf(t to MotionEvent.ACTION_DOWN, t + 50 to MotionEvent.ACTION_UP,
                    t + 120 to MotionEvent.ACTION_DOWN, t + 170 to MotionEvent.ACTION_UP)) {
                player.onTouchEvent(MotionEvent.obtain(t, time, action, 100f, 100f, 0))
            }
            assertEquals(player.getString(R.string.text_locked_bg), ShadowToast.getTextOfLatestToast())
            val index = state.backgroundIndex
            // The wait covers more than two one-second change periods, and the index must not move
            // while the background is locked.
            Thread.sleep(2500)
            TestApp.idle()
            assertEquals(index, state.backgroundIndex)
        } finally {
            MusicAppState.FeatureFlags.backgroundSeconds = 30
        }
    }

    /**
     * onLowMemory is expected to set AppExtend.lowMemory, which the finally clears because it is
     * shared across tests. While it is set, showBackgroundImage must leave the index unchanged.
     */
    @Test
    fun lowMemoryLoadsNoBackground() {
        val player = TestApp.launch()
        player.application.onLowMemory()
        try {
            val index = state.backgroundIndex
            player.showBackgroundImage()
            assertEquals(index, state.backgroundIndex)
        } finally {
            AppExtend.lowMemory = false
        }
    }
}
