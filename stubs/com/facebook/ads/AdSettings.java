// Stand-in for the Facebook Audience Network SDK: no ad network here; every load fails with no fill.
package com.facebook.ads;

public class AdSettings {
    public static void setDataProcessingOptions(String[] options) {
    }
}
