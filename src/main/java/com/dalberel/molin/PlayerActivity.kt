/*
 * Runs the app's music-player screen. It picks a song from the lists in MusicAppState, builds the
 * song's URL from the current server base, and plays it through a MediaPlayer held in the
 * companion object. The player's prepared, buffering, completion and error callbacks decide what
 * happens next. Once a song is prepared, lyrics load on a worker thread and come back through
 * lyricHandler, while a 10 ms progress loop moves the seek bar and both lyric views. A one-second
 * Timer posts uiUpdateRunnable to the UI thread for background rotation and periodic flags. Song
 * files are cached by background downloads that later plays prefer. onCreate must call initViews
 * before it builds the player and calls playSong, because playSong writes to those views.
 */
package com.dalberel.molin

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.PowerManager
import android.os.Process
import android.util.Base64
import android.util.Log
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import ads.banner.BannerAdManager
import ads.interstitial.InterstitialAdManager

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.nicesongs.fanchangyueyu.R
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer
import com.dalberel.molin.core.AppExtend
import com.dalberel.molin.core.AppHelper
import com.dalberel.molin.core.AppUtils
import com.dalberel.molin.core.AppUtils2
import com.dalberel.molin.core.LanguageConfig
import com.dalberel.molin.core.MusicAppState
import com.dalberel.molin.entity.FavoriteEntity
import com.dalberel.molin.entity.MusicConfig
import com.dalberel.molin.entity.LyricData
import com.dalberel.molin.entity.MusicEntity
import com.dalberel.molin.entity.Song
import com.dalberel.molin.entity.UpdateEvent
import com.dalberel.molin.e.LyricLoader
import com.dalberel.molin.lyric.RELyricView
import com.dalberel.molin.purchase.MakePurchaseFragment
import com.dalberel.molin.service.FavoriteService
import com.dalberel.molin.ui.view.PageLyricView
import com.dalberel.molin.ui.view.PagePlayerListView
import com.dalberel.molin.ui.view.PageSearchView
import com.dalberel.molin.ui.view.PageSettingView
import com.dalberel.molin.util.PreferencesUtil
import com.dalberel.molin.webservice.PlaylistLoader
import com.dalberel.molin.webservice.VersionCheck
import com.dalberel.molin.c.a.Callback

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.net.URL
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.Timer
import java.util.TimerTask

class PlayerActivity : FragmentActivity(), MediaPlayer.OnCompletionListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener, Callback, GestureDetector.OnGestureListener {

