/*
 * Loads an AppLovin MAX banner into a LinearLayout, and BannerAdManager uses it as the fallback
 * when its own banner fails. loadBanner makes the view full width and 90 dp tall on tablets or 50
 * dp on phones, replaces the container's children, and starts the load with this object as its
 * listener. Only the load success and load failure callbacks do anything, and both only print a
 * message.
 */
package ads.banner

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.dalberel.molin.core.AppUtils
import com.dalberel.molin.entity.MusicConfig

class MaxBannerAd (activity: Activity, llAds: LinearLayout) :
    MaxAdViewAdListener {
    private val activity: Activity = activity
    private val container: LinearLayout? = llAds
    private var adView: MaxAdView? = null

    fun loadBanner(){
        AppUtils(activity)
        container!!.visibility = View.VISIBLE
        val isTablet = AppLovinSdkUtils.isTablet(activity)
        // dpToPx turns the dp height into pixels for the layout params below.
        val heightPx = AppLovinSdkUtils.dpToPx(activity, if (isTablet) 90 else 50)

        adView = MaxAdView(MusicConfig.secondaryKey, activity)
        // The listener is registered before loadAd so that the load callbacks reach this object.
        adView!!.setListener(this)


        adView!!.layoutParams =  FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            heightPx)


        // Any earlier banner, such as the failed AdView from BannerAdManager, is removed before
        // this one is added.
        container.removeAllViews()
        container.addView(adView)

        adView!!.loadAd()
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
    }

    override fun onAdClicked(ad: MaxAd) {
    }

    override fun onAdCollapsed(ad: MaxAd) {

    }

    override fun onAdDisplayed(ad: MaxAd) {

    }

    override fun onAdExpanded(ad: MaxAd) {

    }

    override fun onAdHidden(ad: MaxAd) {

    }

    override fun onAdLoaded(ad: MaxAd) {
        print("Max banner loaded")
    }

    /**
     * print writes to standard output rather than through Log, so this message carries no log tag.
     */
    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        print("Max banner load failed:" + error.message)
    }
}
