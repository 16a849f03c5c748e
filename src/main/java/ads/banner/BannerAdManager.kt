/*
 * Loads an adaptive anchored banner into the given LinearLayout. If that request fails, it hands
 * the same container to MaxBannerAd to load a banner from the other provider. createAdSize works
 * out the banner width from the container, and loadBanner builds the AdView, sets its unit ID and
 * size, swaps it into the container and requests the ad. Nothing is loaded when the activity is
 * null, MusicConfig.isLoaded is true or MusicAppState reports ads disabled.
 */
package ads.banner

import android.app.Activity
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.dalberel.molin.core.AppUtils
import com.dalberel.molin.core.MusicAppState
import com.dalberel.molin.entity.MusicConfig

internal class BannerAdManager(activity: Activity, llAds: LinearLayout) {
    val activity: Activity? = activity
    val container: LinearLayout? = llAds
    private var tag = "SearchFrag"
    var bannerView: AdView? = null

    /**
     * The width is in dp: container pixels divided by screen density, truncated by toInt. For
     * example, 1080 px at density 2.75 gives 392 dp.
     */
    private fun createAdSize(): AdSize {
        val display = activity!!.windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        var adWidthPixels = container!!.width.toFloat()
        // A width of 0 means the container has not been laid out yet, so the full screen width is
        // used instead.
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth)

    }

    fun loadBanner() {
        if (activity != null) {
            if (!MusicConfig.isLoaded && !MusicAppState.instance.isAdsDisabled) {
                AppUtils(null, activity)
                container!!.visibility = View.VISIBLE
                bannerView = AdView(activity)
                val adRequest = AdRequest.Builder()
                    .build()
                Log.i(tag, "Banner ID:" + "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
                bannerView?.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
                // The unit ID and size are set before loadAd, because the AdView needs both when
                // the request starts.
                bannerView?.adSize = createAdSize()

                // Clearing the container first means repeated calls leave only one banner in it.
                container.removeAllViews()
                container.addView(bannerView)
                bannerView?.loadAd(adRequest)
                bannerView?.adListener = object : AdListener() {
                    override fun onAdFailedToLoad(errorCode: Int) {
                        // The fallback reuses the same container, and its removeAllViews call
                        // drops this failed AdView.
                        bannerView = null
                        Log.e(
                            "list banner load error",
                            errorCode.toString()
                        )
                        // Fall back to the other banner provider
                        MaxBannerAd(activity, container).loadBanner()
                    }

                    override fun onAdLoaded() {
                        Log.i(tag, "banner loaded")
                    }
                }
            }
        }
    }
}
