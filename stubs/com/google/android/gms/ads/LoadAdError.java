/* Stand-in for Google Mobile Ads (AdMob), which no registry here serves: the members the app calls; no ad ever fills. */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    /** The error every load of the stand-in ends in. */
    public static final LoadAdError NO_FILL = new LoadAdError(3, "No fill.", "com.google.android.gms.ads");

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
