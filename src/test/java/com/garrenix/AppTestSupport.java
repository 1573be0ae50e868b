package com.garrenix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

import org.robolectric.RuntimeEnvironment;

/** What Android gives an installed app and the tests must give it here. */
final class AppTestSupport {
    private AppTestSupport() {
    }

    /** An installed app has a signing certificate; under Robolectric the package has none until it is given one. */
    static void signApp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("308201a2308201")};
    }
}
