/*
 * Maps the device's default locale to one of the app's supported language codes. It stores that
 * code, together with the app folder, in the shared MusicAppState.
 */
package com.dalberel.molin.core

import android.content.Context
import android.os.Build
import android.util.Log
import com.dalberel.molin.entity.MusicConfig
import java.util.Locale

class LanguageConfig(context: Context?) {

    companion object {
        @JvmField
        var ID_SUFFIX = "-123"

        @JvmField
        var APP_SUFFIX = "-App"
    }

    fun applyLocale(agentID: String?) {
        val supportedLocales = "en,zh_TR"
        val currentLocale = Locale.getDefault().toString()

        val appState = MusicAppState.getInstance()
        appState.appFolder = MusicConfig.appKey
        var locale = currentLocale.replace("zh_TW", "zh_TR")
        locale = locale.replace("zh_HK", "zh_TR")

        // traditional Chinese locales all map to zh_TR
        if (locale == "zh") {
            // Plain zh becomes an empty string. supportedLocales.contains accepts an empty string,
            // so the stored locale is then empty.
            locale = ""
        } else if (locale.contains("Hant") || (AppUtils2.getSdkInt() < Build.VERSION_CODES.N && (locale.contains("zh_TW") || locale.contains("zh_HK") || locale.contains("zh_MO")))) {
            locale = "zh_TR"
        }

        // only apply locales the app supports
        if (locale.contains("en") && supportedLocales.contains("en")) {
            appState.locale = "en"
        } else if (supportedLocales.contains(locale)) {
            appState.locale = locale
        }
        Log.d("LoginActivity", locale)
    }
}
