/* Stand-in for Yandex Mobile Ads, which no registry here serves: the members the app calls; no ad ever fills. */
package com.yandex.mobile.ads.common;

public class AdRequestError {
    /** The error every load of the stand-in ends in. */
    public static final AdRequestError NO_FILL = new AdRequestError();
}
