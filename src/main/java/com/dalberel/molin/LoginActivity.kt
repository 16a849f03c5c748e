package com.dalberel.molin

import ads.interstitial.InterstitialAdManager
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.dalberel.molin.c.a.Callback
import com.dalberel.molin.core.AppHelper
import com.dalberel.molin.core.LanguageConfig
import com.dalberel.molin.core.MusicAppState
import com.dalberel.molin.entity.ServerEntity
import com.dalberel.molin.service.FavoriteService
import com.dalberel.molin.webservice.PlaylistLoader

/**
 * The launcher: sets the locale, the servers, the notifications and the ads going, fetches the
 * online playlist, then opens the player with the launching intent's extras.
 */
class LoginActivity : Activity(), Callback {

    private val appState = MusicAppState.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LanguageConfig(this).applyLocale(packageName)
        ServerEntity.loadServerList(this)
        AppHelper.scheduleNotification(this)
        AppHelper.scheduleWeeklyNotification(this)
        InterstitialAdManager.getInstance().init(applicationContext)
        appState.secondarySongs = FavoriteService(this).findList()
        PlaylistLoader(this, this).fetchPlaylist()
    }

    override fun onSuccess(o: Any) {
        openPlayer()
    }

    override fun onFailure(o: Any) {
        openPlayer()
    }

    private fun openPlayer() {
        // Nothing came from the server: play the bundled playlist.
        if (appState.playlist.isEmpty()) {
            PlaylistLoader(this).loadLocalPlaylist(this)?.let { appState.playlist = it }
        }
        appState.songListReady = true
        startActivity(AppHelper.copyNotificationExtras(Intent(this, PlayerActivity::class.java), this))
        finish()
    }
}
