/*
 * Shows the song list with a search box that filters rows as the user types. A chosen song either
 * goes back to the caller as an index with result code 100 or opens the purchase screen. bindViews
 * must run before refreshAdapter, because refreshAdapter needs listView to be set. All song data
 * comes from the shared MusicAppState.
 */
package com.dalberel.molin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.ListView
import android.widget.SearchView
import com.nicesongs.fanchangyueyu.R
import com.dalberel.molin.core.MusicAppState
import com.dalberel.molin.purchase.MakePurchaseFragment
import com.dalberel.molin.ui.adapter.MusicListAdapter

/**
 * Rows from primarySongs are shown with a text filter and are playable below appState.songLimit; later
 * rows open the purchase screen unless ads are disabled.
 */
class MusicListActivity : Activity() {

    private var searchView: SearchView? = null
    private var backButton: ImageButton? = null
    private var listView: ListView? = null
    private var adapter: MusicListAdapter? = null

    private val appState: MusicAppState = MusicAppState.getInstance()

    /**
     * Both callbacks return false so the SearchView keeps its default handling. Filtering itself
     * goes through the ListView's text filter, which bindViews turns on.
     */
    private val queryListener = object : SearchView.OnQueryTextListener {

        override fun onQueryTextChange(newText: String): Boolean {
            if (newText.isNotEmpty()) {
                listView!!.setFilterText(newText)
            } else {
                listView!!.clearTextFilter()
            }
            return false
        }

        override fun onQueryTextSubmit(query: String): Boolean = false
    }

    private val backClickListener = View.OnClickListener { view ->
        if (view.id == R.id.btn_playlist_back) {
            finish()
        }
    }

    private val itemClickListener = AdapterView.OnItemClickListener { _, _, row, _ ->
        // The row may be filtered: the song's place in primarySongs is what counts.
        val position = appState.primarySongs.indexOf(adapter!!.getItem(row))
        // Example: with songLimit 10, the song at primarySongs index 12 opens the purchase screen
        // unless ads are disabled, while the song at index 3 is sent back to the caller.
        if (appState.isAdsDisabled || position < appState.songLimit) {
            val intent = Intent(this@MusicListActivity, PlayerActivity::class.java)
            intent.putExtra("songIndex", position)
            // The caller reads songIndex from this result intent, which finish then delivers.
            setResult(100, intent)
            finish()
        } else {
            startPurchase()
        }
    }

    private fun startPurchase() {
        val intent = Intent()
        intent.setClass(this@MusicListActivity, MakePurchaseFragment::class.java)
        startActivity(intent)
    }

    /**
     * The first call creates the adapter and later calls only notify it, so the ListView keeps a
     * single adapter over primarySongs.
     */
    private fun refreshAdapter() {
        val current = adapter
        if (current == null) {
            adapter = MusicListAdapter(appState.primarySongs, this, null, false, null)
            listView!!.adapter = adapter
        } else {
            current.notifyDataSetChanged()
        }
        // Scrolls to the selected song whether the adapter was just created or only
        // refreshed.
        listView!!.setSelection(appState.selectedIndex)
    }

    private fun bindViews() {
        searchView = findViewById<SearchView>(R.id.search_palyer_list)
        searchView!!.setOnQueryTextListener(queryListener)
        backButton = findViewById<ImageButton>(R.id.btn_playlist_back)
        backButton!!.setOnClickListener(backClickListener)
        listView = findViewById<ListView>(R.id.listview_musiclist)
        listView!!.setTextFilterEnabled(true)
        listView!!.onItemClickListener = itemClickListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_musiclist)
        bindViews()
        refreshAdapter()
    }
}
