package com.dalberel.molin.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.dalberel.molin.entity.MusicConfig;
import com.dalberel.molin.entity.ServerEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * The app's preferences, and static helpers for the song cache, assets, server paths and dates.
 */
public class AppUtils {
    /**
     * The song cache folder, with a trailing slash. Set from the context of the newest instance.
     */
    public static String cachePath = "";

    private final Context context;
    private final SharedPreferences prefs;

    public AppUtils(Context context) {
        this(context, null);
    }

    /**
     * Either argument may be null; the context is taken from the other one then.
     */
    public AppUtils(Context context, Activity activity) {
        this.context = context != null ? context : activity;
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        File cacheDir = new File(this.context.getCacheDir(), AppHelper.cachePrefix);
        cacheDir.mkdirs();
        cachePath = cacheDir.getPath() + File.separator;
    }

    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /**
     * Null when the key was never set.
     */
    public Integer getIntPref(String key) {
        return prefs.contains(key) ? prefs.getInt(key, 0) : null;
    }

    public void putIntPref(String key, int value) {
        putInt(key, value);
    }

    /**
     * The date of the first run, kept from then on.
     */
    public Date getFirstRunDate() {
        if (!prefs.contains("firstRunDate")) {
            prefs.edit().putLong("firstRunDate", System.currentTimeMillis()).apply();
        }
        return new Date(prefs.getLong("firstRunDate", 0));
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean fileExists(String name) {
        return name != null && new File(cachePath + name).exists();
    }

    public static void saveToFile(String text, String name) {
        try (FileOutputStream out = new FileOutputStream(cachePath + name)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The asset's text, or "" when it cannot be read.
     */
    public static String readAsset(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    public static String getPlaylistUrl() {
        return ServerEntity.Companion.getFirstServer().getServerURL() + "playlist/" + MusicConfig.appKey + ".json";
    }

    public static String getVersionsJsonPath() {
        return ServerEntity.Companion.getFirstServer().getServerURL() + "versions.json";
    }

    public static long diffMillis(Date from, Date to) {
        return to.getTime() - from.getTime();
    }

    public static int diffDays(Date from, Date to) {
        return (int) (diffMillis(from, to) / (24 * 60 * 60 * 1000L));
    }

    public static int diffMinutes(Date from, Date to) {
        return (int) (diffMillis(from, to) / (60 * 1000L));
    }
}
