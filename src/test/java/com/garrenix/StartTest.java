/*
 * Checks the app's start path under Robolectric: the launcher intent resolves to LaunchApp, which
 * starts Main and finishes, and Main's list has one row per senderMenu entry. The first test also
 * prints Main's visible texts and writes a picture of the screen to target/start.png. The second
 * sets stored IAB TCF consent values with a German SIM country. It then checks that LaunchApp
 * shows R.string.no_ads_disallow instead of starting Main until purposes 2, 7, 9 and 10 are all
 * consented.
 */
package com.garrenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** The start: the launcher's intent to LaunchApp, which opens Main; prints the screen's texts and saves its picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherOpensMainWithItsCategoryList() throws Exception {
        // Same call StatusScreensSupport.startMain makes before opening Main.
        AppTestSupport.signApp();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        // The first activity resolved for MAIN/LAUNCHER in this package must be LaunchApp.
        assertEquals(LaunchApp.class.getName(), found.get(0).activityInfo.name);

        Activity launchApp = Robolectric.buildActivity(LaunchApp.class,
                launcher.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name)).setup().get();
        // Runs the work LaunchApp posted to the main looper before its started intent and
        // finishing state are read.
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(launchApp).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        assertTrue(launchApp.isFinishing());

        Activity main = Robolectric.buildActivity(Main.class, next).setup().visible().get();
        ShadowLooper.idleMainLooper();
        ListView list = main.findViewById(R.id.mainList);
        assertEquals(main.getResources().getStringArray(R.array.senderMenu).length, list.getAdapter().getCount());
        assertNotNull(main.findViewById(R.id.online));

        View screen = main.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(screen, texts);
        System.out.println("Main shows:" + texts);
        // Android's createBitmap rejects a zero width or height, so at least 1 pixel is used in
        // case the decor view was not laid out.
        Bitmap picture = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // Written under the working directory's target folder; mkdirs creates that folder if
        // needed.
        File png = new File(System.getProperty("user.dir"), "target/start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + png);
    }

    /** In the EEA the stored IAB TCF choices rule: each of purposes 2, 7, 9, 10 is needed, so one of them alone asks again. */
    @Test
    public void eeaLauncherNeedsEveryAdPurposeBeforeMain() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso("de");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Purpose consents are read by position from 1: "1100000000" grants purposes 1 and 2 only,
        // so 7, 9 and 10 are missing.
        prefs.edit().putInt("IABTCF_gdprApplies", 1).putString("IABTCF_VendorConsents", "0".repeat(754) + "1")
                .putString("IABTCF_PurposeConsents", "1100000000").commit();
        Activity launchApp = Robolectric.buildActivity(LaunchApp.class).setup().get();
        ShadowLooper.idleMainLooper();
        // No activity starts; the disallow dialog is shown instead.
        assertNull(shadowOf(launchApp).getNextStartedActivity());
        assertEquals(launchApp.getString(R.string.no_ads_disallow),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // "1100001011" sets positions 1, 2, 7, 9 and 10, covering every needed purpose.
        prefs.edit().putString("IABTCF_PurposeConsents", "1100001011").commit();
        // A new LaunchApp is built so the changed preferences are read from the start.
        launchApp = Robolectric.buildActivity(LaunchApp.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(Main.class.getName(), shadowOf(launchApp).getNextStartedActivity().getComponent().getClassName());
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A hidden view ends the walk there, so texts inside hidden groups are left out as well.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
