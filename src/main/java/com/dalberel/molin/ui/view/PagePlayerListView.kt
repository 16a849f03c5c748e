/*
 * A page view that shows the player's current song list and lets the user filter it by search
 * text, switch between lists from a popup, play or resume a tapped song, delete songs, and add or
 * remove favorites. The constructor builds the layout and popup first, then the adapter, which
 * refreshList, onShow and setListIndex all rely on. Song data and the selected index come from the
 * shared MusicAppState. The chosen list lives in MusicAppState.FeatureFlags.listMode and is also
 * saved through PreferencesUtil. Favorite changes go through a FavoriteService, after which the
 * state's secondarySongs is reloaded from it.
 */
package com.dalberel.molin.ui.view

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast

import com.nicesongs.fanchangyueyu.R
import com.dalberel.molin.PlayerActivity
import com.dalberel.molin.core.MusicAppState
import com.dalberel.molin.entity.FavoriteEntity
import com.dalberel.molin.entity.Song
import com.dalberel.molin.util.PreferencesUtil
import com.dalberel.molin.purchase.MakePurchaseFragment
import com.dalberel.molin.service.FavoriteService
import com.dalberel.molin.ui.REListView
import com.dalberel.molin.ui.adapter.MusicListAdapter

class PagePlayerListView(context: Context, attrs: AttributeSet?) : PageView(context, attrs) {
    private var searchView: SearchView? = null
    private var backButton: ImageButton? = null
    private var listView: REListView? = null
    private var adapter: MusicListAdapter? = null
    private var switchListView: View? = null
    private var switchText: TextView? = null
    private var popupWindow: PopupWindow? = null
    private var favoriteService: FavoriteService? = null
    private val playerState: MusicAppState = MusicAppState.getInstance()
    /**
     * Set in init by casting the constructing context, so this view can only be created from a
     * PlayerActivity.
     */
    private lateinit var playerActivity: PlayerActivity

    private val deleteListener = object : MusicListAdapter.OnDeleteListener {
        // Songs are removed by title, not by file name.
        override fun onDelete(songName: String?) {
            playerState.removeSongByTitle(songName)
        }
    }
    private val queryTextListener = object : SearchView.OnQueryTextListener {
        override fun onQueryTextChange(newText: String): Boolean {
            // Each keystroke re-filters the adapter. Returning false leaves the SearchView's
            // default handling in place.
            adapter!!.filter.filter(newText)
            return false
        }

        override fun onQueryTextSubmit(query: String): Boolean = false
    }

