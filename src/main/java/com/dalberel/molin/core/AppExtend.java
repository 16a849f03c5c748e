/*
 * Application subclass that sets up process-wide state at startup: the static application context,
 * the single Volley request queue that RequestHelper uses, and ad SDK settings. It also keeps an
 * activity counter and a low-memory flag.
 */
package com.dalberel.molin.core;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;

public class AppExtend extends MultiDexApplication {

    public static Context appContext;
    /**
     * Plain int with no synchronization; acquire and release must be balanced, and isIdle treats
     * zero or a negative count as idle.
     */
    private static int activeCount ;
    public static RequestQueue requestQueue;

    public static boolean lowMemory = false;

    public static void acquire() {
        activeCount++;
    }

    public static void release() {
        activeCount--;
    }

    public static RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public static boolean isIdle() {
        return activeCount <= 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);
        activeCount = 0;
        AppExtend.appContext = getApplicationContext();
        requestQueue = Volley.newRequestQueue(getApplicationContext());

        AdSettings.setDataProcessingOptions(new String[] {});

        AudienceNetworkAds.initialize(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Set here and never cleared in this class.
        lowMemory = true;
    }
}
