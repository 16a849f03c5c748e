/*
 * Covers the scheduled notification and the player launch it opens, the login screen's store link,
 * the weekly alarm and the copying of extras, the purchase screen, and the banner ads. Each test
 * starts from TestApp.reset and the default server. Activities other than the player are built
 * directly with Robolectric.
 */
package com.dalberel.molin

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.billing.ui.viewmodels.BillingViewModel
import com.applovin.mediation.ads.MaxAdView
import com.dalberel.molin.core.AppHelper
import com.dalberel.molin.core.AppUtils
import com.dalberel.molin.core.MusicAppState
import com.dalberel.molin.entity.MusicConfig
import com.dalberel.molin.purchase.MakePurchaseFragment
import com.nicesongs.fanchangyueyu.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The notification, the purchase screen and the ads. */
@RunWith(RobolectricTestRunner::class)
class NotificationPurchaseAdsTest {
    @Before
    fun setUp() {
        TestApp.reset()
        TestApp.startServer()
    }

    @Test
    fun alarmPostsASongWhoseTapOpensThePlayerOnIt() {
        val first = TestApp.launch()
        val alarms = shadowOf(first.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // Launch schedules two alarms: one with interval 0 and one repeating every 3 × 24 × 3600 ×
        // 1000 = 259200000 ms, three days.
        assertEquals(listOf(0L, 3 * 24 * 3600 * 1000L), alarms.map { it.interval }.sorted())

        // Fires whichever alarm the shadow lists first. Idling then lets it run, and exactly one
        // notification naming a playlist song must be posted.
        alarms[0].operation!!.send()
        TestApp.idle()
        val posted = shadowOf(first.getSystemService(NotificationManager::class.java)).allNotifications
        val song = posted.single().extras.getString(Notification.EXTRA_TEXT)
        assertTrue(MusicAppState.getInstance().playlist.any { it.title == song })

        // Launching with the intent saved in the notification's content PendingIntent must open
        // that song and record one NotifyOpened.
        val player = TestApp.launch(shadowOf(posted.single().contentIntent).savedIntent)
        assertEquals(song, player.findViewById<TextView>(R.id.songTitle).text.toString())
        assertEquals(1, AppUtils(player).getInt("NotifyOpened"))
    }

    @Test
    fun newMarketUrlOpensTheStore() {
        val url = "https://store.example/app"
        // Given NewMarketUrl, the login screen must start the player with that extra kept, and
        // then start a second activity that shows the URL. The asserts take the two started
        // intents in that order.
        val login = Robolectric.buildActivity(LoginActivity::class.java,
            Intent().putExtra("NewMarketUrl", url)).setup().get()
        // peek leaves the intent queued, so the two nextStartedActivity calls below still see both
        // starts.
        TestApp.waitUntil("the playlist") { shadowOf(login).peekNextStartedActivity() != null }
        val player = shadowOf(login).nextStartedActivity
        assertEquals(url, player.getStringExtra("NewMarketUrl"))
        assertEquals(url, shadowOf(login).nextStartedActivity.dataString)
    }

    @Test
    fun weeklyAlarmIsSetOnceAndOnlyNonEmptyExtrasAreCopied() {
        val activity = Robolectric.buildActivity(Activity::class.java,
            Intent().putExtra("App", "").putExtra("FileName", "song02.wav").putExtra("Title", "T")).get()
        val alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        AppHelper.scheduleWeeklyNotification(activity)
        shadowOf(alarmManager).scheduledAlarms.forEach { alarmManager.cancel(it.operation) }
        // After the first alarm is cancelled, a second schedule call must set nothing, even though
        // no alarm is left.
        AppHelper.scheduleWeeklyNotification(activity)
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm())

        // Copying from the activity's intent drops the empty App extra, keeps FileName, and adds
        // no LRC that the source lacked.
        val copied = AppHelper.copyNotificationExtras(Intent(), activity)
        assertFalse(copied.hasExtra("App"))
        assertEquals("song02.wav", copied.getStringExtra("FileName"))
        assertFalse(copied.hasExtra("LRC"))
    }

    @Test
    fun purchaseScreenListsProductsAndAPurchaseStaysUnpaid() {
        // MakePurchaseFragment is built as an activity here. After idling, it must list one in-app
        // product and one subscription.
        val screen = Robolectric.buildActivity(MakePurchaseFragment::class.java).setup().get()
        TestApp.idle()
        val inApp = screen.findViewById<RecyclerView>(R.id.inapp_inventory)
        assertEquals(1, inApp.adapter!!.itemCount)
        assertEquals(1, screen.findViewById<RecyclerView>(R.id.subs_inventory).adapter!!.itemCount)

        // Clicking the in-app item launches a billing flow for remove_ads. No purchase completes,
        // so ads stay enabled.
        inApp.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals("remove_ads", BillingViewModel.launchedFlows.last().sku)
        assertFalse(MusicAppState.getInstance().isAdsDisabled)

        // The last child of the content root is the subscription-management link; it must open the
        // store's subscriptions page.
        val root = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        root.getChildAt(root.childCount - 1).performClick()
        assertEquals("https://play.google.com/store/account/subscriptions",
            shadowOf(screen).nextStartedActivity.dataString)
        screen.findViewById<View>(R.id.close).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun bannerFallsBackToMaxAndPagesOpenWithoutAnInterstitial() {
        // After launch the ad row's first child is a MaxAdView, and the playlist button must show
        // the playlist page immediately.
        val player = TestApp.launch()
        val ads = player.findViewById<LinearLayout>(R.id.llAds)
        assertTrue(ads.getChildAt(0) is MaxAdView)

        player.findViewById<View>(R.id.btnPlaylist).performClick()
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.page_playerListView).visibility)
    }

    @Test
    fun loadedConfigBuildsNoBanner() {
        // MusicConfig.isLoaded is shared state, so the finally resets it. While it is set, the
        // player adds nothing to the ad row.
        MusicConfig.isLoaded = true
        try {
            val player = TestApp.launch()
            assertEquals(0, player.findViewById<LinearLayout>(R.id.llAds).childCount)
        } finally {
            MusicConfig.isLoaded = false
        }
    }
}
