/*
 * Keeps an ad view hidden until an ad has loaded. The constructor hides it with GONE, the load
 * callback shows it, and a failed load leaves it hidden.
 */
package com.garrenix.newpopupmenu;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class GoogleAdListener extends AdListener {
    private Context _context;
    private AdView _adView;


    public GoogleAdListener(Context context, AdView adView) {
        _context = context;
        _adView = adView;
        _adView.setVisibility(View.GONE);
    }

    @Override
    public void onAdLoaded() {
        _adView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAdFailedToLoad(LoadAdError adError) {}
}
