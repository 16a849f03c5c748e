package com.dalberel.molin.core

import com.dalberel.molin.entity.ServerEntity
import com.dalberel.molin.entity.Song
import com.dalberel.molin.entity.Version
import java.net.URLEncoder
import java.util.Random

/**
 * The state the whole app shares: songs, the song limit, servers and version. One instance per
 * process.
 */
class MusicAppState private constructor() {

    /** The default list: the bundled playlist, replaced by the online one once it is fetched. */
    var primarySongs: ArrayList<Song> = ArrayList()
    var playlist: ArrayList<Song>
        get() = primarySongs
        set(value) {
            primarySongs = value
        }

    /** The favourites. */
    var secondarySongs: ArrayList<Song> = ArrayList()

    /** List mode 0 plays the favourites, 1 the default list. */
    fun getCurrentSongs(): ArrayList<Song> =
        if (FeatureFlags.listMode == 0) secondarySongs else primarySongs

    val currentSongList: ArrayList<Song>
        get() = getCurrentSongs()

    var selectedIndex = 0

    /** While ads are on, only the first songLimit songs play. */
    var songLimit = 20

    /** Nothing but a purchase may turn the ads off. */
    var adsDisabled = false
        private set
    val isAdsDisabled: Boolean
        get() = adsDisabled

    /** Loading the server list points the song URLs at its first server. */
    var serverEntities: List<ServerEntity>? = null
        set(value) {
            field = value
            productBaseUrl = primaryServer()
        }
    var productBaseUrl: String = ServerEntity().ServerURL!!

    var appVerson = Version()
    @JvmField
    var appName = "fanchangyueyu"
    var channel = "googleplay"

    var appFolder = ""
    var locale = "en"
    var elapsedSeconds = 0
    var releaseDate = "01-06-2021"
    var launchCount = 0
    var backgroundCount = 0
    var backgroundIndex = 0
    var adSource = "fb"
    var songListReady = false

    /** Local mode plays each song's file name as a path on the device. */
    var isLoaded = false
    private var active = false
    private var showRate = true

    val privacyPolicyUrl: String
        get() = ServerEntity.getFirstServer().getDisplayURL() + "privacy.html"

    fun getLyricChannel(): String = ServerEntity.getFirstServer().ServiceURL + "lyrics/"

    /** Each server getter hands back the list's own String, so switchServer can compare by identity. */
    fun primaryServer(): String = serverAt(0)

    fun secondaryServer(): String = serverAt(1)

    fun tertiaryServer(): String = serverAt(2)

    private fun serverAt(index: Int): String {
        val servers = serverEntities
        if (servers.isNullOrEmpty()) return ServerEntity.getFirstServer().ServerURL!!
        return servers[index % servers.size].ServerURL!!
    }

    fun setCurrentVersion(version: Version) {
        appVerson = version
    }

    fun isLocalMode(): Boolean = isLoaded

    fun setActive(active: Boolean) {
        this.active = active
    }

    fun setShowRate(showRate: Boolean) {
        this.showRate = showRate
    }

    fun findSongByTitle(title: String?): Song? = getCurrentSongs().firstOrNull { it.title == title }

    fun removeSongByTitle(title: String?) {
        val song = findSongByTitle(title) ?: return
        getCurrentSongs().remove(song)
    }

    /** A random index among the songs that may play now; 0 for an empty list. */
    fun pickRandomIndex(): Int {
        var count = getCurrentSongs().size
        if (!adsDisabled && count > songLimit) count = songLimit
        return if (count <= 0) 0 else Random().nextInt(count)
    }

    object FeatureFlags {
        var listMode = 1
        var viewMode = 1
        /** Seconds between two background images while playing. */
        var backgroundSeconds = 30
        var showBanner = true
        /** Seconds until the app exits by itself; 0 is off. */
        var autoExitSeconds = 0
    }

    enum class PlayerState {
        PREPARING, PLAYING, PAUSED
    }

    companion object {
        @JvmField
        val instance = MusicAppState()

        fun getInstance(): MusicAppState = instance

        /** A link that names one song, its parts URL-encoded. */
        fun buildShareUrl(app: String, fileName: String?, title: String?): String {
            val base = ServerEntity.getFirstServer().getDisplayURL()
            return base + "share?app=" + URLEncoder.encode(app, "UTF-8") +
                "&file=" + URLEncoder.encode(fileName ?: "", "UTF-8") +
                "&title=" + URLEncoder.encode(title ?: "", "UTF-8")
        }
    }
}