    /**
     * Receives exception messages as log lines from failed date parses, progress reads, lyric
     * checks, cached-file plays and song shares.
     */
    var crashlytics: FirebaseCrashlytics = FirebaseCrashlytics.getInstance()
        private set
    private lateinit var titleText: TextView
    private lateinit var currentTimeText: TextView
    private lateinit var totalTimeText: TextView
    private lateinit var timeFormatter: AppUtils2
    private var analytics: FirebaseAnalytics? = null
    private lateinit var statusText: TextView
    private var isSeeking = false
    /**
     * Set by playSong to the streamed URL built for the current song, even when a local or cached
     * file is played instead. The error listener logs it.
     */
    var currentMediaUrl = ""
        private set
    /**
     * Position in myGlobal.currentSongList. onCompletion may set it to -1 so that its increment
     * lands on 0, and goToNextSong may move it one past songLimit, which playSong then refuses.
     */
    private var currentSongIndex = 0
    private var playPositionMs = 0
    /**
     * Filled from the player in onPrepared, in milliseconds. Lyric loading turns it into whole
     * seconds, and the seek bar and lyric data use it as the song length.
     */
    private var durationMs = 0L
    /**
     * Counts error-driven skips. It is reset only by the error listener itself, which sets it to 0
     * on the fourth error instead of skipping, so skips come in runs of three.
     */
    var retryCount = 0
    /**
     * Bound to the main looper, so progressUpdater and its reposts touch views on the UI thread
     * whichever thread posts them.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    // Runs once a second on the UI thread
    private val uiUpdateRunnable = Runnable {
        // While offline and not locked, the tick returns before elapsedSeconds advances. All the
        // periodic work below therefore pauses while offline.
        if (!userPrefs.isNetworkConnected && !isBackgroundLocked) {
            statusText.setText(R.string.offlinemode)
            return@Runnable
        }
        // elapsedSeconds counts one per tick, a second each. In the modulo checks below 180 is every
        // three minutes, and 1800 is every thirty minutes.
        myGlobal.elapsedSeconds++
        if (AppExtend.isIdle() && !autoPlayNext) adCounter++
        var curDate = Date()
        // The shared release date is parsed as day-month-year, with two-digit day and month and a
        // four-digit year. On a parse failure, date keeps the current time set just above.
        val relDate = myGlobal.releaseDate
        var date = Date()
        val sdf = SimpleDateFormat("dd-MM-yyyy")
        try {
            date = sdf.parse(relDate)
        } catch (e: ParseException) {
            crashlytics.log(e.message!!)
            e.printStackTrace()
        }
        AppUtils.diffMillis(curDate, date)
        if (myGlobal.elapsedSeconds % 8 == 0) isFullScreenDisplayed()
        // The modulo test first passes at 180, then at 360, 540 and so on. The > 20 guard keeps
        // out only tick 0, since no other multiple of 180 lies below 20.
        if (myGlobal.elapsedSeconds > 20 && myGlobal.elapsedSeconds % 180 == 0) setFullScreenDisplayed(false).also {
            Log.d("PlayerActivity", "isFullScreenDisplayed = false")
        }
        // Runs on ticks 358, 716, 1074 and so on. The != 0 check keeps a zero counter from
        // matching every modulo test.
        if (myGlobal.elapsedSeconds != 0 && myGlobal.elapsedSeconds % 358 == 0) myGlobal.isLocalMode()
        // Every 1800 online ticks the shared state is marked inactive. onStart marks the same
        // instance active again when the screen returns.
        if (myGlobal.elapsedSeconds != 0 && myGlobal.elapsedSeconds % 1800 == 0) MusicAppState.getInstance().setActive(false)
        // The background advances every backgroundSeconds ticks, but only while playing,
        // auto-playing, not paused and not locked by double tap.
        if (mediaPlayer != null && mediaPlayer!!.isPlaying
                && myGlobal.elapsedSeconds % MusicAppState.FeatureFlags.backgroundSeconds == 0
                && this.autoPlayNext && !this.isPaused
                && BGList != null && !isBackgroundLocked) {
            // The background changes only on ticks that divide by backgroundSeconds, so a value of
            // 30 swaps the image every thirty seconds of playing time.
            showBackgroundImage()
        }
    }
    private lateinit var backgroundImage: ImageView
    /**
     * Acquired in onCreate in full Wi-Fi mode so that streaming keeps the radio up while the
     * screen is off. releasePlayer releases it and clears the field.
     */
    private var wifiLock: WifiManager.WifiLock? = null
    /**
     * True while a song is loading or playing and auto-advance is wanted. A manual next, a refused
     * index or reaching the allowed limit sets it false. onCompletion, the ad counter and the
     * background rotation read it.
     */
    private var autoPlayNext = false
    /**
     * Follows the activity's own onPause and onResume, not the player's state. The background
     * rotation skips while it is true.
     */
    var isPaused = false
        private set
    /**
     * When true, onCompletion replays the same index instead of moving on.
     */
    private var repeatSong = false
    /**
     * Temporary file of the running download, kept as a field so that both catch blocks in
     * downloadFileTo can delete it.
     */
    private var downloadFile: File? = null
    private var fullScreenDisplayed = false
    private var gestureDetector: GestureDetector? = null
    /**
     * Background image names, filled in onCreate. showBackgroundImage walks them through
     * myGlobal.backgroundIndex, and backgroundCount mirrors their number in the shared state.
     */
    private lateinit var BGList: Array<String>
    private var displayOptions: DisplayImageOptions? = null
    /**
     * Lets one download run at a time. downloadSong sets it, and every exit path of
     * downloadFileTo, as well as onSuccess and onFailure for non-version messages, clears it.
     */
    private var isDownloading = false
    /**
     * Process-wide shared state holding the song lists, server URLs, limits, counters and flags
     * that this activity reads and changes.
     */
    private val myGlobal = MusicAppState.getInstance()
    private lateinit var progressBar: SeekBar
    private lateinit var playButton: ImageView
    private lateinit var nextButton: ImageView
    private lateinit var previousButton: ImageView
    private lateinit var lyricButton: ImageView
    private lateinit var playlistButton: ImageView
    private lateinit var logoImage: ImageView
    private lateinit var mainLayout: View
    private lateinit var musicEntity: MusicEntity
    private var lyricView: RELyricView? = null
    private var lyricPage: PageLyricView? = null
    private var currentLyric: LyricData? = null
    private var lyricLoaderTask: LyricLoader? = null
    private var newVersionUrl = ""
    /**
     * Spins the logo during playback. It is loaded in onCreate; play paths start it, and pausing
     * clears it from the logo.
     */
    private var rotateAnimation: Animation? = null
    /**
     * PREPARING from playSong until onPrepared sets PLAYING. togglePlayPause switches between
     * PLAYING and PAUSED, and onCompletion ignores completions while PREPARING.
     */
    private var playState: MusicAppState.PlayerState? = null
    private lateinit var audioManager: AudioManager
    /**
     * Any message it receives exits the app. The auto-exit TimerTask sends here from the timer
     * thread, so exitApp runs on the thread that created this activity.
     */
    private val progressHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            exitApp()
            super.handleMessage(msg)
        }
    }
    private var playerListPage: PagePlayerListView? = null
    /**
     * Each popup row carries its position in shownItems as its tag, and the tag picks the action:
     * 0 related apps, 1 rating, 2 website, 3 app share, 4 song share, 5 settings, 6 purchase.
     * initMorePopup only ever drops the last row, so the positions of the rows before it stay the
     * same.
     */
    private val popupItemClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            val index: Int = v.tag as Int
            // The popup closes before any action runs, so a started activity or an opened page is
            // not covered by it.
            morePopup!!.dismiss()
            val openInfo = Bundle()
            when (index) {
                0 -> {
                    openRelatedApp()
                    openInfo.putString("function_name", getString(R.string.function_relatedApp))
                }
                1 -> {
                    rateApp()
                    openInfo.putString("function_name", getString(R.string.text_gotoreview))
                }
                2 -> {
                    openWebsite()
                    openInfo.putString("function_name", getString(R.string.function_website))
                }
                3 -> {
                    var sharableString = """
                    这个音乐播放器很好：https://play.google.com/store/apps/details?id=${packageName}
                    """.trimIndent()
                    // Shares a plain-text message with the app's store page built from
                    // packageName. The extra "Kdescription" carries the bare link for receivers
                    // that read it.
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.type = "text/plain"
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share")
                    shareIntent.putExtra(Intent.EXTRA_TEXT, sharableString)
                    shareIntent.putExtra("Kdescription", "https://play.google.com/store/apps/details?id=${packageName}")
                    shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(Intent.createChooser(shareIntent, title))
                }
                4 -> {
                    // Stops without sharing when the index is at or past the end of the list,
                    // which also covers an empty list.
                    if (currentSongIndex >= myGlobal.currentSongList.size) return
                    val songEntity = myGlobal.currentSongList[currentSongIndex]
                    // A song without an app value shares with an empty app part rather than with
                    // null.
                    val app = songEntity.app ?: ""
                    try {
                        // Building the link may throw UnsupportedEncodingException. The catch
                        // below logs it, and the chooser is then not shown.
                        val urlSafeParam = MusicAppState.buildShareUrl(app, songEntity.fileName, songEntity.title)

                        openInfo.putString("function_name", getString(R.string.function_shareMusic))

                        // 构建分享意图
                        val shareMusicIntent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_SUBJECT, "Share Music")
                            putExtra(Intent.EXTRA_TEXT, urlSafeParam)
                            putExtra("Kdescription", urlSafeParam)
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }

                        startActivity(Intent.createChooser(shareMusicIntent, title))

                    } catch (ue: UnsupportedEncodingException) {
                        crashlytics.log(ue.message!!)
                        ue.printStackTrace()
                    }
                }
                5 -> {
                    // Shows the settings page over the main layout. The back key in onKeyDown
                    // hides it again and restores the main layout.
                    settingPage!!.onShow()
                    hideMainLayout()
                }
                6 -> {
                    openPurchase(v)
                }
            }
        }
    }
    private val lyricClickListener: RELyricView.OnLyricClickListener = LyricClickListener
    private val lyricSeekListener: RELyricView.OnSeekListener = LyricSeekListener
    private var searchPage: PageSearchView? = null
    private lateinit var favoriteButton: ImageView
    private var launchCount = 0
    private var settingPage: PageSettingView? = null
    private var currentSong: Song? = null
    private var uiTimer: Timer? = null
    private var autoExitTimer: Timer? = null
    private var autoExitTask: TimerTask? = null
    private var moreButton: ImageView? = null
    private var morePopup: PopupWindow? = null
    private var popupHeight = 0
    private var adLayout: LinearLayout? = null
    private var isBackgroundLocked = false
    private var languageChecked = false

    init {
        // Created but never kept
        object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                val chinese = isChineseLocale()
                languageChecked = true
                if (!chinese) {
                    showLanguageDialog()
                } else {
                    playSong(myGlobal.selectedIndex)
                }
            }
        }
    }

    /**
     * Builds a fresh task each call because a java.util.TimerTask can be scheduled only once.
     * startAutoExitTimer relies on this when it reschedules. The task's run sends message 1 to
     * progressHandler.
     */
    private fun createAutoExitTask() {
        autoExitTask = object : TimerTask() {
            override fun run() {
                val exitMsg = Message()
                exitMsg.what = 1
                progressHandler.sendMessage(exitMsg)
            }
        }
    }

    /**
     * Binds views and their listeners. It must run after setContentView and before playSong, which
     * writes to titleText, favoriteButton and logoImage. The seek bar, buttons and lyric view
     * report to listeners held as properties of this class, and all property initializers have run
     * by the time onCreate calls this, even those declared further down.
     */
    private fun initViews() {
        mainLayout = findViewById(R.id.MainLayout)
        progressBar = findViewById(R.id.songProgressBar)
        progressBar.setOnSeekBarChangeListener(seekBarListener)
        titleText = findViewById(R.id.songTitle)
        currentTimeText = findViewById(R.id.songCurrentDurationLabel)
        totalTimeText = findViewById(R.id.songTotalDurationLabel)
        this.statusText = findViewById(R.id.statusText)
        playlistButton = findViewById(R.id.btnPlaylist)
        playlistButton.setOnClickListener(controlClickListener)
        playButton = findViewById(R.id.btnPlay)
        playButton.setOnClickListener(controlClickListener)
        previousButton = findViewById(R.id.btnPrevious)
        previousButton.setOnClickListener(controlClickListener)
        nextButton = findViewById(R.id.btnNext)
        nextButton.setOnClickListener(controlClickListener)
        lyricButton = findViewById(R.id.btnPlayLyric)
        lyricButton.setOnClickListener(controlClickListener)
        lyricView = findViewById(R.id.player_lyricview)
        // Both lyric listeners are properties set at construction, so the lyric view has them
        // before any song starts.
        lyricView!!.setOnLrcClickListener(lyricClickListener)
        lyricView!!.setOnSeekToListener(lyricSeekListener)
        logoImage = findViewById(R.id.player_logo)
        logoImage.setAnimation(rotateAnimation)
        playerListPage = findViewById(R.id.page_playerListView)
        searchPage = findViewById(R.id.page_searchView)
        settingPage = findViewById(R.id.page_settingView)
        lyricPage = findViewById(R.id.page_lyricView)
        moreButton = findViewById(R.id.btnShowMoreSpinner)
        moreButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val bundle = Bundle()
                bundle.putString("function_name", "more button clicked")
                analytics!!.logEvent("more_functions", bundle)
                showMorePopup()
            }
        })
        favoriteButton = findViewById(R.id.btnPlayFavorite)
        favoriteButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Uses currentSong, or the selected list entry when no song has been set yet. The
                // lookup by file name then decides whether this click removes or adds the
                // favorite.
                if (myGlobal.currentSongList.isNotEmpty() && myGlobal.selectedIndex < myGlobal.currentSongList.size) {
                    var tmpSong: Song? = currentSong
                    if (currentSong == null) tmpSong = myGlobal.currentSongList[myGlobal.selectedIndex]
                    val dbSong: Song? = favoritelistService.findByFileName(tmpSong?.fileName)
                    val tipMsg: String
                    if (dbSong != null) {
                        tipMsg = getString(R.string.text_remove_favorite_list)
                        favoriteButton.setImageResource(R.drawable.btn_player_no_favorite)
                        // The stored row is read back as a FavoriteEntity to reach its favoriteId
                        // for removal.
                        favoritelistService.removeFavorite((dbSong as FavoriteEntity).favoriteId)
                    }
                    else{
                        tipMsg = getString(R.string.text_add_favorite_list)
                        val favoriteEntity = FavoriteEntity(tmpSong)
                        favoriteEntity.title = tmpSong?.title
                        favoriteButton.setImageResource(R.drawable.btn_player_favorite)
                        favoritelistService.addFavorite(favoriteEntity)
                    }
                    // The old secondary list is cleared and then replaced by a fresh read of the
                    // favorites, so other pages that read secondarySongs see the change.
                    myGlobal.secondarySongs.clear()
                    myGlobal.secondarySongs = favoritelistService.findList()
                    Toast.makeText(this@PlayerActivity, tipMsg, Toast.LENGTH_SHORT).show()

                    // Also caches the playing song's file. downloadCurrentSong returns when
                    // currentSong is null, and downloadSong skips while another download runs.
                    downloadCurrentSong()
                }
            }
        })
        this.backgroundImage = findViewById(R.id.backgroundImageView)
        adLayout = findViewById(R.id.llAds)
        loadAd()
    }

    /**
     * Builds productBaseUrl + "Product/app/" + app + "/mp3/" + fileName. For app A and file s.mp3,
     * the tail is Product/app/A/mp3/s.mp3, the same path that playSong streams from.
     */
    private fun downloadCurrentSong() {
        if (currentSong == null) return
        var newURL: String = myGlobal.productBaseUrl + "Product" + "/app/" + currentSong!!.app + "/mp3/" + currentSong!!.fileName
        downloadSong(newURL, currentSong!!.fileName!!)
    }

    /**
     * Reads extras from a launch or a new intent. Each consumed extra is overwritten on the intent
     * object with an empty string, while the local values keep the originals, so handling the same
     * intent again finds nothing left to act on.
     */
    fun handleIntent(intent: Intent) {
        if (intent.extras == null) return
        val newMarketUrl = intent.getStringExtra("NewMarketUrl")

        // A market URL that starts with http opens once and is then blanked, so that a repeated
        // handleIntent on this intent does not open it again.
        if (newMarketUrl != null && newMarketUrl.startsWith("http")) {
            MarketLauncher.openUrl(this, newMarketUrl)
            intent.putExtra("NewMarketUrl", "")
        }
        val appID = intent.getStringExtra("App")
        if (!appID.isNullOrEmpty()) intent.putExtra("App", "")
        val playingFileName = intent.getStringExtra("FileName")
        if (!playingFileName.isNullOrEmpty()) intent.putExtra("FileName", "")
        val title = intent.getStringExtra("Title")
        if (!title.isNullOrEmpty()) intent.putExtra("Title", "")

        // Both App and FileName are needed to play, FileName not blanked. Title is then required too.
        if (appID != null && !playingFileName.isNullOrEmpty()) {
            // The optional LRC extra becomes the song's lyric field. playSong copies it to
            // musicEntity, and startLyricLoading uses it to choose between fetching the given
            // lyric and searching by length.
            val lyrics = intent.getStringExtra("LRC")
            // This passes an explicit song, but playSong still requires a non-empty list and index
            // 0 below songLimit when ads are on.
            playSong(0, Song(appID, playingFileName, title!!, lyrics))
        }
    }

    /**
     * Stores the picked entry of locale_array under pref_language in the sample_player
     * preferences, then plays the selected song. The dialog sets no cancel handling, so dismissing
     * it without a choice plays nothing.
     */
    private fun showLanguageDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Select language")
        builder.setItems(resources.getStringArray(R.array.locale_array)) { dialog, which ->
            PreferencesUtil.putString(this, "sample_player", "pref_language",
                    resources.getStringArray(R.array.locale_array)[which])
            playSong(myGlobal.selectedIndex)
            dialog.dismiss()
        }
        builder.show()
    }

    /**
     * Places the popup 20 px right of the button's left edge and popupHeight above its top, so it
     * opens upward. For a button at (100, 800) and a popup 300 px tall, the popup appears at (120,
     * 500). initMorePopup must have run first.
     */
    private fun showMorePopup() {
        val location = IntArray(2)
        moreButton!!.getLocationOnScreen(location)
        morePopup!!.showAtLocation(moreButton, Gravity.NO_GRAVITY, location[0] + 20, location[1] - popupHeight)
    }

    /**
     * Built once in onCreate after launchCount is known, because the last menu item depends on it.
     */
    fun initMorePopup() {
        val menuItems = resources.getStringArray(R.array.morefunctions)
        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val menuLayout = inflater.inflate(R.layout.spinnerpoplayout, null) as LinearLayout
        val shownItems = ArrayList<String>()
        for (i in menuItems.indices) {
            // Keeps every item but the last, and the last one only when launchCount is over 1. For
            // a seven-item array and launchCount 0, indices 0 to 5 appear.
            if (i < menuItems.size - 1 || i == menuItems.size - 1 && launchCount > 1) {
                shownItems.add(menuItems[i])
            }
        }
        for (i in shownItems.indices) {
            val menuLabel = shownItems[i]
            val itemView = inflater.inflate(R.layout.simple_list_item_1, null)
            val menuItem = itemView.findViewById<TextView>(R.id.pop_item_text)
            menuItem.gravity = Gravity.CENTER
            itemView.tag = i
            menuItem.text = menuLabel
            itemView.setOnClickListener(popupItemClickListener)
            // The last row hides its divider line, so the menu ends without a trailing rule.
            if (i == shownItems.size - 1) {
                itemView.findViewById<View>(R.id.pop_item_hr).visibility = View.GONE
            }
            menuLayout.addView(itemView)
        }
        morePopup = PopupWindow(menuLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        morePopup!!.isFocusable = true
        // The negative literal is an ARGB int whose color bytes are zero and whose alpha byte is
        // nonzero, so the background is translucent black.
        val dw = ColorDrawable(-0x4d000000)
        morePopup!!.setBackgroundDrawable(dw)
        morePopup!!.animationStyle = R.style.mypopwindow_anim_style
        // Measuring with unspecified specs before the popup is shown gives the content's natural
        // height, which showMorePopup uses as its upward offset.
        menuLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        popupHeight = menuLayout.measuredHeight
        morePopup!!.setOnDismissListener(PopupWindow.OnDismissListener { })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        timeFormatter = AppUtils2()
        // userPrefs must exist before the first tick of the UI timer and before the first
        // playSong, since both read its network flag.
        userPrefs = AppUtils(this, this)
        musicEntity = MusicEntity()
        favoritelistService = FavoriteService(this)
        // The receiver is registered before the task-root check, so a non-root instance that
        // finishes at once has still registered it. releasePlayer, reached from onDestroy,
        // unregisters it.
        registerNetReceiver()
        // On first setup, applies the app locale and, when the shared playlist is empty, fills it
        // from the bundled local playlist.
        if (!myGlobal.songListReady) {
            LanguageConfig(this).applyLocale(packageName)
            myGlobal.appFolder = MusicConfig.appKey
            if (myGlobal.playlist.isEmpty()) {
                val playlist = PlaylistLoader(this).loadLocalPlaylist(this)
                if (playlist != null) {
                    myGlobal.playlist = playlist
                }
            }
        }
        initViews()
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        // Whole days since the first run. The first song pick and the last popup item depend on
        // it, and it is copied into shared state for other screens.
        launchCount = AppUtils.diffDays(userPrefs.firstRunDate, Date())
        myGlobal.launchCount = launchCount
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this))
        // Background images are cached on disk only, show the default player image while loading
        // or on failure, and fade in over 6000 ms, six seconds.
        displayOptions = DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.bg_player)
            .showImageOnFail(R.drawable.bg_player)
            .cacheInMemory(false)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .displayer(FadeInBitmapDisplayer(6000))
            .build()
        // The names are split on a literal '|', escaped because split takes a regular expression
        // here.
        BGList = "L_HHA_50|L_HHA_51|L_HHA_52|L_HHA_01|L_HHA_02|L_HHA_03|L_HHA_04|L_HHA_05|L_HHA_06|L_HHA_07|L_AQ_50|L_AQ_51|L_AQ_52|L_AQ_01|L_AQ_02|L_AQ_03|L_AQ_04|L_AQ_05|L_AQ_06|L_AQ_07|L_AQ_08|L_AQ_09|L_AQ_10|L_AQ_11|L_AQ_12|L_AQ_13|L_AQ_14|L_AQ_15|L_AQ_16|L_AQ_17|L_AQ_18|L_AQ_19|L_AQ_20|L_AQ_21|L_AQ_22|L_AQ_23|L_AQ_24|L_AQ_25|L_AQ_26|L_AQ_27|L_AQ_28|L_AQ_29|L_AQ_30|L_AQ_31|L_AQ_32|L_AQ_33|L_AQ_34|L_AQ_35|L_AQ_36|L_AQ_37|L_AQ_38|L_AQ_39|L_AQ_40|L_AQ_41|L_AQ_42|L_AQ_43|L_AQ_44|L_AQ_45|L_AQ_46|L_AQ_47|L_AQ_48|L_AQ_49|L_AQ_53|L_AQ_54|L_AQ_55|L_AQ_56|L_AQ_57|L_HHA_08|L_HHA_09|L_HHA_10|L_HHA_11|L_HHA_12|L_HHA_13|L_HHA_14|L_HHA_15|L_HHA_16|L_HHA_17|L_HHA_18|L_HHA_19|L_HHA_20|L_HHA_21|L_HHA_22|L_HHA_23|L_HHA_24|L_HHA_25|L_HHA_26|L_HHA_27|L_HHA_28|L_HHA_29|L_HHA_30|L_HHA_31|L_HHA_32|L_HHA_33|L_HHA_34|L_HHA_35|L_HHA_36|L_HHA_37|L_HHA_38|L_HHA_39|L_HHA_40|L_HHA_41|L_HHA_42|L_HHA_43|L_HHA_44|L_HHA_45|L_HHA_46|L_HHA_47|L_HHA_48|L_HHA_49|L_HHA_53|L_HHA_54|L_HHA_55|L_HHA_56|L_HHA_57".split("\\|".toRegex()).toTypedArray()
        myGlobal.backgroundCount = BGList.size
        myGlobal.backgroundIndex = 0

        val wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, packageName + ":WifiLock")
        wifiLock?.acquire()

        // Only the task's root instance goes on to own the shared player, fetch the messaging
        // token, open the purchase screen and handle the launch intent.
        if (!isTaskRoot) {
            finish()
            return
        }
        // A player left behind by an earlier root instance is released before a new one is built,
        // so only one native player is held at a time.
        if (mediaPlayer != null) {
            mediaPlayer!!.release()
            mediaPlayer = null
        }
        mediaPlayer = MediaPlayer()
        mediaPlayer!!.isLooping = false
        mediaPlayer!!.setOnCompletionListener(this)
        mediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
        mediaPlayer!!.setOnBufferingUpdateListener(this)
        mediaPlayer!!.setOnPreparedListener(this)
        // A partial wake lock keeps the CPU running during playback with the screen off, which
        // also needs the platform's WAKE_LOCK permission.
        mediaPlayer!!.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK)
        // Returning false makes MediaPlayer go on to call onCompletion. A failure during
        // preparation leaves playState at PREPARING, so onCompletion then returns at once.
        mediaPlayer!!.setOnErrorListener(object : MediaPlayer.OnErrorListener {
            override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
                Log.i("Failed to Play", currentMediaUrl)
                if (myGlobal.playlist.size == 0) return false
                if (currentSong == null || currentSong!!.fileName == null) {
                    Log.i("PlayerAct", "setOnErrorListener null error")
                    return false
                }
                statusText.setText(R.string.buffering)
                // Each error moves the base URL to the next server. For the first three errors in
                // a run, pressing next also builds the next song's URL from the new server; the
                // fourth only resets the count.
                switchServer()
                if (retryCount < 3) {
                    retryCount = retryCount + 1
                    nextButton.callOnClick()
                } else {
                    retryCount = 0
                }
                return false
            }
        })

        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate)
        rotateAnimation?.interpolator = LinearInterpolator()

        var playCount = 0
        val rand = Random()
        // After ten days, the pick range is the list size minus 10. Before that it is 50, or 0 for
        // SampleFolder, which always starts at index 0.
        if (launchCount > 10) {
            playCount = myGlobal.currentSongList.size - 10
        } else {
            playCount = 50
            if (myGlobal.appFolder == "SampleFolder") playCount = 0
        }
        if (!myGlobal.adsDisabled && playCount >= myGlobal.songLimit) playCount = myGlobal.songLimit - 1
        // Negative ranges are raised to 0. For example, a 6-song list after ten days gives 6 - 10
        // = -4, which becomes 0.
        if (playCount < 0) playCount = 0
        // The one-second timer starts before the first playSong, so ticks run even while the first
        // song is still preparing.
        startUiTimer()
        // nextInt(playCount + 1) gives 0..playCount inclusive. The clamp above keeps the bound at
        // least 1. For example, launchCount 3 gives playCount 50, which with ads on and songLimit 15
        // drops to 14, giving 0..14: the songs below the limit.
        currentSongIndex = rand.nextInt(playCount + 1)
        playSong(currentSongIndex)
        // prepareAsync returns before playback starts, so this branch also runs after a normal
        // start. onPrepared sets autoPlayNext back to true, and lyricHandler switches the button
        // to pause.
        if (mediaPlayer != null && !mediaPlayer!!.isPlaying) {
            playButton.setImageResource(R.drawable.btn_player_play)
            autoPlayNext = false
        }

        statusText.visibility = View.VISIBLE
        // From the first full minute after the first run, a random background is shown at once
        // instead of waiting for a tick.
        val diffMinutes = AppUtils.diffMinutes(userPrefs.firstRunDate, Date())
        if (diffMinutes > 0) {
            val rand = Random()
            // nextInt(size) gives 0 to size - 1. showBackgroundImage turns the top value size - 1
            // into 0 before loading.
            myGlobal.backgroundIndex = rand.nextInt(BGList.size)
            showBackgroundImage()
        }
        // The exit task is created here but not scheduled. Only startAutoExitTimer puts it on a
        // timer.
        createAutoExitTask()

        gestureDetector = GestureDetector(this, this)
        gestureDetector!!.setOnDoubleTapListener(object : GestureDetector.OnDoubleTapListener {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                Log.v("test", "onSingleTapConfirmed")
                return false
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                Log.v("test", "onDoubleTap")
                // Double tap toggles the background lock only when the showBanner flag is on.
                // Otherwise it only logs.
                if (MusicAppState.FeatureFlags.showBanner) {
                    isBackgroundLocked = !isBackgroundLocked
                    val strLocked = if (isBackgroundLocked) getString(R.string.text_locked_bg) else getString(R.string.text_unlocked_bg)
                    Toast.makeText(this@PlayerActivity, strLocked, Toast.LENGTH_SHORT).show()
                }
                return false
            }

            override fun onDoubleTapEvent(e: MotionEvent): Boolean {
                Log.v("test", "onDoubleTapEvent")
                return false
            }
        })
        initMorePopup()
        // Analytics is assigned here, after initViews. The more button and the exit dialog call
        // analytics!! only on later user clicks.
        analytics = FirebaseAnalytics.getInstance(this)
        var openPlayerBundle = Bundle()
        openPlayerBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, getString(R.string.player))
        analytics!!.logEvent(FirebaseAnalytics.Event.APP_OPEN, openPlayerBundle)
        // Reports back through onSuccess or onFailure. A Version event leads to checkVersion and
        // possibly an update dialog.
        VersionCheck(this, this).check()

        // The token arrives asynchronously and is kept only in fcmToken, which the developer-info
        // dialog shows. A failed task leaves it empty.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(object : OnCompleteListener<String> {
            override fun onComplete(task: Task<String>) {
                if (!task.isSuccessful) return
                fcmToken = task.result
                Log.d("Token", "FCM token received")
            }
        })

        // With ads on and the configuration loaded, the purchase screen opens over the player
        // right at launch.
        if (!myGlobal.adsDisabled && MusicConfig.isLoaded) {
            openPurchase(View(this))
        }
        val devInfoButton: TextView = findViewById(R.id.tvDevInfo)
        devInfoButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val info = myGlobal.productBaseUrl + "\n" + MarketLauncher.appInfo(this@PlayerActivity) + "\nIs Already by:" + myGlobal.adsDisabled + "\nCan play items" + myGlobal.playlist.size + "\nAdsource:" + myGlobal.adSource
                AppHelper.showInputDialog("", info, fcmToken, this@PlayerActivity)
            }
        })
        // Runs last, so an App and FileName passed in the intent replace the random song started
        // above.
        handleIntent(intent)
    }

    /**
     * Called from initViews, onCompletion and goToNextSong. Each call builds a new BannerAdManager
     * on adLayout, which initViews must already have found.
     */
    fun loadAd() {
        // Both ad sources load the banner through BannerAdManager (Google first, then MAX).
        if (myGlobal.adSource == "fb") {
            BannerAdManager(this, adLayout!!).loadBanner()
        } else {
            BannerAdManager(this, adLayout!!).loadBanner()
        }
    }

    /**
     * Lyric and playlist pages open only inside the ad's close callback. Both adSource branches
     * pass the same actions.
     */
    private val controlClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                R.id.btnPlay -> {
                    // An interstitial is requested only when the press will pause. togglePlayPause
                    // runs right away rather than waiting for the ad to close.
                    if (isMediaPlaying()) {
                        InterstitialAdManager.getInstance().showAd(PlaybackCallback())
                    }
                    togglePlayPause()
                }
                R.id.btnPrevious -> goToPreviousSong()
                R.id.btnNext -> goToNextSong()
                R.id.btnPlayLyric -> if (myGlobal.adSource == "fb") {
                    InterstitialAdManager.getInstance()
                        .showAd(object : InterstitialAdManager.AdCloseListener {
                            override fun onAdClosed() {
                                // The seek listener is set again each time the page opens, so
                                // lyric taps there seek the shared player.
                                lyricPage!!.setSeekListener(lyricSeekListener)
                                lyricPage!!.onShow()
                                hideMainLayout()
                            }
                        })
                } else InterstitialAdManager.getInstance().showAd(object : InterstitialAdManager.AdCloseListener {
                    override fun onAdClosed() {
                        lyricPage!!.setSeekListener(lyricSeekListener)
                        lyricPage!!.onShow()
                        hideMainLayout()
                    }
                })
                R.id.btnPlaylist -> if (myGlobal.adSource == "fb") {
                    InterstitialAdManager.getInstance()
                        .showAd(object : InterstitialAdManager.AdCloseListener {
                            override fun onAdClosed() {
                                playerListPage!!.onShow()
                                hideMainLayout()
                            }
                        })
                } else InterstitialAdManager.getInstance().showAd(object : InterstitialAdManager.AdCloseListener {
                    override fun onAdClosed() {
                        playerListPage!!.onShow()
                        hideMainLayout()
                    }
                })
            }
        }
    }

    /**
     * Returns false when no player exists, so callers need no null check.
     */
    fun isMediaPlaying(): Boolean {
        return mediaPlayer?.isPlaying ?: false
    }

    /**
     * Pauses only when the recorded state is PLAYING and the player reports playing; every other
     * case calls start. Resuming restarts the progress loop and both lyric views at the seek bar's
     * position, and makes sure the one-second timer runs.
     */
    fun togglePlayPause() {
        if (mediaPlayer != null) {
            if (playState == MusicAppState.PlayerState.PLAYING && mediaPlayer!!.isPlaying) {
                mediaPlayer!!.pause()
                logoImage.clearAnimation()
                lyricView!!.pause()
                lyricPage!!.pause()
                playState = MusicAppState.PlayerState.PAUSED
                playButton.setImageResource(R.drawable.btn_player_play)
            } else {
                mediaPlayer!!.start()
                logoImage.startAnimation(rotateAnimation)
                rotateAnimation!!.startNow()
                playState = MusicAppState.PlayerState.PLAYING
                playButton.setImageResource(R.drawable.btn_player_pause)
                postProgressUpdate()
                lyricView!!.resume()
                lyricView!!.seekTo(progressBar.progress, false, true)
                startUiTimer()
                lyricPage!!.resume()
                lyricPage!!.seekTo(progressBar.progress, false, true)
            }
        }
    }

    /**
     * Touches the views do not consume reach the detector, whose double-tap listener toggles the
     * background lock.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (gestureDetector != null) {
            gestureDetector!!.onTouchEvent(event)
        } else false
    }

    /**
     * Opens the configured privacy policy address with any app that handles a view intent.
     */
    fun openWebsite() {
        val uri = Uri.parse(myGlobal.privacyPolicyUrl)
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    fun openRecommendApp() {
        // Opens a store search for the configured recommended-app term; openRelatedApp does the
        // same with the related-app term.
        MarketLauncher.openUrl(this, "market://search?q=" + myGlobal.appVerson.recommandTo)
    }

    fun openRelatedApp() {
        MarketLauncher.openUrl(this, "market://search?q=" + myGlobal.appVerson.relatedApp)
    }

    /**
     * Records the review in the preferences under "review" plus the channel, with value 1, and
     * turns off further rate prompts before opening the store page.
     */
    fun rateApp() {
        myGlobal.setShowRate(false)
        userPrefs.putIntPref("review" + myGlobal.channel, 1)
        val uri = Uri.parse("market://details?id=$packageName")
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    /**
     * "forceupdate" shows a dialog that cannot be cancelled, where update opens newVersionUrl and
     * exits. "newversion" shows a cancellable dialog with a No button, where update opens
     * newVersionUrl if it is longer than 5 characters and the store page otherwise. Any other
     * string shows nothing.
     */
    fun showUpdateDialog(result: String) {
        if (result == "forceupdate") {
            val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    MarketLauncher.openUrl(this, newVersionUrl)
                    exitApp()
                }
            }
            val builder: AlertDialog.Builder
            // At API 20 and below this dialog uses AlertTheme, and above it uses CustomDialog.
            builder = if (AppUtils2.getSdkInt() <= Build.VERSION_CODES.KITKAT_WATCH) AlertDialog.Builder(this, R.style.AlertTheme) else AlertDialog.Builder(this, R.style.CustomDialog)
            builder.setCancelable(false)
            builder.setMessage(R.string.datedversion).setPositiveButton(R.string.update, dialogClickListener).show()
        } else if (result == "newversion") {
            val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (newVersionUrl != null && newVersionUrl.length > 5) {
                        MarketLauncher.openUrl(this, newVersionUrl)
                    } else {
                        MarketLauncher.openMarket(this)
                    }
                }
            }
            val builder: AlertDialog.Builder
            builder = if (AppUtils2.getSdkInt() <= Build.VERSION_CODES.KITKAT_WATCH) AlertDialog.Builder(this) else AlertDialog.Builder(this, R.style.CustomDialog)
            builder.setCancelable(true)
            builder.setMessage(R.string.newversionfound)
                .setPositiveButton(R.string.update, dialogClickListener)
                .setNegativeButton("No", null)
                .show()
        }
    }

    /**
     * The seek bar's maximum is durationMs and its progress is the player position, both in
     * milliseconds, so its value passes straight to MediaPlayer.seekTo. The progress loop is
     * stopped while dragging so it does not pull the thumb back.
     */
    private val seekBarListener: SeekBar.OnSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onStopTrackingTouch(bar: SeekBar) {
            mainHandler.removeCallbacks(progressUpdater)
            val currentPosition = bar.progress
            if (mediaPlayer != null) {
                mediaPlayer!!.seekTo(currentPosition)
            }
            isSeeking = true
            // The progress loop restarts 100 ms after the seek, from the player's new position.
            postProgressUpdate()
        }

        override fun onStartTrackingTouch(bar: SeekBar) {
            mainHandler.removeCallbacks(progressUpdater)
        }

        // Every change, whether from the user or from progressUpdater, moves both lyric views, and
        // fromUser tells them which kind it is.
        override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
            lyricView!!.seekTo(progress, true, fromUser)
            lyricPage!!.seekTo(progress, true, fromUser)
        }
    }

    fun hideMainLayout() {
        mainLayout.visibility = View.GONE
    }

    /**
     * Reposts itself every 10 ms while the player plays, and stops at the first run that finds no
     * player or a paused one. postProgressUpdate starts it again. The IllegalStateException thrown
     * by a player in the wrong state ends the loop after logging.
     */
    private val progressUpdater: Runnable = object : Runnable {
        override fun run() {
            try {
                if (mediaPlayer == null || !mediaPlayer!!.isPlaying) return
                val position = mediaPlayer!!.currentPosition.toLong()
                playPositionMs = position.toInt()
                totalTimeText.text = timeFormatter.formatDuration(durationMs)
                currentTimeText.text = timeFormatter.formatDuration(position)
                progressBar.progress = playPositionMs
                mainHandler.postDelayed(this, 10)
            } catch (e: IllegalStateException) {
                crashlytics.log(e.message!!)
            }
        }
    }

    /**
     * onStart sends one message, which moves the lyric view to the seek bar's current position
     * when a player exists.
     */
    private val lyricSyncHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (mediaPlayer != null) {
                lyricView!!.syncTo(progressBar.progress)
            }
        }
    }

    /**
     * Called from onPrepared after durationMs is set. It cancels a loader still running, then
     * starts a new one on a plain thread, and the result arrives in lyricHandler.
     */
    private fun startLyricLoading() {
        if (currentSongIndex > myGlobal.currentSongList.size) {
            currentSongIndex = 0
        }
        if (currentSong == null) {
            currentSong = myGlobal.currentSongList[currentSongIndex]
        }
        currentLyric = null
        val lengthMs = durationMs.toDouble()
        // Milliseconds become whole seconds with the fraction dropped. For example, 215480 ms
        // gives 215.
        var duration = (lengthMs * 0.001).toInt()
        val song = currentSong!!
        val app = song.app ?: ""
        if (lyricLoaderTask != null) {
            lyricLoaderTask!!.cancel()
            lyricLoaderTask = null
        }
        // Without embedded lyrics, search them by song length
        if (song.lrc.length == 0 || song.lrc == "lw6i2fhFc1+IfqeNGlpFdw==")
            // The search form passes the length in seconds as text together with the lyric
            // channel. The other form passes the song's stored lyric.
            lyricLoaderTask = LyricLoader(this, lyricHandler, duration.toString(), myGlobal.getLyricChannel(), app)
        else lyricLoaderTask = LyricLoader(this, lyricHandler, song.lrc, app)
        Thread(lyricLoaderTask).start()
    }

    /**
     * Drops a result that arrives while the player is not playing, so lyrics loaded during a pause
     * are not shown.
     */
    private val lyricHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.obj != null && mediaPlayer != null) {
                try {
                    if (!mediaPlayer!!.isPlaying) return
                } catch (ise: IllegalStateException) {
                    crashlytics.log(ise.message!!)
                    return
                }
                currentLyric = msg.obj as LyricData
                // Gives the lyric data the song length before its rows go to both views.
                currentLyric!!.applyDuration(durationMs)
                lyricView!!.setLrcRows(currentLyric!!.getLrcRows())
                lyricPage!!.setLrcRows(currentLyric!!.getLrcRows())
                // autoPlayNext is set just above, so the seek bar maximum below is always set in
                // this branch.
                autoPlayNext = true
                playButton.setImageResource(R.drawable.btn_player_pause)
                if (currentSongIndex > myGlobal.currentSongList.size - 1) {
                    currentSongIndex = 0
                }
                if (currentLyric!!.getLrcRows() == null) {
                    Log.i("searchLrcHandler", "Entities = null")
                } else if (currentLyric!!.getLrcRows().size > 5) {
                    Log.i("searchLrcHandler", "GotLRC")
                }
                if (autoPlayNext) {
                    progressBar.max = durationMs.toInt()
                }
                postProgressUpdate()
            } else {
                Log.e("Player Activity", "match LRC failed")
                // Without lyrics the seek bar still spans the song and follows playback.
                progressBar.max = durationMs.toInt()
                postProgressUpdate()
            }
        }
    }

    /**
     * Stores the installed versionCode in the preferences when it differs, then compares the
     * server version for this channel with the local one. A higher server number shows the update
     * dialog, forced when isForeUpdate is set. For example, server "42" against local 40 shows it,
     * while "40" shows nothing.
     */
    fun checkVersion() {
        var pi: PackageInfo? = null
        try {
            pi = packageManager.getPackageInfo(packageName, 0)
        } catch (ex: PackageManager.NameNotFoundException) {
        }
        localVersionCode = userPrefs.getIntPref("VersionCode")
        if (pi != null && pi.versionCode != 0) {
            if (localVersionCode == null || pi.versionCode != localVersionCode) {
                localVersionCode = pi.versionCode
                userPrefs.putIntPref("VersionCode", pi.versionCode)
            }
        } else {
            userPrefs.putIntPref("VersionCode", pi!!.versionCode)
        }
        // Version information published for another channel is ignored.
        if (myGlobal.appVerson.appID != myGlobal.channel) return
        // The server version must be a decimal integer string, because parseInt throws on anything
        // else.
        if (Integer.parseInt(myGlobal.appVerson.version) > localVersionCode!!) {
            newVersionUrl = myGlobal.appVerson.newURL
            if (myGlobal.appVerson.isForeUpdate) {
                showUpdateDialog("forceupdate")
            } else {
                showUpdateDialog("newversion")
            }
        }
    }

    /**
     * Takes audio focus, checks the index, chooses a source and calls prepareAsync; playback
     * itself starts in onPrepared. The second block then updates the favorite icon, the title,
     * musicEntity and the logo spin. When selectedSong is given, the index is still checked
     * against the list and stored, but the explicit song is the one played.
     */
    fun playSong(songIndex: Int, selectedSong: Song? = null) {
        audioManager.abandonAudioFocus(audioFocusListener)
        val focusResult = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        // Without focus nothing changes: the index, the song and the player all stay as they were.
        // The earlier request is abandoned first so that requests from the same listener do not pile
        // up.
        if (focusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) return
        try {
            var index = songIndex
            // Focus is already held when an empty list makes the method return here.
            if (myGlobal.currentSongList.size == 0) return
            if (index >= myGlobal.currentSongList.size) {
                currentSongIndex = 0
                index = 0
            }
            myGlobal.selectedIndex = index
            currentSongIndex = index
            if (myGlobal.currentSongList.size == 0) {
                autoPlayNext = false
                return
            }
            // While ads are on, songLimit is the number of playable songs. An index at or above it
            // is refused, and auto-advance stops.
            if (index >= myGlobal.songLimit && !myGlobal.adsDisabled) {
                autoPlayNext = false
                return
            }
            playState = MusicAppState.PlayerState.PREPARING
            if (selectedSong != null) {
                currentSong = selectedSong
            } else {
                currentSong = myGlobal.currentSongList[index]
            }
            val fileName = currentSong?.fileName
            var app = currentSong?.app
            if (app == null || app == "") app = myGlobal.appFolder
            val songUrl = myGlobal.productBaseUrl + "Product" + "/app/" + app + "/mp3/" + fileName
            currentMediaUrl = songUrl
            // Sources are tried in this order. Local mode plays fileName as a path. A file not in
            // the cache streams from songUrl, but only when online. A cached file plays from
            // cachePath plus fileName. MediaPlayer must be reset before each setDataSource,
            // because it accepts a new source only in its idle state.
            if (myGlobal.isLocalMode()) {
                mediaPlayer!!.reset()
                mediaPlayer!!.setDataSource(fileName)
                autoPlayNext = true
                mediaPlayer!!.prepareAsync()
                if (lyricView != null && mediaPlayer != null) lyricView!!.reset()
                if (lyricPage != null && mediaPlayer != null) lyricPage!!.reset()
            } else if (!AppUtils.fileExists(fileName)) {
                // Offline and uncached, nothing is prepared and the player keeps its previous
                // state, yet the title and favorite icon below still change to the new song.
                if (userPrefs.isNetworkConnected) {
                    mediaPlayer!!.reset()
                    autoPlayNext = true
                    if (lyricView != null && mediaPlayer != null) lyricView!!.reset()
                    if (lyricPage != null && mediaPlayer != null) lyricPage!!.reset()
                    mediaPlayer!!.setDataSource(songUrl)
                    mediaPlayer!!.prepareAsync()
                }
            } else {
                mediaPlayer!!.reset()
                autoPlayNext = true
                // Play the cached copy, stream it if that fails
                try {
                    mediaPlayer!!.setDataSource(AppUtils.cachePath + fileName)
                } catch (ex: Exception) {
                    try {
                        mediaPlayer!!.setDataSource(songUrl)
                        // The stream path shows buffering, since the cached copy could not be
                        // opened and the song must now arrive over the network.
                        statusText.text = getString(R.string.buffering) + "..."
                        crashlytics.log(ex.message!!)
                    } catch (ex2: Exception) {
                        // If streaming cannot be set either, the method returns before the title
                        // and icon update.
                        return
                    }
                }

                try {
                    mediaPlayer!!.prepareAsync()
                    if (lyricView != null && mediaPlayer != null) lyricView!!.reset()
                    if (lyricPage != null && mediaPlayer != null) lyricPage!!.reset()
                } catch (ex: Exception) {
                    return
                }
            }
        } catch (ex: Exception) {
            return
        }
        // Exceptions in these view and entity updates are swallowed, so a failure here never
        // undoes the song already being prepared.
        try {
            if (favoritelistService.findByFileName(currentSong?.fileName) != null) {
                favoriteButton.setImageResource(R.drawable.btn_player_favorite)
            } else {
                favoriteButton.setImageResource(R.drawable.btn_player_no_favorite)
            }
            val title = currentSong!!.title
            titleText.text = title
            currentLyric = null
            musicEntity.setTitle(title)
            // musicEntity points at the cache path in normal mode and at the raw file name in
            // local mode, matching where playback reads from.
            if (!myGlobal.isLocalMode()) musicEntity.setFilePath(AppUtils.cachePath + currentSong!!.fileName)
            else musicEntity.setFilePath(currentSong!!.fileName)
            musicEntity.setLrc(currentSong!!.lrc)
            logoImage.startAnimation(rotateAnimation)
            rotateAnimation!!.startNow()
        } catch (ex: Exception) {
        }
    }

    /**
     * Picks what follows a finished song: a repeat, the next song within songLimit, the purchase
     * screen at the limit while ads are on, or a random index from shared state. With songLimit 15
     * and ads on, finishing index 13 plays 14, and finishing 14 stops and opens purchase. With ads
     * off and 20 songs, finishing 19 plays 0.
     */
    override fun onCompletion(mp: MediaPlayer) {
        if (playState == MusicAppState.PlayerState.PREPARING) return
        // At the last song, the index wraps to just before the first, so the next one chosen is the
        // first.
        if (currentSongIndex >= myGlobal.currentSongList.size - 1) {
            currentSongIndex = -1
        }
        if (repeatSong) {
            playSong(currentSongIndex)
        } else if (autoPlayNext && currentSongIndex < myGlobal.songLimit - 1) {
            currentSongIndex++
            playSong(currentSongIndex)
        } else if (currentSongIndex >= myGlobal.songLimit - 1 && !myGlobal.adsDisabled) {
            if (mediaPlayer != null) {
                mediaPlayer!!.stop()
                openPurchase(View(this))
            }
            playButton.setImageResource(R.drawable.btn_player_play)
            autoPlayNext = false
        } else {
            // Reached when auto-advance is off below the limit, or when ads are off and the index
            // is at or past songLimit - 1.
            currentSongIndex = myGlobal.pickRandomIndex()
            playSong(currentSongIndex)
        }
        // A fresh banner loads after every completion, whichever branch ran.
        loadAd()
    }

    /**
     * From index 0 or below it wraps to the last entry, so with 20 songs 0 becomes 19. With ads on
     * and songLimit 15, playSong then refuses 19, and the current song keeps playing.
     */
    private fun goToPreviousSong() {
        var index = currentSongIndex
        if (index <= 0) {
            index = myGlobal.currentSongList.size
        }
        currentSongIndex = index - 1
        playSong(currentSongIndex)
    }

    /**
     * Starts MakePurchaseFragment as an activity through an explicit intent. The view argument is
     * not read.
     */
    private fun openPurchase(view: View) {
        val intent = Intent()
        intent.setClass(this, MakePurchaseFragment::class.java)
        startActivity(intent)
    }

    private fun goToNextSong() {
        // Manual skips clear auto-advance. playSong sets it true again when it prepares a song and
        // leaves it false when it refuses the index.
        autoPlayNext = false
        // && binds tighter than ||. The index advances when ads are off and it is not the last
        // song, or whenever it is below songLimit. For example, with songLimit 15 and ads on, index
        // 14 becomes 15, which playSong then refuses.
        if (myGlobal.adsDisabled && currentSongIndex < myGlobal.currentSongList.size - 1
                || currentSongIndex < myGlobal.songLimit) {
            currentSongIndex = currentSongIndex + 1
        } else {
            // At or past the limit with ads on, playback pauses, the index returns to 0 and the
            // screen may turn off, and then playSong(0) below starts the first song.
            if (currentSongIndex >= myGlobal.songLimit - 1) {
                if (mediaPlayer!!.isPlaying) mediaPlayer!!.pause()
                playButton.setImageResource(R.drawable.btn_player_play)
                currentSongIndex = 0
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                currentSongIndex = 0
            }
        }
        playSong(currentSongIndex)
        loadAd()
    }

    /**
     * Reads the system-wide low-memory flag from ActivityManager, not this app's own usage.
     */
    private fun isLowMemory(): Boolean {
        val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val info = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(info)
        return info.lowMemory
    }

    /**
     * Any non-empty stored music_language counts as Chinese. With none stored, only a zh locale
     * with country CN or TW does, so zh-HK returns false.
     */
    private fun isChineseLocale(): Boolean {
        val musicLanguage = PreferencesUtil.getString(this, "com.example.player.music_preferences", "music_language", "")
        var result = true
        if (musicLanguage == null || musicLanguage == "") {
            val l = Locale.getDefault()
            val language = l.language
            val country = l.country.lowercase()
            if ("zh".equals(language, true) && ("cn".equals(country, true) || "tw".equals(country, true))) {
                return true
            }
            result = false
        }
        return result
    }

    /**
     * Each "sample_player_net_update" broadcast posts message 0 to statusHandler, which shows
     * offline mode and skips to the next song on the main thread.
     */
    private val netUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            statusHandler.sendEmptyMessage(0)
        }
    }

    private val statusHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                0 -> {
                    statusText.setText(R.string.offlinemode)
                    goToNextSong()
                }
                1 -> {
                    statusText.text = ""
                    goToNextSong()
                }
                else -> {
                    statusText.text = ""
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result code of 100 with extras plays the index in songIndex. A missing key reads as 0,
        // so the first song plays.
        if (resultCode == 100 && data != null && data.extras != null) {
            currentSongIndex = data.extras!!.getInt("songIndex")
            playSong(currentSongIndex)
        }
    }

    /**
     * Volume keys get the default handling, and every other key is consumed. Back closes the first
     * visible overlay page in the order lyrics, playlist, settings, search, and restores the main
     * layout. With none open, it shows the exit dialog.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (lyricPage!!.visibility == View.VISIBLE) {
                    lyricPage!!.onHide()
                    showMainLayout()
                    return true
                }
                if (playerListPage!!.visibility == View.VISIBLE) {
                    playerListPage!!.onHide()
                    showMainLayout()
                    return true
                }
                if (settingPage!!.visibility == View.VISIBLE) {
                    settingPage!!.onHide()
                    showMainLayout()
                    return true
                }
                if (searchPage!!.visibility == View.VISIBLE) {
                    searchPage!!.onHide()
                    showMainLayout()
                    return true
                }
                // nextInt(4) gives 0 to 3, so each message shows about half the time. i is passed
                // on so that the store button matches the message: 0 or 1 opens recommended apps,
                // and 2 or 3 related apps.
                val i = Random().nextInt(4)
                if (i < 2) showExitDialog(AppUtils2.getLocalizedString(R.string.exitmsg_recommandapp, this), i) else showExitDialog(AppUtils2.getLocalizedString(R.string.exitmsg_relatedapp, this), i)
            }
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Also refreshes the favorite icon, since a child page may have changed the favorites. With no
     * current song, indexes below -1 become 0, and an empty list or an index past the end returns
     * with the icon unchanged.
     */
    fun showMainLayout() {
        mainLayout.visibility = View.VISIBLE
        if (currentSong == null) {
            if (myGlobal.selectedIndex < -1) {
                myGlobal.selectedIndex = 0
            }
            if (myGlobal.currentSongList == null || myGlobal.currentSongList.isEmpty())
                return
            if (myGlobal.selectedIndex >= myGlobal.currentSongList.size) return
            currentSong = myGlobal.currentSongList[myGlobal.selectedIndex]
        }
        if (favoritelistService.findByFileName(currentSong!!.fileName) != null) {
            favoriteButton.setImageResource(R.drawable.btn_player_favorite)
        } else {
            favoriteButton.setImageResource(R.drawable.btn_player_no_favorite)
        }
    }

    /**
     * Confirming kills the process at once, so neither releasePlayer nor onDestroy runs. The store
     * button appears only when the configuration asks for exit recommendations and the device is
     * online.
     */
    fun showExitDialog(exitMsg: String, i: Int) {
        val builder: AlertDialog.Builder
        // Above KitKat Watch (API 20) the dialog uses AlertTheme.
        if (AppUtils2.getSdkInt() > Build.VERSION_CODES.KITKAT_WATCH) {
            builder = AlertDialog.Builder(this, R.style.AlertTheme)
        } else {
            builder = AlertDialog.Builder(this)
        }
        builder.setMessage(exitMsg)
        builder.setTitle(AppUtils2.getLocalizedString(R.string.text_confirmexit, this) + getString(R.string.text_questionmark))
        builder.setPositiveButton(AppUtils2.getLocalizedString(R.string.text_confirmexit, this), DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            isExiting = false
            Process.killProcess(Process.myPid())
        })
        if (myGlobal.appVerson.isExitRecommand && userPrefs.isNetworkConnected) {
            builder.setNeutralButton(AppUtils2.getLocalizedString(R.string.text_toseeinstore, this),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        dialog.dismiss()
                        if (i < 2) openRecommendApp() else openRelatedApp()
                        analytics!!.logEvent("Exit_GoToSee", null)
                    }
                })
        }
        builder.setNegativeButton(AppUtils2.getLocalizedString(R.string.text_button_cancel, this), DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
        })
        builder.create().show()
    }

    /**
     * Releases the player and the receiver, finishes the activity, and then System.exit ends the
     * whole process within this call.
     */
    fun exitApp() {
        releasePlayer()
        finish()
        System.exit(0)
    }

    /**
     * Shows the buffer level as a percentage. At 100 the status clears and the next playlist song
     * starts downloading into the cache.
     */
    override fun onBufferingUpdate(mp: MediaPlayer, percent: Int) {
        statusText.text = "$percent%"
        if (percent == 100) {
            statusText.text = ""
            prefetchNextSong()
        }
    }

    /**
     * Reads the next entry from myGlobal.playlist. The guard keeps index + 1 inside it: a 10-song
     * playlist prefetches only while the index is 0 to 7. downloadSong skips when another download
     * runs.
     */
    fun prefetchNextSong() {
        if (currentSongIndex < myGlobal.playlist.size - 2 ) {
            val nextSong = myGlobal.playlist[currentSongIndex+1]
            val nextUrl = myGlobal.productBaseUrl + "Product" + "/app/" + nextSong.app + "/mp3/" + nextSong.fileName
            downloadSong(nextUrl, nextSong.fileName!!)
        }
    }

    /**
     * start runs before the empty-list check, so a prepared song plays even if the list has
     * emptied in the meantime. State, duration, lyric loading and keep-screen-on follow only for a
     * non-empty list.
     */
    override fun onPrepared(mp: MediaPlayer) {
        mediaPlayer!!.start()
        if (myGlobal.currentSongList.size == 0) return
        statusText.text = ""
        if (currentSongIndex >= myGlobal.currentSongList.size) {
            currentSongIndex = 0
        }
        playState = MusicAppState.PlayerState.PLAYING
        durationMs = mediaPlayer!!.duration.toLong()
        autoPlayNext = true
        startLyricLoading()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The timer is started only if none exists, because startUiTimer would otherwise just
        // reset adCounter.
        if (uiTimer == null) startUiTimer()
    }

    /**
     * Ends with releasePlayer, which releases the shared player only when this instance is the
     * task root.
     */
    override fun onDestroy() {
        super.onDestroy()
        releasePlayer()
    }

    /**
     * Releases what AppExtend holds and marks both this activity and the shared state inactive.
     * onStart reverses both.
     */
    public override fun onPause() {
        super.onPause()
        AppExtend.release()
        isPaused = true
        myGlobal.setActive(false)
    }

    public override fun onStart() {
        super.onStart()
        lyricSyncHandler.sendEmptyMessage(0)
        AppExtend.acquire()
        myGlobal.setActive(true)
    }

    public override fun onStop() {
        super.onStop()
    }

    /**
     * With ads off, removes the banner views and lets every playlist song play. With ads on,
     * songLimit becomes fbLikeCount when the Facebook app is installed. Otherwise it becomes 15,
     * with a prompt shown once per activity instance. In the prompt, '#' becomes "15" and '*'
     * becomes fbLikeCount, so a stored 30 gives "15" and "30".
     */
    public override fun onResume() {
        super.onResume()
        isPaused = false
        if (myGlobal.adsDisabled && adLayout != null) {
            adLayout!!.removeAllViews()
            adLayout!!.visibility=View.GONE
        }
        if (myGlobal.adsDisabled) myGlobal.songLimit = myGlobal.playlist.size
        // 99 means not yet set. The first resume copies the current songLimit into it.
        if (fbLikeCount == 99) fbLikeCount = myGlobal.songLimit
        val info = Bundle()
        if (!myGlobal.adsDisabled && AppHelper.isFacebookInstalled(this)) {
            myGlobal.songLimit = fbLikeCount
            info.putString("Installed", "yes")
            analytics!!.logEvent("Facebook", info)
        } else if (!myGlobal.adsDisabled && !AppHelper.isFacebookInstalled(this) && !hasAskedInstallFb) {
            myGlobal.songLimit = 15
            info.putString("Installed", "no")
            var tip = getString(R.string.askInstallFB)
            tip = tip.replace("#", "15").replace("*", fbLikeCount.toString())
            hasAskedInstallFb = true
            AppHelper.showConfirmDialog(tip, this, true, object : AppHelper.OnConfirmListener {
                override fun onConfirmed() {
                    super.onConfirmed()
                    info.putString("Installed", "accept")
                    analytics!!.logEvent("Facebook", info)
                    MarketLauncher.openUrl(this@PlayerActivity, "https://play.google.com/store/apps/details?id=com.facebook.katana")
                }
            })
            // The "no" answer is logged as soon as the prompt shows. A confirm later logs a second
            // event with "accept".
            analytics!!.logEvent("Facebook", info)
        }
    }

    /**
     * Callback from VersionCheck and from other AppUtils callers. The Version event leads to
     * checkVersion, and any other message clears the download flag.
     */
    override fun onSuccess(msg: Any) {
        if (msg == UpdateEvent.Version) {
            checkVersion()
        } else {
            isDownloading = false
        }
    }

    /**
     * When the version fetch failed, only the local version code is refreshed from the package.
     * Other failures clear isDownloading.
     */
    override fun onFailure(msg: Any) {
        if (msg == getString(R.string.failedtogetversion)) {
            var pi: PackageInfo? = null
            try {
                pi = packageManager.getPackageInfo(packageName, 0)
            } catch (ex: PackageManager.NameNotFoundException) {
            }

            if (pi != null && pi.versionCode != 0) {
                localVersionCode = pi.versionCode
            }
        } else {
            isDownloading = false
        }
    }

    /**
     * Runs downloadFileTo on a new plain thread so that network and file I/O stay off the main
     * thread.
     */
    fun downloadMediaAsync(mediaUrl: String, i: Long, i1: Long, fileName: String) {
        Thread { downloadFileTo(mediaUrl, fileName) }.start()
    }

    /**
     * isDownloading is set here on the calling thread before the worker starts, so a second call
     * from the main thread right after skips.
     */
    private fun downloadSong(newURL: String, fileName: String) {
        if (isDownloading) return
        isDownloading = true
        this.downloadMediaAsync(newURL, 5208, 216, fileName)
    }

    fun downloadFileTo(mediaUrl: String, playingFileName: String) {
        var input: InputStream? = null
        var output: FileOutputStream? = null
        try {
            // A file name that resolves outside the cache folder, such as one with ../ segments,
            // is rejected. Canonical paths resolve those segments before the prefix check.
            val destination = File(AppUtils.cachePath + playingFileName)
            val cacheDir = File(AppUtils.cachePath).canonicalFile
            if (!destination.canonicalPath.startsWith(cacheDir.path.trimEnd(File.separatorChar) + File.separator)) {
                isDownloading = false
                return
            }
            val lockBytes = AppUtils.cachePath.toByteArray(Charsets.UTF_8)
            val encoded = Base64.encodeToString(lockBytes, Base64.DEFAULT)
            // The temporary name is the Base64 form of the cache path with line breaks removed, so
            // every download uses the same .dat file. While it exists, or the target file already
            // exists, no download starts.
            val tempName = encoded.replace("\n".toRegex(), "")
            // Download into a temporary file, then move it into the cache
            downloadFile = File(AppUtils.cachePath, "$tempName.dat")
            if (downloadFile!!.exists() || destination.exists()) {
                isDownloading = false
                return
            }
            val urlConnection = URL(mediaUrl).openConnection()
            urlConnection.connect()
            input = urlConnection.getInputStream()
            if (input == null) Log.e(javaClass.name, "Unable to create InputStream for mediaUrl:$mediaUrl")
            output = FileOutputStream(downloadFile)
            // Copies in 16 KiB chunks. read returns -1 at end of stream, which ends the loop.
            val data = ByteArray(1024*16)
            var count = input!!.read(data)
            while (count > 0) {
                output.write(data, 0, count)
                count = input.read(data)
            }
            input.close()
            output.close()
            // The rename happens only after the full copy, so the cache never holds a half-written
            // song under its real name.
            downloadFile!!.renameTo(destination)
            isDownloading = false
        } catch (e: IOException) {
            // A partial temporary file would make every later download skip.
            downloadFile?.delete()
            isDownloading = false
        } catch (ex: Exception) {
            downloadFile?.delete()
            isDownloading = false
        } finally {
            input?.close()
            output?.close()
        }
    }

    /**
     * setIntent makes getIntent return this newest intent, and handleIntent then plays any song it
     * names.
     */
    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    fun setFullScreenDisplayed(show: Boolean) {
    }

    fun isFullScreenDisplayed(): Boolean {
        return fullScreenDisplayed
    }

    /**
     * Resets adCounter on each call, but schedules only once. The Timer's own thread calls
     * updateUi immediately and then every 1000 ms, and updateUi hands the work to the UI thread.
     */
    private fun startUiTimer() {
        adCounter = 0
        if (uiTimer != null) return
        uiTimer = Timer()
        uiTimer!!.schedule(object : TimerTask() {
            override fun run() {
                updateUi()
            }
        }, 0, 1000)
    }

    /**
     * Replaces any running exit timer with a new one. When autoExitSeconds is 0 or below, it only
     * cancels the current timer.
     */
    fun startAutoExitTimer() {
        if (MusicAppState.FeatureFlags.autoExitSeconds > 0) {
            if (autoExitTimer != null) {
                autoExitTimer!!.cancel()
                autoExitTimer = null
                autoExitTask = null
            }
            autoExitTimer = Timer()
            createAutoExitTask()
            // The first exit fires after autoExitSeconds and repeats every 30 s. For example,
            // autoExitSeconds 600 means 600000 ms, which is ten minutes.
            autoExitTimer!!.schedule(autoExitTask, 1000 * MusicAppState.FeatureFlags.autoExitSeconds.toLong(), 30000L)
        } else {
            if (autoExitTimer != null) {
                autoExitTimer!!.cancel()
                autoExitTimer = null
            }
        }
    }

    /**
     * Called from onDestroy and exitApp. Releases the Wi-Fi lock, cancels both timers, stops the
     * logo spin and lyric views, releases the shared player in the root instance, and unregisters
     * the receiver registered in onCreate.
     */
    fun releasePlayer() {
        if (wifiLock != null) {
            wifiLock!!.release()
            wifiLock = null
        }
        if (autoExitTimer != null) autoExitTimer!!.cancel()
        if (uiTimer != null) uiTimer!!.cancel()
        if (rotateAnimation != null) rotateAnimation!!.cancel()
        if (lyricView != null) lyricView!!.reset()
        if (lyricPage != null) lyricPage!!.reset()
        // Only the task's root instance owns the shared player.
        if (mediaPlayer != null && isTaskRoot) {
            if (mediaPlayer!!.isPlaying) mediaPlayer!!.stop()
            mediaPlayer!!.release()
            mediaPlayer = null
        }
        unregisterReceiver(netUpdateReceiver)
    }

    /**
     * Listens for the app-defined action "sample_player_net_update", whose broadcasts make the
     * player skip forward in offline mode.
     */
    fun registerNetReceiver() {
        val intentfilter = IntentFilter()
        intentfilter.addAction("sample_player_net_update")
        registerReceiver(netUpdateReceiver, intentfilter)
    }

    /**
     * Called on the Timer thread. runOnUiThread moves the tick's view work to the UI thread.
     */
    private fun updateUi() {
        runOnUiThread(uiUpdateRunnable)
    }

    /**
     * Rotates primary to secondary to tertiary and back to primary. The === tests compare
     * references, so the URL moves only when it holds the very string object returned by one of
     * these calls; otherwise it stays as it is.
     */
    fun switchServer() {
        if (myGlobal.productBaseUrl === myGlobal.primaryServer()) {
            myGlobal.productBaseUrl = myGlobal.secondaryServer()
        } else if (myGlobal.productBaseUrl === myGlobal.secondaryServer()) {
            myGlobal.productBaseUrl = myGlobal.tertiaryServer()
        } else if (myGlobal.productBaseUrl === myGlobal.tertiaryServer()) {
            myGlobal.productBaseUrl = myGlobal.primaryServer()
        }
    }

    /**
     * Skips entirely when the system or AppExtend reports low memory. The index wraps to 0 once it
     * reaches size - 1, so with three names the order shown is 0, 1, 0, 1.
     */
    fun showBackgroundImage() {
        if (isLowMemory() || AppExtend.lowMemory) {
            return
        } else {
            if (myGlobal.backgroundIndex >= BGList.size - 1) {
                myGlobal.backgroundIndex = 0
            }
            // Builds productBaseUrl + "playerbgimages/" + name + ".jpg", so switchServer also
            // changes where backgrounds load from.
            val uri = myGlobal.productBaseUrl + "playerbgimages" + "/" + BGList[myGlobal.backgroundIndex] + ".jpg"
            ImageLoader.getInstance().displayImage(uri, backgroundImage, displayOptions)
            myGlobal.backgroundIndex++
        }
    }

    override fun onShowPress(e: MotionEvent) {}

    override fun onLongPress(e: MotionEvent) {}

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        return true
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        return true
    }

    /**
     * Returning true from onDown makes the detector report the touch as handled, so the activity
     * keeps receiving the rest of the gesture that double-tap detection needs.
     */
    override fun onDown(e: MotionEvent): Boolean {
        return true
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        return true
    }

    /**
     * Starts progressUpdater after 100 ms, and from then on it reposts itself every 10 ms while
     * playing.
     */
    private fun postProgressUpdate() {
        mainHandler.postDelayed(progressUpdater, 100)
    }

    /**
     * Created in onCreate. It supplies the network flag, the first-run date and integer
     * preferences.
     */
    lateinit var userPrefs: AppUtils
        private set
    private lateinit var favoritelistService: FavoriteService
    /**
     * Ignores focus changes. It exists so that playSong can abandon and request focus with one
     * listener object.
     */
    private val audioFocusListener: AudioManager.OnAudioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { }
    /**
     * Messaging token from onCreate, shown in the developer-info dialog, and empty until the token
     * task succeeds.
     */
    var fcmToken: String = ""
    private var hasAskedInstallFb = false
    /**
     * Song limit used while ads are on and the Facebook app is installed.
     */
    private var fbLikeCount = 99
    /**
     * Installed version code, from the preferences or the package. checkVersion compares the
     * server version with it.
     */
    private var localVersionCode: Int? = null
    /**
     * Incremented on each online tick while AppExtend reports idle and auto-advance is off.
     * startUiTimer resets it to 0.
     */
    private var adCounter = 0
    private var isExiting = false

    companion object {
        /**
         * The player lives in the companion object, so it is shared by every instance of this
         * activity rather than owned by one. Only the task's root instance creates and releases it.
         */
        private var mediaPlayer: MediaPlayer? = null

        /**
         * Gives other classes the shared player. It returns null before the root instance's
         * onCreate and after that instance's releasePlayer.
         */
        fun getMediaPlayer(): MediaPlayer? = mediaPlayer
    }
}
