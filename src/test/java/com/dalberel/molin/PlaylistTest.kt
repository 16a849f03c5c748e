/*
 * Exercises these parts: the player's playlist page, its list-switch popup and search, the row
 * actions opened by sliding, the favourite button with its database persistence, and the music
 * list screen started for a result. MusicListAdapter and FavoriteService are also tested directly.
 * Each test resets the shared MusicAppState and restarts the local server. Tests that need a
 * player launch through TestApp, then drive the ListView with real touch events built by touch, so
 * taps and drags go through the rows' own gesture handling. The row and touch helpers scroll a row
 * into view before touching it and idle the main looper afterwards, so rebound rows and posted
 * work settle before assertions.
 */
package com.dalberel.molin

import android.content.Intent
import android.graphics.Color
import android.os.SystemClock
import android.view.*
import android.widget.*
import com.dalberel.molin.core.MusicAppState
import com.dalberel.molin.entity.FavoriteEntity
import com.dalberel.molin.entity.Song
import com.dalberel.molin.purchase.MakePurchaseFragment
import com.dalberel.molin.service.FavoriteService
import com.dalberel.molin.ui.adapter.MusicListAdapter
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
import org.robolectric.shadows.ShadowToast

/** The playlist page, the favourite button and the music list screen. */
@RunWith(RobolectricTestRunner::class)
class PlaylistTest {
    /**
     * The shared singleton. setUp's reset empties both song lists and puts songLimit back to 20
     * before each test.
     */
    private val state = MusicAppState.getInstance()
    /**
     * A getter, so each use reads the running test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestApp.reset()
        TestApp.startServer()
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    private fun icon(v: View) = shadowOf((v as ImageView).drawable).createdFromResId

    /**
     * Checks both the title and the media player, because the title can show before playback has
     * started.
     */
    private fun playing(player: PlayerActivity, title: String) = TestApp.waitUntil("$title to play") {
        text(player.window.decorView, R.id.songTitle) == title && TestApp.mediaPlayer()?.isPlaying == true
    }

