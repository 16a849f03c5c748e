package com.dalberel.molin

import android.widget.TextView
import com.dalberel.molin.core.MusicAppState
import com.nicesongs.fanchangyueyu.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start. The README's start command runs this class and prints what the player shows. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Before
    fun setUp() {
        TestApp.reset()
        TestApp.startServer()
    }

    @Test
    fun launcherOpensThePlayerPlayingASongOfTheServerPlaylist() {
        val player = TestApp.launch()
        val state = MusicAppState.getInstance()
        val title = player.findViewById<TextView>(R.id.songTitle).text.toString()
        val status = player.findViewById<TextView>(R.id.statusText).text.toString()
        println("\nPlayer shows: \"$title\", status \"$status\", ${state.playlist.size} songs, playing " +
            TestApp.mediaPlayer()!!.isPlaying)

        assertEquals(24, state.playlist.size)
        assertTrue(title.startsWith("Sample Song"))
        // Picked below the limit the player had then (onResume lowers it to 15: no Facebook app here).
        assertTrue(state.selectedIndex < 20)
        assertTrue(TestApp.mediaPlayer()!!.isPlaying)
    }
}
