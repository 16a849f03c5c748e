/*
 * Drives the player activity under Robolectric and checks these areas: the play and seek controls,
 * moving through the list and the song limit, the more-menu and the intents it starts, the
 * settings auto-exit timer, the back key and its exit dialog, the offline broadcast and the
 * startup dialogs. Before every test, setUp restores the shared statics and restarts the local
 * content server. Each test then launches the app through TestApp at song 01 and acts through
 * small helpers that click views, read text and drawables, and inspect started activities and
 * dialogs. Clicks, key presses and completions idle the main looper afterwards, so work they post
 * has run before each assertion.
 */
package com.dalberel.molin

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.preference.PreferenceManager
import android.view.*
import android.widget.*
import com.dalberel.molin.core.AppUtils2
import com.dalberel.molin.core.MusicAppState
import com.dalberel.molin.core.NotificationHelper
import com.dalberel.molin.lyric.RELyricView
import com.dalberel.molin.purchase.MakePurchaseFragment
import com.dalberel.molin.ui.view.PageView
import com.nicesongs.fanchangyueyu.R
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.security.Permission
import java.time.Duration

/** The player screen. */
@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    /**
     * The singleton the app itself uses. TestApp.reset restores its fields before each test, so
     * reads here see only the current test's values.
     */
    private val state = MusicAppState.getInstance()

    /**
     * reset pauses players left by earlier tests and puts the statics back. startServer then stops
     * any earlier server and starts a new one.
     */
    @Before
    fun setUp() {
        TestApp.reset()
        TestApp.startServer()
    }

    /** Plays song 01 as a notification's tap does, so each test starts from a known song. */
    private fun launchAtFirstSong() {
        // TestApp.launch builds LoginActivity with these extras and returns the player it opens,
        // but only once the media player reports playing.
        p = TestApp.launch(Intent().putExtra("App", "fanchangyueyu").putExtra("FileName", "song01.wav")
            .putExtra("Title", "Sample Song 01"))
    }

    /**
     * Set by launchAtFirstSong. Every helper below reads it, so a test that calls them before
     * launching fails with an uninitialised-property error.
     */
    private lateinit var p: PlayerActivity

    /**
     * performClick runs the view's listener. Idling afterwards drains what the click posted to the
     * main looper.
     */
    private fun click(id: Int) = p.findViewById<View>(id).performClick().also { TestApp.idle() }

    private fun text(id: Int) = p.findViewById<TextView>(id).text.toString()
    private fun title() = text(R.id.songTitle)
    /**
     * Gives the resource id the ImageView's current drawable was created from, so icon swaps
     * compare directly with R.drawable ids.
     */
    private fun image(id: Int) = shadowOf(p.findViewById<ImageView>(id).drawable).createdFromResId
    /**
     * nextStartedActivity removes the intent from the queue, so each call gets the next started
     * activity, or null when none is left.
     */
    private fun started() = shadowOf(p).nextStartedActivity
    private fun visible(id: Int) = p.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * This is the latest AlertDialog shown anywhere in the process, not only one shown by p.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * Fires the shadow media player's completion listener as if the song ended, then idles so the
     * player's follow-up step runs.
     */
    private fun complete() = shadowOf(TestApp.mediaPlayer()).invokeCompletionListener().also { TestApp.idle() }

    /**
     * Clicks the more button, then takes row index from the newest popup's content. Index order is
     * the menu order the menu test asserts, and 5 is Settings.
     */
    private fun moreMenuItem(index: Int): View = click(R.id.btnShowMoreSpinner).let {
        (shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ViewGroup).getChildAt(index)
    }

    /**
     * Sends only a back key down. Whatever the activity does in response is then drained from the
     * looper.
     */
    private fun back() = p.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)).also { TestApp.idle() }

    /**
     * java.util.Timer names its threads Timer-N. Tests subtract a snapshot from this list to
     * isolate the threads they started.
     */
    private fun timerThreads() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("Timer-") }

    @Test
    fun playPauseTogglesAndTheSeekBarMovesPlaybackLyricsAndTimeLabels() {
        launchAtFirstSong()
        val mp = TestApp.mediaPlayer()!!
        val bar = p.findViewById<SeekBar>(R.id.songProgressBar)
        // Lyrics that arrive while paused are dropped, so they come first
        TestApp.waitUntil("the lyrics") { bar.max == TestApp.SONG_MS }
        // The song is already playing after launch, so the first click pauses it and shows the
        // play icon, and the second click resumes it and shows the pause icon.
        for ((playing, icon) in listOf(false to R.drawable.btn_player_play, true to R.drawable.btn_player_pause)) {
            click(R.id.btnPlay)
            assertTrue(mp.isPlaying == playing && image(R.id.btnPlay) == icon)
        }

        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofMillis(50)) // lays the bar out
        // Drag the thumb to 0:50: the lyrics' row 2 starts at 0:45.5
        val x = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * 50000f / TestApp.SONG_MS
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP))
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.height / 2f, 0))
        // Lets the seek listener and the progress updates run. The 1.5 s tolerance below covers
        // rounding to whole pixels and playback going on after the drop.
        looper.idleFor(Duration.ofMillis(300))
        assertEquals(50000.0, mp.currentPosition.toDouble(), 1500.0)
        // Compared with the app's own formatter on the bar's progress, because the exact progress
        // after a drag is not fixed.
        assertEquals(AppUtils2().formatDuration(bar.progress.toLong()), text(R.id.songCurrentDurationLabel))
        // 180000 ms formats as 3:00.
        assertEquals("3:00", text(R.id.songTotalDurationLabel))
        // Both the player's lyric view and the lyric page must follow the seek to row 2.
        for (id in listOf(R.id.player_lyricview, R.id.page_lyric_lrcview))
            assertEquals(2, p.findViewById<RELyricView>(id).highlightedRow)
    }

    @Test
    fun nextPreviousAndCompletionMoveThroughTheList() {
        launchAtFirstSong()
        click(R.id.btnNext)
        assertEquals("Sample Song 02", title())
        click(R.id.btnPrevious)
        assertEquals("Sample Song 01", title())
        // Completion of song 01 moves to song 02, and the player keeps playing.
        complete()
        assertTrue(title() == "Sample Song 02" && TestApp.mediaPlayer()!!.isPlaying)
    }

    @Test
    fun songCompletingAtTheLimitStopsPlaybackAndOpensThePurchaseScreen() {
        launchAtFirstSong()
        // From song 01, fourteen presses reach song 15, the last one under the 15-song limit set
        // at the first resume.
        repeat(14) { click(R.id.btnNext) }
        assertEquals("Sample Song 15", title())
        // Completing the last allowed song stops playback instead of advancing.
        complete()
        assertTrue(!TestApp.mediaPlayer()!!.isPlaying && image(R.id.btnPlay) == R.drawable.btn_player_play)
        assertEquals(MakePurchaseFragment::class.java.name, started()!!.component!!.className)
    }

    @Test
    fun moreMenuItemsDoTheirJobsInMenuOrder() {
        // Past the first days of use, when the last item shows too
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putLong("firstRunDate", System.currentTimeMillis() - 3 * 86400000L).commit()
        // The write above backdates firstRunDate by three days (3 × 86400000 ms). It is made
        // before launch so the player reads it.
        launchAtFirstSong()
        // appVerson is filled from the server's versions list on another thread. Its relatedApp
        // "songs" is the query in the first target.
        TestApp.waitUntil("the versions list") { state.appVerson.relatedApp == "songs" }
        val labels = "Related apps,Rate this app,Website,Share app,Share this song,Settings,Remove ads".split(",")
        val app = "details?id=com.nicesongs.fanchangyueyu"
        // Targets share the label indexes. Rows 5 and 6 have no entry, because neither one starts
        // a URI.
        val targets = listOf("market://search?q=songs", "market://$app", "http://127.0.0.1:18765/privacy.html",
            "https://play.google.com/store/apps/$app",
            "http://127.0.0.1:18765/share?app=fanchangyueyu&file=song01.wav&title=Sample+Song+01")
        for (i in 0..6) {
            val row = moreMenuItem(i)
            assertEquals(labels[i], row.findViewById<TextView>(R.id.pop_item_text).text.toString())
            row.performClick()
            val started = started()
            // Rows 0–2 start a URI directly. Rows 3–4 wrap a send intent in a chooser. Row 5
            // switches views in place and starts nothing. Row 6 starts the purchase screen.
            when (i) {
                in 0..2 -> assertEquals(targets[i], started!!.dataString)
                3, 4 -> {
                    assertEquals(Intent.ACTION_CHOOSER, started!!.action)
                    val shared = started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
                    // endsWith lets the shared text carry words before the link. The text itself
                    // is the failure message.
                    assertTrue(shared, shared.endsWith(targets[i]))
                }
                5 -> assertTrue(started == null && visible(R.id.page_settingView) && !visible(R.id.MainLayout))
                6 -> assertEquals(MakePurchaseFragment::class.java.name, started!!.component!!.className)
            }
        }
    }

    @Test
    fun settingsChoiceSetsTheAutoExitTimeAndStartsTheTimerOffCancelsIt() {
        launchAtFirstSong()
        moreMenuItem(5).performClick()
        val list = p.findViewById<ListView>(R.id.page_setting_list)
        // A snapshot taken before choosing, so the one new timer thread can be singled out.
        val before = timerThreads()
        // Row 1 sets 600 s, closes the settings page and must start exactly one new timer thread,
        // as single() requires.
        list.performItemClick(null, 1, 1)
        assertEquals(600, MusicAppState.FeatureFlags.autoExitSeconds)
        assertTrue(!visible(R.id.page_settingView) && visible(R.id.MainLayout))
        val timer = (timerThreads() - before).single()

        moreMenuItem(5).performClick()
        // Row 0 turns the timer off: the seconds drop to 0, and the earlier timer's thread must
        // end within 2 s.
        list.performItemClick(null, 0, 0)
        assertEquals(0, MusicAppState.FeatureFlags.autoExitSeconds)
        timer.join(2000)
        assertFalse(timer.isAlive)
    }

    @Test
    fun autoExitTimerExitsTheAppAfterItsSeconds() {
        // The snapshot is taken before launch, so every timer the player starts, not just the
        // auto-exit one, is expected to end.
        val before = timerThreads()
        launchAtFirstSong()
        // Set directly, without going through the settings list, before startAutoExitTimer reads
        // it.
        MusicAppState.FeatureFlags.autoExitSeconds = 1
        p.startAutoExitTimer()
        // Refuse the System.exit that ends exitApp
        System.setSecurityManager(object : SecurityManager() {
            // Everything except exit is allowed, so only the exit call is refused.
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            // The condition never holds, so waitUntil only ends when the exit, reached while it
            // idles the main looper, throws here.
            assertThrows(SecurityException::class.java) { TestApp.waitUntil("the exit") { false } }
        } finally {
            // Removed in finally so that later tests and the runner can exit normally.
            System.setSecurityManager(null)
        }
        // exitApp finished the activity and cleared the static media player before it reached the
        // refused exit.
        assertTrue(p.isFinishing && PlayerActivity.getMediaPlayer() == null)
        // Its timers end with it
        for (timer in timerThreads() - before) timer.join(2000)
        assertEquals(listOf<Thread>(), timerThreads() - before)
    }

    @Test
    fun aSecondPlayerAboveTheRootFinishesAndLeavesTheRootsPlayerPlaying() {
        launchAtFirstSong()
        val mp = TestApp.mediaPlayer()!!
        val second = Robolectric.buildActivity(PlayerActivity::class.java)
        // Set before create, which is where the second player checks it and finishes.
        shadowOf(second.get()).setIsTaskRoot(false)
        assertTrue(second.create().get().isFinishing)
        second.destroy()
        TestApp.idle()
        // Destroying the second player must neither release nor replace the root's player, nor
        // change its song.
        assertTrue(TestApp.mediaPlayer() === mp && mp.isPlaying && title() == "Sample Song 01")
    }

    @Test
    fun backClosesTheOpenPageElseOpensTheExitDialog() {
        launchAtFirstSong()
        // Waits until the server's versions list sets isExitRecommand, before the exit dialog is
        // built from it.
        TestApp.waitUntil("the versions list") { state.appVerson.isExitRecommand }
        // Each entry opens one page. The search page is opened by calling its onShow directly, not
        // through a button.
        val pages = mapOf<Int, () -> Unit>(
            R.id.page_lyricView to { click(R.id.btnPlayLyric) },
            R.id.page_playerListView to { click(R.id.btnPlaylist) },
            R.id.page_settingView to { moreMenuItem(5).performClick() },
            R.id.page_searchView to { p.findViewById<PageView>(R.id.page_searchView).onShow() })
        // Each back press closes only the open page and returns to the main layout.
        for ((page, open) in pages) {
            open()
            assertTrue(visible(page))
            back()
            assertTrue(!visible(page) && visible(R.id.MainLayout))
        }
        // With no page open, back shows the exit dialog instead.
        back()
        val dialog = dialog()
        assertEquals(listOf("Exit", "See in store", "Cancel"), listOf(AlertDialog.BUTTON_POSITIVE,
            AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE).map { dialog.getButton(it).text.toString() })
        // The message decides which store search the neutral button starts: the recommended-app
        // text pairs with "music player", and any other text with "songs".
        val recommend = shadowOf(dialog).message == p.getString(R.string.exitmsg_recommandapp)
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        TestApp.idle()
        assertEquals("market://search?q=" + if (recommend) "music player" else "songs", started()!!.dataString)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun offlineBroadcastShowsOfflineAndSkipsToTheNextSong() {
        launchAtFirstSong()
        // With no active network, the app sees no connection when the broadcast below arrives.
        shadowOf(p.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        p.sendBroadcast(Intent("sample_player_net_update"))
        TestApp.idle()
        assertTrue(text(R.id.statusText) == "Offline" && title() == "Sample Song 02")
    }

    @Test
    fun firstResumeWithoutFacebookLimitsTo15AndOffersItsStorePage() {
        launchAtFirstSong()
        // The limit drops from reset's 20 to 15 at the first resume, because Robolectric's package
        // manager has no Facebook app installed.
        assertEquals(15, state.songLimit)
        assertEquals("Without the Facebook app you can play 15 songs. Install it to play 20.",
            shadowOf(dialog()).message.toString())
        // The positive button opens the Facebook app's Play Store page.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestApp.idle()
        assertEquals("https://play.google.com/store/apps/details?id=com.facebook.katana", started()!!.dataString)
    }

    @Test
    fun devInfoShowsServerAppEntitlementCountAndAdSource() {
        launchAtFirstSong()
        click(R.id.tvDevInfo)
        val info = shadowOf(dialog()).message.toString()
        // Only the first two lines and the last three are pinned. What lies between them is not
        // checked.
        assertTrue(info, info.startsWith("http://127.0.0.1:18765/\ncom.nicesongs.fanchangyueyu\n") &&
            info.endsWith("\nIs Already by:false\nCan play items24\nAdsource:fb"))
    }

    @Test
    fun nextAndPreviousWrapInAListShorterThanTheLimitAndCompletionGoesOnFromItsStart() {
        launchAtFirstSong()
        // A three-song secondary list with listMode 0: previous from song 01 wraps to song 03, and
        // next from 03 wraps back to 01.
        state.secondarySongs = ArrayList(state.playlist.subList(0, 3))
        MusicAppState.FeatureFlags.listMode = 0
        click(R.id.btnPrevious)
        assertEquals("Sample Song 03", title())
        click(R.id.btnNext)
        assertEquals("Sample Song 01", title())
        // Back to song 03, the list's last, so the completion below wraps.
        click(R.id.btnPrevious)
        // The last song's completion goes on at the first
        complete()
        assertEquals("Sample Song 01", title())
    }

    @Test
    fun noNextPreviousOrRecommendedSongGoesPastTheLimit() {
        launchAtFirstSong()
        // Fourteen presses reach song 15. The fifteenth leaves it there, because song 16 is past
        // the limit.
        repeat(15) { click(R.id.btnNext) }
        assertEquals("Sample Song 15", title())
        // The next press pauses, then plays the first song
        click(R.id.btnNext)
        assertEquals("Sample Song 01", title())
        // Previous from the first wraps to the last, a locked one
        click(R.id.btnPrevious)
        assertEquals("Sample Song 01", title())

        val notifications = shadowOf(p.getSystemService(NotificationManager::class.java))
        // Forty notifications, each checked: the file named by its content intent must sit below
        // songLimit in the playlist.
        repeat(40) {
            NotificationHelper().notifyRecommendedSong(p)
            val file = shadowOf(notifications.allNotifications.last().contentIntent).savedIntent.getStringExtra("FileName")
            assertTrue(file, state.playlist.indexOfFirst { it.fileName == file } < state.songLimit)
        }
    }
}
