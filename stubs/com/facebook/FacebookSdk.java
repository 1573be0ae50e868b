/* Stand-in for the Facebook SDK's FacebookSdk, whose artifact does not resolve here: the app posts through its own
   facebook package, so initialising has nothing to set up. */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
