/*
 * Manages one Facebook Audience Network interstitial through a process-wide singleton. init stores
 * the context and starts a load. loadAd destroys any earlier ad and requests a new one unless ads
 * are off. showAd displays the ad if it is ready; otherwise it reloads and calls the close
 * listener at once. The isShowing and busy flags are shared between showAd and the SDK callbacks.
 * No request is made until init has been given a non-null context.
 */
package ads.interstitial

import android.content.Context
import android.util.Log
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.dalberel.molin.core.MusicAppState
import com.dalberel.molin.entity.MusicConfig

class InterstitialAdManager {
    private var context: Context? = null
    private var interstitialAd:  InterstitialAd? = null
    private var isShowing  = false
    private var busy = false
    private var closeListener: AdCloseListener? = null
    /**
     * MusicAppState.instance is read once, when the singleton is built.
     */
    private var appState = MusicAppState.instance
    private var tag = "InterstitialUtils"
    private var logTag = "InterstitialUtils"

    companion object {
        /**
         * The single instance is created eagerly when the companion object is initialised.
         */
        private val instance = InterstitialAdManager()

        fun getInstance() : InterstitialAdManager {
            return instance
        }
    }


    fun init(context:  Context?) {
        this.context = context
        this.loadAd()
    }

    fun loadAd() {
        if (context == null) {
            return
        }

        // This uses the same gate as the banners: no request when MusicConfig.isLoaded is true or
        // ads are disabled.
        if (MusicConfig.isLoaded || appState.isAdsDisabled) {
            return
        }
        // The ad it replaces is destroyed with its listener.
        interstitialAd?.destroy()
        interstitialAd = InterstitialAd(
            context,
            MusicConfig.interstitialPlacementId
        )

        // Set listeners for the Interstitial Ad
        val interstitialAdListener: InterstitialAdListener = object : InterstitialAdListener {
                override fun onInterstitialDisplayed(ad: Ad) {
                    // Interstitial ad displayed callback
                    Log.e(logTag, "Interstitial ad displayed.")
                }

                override fun onInterstitialDismissed(ad: Ad) {
                    // Interstitial dismissed callback
                    Log.e(logTag, "Interstitial ad dismissed.")
                    // closeListener keeps the listener from the last successful showAd. If
                    // setBusy(true) was called, this dismissal skips the listener, and busy is
                    // then cleared, so the next dismissal calls it again.
                    isShowing = false
                    if (closeListener != null) {
                        if (!isBusy()) {
                            closeListener!!.onAdClosed()
                        }
                        Log.d(logTag, "on Inter Ad closed")
                    }
                    busy = false
                }

                // A failed load leaves isAdLoaded false, so isAdReady stays false and the next
                // showAd triggers a reload.
                override fun onError(ad: Ad, adError: AdError) {
                    busy = false
                    // Ad error callback

                    Log.e(logTag, "Interstitial ad failed to load: " + adError.errorMessage)
                }

                override fun onAdLoaded(ad: Ad) {
                    busy = false
                    // Interstitial ad is loaded and ready to be displayed
                    Log.d(logTag, "Interstitial ad is loaded and ready to be displayed!")

                }

                override fun onAdClicked(ad: Ad) {
                    busy = false
                    // Ad clicked callback
                    Log.d(logTag, "Interstitial ad clicked!")

                }

                override fun onLoggingImpression(ad: Ad) {
                    // Ad impression logged callback
                    Log.d(logTag, "Interstitial ad impression logged!")
                }
            }

        val loadAdConfig = interstitialAd!!.buildLoadAdConfig()
            .withAdListener(interstitialAdListener)
            .build()
        interstitialAd!!.loadAd(loadAdConfig)
    }

    public fun isAdReady(): Boolean {
        // The ad counts as ready only when it exists, has loaded and has not been invalidated.
        // Before init, or while ads are off, interstitialAd is null, so this returns false.
        return interstitialAd != null && interstitialAd!!.isAdLoaded && !interstitialAd!!.isAdInvalidated
    }

    fun setBusy(busy: Boolean) {
        this.busy = busy
    }

    fun isBusy(): Boolean {
        return busy
    }

    fun getLogTag(): String {
        return logTag
    }

    /**
     * This replaces the ad without calling destroy on the previous one, unlike loadAd.
     */
    fun setInterstitialAd(interstitialAd:  InterstitialAd?) {
        this.interstitialAd = interstitialAd
    }

    fun showAd(adCloseListener: AdCloseListener) {
        Log.d(tag, "Inter Ads going to show")
        // A call made while an ad is showing resets isShowing and returns without calling the
        // listener, so the call after it goes on to check readiness again.
        if (isShowing) {
            Log.d(tag, "Inter Ads already showed")
            isShowing = false
            return
        }
        if (isAdReady()) {
            closeListener = adCloseListener

            isShowing = true
            Log.d(tag, "Show Inter Ads")
            interstitialAd!!.show()
        } else {
            // When no ad is ready, a new request starts and the listener runs at once, so the
            // caller continues without an ad being shown.
            loadAd()

            Log.d(tag, "Reload Inter Ads")
            adCloseListener.onAdClosed()
        }
    }

    /**
     * Callers pass this to showAd to be told when the ad is closed, or straight away when no ad
     * could be shown.
     */
    interface AdCloseListener {
        fun onAdClosed()
    }

}