    private val clickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            // Both the back button and the list switcher share this listener, so it dispatches on
            // the view id.
            when (v.id) {
                R.id.btn_playlist_back -> {
                    hide()
                    playerActivity.showMainLayout()
                }

                R.id.musiclist_switchList -> showPopup()
            }

        }

    }

    private val itemClickListener: AdapterView.OnItemClickListener =
        object : AdapterView.OnItemClickListener {
            override fun onItemClick(
                parent: AdapterView<*>?,
                view: View?,
                row: Int,
                id: Long
            ) {
                // The row may be filtered: the song's place in the current list is what counts.
                val position = playerState.getCurrentSongs().indexOf(adapter!!.getItem(row))
                // Without the ad-free state, rows at or beyond songLimit open the purchase screen
                // instead of playing. For example, with songLimit 10, only positions 0 to 9 play.
                if (!playerState.isAdsDisabled && position >= playerState.songLimit) {
                    openPurchase()
                } else if (playerState.selectedIndex == position && MusicAppState.FeatureFlags.viewMode == MusicAppState.FeatureFlags.listMode) {
                    // the same song
                    if (playerState.selectedIndex == position && !playerActivity.isMediaPlaying()) {
                        playerActivity.togglePlayPause()
                    }
                } else {
                    playerState.selectedIndex = position
                    playerActivity.playSong(position)
                }
                // Any tap, including one that opens the purchase screen, marks the shown list as
                // the playing one. onShow compares these two values to decide whether to scroll to
                // the selected song.
                MusicAppState.FeatureFlags.viewMode = MusicAppState.FeatureFlags.listMode
                hide()
                playerActivity.showMainLayout()
            }
        }

    private val popupItemClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            // The tag is the row's index in musiclist_arrays, set in initViews, so popup row i
            // selects list mode i.
            setListIndex(v.tag as Int)
            popupWindow!!.dismiss()
        }

    }

    private val favoriteToggleListener = object : MusicListAdapter.OnFavoriteListener {
        override fun onFavoriteChanged(favorited: Int, songName: String?) {
            // Favorites are keyed by title here, so a title that no longer matches a song makes
            // the tap do nothing.
            val song = playerState.findSongByTitle(songName)

            if (song == null) {
                return
            }

            var msg:String?
            if (favorited == 1) {
                msg = playerActivity.getString(R.string.text_remove_favorite_list)

                // The stored favorite is looked up by file name to get the favoriteId that
                // removeFavorite needs.
                val rs = getSongByFileName(song.fileName)
                favoriteService!!.removeFavorite((rs as FavoriteEntity?)!!.favoriteId)
            } else {
                msg = playerActivity.getString(R.string.text_add_favorite_list)

                val fes = FavoriteEntity(song)
                fes.title = song.title

                favoriteService!!.addFavorite(fes)
            }
            // Clearing first empties the old list object in place, so any code still holding it
            // does not see stale entries. It is then replaced with a fresh list from the service.
            playerState.secondarySongs.clear()
            playerState.secondarySongs = favoriteService!!.findList()
            Toast.makeText(playerActivity, msg, Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Order matters: playerActivity must be set before initViews reads resources from it, and
     * initViews must create listView before initAdapter attaches the adapter.
     */
    init {
        this.playerActivity = context as PlayerActivity
        initViews()
        initAdapter()
    }

    private fun openPurchase() {

        val intent = Intent()
        intent.setClass(
            playerActivity,
            MakePurchaseFragment::class.java
        )
        playerActivity.startActivity(intent)
    }

    private fun initViews() {
        // The layout is inflated without a parent and then attached with addView further down.
        val v = inflate(context, R.layout.pageview_musiclist, null)

        searchView = v.findViewById<SearchView>(R.id.search_palyer_list)
        searchView!!.setOnQueryTextListener(queryTextListener)

        backButton = v.findViewById<ImageButton>(R.id.btn_playlist_back)
        backButton!!.setOnClickListener(clickListener)

        listView = v.findViewById<REListView>(R.id.listview_musiclist)
        listView!!.setTextFilterEnabled(true)
        listView!!.setOnItemClickListener(itemClickListener)

        switchListView = v.findViewById(R.id.musiclist_switchList)
        switchListView!!.setOnClickListener(clickListener)

        switchText = v.findViewById<TextView>(R.id.musiclist_switchTxt)

        addView(v)

        // The popup has one row per string in musiclist_arrays. For example, with two entries,
        // rows 0 and 1 are built and only row 1 hides its pop_item_hr divider.
        val listArrays = playerActivity.getResources().getStringArray(R.array.musiclist_arrays)
        val mInflater =
            playerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val mLayout = mInflater.inflate(R.layout.spinnerpoplayout, null) as LinearLayout
        for (i in listArrays!!.indices) {
            val temp = listArrays!![i]
            val textEntryView: View = mInflater.inflate(
                R.layout.simple_list_item_1,
                null
            )
            val tv = textEntryView.findViewById<TextView>(R.id.pop_item_text)
            tv.setTextColor(Color.BLACK)
            textEntryView.setTag(i)
            tv.text = temp
            textEntryView.setOnClickListener(popupItemClickListener)
            if (i == listArrays!!.size - 1) {
                textEntryView.findViewById<View>(R.id.pop_item_hr).visibility = View.GONE
            }
            mLayout.addView(textEntryView)
        }

        popupWindow = PopupWindow(
            mLayout, LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )

        // A focusable popup takes key focus, so the back key dismisses it instead of reaching the
        // activity.
        popupWindow!!.setFocusable(true)
        val dw = ColorDrawable(-0x11000001)
        popupWindow!!.setBackgroundDrawable(dw)
        mLayout.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)

        popupWindow!!.setOnDismissListener { }
    }

    private fun showPopup() {
        // The list menu opens directly below the switch control.
        popupWindow!!.showAsDropDown(switchListView)
    }

    /**
     * A listMode other than 0 or 1 leaves the label unchanged but still reloads the songs.
     */
    override fun refreshList() {
        // list mode 0 is the favorites list, 1 the default list
        when (MusicAppState.FeatureFlags.listMode) {
            0 -> switchText!!.setText(R.string.musiclist_myfavorite)
            1 -> switchText!!.setText(R.string.musiclist_default)
        }
        adapter!!.setSongs(playerState.getCurrentSongs())
        adapter!!.notifyDataSetChanged()
    }

    override fun onShow() {
        // The shared refresher is optional, so the refresh is skipped when none is set.
        REListView.refresher?.refresh()

        // The adapter is non-null once init has run. The scroll to the selected song happens only
        // when the list on screen is the one being played.
        if (adapter != null) {
            when (MusicAppState.FeatureFlags.listMode) {
                0 -> switchText!!.setText(R.string.musiclist_myfavorite)
                1 -> switchText!!.setText(R.string.musiclist_default)
            }
            adapter!!.setSongs(playerState.getCurrentSongs())
            adapter!!.notifyDataSetChanged()
            if (MusicAppState.FeatureFlags.listMode == MusicAppState.FeatureFlags.viewMode) {
                listView!!.setSelection(playerState.selectedIndex)
            }
        }
        super.onShow()
    }

    /**
     * Returns null while favoriteService has not yet been created, which happens only once
     * initAdapter runs.
     */
    fun getSongByFileName(fileName: String?): Song? {
        var song: Song? = null
        if (favoriteService != null) {
            song = favoriteService!!.findByFileName(fileName)
        }
        return song
    }

    protected fun initAdapter() {
        // The adapter is built only once and attached to listView. Later calls just notify it of
        // changes.
        if (adapter == null) {
            adapter = MusicListAdapter(
                playerState.getCurrentSongs(),
                getContext(),
                this,
                false,
                deleteListener
            )
            adapter!!.setFavoriteListener(favoriteToggleListener)


            listView!!.setAdapter(adapter)
        } else {
            adapter!!.notifyDataSetChanged()
        }
        listView!!.setSelection(playerState.selectedIndex)


        // The service is created lazily on the first call and reused afterwards.
        if (favoriteService == null) {
            favoriteService = FavoriteService(playerActivity)
        }
    }

    fun setListIndex(index: Int) {
        // Picking the list that is already active returns at once, with no save, relabel or toast.
        if (index == MusicAppState.FeatureFlags.listMode) return
        // For example, going from mode 1 to mode 0 stores 0 both in the flags and in the
        // preferences under musiclist_index. The label then switches to the favorites text, and
        // the toast shows musiclist_select_to followed by that label.
        MusicAppState.FeatureFlags.listMode = index
        PreferencesUtil.putInt(
            playerActivity,
            "com.example.player.music_preferences",
            "musiclist_index",
            index
        )
        when (MusicAppState.FeatureFlags.listMode) {
            0 -> switchText!!.setText(R.string.musiclist_myfavorite)
            1 -> switchText!!.setText(R.string.musiclist_default)
        }
        adapter!!.setSongs(playerState.getCurrentSongs())
        Toast.makeText(context, playerActivity.getString(R.string.musiclist_select_to) + switchText!!.getText(), Toast.LENGTH_SHORT).show()
        adapter!!.notifyDataSetChanged()
    }

}
