/* Stand-in for Yandex Mobile Ads, which no registry here serves: the members the app calls; no ad ever fills. */
package com.yandex.mobile.ads.common;

public final class MobileAds {
    private MobileAds() {
    }

    public static void setUserConsent(boolean consent) {
    }
}
