/*
 * Feeds a ListView of songs in which each row is wrapped in a swipeable ListRefresher that reveals
 * delete and favorite buttons. getView inflates or reuses a row, keeps its child views in a
 * ViewHolder stored as the row's tag, then styles it from MusicAppState and marks the favorite
 * state by asking the PagePlayerListView. songList holds the rows shown, while displaySongs is the
 * source that SongFilter searches, so filtering replaces only songList and setSongs resets both.
 * Click handlers read the row position back from view tags, call the delete or favorite listener,
 * then refresh the list.
 */
package com.dalberel.molin.ui.adapter

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import com.nicesongs.fanchangyueyu.R
import com.dalberel.molin.core.MusicAppState
import com.dalberel.molin.entity.Song
import com.dalberel.molin.ui.ListRefresher
import com.dalberel.molin.ui.REListView
import com.dalberel.molin.ui.view.PagePlayerListView

/**
 * When playerListView is null, every row shows the not-favorite icon.
 */
class MusicListAdapter(
    songList: ArrayList<Song>,
    private val context: Context,
    private var playerListView: PagePlayerListView?,
    private val isEditable: Boolean,
    private val deleteListener: OnDeleteListener?
) : BaseAdapter(), Filterable {
    private var filter: SongFilter? = null
    /**
     * The row last swiped fully open (status 2); a slide on any other row closes it first, so this
     * listener keeps at most one row open.
     */
    private var swipedItem: ListRefresher? = null

    /**
     * getCount returns 0 while this is null; filtering and deletion change this list, never
     * displaySongs directly.
     */
    var songList: ArrayList<Song>?
        private set
    /**
     * The constructor and setSongs assign this and songList the same instance, so until a filter
     * runs, a deletion through songList also removes the song from here.
     */
    private var displaySongs: List<Song>
    private val appState: MusicAppState = MusicAppState.getInstance()
    private var favoriteListener: OnFavoriteListener? = null

    init {
        this.songList = songList
        this.displaySongs = songList
    }

    /**
     * Created once per inflated row and reused on every rebind of that row.
     */
    class ViewHolder {
        var numberText: TextView? = null
        var titleText: TextView? = null
        var playlistLayout: View? = null
        var currentIndicator: ImageView? = null
        var currentImage: ImageView? = null
        var deleteButton: View? = null
        var favoriteButton: ImageView? = null
        var songId: Int = 0
    }

    override fun getItem(position: Int): Song = songList!![position]
    override fun getCount(): Int = if (songList == null) 0 else songList!!.size
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getItemViewType(position: Int): Int {
        // Positions 78 and 156 report type 1 and all others type 0, which agrees with
        // getViewTypeCount returning 2; the ListView only recycles a row into a position of the
        // same type.
        return if (position == 78 || position == 156) 1 else 0
    }

    override fun getViewTypeCount(): Int = 2

    override fun getFilter(): Filter {
        // Created lazily, then the same filter instance is returned on every later call.
        if (filter == null) {
            filter = SongFilter()
        }
        return filter!!
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val song = songList!![position]
        val viewType = getItemViewType(position)
        var itemView: View
        val holder: ViewHolder

        if (convertView == null) {
            val listItemLayout = LayoutInflater.from(context).inflate(R.layout.musiclist_item, null)
            val listRefresher = ListRefresher(context)
            listRefresher.setContentView(listItemLayout)
            listRefresher.setOnSlideListener(object : ListRefresher.OnSlideListener {
                // The view passed in is cast to ListRefresher when status is 2, so this listener
                // only works on rows built here.
                override fun onSlide(view: View?, status: Int) {
                    if (swipedItem != null && swipedItem !== view) {
                        swipedItem!!.close()
                    }
                    if (status == 2) {
                        swipedItem = view as ListRefresher
                    }
                }
            })

            holder = ViewHolder().apply {
                numberText = listRefresher.findViewById<TextView>(R.id.songNumTextView)
                titleText = listRefresher.findViewById<TextView>(R.id.songTitle)
                currentIndicator = listRefresher.findViewById<ImageView>(R.id.songItemCurTmp)
                currentImage = listRefresher.findViewById<ImageView>(R.id.songItemCurImg)
                deleteButton = listRefresher.findViewById(R.id.slide_delete)
                favoriteButton = listRefresher.findViewById<ImageView>(R.id.slide_favorite)
                playlistLayout = listRefresher.findViewById(R.id.item_playlist_layout)
            }

            listRefresher.tag = holder
            itemView = listRefresher
        } else {
            itemView = convertView
            // A recycled view is assumed to be a ListRefresher built by the branch above, with a
            // ViewHolder as its tag.
            holder = (convertView as ListRefresher).tag as ViewHolder
        }

        holder.songId = song.id
        holder.numberText!!.text = (position + 1).toString()
        holder.titleText!!.text = song.title

        // Runs on every bind, closing whatever row REListView currently records as open.
        REListView.openItem?.close()

        // Full styling applies only when ads are disabled or the row lies below appState.songLimit.
        // Other rows get a gray title and the plain look of an unselected row.
        if (appState.isAdsDisabled || position < appState.songLimit) {
            // The selected row is highlighted only while listMode equals viewMode. For example,
            // with selectedIndex 3, row 3 gets black text on a white background at alpha 0x66, and
            // every other row gets white text.
            if (position == appState.selectedIndex && MusicAppState.FeatureFlags.listMode == MusicAppState.FeatureFlags.viewMode) {
                holder.titleText!!.setTextColor(Color.BLACK)
                holder.numberText!!.setTextColor(Color.BLACK)
                holder.playlistLayout!!.setBackgroundColor(0x66FFFFFF)
                holder.currentIndicator!!.visibility = View.VISIBLE
                holder.currentImage!!.visibility = View.VISIBLE
            } else {
                holder.playlistLayout!!.background = null
                holder.titleText!!.setTextColor(Color.WHITE)
                holder.numberText!!.setTextColor(Color.WHITE)
                holder.currentIndicator!!.visibility = View.INVISIBLE
                holder.currentImage!!.visibility = View.INVISIBLE
            }
        } else {
            holder.playlistLayout!!.background = null
            holder.numberText!!.setTextColor(Color.WHITE)
            holder.currentIndicator!!.visibility = View.INVISIBLE
            holder.currentImage!!.visibility = View.INVISIBLE
            holder.titleText!!.setTextColor(Color.GRAY)
        }

        // The tag under key app_name records the current state, 1 for favorite and 0 otherwise,
        // and the favorite click passes it unchanged as the status.
        val favoriteSong = playerListView?.getSongByFileName(song.fileName)
        if (favoriteSong != null) {
            holder.favoriteButton!!.setImageResource(R.drawable.btn_player_favorite)
            holder.favoriteButton!!.setTag(R.string.app_name, 1)
        } else {
            holder.favoriteButton!!.setImageResource(R.drawable.btn_player_no_favorite)
            holder.favoriteButton!!.setTag(R.string.app_name, 0)
        }

        // 添加删除数据的功能
        if (deleteListener != null) {
            holder.deleteButton!!.apply {
                // The position is stored on the button because the click lambda reads it at click
                // time. Clicking row 4 removes index 4 from songList, and the refresh renumbers
                // the rows after it.
                tag = position
                setOnClickListener { v ->
                    val pos = v.tag as Int
                    val song = songList!!.removeAt(pos)

                    deleteListener?.onDelete(song.title)
                    notifyDataSetChanged()
                }
            }
        }

        if (favoriteListener != null) {
            holder.favoriteButton!!.apply {
                // A different tag key from the status tag, so the position and the favorite state
                // can both be stored on the same button.
                setTag(R.string.action_settings, position)
                setOnClickListener { view ->
                    val pos = view.getTag(R.string.action_settings) as Int
                    val songItem = songList!![pos]
                    favoriteListener?.onFavoriteChanged(view.getTag(R.string.app_name) as Int, songItem.title)
                    notifyDataSetChanged()
                }
            }
        }

        // Position 99 and beyond shows numbers of three or more digits, such as 100, so the number
        // text is made smaller; other rows keep the layout's 18 sp.
        if (position >= 99) {
            holder.numberText!!.textSize = 15f
        } else {
            holder.numberText!!.textSize = 18f
        }

        return itemView
    }

    interface OnDeleteListener {
        fun onDelete(item: String?)
    }

    interface OnFavoriteListener {
        fun onFavoriteChanged(status: Int, item: String?)
    }

    inner class SongFilter : Filter() {
        /**
         * Matching is a case-sensitive substring test on title or titleCN, so the prefix Lo
         * matches Love but not love. An empty prefix returns displaySongs itself, which restores
         * the full list.
         */
        override fun performFiltering(prefix: CharSequence): FilterResults {
            val results = FilterResults()
            val filterList: List<Song>

            if (TextUtils.isEmpty(prefix)) {
                filterList = displaySongs
            } else {
                val matches = ArrayList<Song>()
                for (song in displaySongs) {
                    if (song.title!!.contains(prefix) || song.titleCN!!.contains(prefix)) {
                        matches.add(song)
                    }
                }
                filterList = matches
            }

            results.values = filterList
            results.count = filterList.size
            return results
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // With zero matches, the list is invalidated instead of merely refreshed.
            songList = results.values as ArrayList<Song>
            if (results.count > 0) {
                notifyDataSetChanged()
            } else
                notifyDataSetInvalidated()
        }
    }

    /**
     * Favorite clicks are only wired on rows bound after this is set, so it has to be called
     * before the list is shown.
     */
    fun setFavoriteListener(listener: OnFavoriteListener?) {
        favoriteListener = listener
    }

    /**
     * Replaces both lists, which also drops any active filter.
     */
    fun setSongs(songs: ArrayList<Song>) {
        songList = songs
        displaySongs = songs
        notifyDataSetChanged()
    }
}
