/*
 * Static helpers for dialogs, notification alarms, launch-intent extras and parsing of encrypted
 * song lists. createDialog is shared by both dialog helpers to space out the negative button. The
 * two alarm helpers post the same broadcast to AlarmReceiver but use different request codes, so
 * neither replaces the other. copyNotificationExtras keeps a counter and
 * scheduleWeeklyNotification keeps a flag in AppUtils storage.
 */
package com.dalberel.molin.core

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.text.format.DateUtils
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.nicesongs.fanchangyueyu.R
import com.dalberel.molin.MarketLauncher
import com.dalberel.molin.entity.AppFieldDecryptor
import com.dalberel.molin.entity.Song
import com.google.gson.JsonSyntaxException
import util.security.aes.AESEncodeAndDecode
import java.util.ArrayList
import java.util.Calendar

/** General developer/runtime helpers. */
class AppHelper {

    companion object {

        /**
         * It is built from LanguageConfig.ID_SUFFIX when the companion first loads, so later
         * changes to that suffix do not reach it.
         */
        @JvmField
        var cachePrefix = "xuefengmusic" + LanguageConfig.ID_SUFFIX

        private val appCachePrefix = "xuefengmusic" + LanguageConfig.APP_SUFFIX

        /**
         * Exposed read-only through cacheVersion.
         */
        private var cacheVersionNumber = 5

        /** Creates a properly-styled AlertDialog. */
        fun createDialog(dlgBuilder: AlertDialog.Builder): AlertDialog {
            val dlg: AlertDialog = dlgBuilder.create()
            // The layout params are changed in the show listener because the dialog's buttons are
            // only laid out once it is shown. The 30-pixel side margins apply to the negative
            // button only.
            dlg.setOnShowListener { dialogInterface ->
                val mNegative = (dialogInterface as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE)
                val mNegativeLL = mNegative.layoutParams as LinearLayout.LayoutParams
                mNegativeLL.leftMargin = 30
                mNegativeLL.rightMargin = 30
                mNegative.layoutParams = mNegativeLL
            }
            return dlg
        }

        val cacheVersion: Int
            get() = cacheVersionNumber

        /**
         * Copies selected string extras from the activity's launch intent onto myIntent and
         * returns myIntent, skipping extras that are empty or missing. Every call whose launch
         * intent has any extras adds one to the NotifyOpened count, even when none of the five
         * keys is present.
         */
        fun copyNotificationExtras(myIntent: Intent, activity: Activity): Intent {
            val launchIntent = activity.intent
            if (launchIntent != null && launchIntent.extras != null) {
                // we might need to handle market update after startup
                var extra = launchIntent.getStringExtra("NewMarketUrl")
                // A market URL is opened at once and forwarded, but only if it contains http.
                if (extra != null && extra.contains("http")) {
                    MarketLauncher.openUrl(activity, extra)
                    myIntent.putExtra("NewMarketUrl", extra)
                }

                extra = launchIntent.getStringExtra("App")
                if (extra != null && extra.length != 0) {
                    myIntent.putExtra("App", extra)
                }

                extra = launchIntent.getStringExtra("FileName")
                if (extra != null && extra.length != 0) {
                    myIntent.putExtra("FileName", extra)
                }

                extra = launchIntent.getStringExtra("Title")
                if (extra != null && extra.length != 0) {
                    myIntent.putExtra("Title", extra)
                }

                extra = launchIntent.getStringExtra("LRC")
                if (extra != null && extra.length != 0) {
                    myIntent.putExtra("LRC", extra)
                }

                // count notification opens
                val ph = AppUtils(activity)
                val openCount = ph.getInt("NotifyOpened")
                ph.putInt("NotifyOpened", openCount + 1)
            }
            return myIntent
        }

        fun isFacebookInstalled(context: Context): Boolean {
            val pm: PackageManager = context.packageManager
            return try {
                pm.getPackageInfo("com.facebook.katana", 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }

        /**
         * Returns null for input shorter than 20 characters and an empty list when the JSON fails
         * to parse. Otherwise it returns the parsed songs with title and app decoded in place.
         * Every entry needs a non-null title and app, or the !! throws.
         */
        fun parseSongs(localData: String): ArrayList<Song>? {
            if (localData.length < 20) {
                return null
            }

            var songs: ArrayList<Song> = ArrayList()
            val gson = Gson()
            val type = object : TypeToken<ArrayList<Song>>() {}.type
            try {
                songs = gson.fromJson(localData, type)
            } catch (e: JsonSyntaxException) {
                // keep the empty list
            }

            for (song in songs) {
                val title = song.title!!

                // decrypt the title, keep the part before '|' and prefer the text after '-'
                val decrypted: String = AESEncodeAndDecode.decrypt(title.replace("_", "/"))
                // Example: a decrypted title of Artist-Song|extra becomes Song, Song|extra stays
                // Song, and A-B-C yields B.
                val titles = decrypted.split("\\|".toRegex()).toTypedArray()[0].split('-')
                if (titles.size > 1) {
                    song.title = titles[1]
                } else {
                    song.title = titles[0]
                }

                // Both fields have their underscores turned back into slashes before they are
                // decrypted.
                song.app = AppFieldDecryptor.decrypt(song.app!!.replace("_", "/"))
            }
            return songs
        }

        fun scheduleNotification(activity: Activity) {
            val broadcast = Intent(
                "android.media.action.DISPLAY_NOTIFICATION",
                null,
                activity,
                AlarmReceiver::class.java
            )
            val am = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            broadcast.addCategory("android.intent.category.DEFAULT")

            // Request code 600 with FLAG_UPDATE_CURRENT makes a repeat call update the same
            // pending broadcast. setExact then replaces the earlier alarm, so only one one-off
            // alarm is ever pending.
            val pendingIntent =
                PendingIntent.getBroadcast(activity, 600, broadcast, PendingIntent.FLAG_UPDATE_CURRENT)

            // fire once, 30 minutes from now
            val calendar = Calendar.getInstance()
            // 30 * 60 = 1800 seconds, added as seconds to the current time.
            val delay = 30 * 60
            calendar.add(Calendar.SECOND, delay)
            am.setExact(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
        }

        fun scheduleWeeklyNotification(activity: Activity) {
            val ph = AppUtils(activity)
            val weeklyNotFlag = ph.getString("weeklynotfy")
            // A non-empty stored flag means the alarm was already set, so it is scheduled at most
            // once while that flag stays stored.
            if (weeklyNotFlag != null && weeklyNotFlag.isNotEmpty()) {
                return
            }

            val broadcast = Intent(
                "android.media.action.DISPLAY_NOTIFICATION",
                null,
                activity,
                AlarmReceiver::class.java
            )
            val am = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            broadcast.addCategory("android.intent.category.DEFAULT")
            val pendingIntent =
                PendingIntent.getBroadcast(activity, 601, broadcast, PendingIntent.FLAG_UPDATE_CURRENT)

            // start at 12:30 and repeat every three days
            val calendar = Calendar.getInstance()
            // The start is 12:30 today even if that time has passed, in which case AlarmManager
            // fires the first alarm promptly. It then repeats every 3 * DAY_IN_MILLIS =
            // 259,200,000 ms.
            calendar.set(Calendar.HOUR_OF_DAY, 12)
            calendar.set(Calendar.MINUTE, 30)
            calendar.set(Calendar.SECOND, 0)

            am.setRepeating(
                AlarmManager.RTC_WAKEUP,
                calendar.timeInMillis,
                3 * DateUtils.DAY_IN_MILLIS,
                pendingIntent
            )

            // remember that we already set this alarm
            ph.putString("weeklynotfy", "true")
        }

        fun showInputDialog(title: String?, msg: String, body: String, context: Context) {
            val dlgMsg = AlertDialog.Builder(context)
            val editText = EditText(context)
            dlgMsg.setTitle(title)
                .setMessage(msg)
                .setPositiveButton("OK", null)
            val dlg = createDialog(dlgMsg)
            val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            editText.layoutParams = layoutParams
            dlg.setView(editText)
            editText.setText(body)
            dlg.show()

            // The positive button exists only after show, so its listener is replaced here. A
            // click just dismisses the dialog.
            val okButton = dlg.getButton(AlertDialog.BUTTON_POSITIVE)
            okButton.setOnClickListener { dlg.dismiss() }
        }

        fun showConfirmDialog(
            msg: String, context: Context, hasCancel: Boolean,
            clickListener: OnConfirmListener
        ) {
            val msgDlg = AlertDialog.Builder(context)
            msgDlg.setTitle(context.getString(R.string.text_hint))
                .setMessage(msg)
                .setPositiveButton("OK") { _, _ ->
                    clickListener.onConfirmed()
                }
            // The cancel button has an empty handler, so it only closes the dialog and never calls
            // the listener.
            if (hasCancel) {
                msgDlg.setNegativeButton(context.getString(R.string.cancel)) { _, _ -> }
            }
            val dlg = createDialog(msgDlg)
            dlg.show()
        }
    }

    /**
     * onConfirmed has an empty default body, so implementers may leave it out.
     */
    interface OnConfirmListener {
        fun onConfirmed() {
        }
    }
}
