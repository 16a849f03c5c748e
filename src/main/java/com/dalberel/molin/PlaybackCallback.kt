/*
 * Ad-close listener whose callback does nothing when an interstitial closes.
 */
package com.dalberel.molin

import ads.interstitial.InterstitialAdManager

internal class PlaybackCallback : InterstitialAdManager.AdCloseListener {

    override fun onAdClosed() {
    }
}