    /**
     * Clicks the playlist button and requires the page to be visible before handing back its list.
     */
    private fun openPlaylist(player: PlayerActivity): ListView {
        player.findViewById<View>(R.id.btnPlaylist).performClick()
        TestApp.idle()
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.page_playerListView).visibility)
        return player.findViewById(R.id.listview_musiclist)
    }

    /** Opens the switch popup and returns its rows (0 favourites, 1 default). */
    private fun switchPopup(player: PlayerActivity): ViewGroup {
        player.findViewById<View>(R.id.musiclist_switchList).performClick()
        // latestPopupWindow is the last popup the application showed.
        val popup = shadowOf(app).latestPopupWindow
        assertTrue(popup.isShowing)
        return popup.contentView as ViewGroup
    }

    private fun search(list: ListView, query: String, rows: Int) {
        list.rootView.findViewById<SearchView>(R.id.search_palyer_list).setQuery(query, false)
        // The adapter's filter runs on a worker thread, so the row count is polled until it
        // matches.
        TestApp.waitUntil("$rows rows for '$query'") { list.adapter.count == rows }
    }

    /** The row showing this title, scrolled to when hidden (binding a row closes the open one). */
    private fun row(list: ListView, title: String): View {
        // The position comes from the adapter, so it also works on filtered lists. first throws if
        // no row has this title.
        val pos = (0 until list.adapter.count).first { (list.adapter.getItem(it) as Song).title == title }
        // lastVisiblePosition is excluded from the range, so a last, possibly partly shown row is
        // scrolled to as well.
        if (pos !in list.firstVisiblePosition until list.lastVisiblePosition) list.setSelection(pos)
        TestApp.idle()
        // getChildAt counts from the first visible position, not from the adapter start.
        return list.getChildAt(pos - list.firstVisiblePosition)
    }

    /** A finger on the row: down at the first x, through the others, up at the last. */
    private fun touch(list: ListView, title: String, vararg xs: Float) {
        // y is the row's vertical centre in list coordinates, which is what dispatchTouchEvent
        // takes.
        val y = row(list, title).run { top + height / 2f }
        val t = SystemClock.uptimeMillis()
        xs.forEachIndexed { i, x ->
            val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == xs.lastIndex) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            // All events share one down time and step 50 ms apart. Three xs give down at t, a move
            // at t+50 and up at t+100.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50L * i, action, x, y, 0))
        }
        TestApp.idle()
    }

    /**
     * Down and up at the same x, with no horizontal travel, so the row takes it as a tap.
     */
    private fun tap(list: ListView, title: String) = touch(list, title, 40f, 40f)
    /**
     * A 160 px move to the right, then up at the same place, which slides the row open to show its
     * buttons.
     */
    private fun drag(list: ListView, title: String) = touch(list, title, 40f, 200f, 200f)

    /**
     * Reads from the application's shadow, so it catches activities started by any screen.
     */
    private fun assertPurchaseOpened() =
        assertEquals(MakePurchaseFragment::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

    @Test
    fun playlistPageShowsTheNumberedListWhoseSearchFindsASongThatATapPlays() {
        val player = TestApp.launch()
        var list = openPlaylist(player)
        // The full playlist shows 24 rows.
        assertEquals(24, list.adapter.count)
        search(list, "Song 12", 1)
        tap(list, "Sample Song 12")
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.MainLayout).visibility)
        playing(player, "Sample Song 12")
        // selectedIndex is zero-based, so song 12 is at index 11.
        assertEquals(11, state.selectedIndex)

        list = openPlaylist(player)
        // Only bound children are checked. Numbers are one-based, and the current-song marker
        // shows on index 11 only.
        for (i in 0 until list.childCount) {
            val p = list.firstVisiblePosition + i
            val row = list.getChildAt(i)
            assertEquals("${p + 1}", text(row, R.id.songNumTextView))
            assertEquals(state.playlist[p].title, text(row, R.id.songTitle))
            assertEquals(p == 11, row.findViewById<View>(R.id.songItemCurImg).visibility == View.VISIBLE)
        }
        tap(list, "Sample Song 16") // at songLimit: 15 with ads on and no Facebook app
        assertPurchaseOpened()
    }

    @Test
    fun switchPopupShowsTheChosenListSavesItAndIgnoresTheShownOne() {
        val player = TestApp.launch()
        // Favouriting the playing song gives the favourites list exactly one entry, which single()
        // requires.
        player.findViewById<View>(R.id.btnPlayFavorite).performClick()
        val favourite = state.secondarySongs.single().title!!
        val list = openPlaylist(player)
        // musiclist_index appears in these preferences only once a list other than the shown one
        // is chosen.
        val prefs = app.getSharedPreferences("com.example.player.music_preferences", 0)
        fun choose(item: Int) {
            val items = switchPopup(player)
            assertEquals(listOf("My favourites", "Default list"), (0..1).map { text(items.getChildAt(it), R.id.pop_item_text) })
            ShadowToast.reset()
            items.getChildAt(item).performClick()
            assertFalse(shadowOf(app).latestPopupWindow.isShowing)
        }

        choose(1) // the default list is the one shown
        assertEquals(0, ShadowToast.shownToastCount())
        // Choosing the shown list neither toasts nor saves. A refresh keeps the default list's 24
        // rows.
        assertFalse(prefs.contains("musiclist_index"))
        assertEquals(24, list.adapter.count)
        player.findViewById<PageView>(R.id.page_playerListView).refreshList()
        assertEquals(24, list.adapter.count)

        // Choosing favourites toasts, saves index 0 and swaps the adapter's data to the single
        // favourite.
        choose(0)
        assertEquals("Now showing: My favourites", ShadowToast.getTextOfLatestToast())
        assertEquals(0, prefs.getInt("musiclist_index", -1))
        assertEquals(1, list.adapter.count)
        assertEquals(favourite, text(row(list, favourite), R.id.songTitle))
    }

    @Test
    fun draggedRowSlidesOpenAloneAndDeletesOrFavouritesItsSong() {
        val list = openPlaylist(TestApp.launch())
        val (one, two) = "Sample Song 01" to "Sample Song 02"
        fun button(title: String, id: Int): View = row(list, title).findViewById(id)
        drag(list, one)
        assertEquals(View.VISIBLE, button(one, R.id.slide_delete).visibility)
        // Opening a second row closes the first, so song 01's delete button is GONE again.
        drag(list, two)
        assertEquals(View.GONE, button(one, R.id.slide_delete).visibility)
        assertEquals(View.VISIBLE, button(two, R.id.slide_favorite).visibility)

        // The press adds the song to secondarySongs and swaps the button's icon. The row is
        // dragged open again before the second press removes it.
        button(two, R.id.slide_favorite).performClick()
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(two), state.secondarySongs.map { it.title })
        assertEquals(R.drawable.btn_player_favorite, icon(button(two, R.id.slide_favorite)))
        drag(list, two)
        button(two, R.id.slide_favorite).performClick()
        assertEquals("Removed from favourites", ShadowToast.getTextOfLatestToast())
        assertTrue(state.secondarySongs.isEmpty())
        assertEquals(R.drawable.btn_player_no_favorite, icon(button(two, R.id.slide_favorite)))

        drag(list, one)
        // Delete removes the song from state.playlist and from the adapter (24 down to 23), once
        // the looper has run.
        button(one, R.id.slide_delete).performClick()
        TestApp.idle()
        assertEquals(23, list.adapter.count)
        assertTrue(state.playlist.none { it.title == one })
    }

    @Test
    fun favouriteButtonTogglesThePlayingSongAndTheDatabaseKeepsItAcrossARestart() {
        var player = TestApp.launch()
        // The song playing right after launch.
        val song = state.playlist[state.selectedIndex]
        player.findViewById<View>(R.id.btnPlayFavorite).performClick()
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.btn_player_favorite, icon(player.findViewById(R.id.btnPlayFavorite)))

        player.finish()
        TestApp.reset() // a new process: only the database file is left
        player = TestApp.launch()
        // After reset, the favourite can only come from the database file, read back into
        // secondarySongs at launch.
        assertEquals(listOf(song.fileName), state.secondarySongs.map { it.fileName })
        val list = openPlaylist(player)
        assertEquals(R.drawable.btn_player_favorite, icon(row(list, song.title!!).findViewById(R.id.slide_favorite)))
        // Row 0 of the popup is the favourites list. Tapping its only song plays that song.
        switchPopup(player).getChildAt(0).performClick()
        tap(list, song.title!!)
        playing(player, song.title!!)
        val button = player.findViewById<View>(R.id.btnPlayFavorite)
        assertEquals(R.drawable.btn_player_favorite, icon(button))

        button.performClick()
        assertEquals("Removed from favourites", ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.btn_player_no_favorite, icon(button))
        assertTrue(state.secondarySongs.isEmpty())
    }

    @Test
    fun musicListScreenFiltersAndHandsThePickedSongToThePlayer() {
        val player = TestApp.launch()
        // started for a result, as the host would
        val request = Intent(player, MusicListActivity::class.java)
        // Records the request in the player's shadow. The start is then cleared, so
        // assertPurchaseOpened sees only what the screen itself starts.
        player.startActivityForResult(request, 1)
        shadowOf(player).clearNextStartedActivities()
        // The screen is built by hand from the same request intent, not from the started one.
        val screen = Robolectric.buildActivity(MusicListActivity::class.java, request).setup().get()
        val list = screen.findViewById<ListView>(R.id.listview_musiclist)
        search(list, "Song 16", 1)
        tap(list, "Sample Song 16") // row 1, song 16: locked at songLimit (15)
        assertPurchaseOpened()
        // A locked row opens the purchase screen and leaves this screen open.
        assertFalse(screen.isFinishing)

        search(list, "Song 03", 1)
        tap(list, "Sample Song 03")
        assertTrue(screen.isFinishing)
        // Result 100 carries songIndex 2: song 03's zero-based index in the full list, though it
        // was row 0 of the filtered one.
        assertEquals(100, shadowOf(screen).resultCode)
        assertEquals(2, shadowOf(screen).resultIntent.getIntExtra("songIndex", -1))
        // Hands the result back to the player as the framework would, which must then play song
        // 03.
        shadowOf(player).receiveResult(request, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        playing(player, "Sample Song 03")
    }

    @Test
    fun aRecycledSelectedRowReboundToALockedSongLosesTheSelectedLook() {
        // Twenty songs with a limit of 15, so positions 15 to 19 are locked.
        state.primarySongs = ArrayList((1..20).map { n -> Song().apply { title = "Song $n"; fileName = "$n.wav" } })
        state.songLimit = 15
        val adapter = MusicListAdapter(state.primarySongs, app, null, false, null)
        // Row 0 binds as the selected row, because reset left selectedIndex at 0.
        val row = adapter.getView(0, null, ListView(app))
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.songItemCurImg).visibility)
        // Passing the row as convertView makes the adapter rebind it for position 16, a locked
        // song. assertSame proves the view was reused.
        assertSame(row, adapter.getView(16, row, ListView(app)))
        // The rebind must hide both selection markers, clear the background and set the number
        // back to white.
        assertEquals(listOf(View.INVISIBLE, View.INVISIBLE), listOf(R.id.songItemCurImg, R.id.songItemCurTmp)
            .map { row.findViewById<View>(it).visibility })
        assertNull(row.findViewById<View>(R.id.item_playlist_layout).background)
        assertEquals(Color.WHITE, row.findViewById<TextView>(R.id.songNumTextView).currentTextColor)
    }

    @Test
    fun songFilterMatchesTitleOrChineseTitleCaseSensitivelyOverTheWholeList() {
        val adapter = MusicListAdapter(arrayListOf(
            Song().apply { title = "Blue Moon"; titleCN = "蓝月" },
            Song().apply { title = "Moonlight"; titleCN = "月光" },
            Song().apply { title = "Sun"; titleCN = "太阳" }), app, null, false, null)
        fun filter(text: String): List<String?> {
            var done = false
            // done is set by the FilterListener once the results are published.
            adapter.filter.filter(text) { done = true }
            TestApp.waitUntil("the filter") { done }
            return (0 until adapter.count).map { adapter.getItem(it).title }
        }
        // Substring matching: both titles containing Moon match.
        assertEquals(listOf("Blue Moon", "Moonlight"), filter("Moon"))
        // A character found only in titleCN still matches.
        assertEquals(listOf("Sun"), filter("阳"))
        // The lowercase query finds nothing, because matching is case sensitive.
        assertEquals(listOf<String>(), filter("moon"))
        // After a query that matched no rows, Sun is still found, so each query runs over the
        // whole list, not the last result.
        assertEquals(listOf("Sun"), filter("Sun"))
        // Empty text brings back all three songs.
        assertEquals(3, filter("").size)
    }

    @Test
    fun favouritesTableStoresFindsAndDeletesTypedValuesQuotesIncluded() {
        // FavoriteDao's cached instance was cleared by reset, so this service works on a freshly
        // opened database.
        val service = FavoriteService(app)
        val song = Song().apply {
            id = 7; duration = 181000; fileSize = 2044; title = "Don't stop"; titleCN = "别停"
            // Quotes and SQL text in these values must be stored and matched as plain data.
            fileName = "it's'; DROP TABLE Favoritelist;--.wav"; lrc = "[00:01.00]'x'"
        }
        service.addFavorite(FavoriteEntity(song))
        service.addFavorite(FavoriteEntity(Song().apply { title = "Other"; fileName = "other.wav" }))

        // The lookup must find the row through that exact name, compared as a value.
        val found = service.findByFileName(song.fileName) as FavoriteEntity
        // musicName comes back equal to the title.
        assertEquals(listOf<Any?>(7, 181000, 2044L, "Don't stop", "别停", "[00:01.00]'x'", "Don't stop"),
            found.run { listOf(id, duration, fileSize, title, titleCN, lrc, musicName) })
        // favoriteId is assigned on insert.
        assertTrue(found.favoriteId > 0)
        // updateTime is stored as text in the form yyyy-MM-dd HH:mm:ss.
        assertTrue(found.updateTime!!.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        assertNull(service.findByFileName("missing.wav"))

        // Removing by id deletes only that row, leaving the other favourite.
        service.removeFavorite(found.favoriteId)
        assertNull(service.findByFileName(song.fileName))
        assertEquals(listOf("Other"), service.findList().map { it.title })
    }
}
