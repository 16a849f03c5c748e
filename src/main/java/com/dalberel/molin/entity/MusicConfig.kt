package com.dalberel.molin.entity

import com.dalberel.molin.core.AppExtend
import com.dalberel.molin.core.AppUtils

/** The app's build settings. */
object MusicConfig {
    /** The app's folder on the server. */
    @JvmField
    var appKey = "fanchangyueyu"

    /** Set for a build that shows no ads and opens the purchase screen at start. */
    var isLoaded = false

    /** The MAX banner's ad unit. */
    var secondaryKey = "XXXXXXXXXXXXXXXX"

    var interstitialPlacementId = "XXXXXXXXXXXXXXX_XXXXXXXXXXXXXXX"

    /** The playlist bundled with the app, src/main/assets/playlist.json. */
    val localPlaylistJson: String
        get() = AppUtils.readAsset(AppExtend.appContext, "playlist.json")
}
