package com.garrenix.showcaseviewlib.listener;

import android.view.View;

/**
 * Told when a guide is dismissed; view is the guide's target view.
 */
public interface GuideListener {
    void onDismiss(View view);
}
