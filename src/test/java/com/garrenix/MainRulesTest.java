/*
 * Checks the rules behind Main's choices under Robolectric, using helpers shared from
 * MainScreenTest. It covers how the online toggle reacts to first use, later use and no network,
 * and which screen and extras each category position opens. It also covers the bookmark and
 * launch-intent tasks, the tablet apps menu, the language of the about texts, and that no storage
 * dialog opens at start. Loss of network is simulated by clearing the active network info. The
 * toggle's state is read from the online button's drawable resource and from the onlineMode
 * preference.
 */
package com.garrenix;

import static com.garrenix.MainScreenTest.app;
import static com.garrenix.MainScreenTest.cls;
import static com.garrenix.AppTestSupport.idle;
import static com.garrenix.MainScreenTest.launch;
import static com.garrenix.MainScreenTest.next;
import static com.garrenix.MainScreenTest.pickOption;
import static com.garrenix.MainScreenTest.prefs;
import static com.garrenix.MainScreenTest.startMain;
import static com.garrenix.MainScreenTest.tapCategory;
import static com.garrenix.MainScreenTest.tapPlusItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garrenix.effphoto.PhotoStatusView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules Main's jobs rest on: the online toggle's branches, category routing, bookmark, extras, tablet, language. */
@RunWith(RobolectricTestRunner.class)
public class MainRulesTest {

    @Before
    public void setUp() {
        AppTestSupport.signApp();
        prefs().edit().putBoolean("guide_main", true).putBoolean("dontshowdays", true).commit();
    }

    private static void offline() {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static int icon(Main main) {
        // getCreatedFromResId gives the drawable's resource id, so the icon is compared against
        // R.drawable values.
        return shadowOf(((ImageButton) main.findViewById(R.id.online)).getDrawable()).getCreatedFromResId();
    }

    private static void tapOnline(Main main) {
        main.findViewById(R.id.online).performClick();
        // Runs work the click posted, such as showing a dialog, before the caller checks.
        idle();
    }

    @Test
    public void onlineFirstTimeCancelKeepsOfflineAndAsksAgain() {
        Main main = startMain(null);
        tapOnline(main);
        // The icon turns to online before the first-use dialog is answered; Cancel turns it back.
        assertEquals(R.drawable.online, icon(main));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.online_mode), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(R.drawable.offline, icon(main));
        // The default passed is true, so false proves the stored value was written.
        assertFalse(prefs().getBoolean("onlineMode", true));

        tapOnline(main);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // A new dialog on the second tap shows Cancel did not mark the first use as done.
        assertTrue(again != dialog && again.isShowing());
    }

    @Test
    public void onlineLaterTimesToastWithoutDialog() {
        // With onlineMode_first set, the toggle skips the first-use dialog.
        prefs().edit().putBoolean("onlineMode_first", true).commit();
        Main main = startMain(null);
        tapOnline(main);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(main.getString(R.string.online_on), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean("onlineMode", false));
        assertEquals(R.drawable.online, icon(main));
    }

