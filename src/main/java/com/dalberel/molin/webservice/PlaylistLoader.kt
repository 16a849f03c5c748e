/*
 * Downloads the playlist through RemoteFetcher and decrypts each song's title and app fields. It
 * saves the result as playlist.json and publishes it as MusicAppState.primarySongs. Success or
 * failure goes to the callback tagged UpdateEvent.Playlist. loadLocalPlaylist instead parses the
 * bundled MusicConfig.localPlaylistJson through AppHelper.parseSongs.
 */
package com.dalberel.molin.webservice

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalberel.molin.core.AppHelper
import com.dalberel.molin.core.AppUtils
import com.dalberel.molin.core.MusicAppState
import com.dalberel.molin.entity.AppFieldDecryptor
import com.dalberel.molin.entity.MusicConfig
import com.dalberel.molin.entity.Song
import com.dalberel.molin.entity.UpdateEvent
import com.dalberel.molin.c.a.Callback
import com.android.volley.VolleyError
import com.google.gson.JsonSyntaxException
import util.security.aes.AESEncodeAndDecode
import java.util.ArrayList

/** Fetches and caches the online playlist JSON (Gson deserialization). */
class PlaylistLoader : RemoteFetcher {

    private var playlistStore: MusicAppState? = null
    private var analytics: FirebaseAnalytics? = null

    /**
     * This constructor leaves the store, URL and analytics unset, yet onSuccess and its
     * parse-error path rely on them. The two-argument constructor sets all three.
     */
    constructor(context: Context) : super() {
        this.context = context
    }

    constructor(context: Context, callback: Callback) : super() {
        this.context = context
        this.callback = callback
        playlistStore = MusicAppState.getInstance()
        url = AppUtils.getPlaylistUrl()
        analytics = FirebaseAnalytics.getInstance(context)
    }

    override fun onError(volleyError: VolleyError) {
        callback?.onFailure(UpdateEvent.Playlist)
    }

    override fun onSuccess(response: Any) {
        super.onSuccess(response)

        val type = object : TypeToken<ArrayList<Song>>() {}.type
        val gson = Gson()
        val newSongs: List<Song> = try {
            // Trimming removes leading and trailing characters up to and including space before
            // parsing.
            gson.fromJson(response.toString().trim { it <= ' ' }, type)
        } catch (e: JsonSyntaxException) {
            val params = Bundle().apply { putString("JsonUrl", url) }
            analytics!!.logEvent("JsonParseException", params)
            callback?.onFailure(UpdateEvent.Playlist)
            return
        }

        for (song in newSongs) {
            val decryptedTitle: String = AESEncodeAndDecode.decrypt(song.title)
            // Only the part before the first | is kept. Unlike AppHelper.parseSongs, there is no
            // hyphen split and no underscore-to-slash replacement.
            song.title = decryptedTitle.split("\\|".toRegex()).toTypedArray()[0]
            song.app = AppFieldDecryptor.decrypt(song.app)
        }

        val jsonPlaylist = gson.toJson(newSongs)
        // An empty list is not written to playlist.json, but it still replaces primarySongs below.
        if (newSongs.isNotEmpty()) {
            AppUtils.saveToFile(jsonPlaylist, "playlist.json")
        }

        playlistStore!!.primarySongs = newSongs as ArrayList<Song>
        callback?.onSuccess(UpdateEvent.Playlist)
    }

    fun loadLocalPlaylist(context: Context?): ArrayList<Song>? {
        val songJson = MusicConfig.localPlaylistJson
        return AppHelper.parseSongs(songJson)
    }

    fun fetchPlaylist() {
        // The URL is read again on every fetch.
        url = AppUtils.getPlaylistUrl()
        Log.d("Playlist URL:", url)
        fetch()
    }
}
