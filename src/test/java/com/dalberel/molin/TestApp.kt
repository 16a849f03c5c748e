package com.dalberel.molin

import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import appserver.AppServer
import com.dalberel.molin.core.MusicAppState
import com.dalberel.molin.d.FavoriteDao
import com.dalberel.molin.entity.Version
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

/** What the tests share: the server stand-in, a clean app state, the device's media player and a wait. */
object TestApp {
    private var server: AppServer? = null
    private val players = ArrayList<ActivityController<PlayerActivity>>()
    const val SONG_MS = 180000

    fun startServer(root: File = File("stubs/appserver/content")) {
        server?.stop()
        server = AppServer.start(root, AppServer.PORT)
    }

    /** Robolectric keeps statics between tests: put the shared state back as a new process has it. */
    fun reset() {
        // Players of earlier tests pause, so their timers stop changing the backgrounds.
        players.forEach { runCatching { it.pause() } }
        players.clear()
        val state = MusicAppState.getInstance()
        state.primarySongs = ArrayList()
        state.secondarySongs = ArrayList()
        state.selectedIndex = 0
        state.songLimit = 20
        state.serverEntities = null
        state.appVerson = Version()
        state.songListReady = false
        state.elapsedSeconds = 0
        MusicAppState.FeatureFlags.listMode = 1
        MusicAppState.FeatureFlags.viewMode = 1
        MusicAppState.FeatureFlags.autoExitSeconds = 0
        FavoriteDao::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Else each frame moves the clock 15 ms and the 10 ms progress loop runs songs to their end.
        ShadowChoreographer.setFrameDelay(Duration.ZERO)
        ShadowChoreographer.setPaused(false)
        // The device plays every source for three minutes.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(SONG_MS, 0) }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds (network answers arrive from other threads). */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        assertTrue("timed out waiting for $what", condition())
    }

    /** Starts the app as the launcher does and returns the player it opens. */
    fun launch(extras: Intent = Intent()): PlayerActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java, extras.setClass(
            org.robolectric.RuntimeEnvironment.getApplication(), LoginActivity::class.java)).setup().get()
        waitUntil("the player to be started") { shadowOf(login).peekNextStartedActivity() != null }
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(login).nextStartedActivity)
        players.add(controller)
        val player = controller.setup().get()
        waitUntil("a song to play") { mediaPlayer()?.isPlaying == true }
        return player
    }

    fun mediaPlayer(): MediaPlayer? = PlayerActivity.getMediaPlayer()
}
