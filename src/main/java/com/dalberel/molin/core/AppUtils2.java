/*
 * Small helpers: formatting a millisecond duration as clock text, reading the SDK level, and
 * fetching a string resource in a language chosen by a stored preference rather than the device
 * locale.
 */
package com.dalberel.molin.core;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

public class AppUtils2 {
    /**
     * Splits milliseconds into hours, minutes and seconds, dropping the hour part when zero and
     * padding only seconds; for example 3725000 gives 1 hour, remainder 125000, 2 minutes, 5
     * seconds, so "1:2:05".
     */
    public String formatDuration(long duration) {
        int hours = (int) (duration / 3600000);
        duration = duration % 3600000;
        int minutes = (int) (duration / 60000);
        int seconds = (int) ((duration % 60000) / 1000);
        return (hours > 0 ? hours + ":" : "") +
                minutes + ":" +
                (seconds < 10 ? "0" + seconds : "" + seconds);
    }


    public static final int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Uses the "curLocal" preference, or the device locale when it is unset. "en" maps to
     * English, and any other value falls back to Simplified Chinese.
     */
    public static String getLocalizedString(int resId,Context context){
        //这里根据本地化来获取
        String local = PreferenceManager.getDefaultSharedPreferences(context).getString("curLocal",null);
        if(local==null) return context.getResources().getString(resId);

        // From API 17 on, a separate configuration context is built, so the app's shared Resources
        // keep their locale.
        if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.JELLY_BEAN_MR1){

            Locale currentLocale = Locale.SIMPLIFIED_CHINESE;
            if(local.equalsIgnoreCase("zh_CN"))
                currentLocale = Locale.SIMPLIFIED_CHINESE;
            else if(local.equalsIgnoreCase("zh_TW"))
                currentLocale = Locale.TRADITIONAL_CHINESE;
            else if(local.equalsIgnoreCase("en"))
                currentLocale = Locale.ENGLISH;

            // Copies the current configuration so that only the locale differs.
            Configuration configuration = new Configuration(context.getResources().getConfiguration());
            configuration.setLocale(currentLocale);
            context =  context.createConfigurationContext(configuration);
            return context.getText(resId).toString();
        }else{
            Resources resources = context.getResources();

            Configuration configuration = resources.getConfiguration();
            Locale originalLocale = configuration.locale;
            Locale currentLocale = Locale.SIMPLIFIED_CHINESE;
            if(local.equalsIgnoreCase("zh_CN"))
                currentLocale = Locale.SIMPLIFIED_CHINESE;
            else if(local.equalsIgnoreCase("zh_TW"))
                currentLocale = Locale.TRADITIONAL_CHINESE;
            else if(local.equalsIgnoreCase("en"))
                currentLocale = Locale.ENGLISH;

            // Older releases have no configuration context, so the shared Resources are switched
            // to the chosen locale, read, then switched back; other code using these Resources
            // during this window would see the temporary locale.
            configuration.locale = currentLocale;
            resources.updateConfiguration(configuration, null);
            String ret = resources.getString(resId);
            //恢复设置
            configuration.locale = originalLocale;
            resources.updateConfiguration(configuration, null);
            return ret;
        }
    }
}