    @Test
    public void onlineWithoutNetworkOnlyToastsAndShowsOffline() {
        prefs().edit().putBoolean("onlineMode", true).commit();
        offline();
        Main main = startMain(null);
        // The stored flag is true, but with no network the icon starts as offline.
        assertEquals(R.drawable.offline, icon(main));
        tapOnline(main);
        assertEquals(main.getString(R.string.send_noinet), ShadowToast.getTextOfLatestToast());
        // The tap only toasts and leaves the stored flag true.
        assertTrue(prefs().getBoolean("onlineMode", false));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void categoryRoutingByPositionAndOnlineMode() {
        Main main = startMain(null);
        tapCategory(main, 0);
        // Favourites are started for a result, with mId 0 and mId1 -1 for all folders.
        Intent fav = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(FVRStatuses.class.getName(), cls(fav));
        assertEquals(0, fav.getIntExtra("mId", -2));
        assertEquals(-1, fav.getIntExtra("mId1", 0));

        tapCategory(main, 12);
        Intent pics = next(main);
        assertEquals(PhotoStatusView.class.getName(), cls(pics));
        // Position 12 opens the photo screen, with the position passed as mId1.
        assertEquals(12, pics.getIntExtra("mId1", 0));

        tapCategory(main, 5);
        assertEquals(IdevOwnSqliteDbActivity.class.getName(), cls(next(main)));

        prefs().edit().putBoolean("onlineMode", true).commit();
        // With onlineMode on, an ordinary category goes to UserStatuses with its position as mId.
        tapCategory(main, 5);
        Intent online = next(main);
        assertEquals(UserStatuses.class.getName(), cls(online));
        assertEquals(5, online.getIntExtra("mId", 0));

        offline();
        // Without a network, the local list opens even though onlineMode is still true.
        tapCategory(main, 5);
        assertEquals(IdevOwnSqliteDbActivity.class.getName(), cls(next(main)));
    }

    @Test
    public void bookmarkOpensTheSavedListOfflineAndUpdateNeedsNetwork() {
        prefs().edit().putInt("mId", 4).putBoolean("onlineMode", true).putBoolean("onlineMode_first", true).commit();
        Main main = startMain(null);
        tapPlusItem(main, R.string.bookmark);
        Intent list = next(main);
        assertEquals(IdevOwnSqliteDbActivity.class.getName(), cls(list));
        // The saved mId 4 is not passed as is: the bookmark list opens with mId 1000 and the title
        // Wise, and online mode is switched off.
        assertEquals(1000, list.getIntExtra("mId", 0));
        assertFalse(prefs().getBoolean("onlineMode", true));
        assertEquals(R.drawable.offline, icon(main));
        TextView title = Robolectric.buildActivity(IdevOwnSqliteDbActivity.class, list).setup().get().findViewById(R.id.hello);
        assertEquals("Wise", title.getText().toString());

        offline();
        // The update menu item also checks the network first and starts nothing without one.
        pickOption(main, R.id.update);
        assertNull(next(main));
        assertEquals(main.getString(R.string.send_noinet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launchExtrasWithoutDigitsOrNetwork() {
        Intent apps = next(launch(new Intent().putExtra("task", "apps").putExtra("adid", "7a")));
        // An adid containing a non-digit arrives as ADID 0.
        assertEquals(0, apps.getIntExtra("ADID", -1));
        AdsMyApps ads = Robolectric.buildActivity(AdsMyApps.class, apps).setup().get();
        TextView name = ads.findViewById(R.id.appName);
        assertEquals(ads.getString(R.string.app_everifit), name.getText().toString());
        // The left button moves from the first app's name to another one.
        ads.findViewById(R.id.left).performClick();
        assertEquals(ads.getString(R.string.app_fff), name.getText().toString());

        offline();
        Main update = launch(new Intent().putExtra("task", "update_db"));
        assertNull(next(update));
        assertEquals(update.getString(R.string.send_noinet), ShadowToast.getTextOfLatestToast());
        // The update_db task without a network only toasts and leaves Main open.
        assertFalse(update.isFinishing());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void ourAppsOnATabletIsAMenuOfStoreLinks() {
        Main main = startMain(null);
        tapPlusItem(main, R.string.ourapps);
        assertNull(next(main));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.ourapps), shadowOf(menu).getTitle().toString());
        assertEquals(5, menu.getListView().getAdapter().getCount());
        shadowOf(menu).clickOnItem(1);
        idle();
        assertEquals("https://play.google.com/store/apps/details?id=com.wordshow.en", next(main).getDataString());

        // The apps launch task shows the same menu on a tablet and starts nothing.
        Main task = launch(new Intent().putExtra("task", "apps"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(next(task));
    }

    @Test
    public void aboutTextsFollowTheAppLanguage() {
        // A lang preference of de selects German legal text.
        prefs().edit().putString("lang", "de").commit();
        Main main = startMain(null);
        pickOption(main, R.id.about);
        Dialog about = ShadowDialog.getLatestDialog();
        String legal = ((TextView) about.findViewById(R.id.legal_text)).getText().toString();
        assertTrue(legal, legal.startsWith("Die Status in dieser App"));
        // The info text carries the version 1.0.
        assertTrue(((TextView) about.findViewById(R.id.info_text)).getText().toString().contains("1.0"));
    }

    @Test
    public void storageMoveWaitsForThePermission() {
        startMain(null);
        // Without the permission granted, the android11 flag stays false and no dialog opens.
        assertFalse(prefs().getBoolean("android11", false));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
