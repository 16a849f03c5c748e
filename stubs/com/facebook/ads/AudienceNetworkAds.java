// Stand-in for the Facebook Audience Network SDK: no ad network here; every load fails with no fill.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    public static void initialize(Context context) {
    }
}
