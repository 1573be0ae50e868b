/*
 * Exercises Main under Robolectric, both when started directly and when reached through LaunchApp
 * with launcher extras. Each UI action is followed by idle() so that posted work runs before the
 * test checks anything. The test then reads the intent that the action started through next().
 * Each call to next() takes one queued start, so every assertion checks the intent produced by the
 * action just before it. All tests share the application's default SharedPreferences, which setUp
 * seeds before each test. The static helpers are reused by other test classes in the package.
 */
package com.garrenix;

import static com.garrenix.AppTestSupport.idle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garrenix.showcaseviewlib.GuideView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** Main as LaunchApp starts it, its list, buttons, popup, menu, guide, extras; our apps, About. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Runs before every test, so each test starts with guide_main and dontshowdays set to true; a
     * test that wants the guide sets guide_main back to false itself.
     */
    @Before
    public void setUp() {
        AppTestSupport.signApp();
        // No first-run guide and no daily-status offer unless a test asks for them.
        prefs().edit().putBoolean("guide_main", true).putBoolean("dontshowdays", true).commit();
    }

    /**
     * The Robolectric application, which the helpers use to build intents and to open preferences.
     */
    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The default preferences file, which the tests both seed and assert against.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Main as LaunchApp starts it (plain intent), or with the intent LaunchApp hands on. */
    static Main startMain(Intent intent) {
        // A null intent falls back to an explicit intent for Main. setup() takes the activity
        // through its lifecycle to resumed, and idle() then drains anything posted during
        // start-up, so views and dialogs are in place on return.
        Main main = Robolectric.buildActivity(Main.class, intent != null ? intent : new Intent(app(), Main.class))
                .setup().visible().get();
        idle();
        return main;
    }

    /** The launcher's intent with these extras to LaunchApp, then Main with the intent LaunchApp starts. */
    static Main launch(Intent extras) {
        // The intent carries ACTION_MAIN and CATEGORY_LAUNCHER, is aimed explicitly at LaunchApp,
        // and has the given extras copied onto it.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), LaunchApp.class).putExtras(extras);
        LaunchApp launchApp = Robolectric.buildActivity(LaunchApp.class, launcher).setup().get();
        idle();
        // LaunchApp must have started Main, otherwise the assertion fails; that intent, extras
        // included, then becomes Main's starting intent.
        Intent main = next(launchApp);
        assertEquals(Main.class.getName(), cls(main));
        return startMain(main);
    }

    static Intent next(Activity activity) {
        // getNextStartedActivity removes and returns the oldest intent not yet read, or null when
        // none is queued, so two calls in a row read two different starts.
        return shadowOf(activity).getNextStartedActivity();
    }

    static String cls(Intent intent) {
        // Works only for explicit intents; an implicit intent such as ACTION_VIEW carries no
        // component.
        return intent.getComponent().getClassName();
    }

    /** Taps "+" and then the popup row titled title (the popup is the app's own PopupMenu). */
    static void tapPlusItem(Main main, int title) {
        main.findViewById(R.id.plus).performClick();
        idle();
        // The popup is taken from the application shadow's latest PopupWindow, so it must be the
        // one the plus click just opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ViewGroup rows = (ViewGroup) popup.getContentView();
        // Each child of the popup's content view is treated as a row, and the first row with a
        // direct TextView child equal to the title string is clicked.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row instanceof ViewGroup && findText((ViewGroup) row, main.getString(title))) {
                row.performClick();
                idle();
                // Choosing a row must also dismiss the popup.
                assertFalse(popup.isShowing());
                return;
            }
        }
        // Reached only when no row carries the text, for example a title that is not in the popup.
        throw new AssertionError("no popup row " + main.getString(title));
    }

    private static boolean findText(ViewGroup group, String text) {
        // Looks only at direct children, not deeper descendants; contentEquals compares
        // characters, so a styled CharSequence still matches.
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        }
        return false;
    }

    /** Picks an options-menu item as Android does: the menu Main inflates, then its item. */
    static void pickOption(Main main, int id) {
        // A throwaway PopupMenu provides an empty Menu. Main fills it in onCreateOptionsMenu, and
        // findItem then resolves id to the item Main inflated, which goes straight to
        // onOptionsItemSelected with no action bar involved.
        Menu menu = new android.widget.PopupMenu(main, main.findViewById(R.id.plus)).getMenu();
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(id));
        idle();
    }

    static void tapCategory(Main main, int position) {
        ListView list = main.findViewById(R.id.mainList);
        // performItemClick needs a row view, so a fresh one is built from the adapter; position is
        // passed both as the position and as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    @Test
    public void categoryTapOpensTheCatalogueListOfThatCategory() {
        Main main = startMain(null);
        ListView list = main.findViewById(R.id.mainList);
        // Row 3 of the main list must read Funny. After the tap, that position arrives as the mId
        // extra, and the catalogue screen built from the intent shows the same title.
        View row = list.getAdapter().getView(3, null, list);
        assertEquals("Funny", ((TextView) row.findViewById(R.id.option_text1)).getText().toString());

        tapCategory(main, 3);
        Intent intent = next(main);
        assertEquals(IdevOwnSqliteDbActivity.class.getName(), cls(intent));
        assertEquals(3, intent.getIntExtra("mId", -1));
        Activity catalogue = Robolectric.buildActivity(IdevOwnSqliteDbActivity.class, intent).setup().get();
        assertEquals("Funny", ((TextView) catalogue.findViewById(R.id.hello)).getText().toString());
    }

    @Test
    public void onlineButtonTurnsOnlineModeOnThroughTheDialogAndOffAgain() {
        Main main = startMain(null);
        // The first tap shows a dialog with online_mode_text, and only its positive button stores
        // onlineMode as true. The second tap turns the mode off with no dialog. The defaults are
        // chosen against each check: false on the first and true on the second, so a missing key
        // fails both assertions.
        main.findViewById(R.id.online).performClick();
        idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.online_mode_text), shadowOf(dialog).getMessage().toString());
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs().getBoolean("onlineMode", false));

        main.findViewById(R.id.online).performClick();
        idle();
        assertFalse(prefs().getBoolean("onlineMode", true));
    }

    @Test
    public void plusPopupAndOptionsMenuOpenTheirScreens() {
        Main main = startMain(null);
        tapPlusItem(main, R.string.search);
        assertEquals(AdvancedSearchActivity.class.getName(), cls(next(main)));
        tapPlusItem(main, R.string.options);
        Intent settings = next(main);
        assertEquals(SetPreferences.class.getName(), cls(settings));
        assertEquals("preferences://activity1", settings.getDataString());
        tapPlusItem(main, R.string.send_status);
        assertEquals(SendStatus.class.getName(), cls(next(main)));
        // With no bookmark saved, Bookmark only shows the no_bookmark toast and starts nothing, so
        // next() returns null.
        tapPlusItem(main, R.string.bookmark);
        assertEquals(main.getString(R.string.no_bookmark), ShadowToast.getTextOfLatestToast());
        assertNull(next(main));

        pickOption(main, R.id.search);
        assertEquals(AdvancedSearchActivity.class.getName(), cls(next(main)));
        pickOption(main, R.id.update);
        assertEquals(Download.class.getName(), cls(next(main)));
        // The Options menu item starts the same settings intent as the popup row, with the same
        // data string.
        pickOption(main, R.id.options);
        assertEquals("preferences://activity1", next(main).getDataString());
        pickOption(main, R.id.about);
        // About opens a dialog rather than an activity, so it is checked through ShadowDialog
        // instead of next().
        assertTrue(ShadowDialog.getLatestDialog() instanceof AboutDialog);
    }

    @Test
    public void firstRunGuideShowsThreeStepsThenIsStored() {
        // Clearing the flag that setUp set makes Main show its guide.
        prefs().edit().putBoolean("guide_main", false).commit();
        Main main = startMain(null);
        int[] targets = {R.string.online_mode, R.string.imgstatus, R.string.mainMenu};
        // The three steps come in this order. Each pass finds the GuideView in the decor view,
        // checks that its first child shows the step's title, and clicks to advance. The flag must
        // stay false until the last step has been clicked.
        for (int title : targets) {
            GuideView guide = guideOn(main);
            assertNotNull(guide);
            assertTrue(findText((ViewGroup) guide.getChildAt(0), main.getString(title)));
            assertFalse(prefs().getBoolean("guide_main", false));
            guide.performClick();
            idle();
        }
        // After the third click no GuideView remains, and only then is guide_main stored as true.
        assertNull(guideOn(main));
        assertTrue(prefs().getBoolean("guide_main", false));
    }

    static GuideView guideOn(Activity activity) {
        // Scans only the decor view's direct children and returns the first GuideView, or null if
        // there is none.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof GuideView) return (GuideView) decor.getChildAt(i);
        }
        return null;
    }

    @Test
    public void launchExtrasOpenTheLinkThePackageOurAppsAndTheUpdate() {
        // A LINK extra makes Main start a VIEW intent with the link as its data and then finish.
        Main link = launch(new Intent().putExtra("LINK", "https://group.example/news"));
        Intent view = next(link);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://group.example/news", view.getDataString());
        assertTrue(link.isFinishing());

        // A PACKAGE extra becomes a store details address ending in id= plus the package name, and
        // Main finishes.
        Main pkg = launch(new Intent().putExtra("PACKAGE", "my.birthdayreminder"));
        assertEquals("https://play.google.com/store/apps/details?id=my.birthdayreminder", next(pkg).getDataString());
        assertTrue(pkg.isFinishing());

        // task apps with adid given as the string "10" must arrive at AdsMyApps as the int extra
        // ADID 10.
        Intent apps = next(launch(new Intent().putExtra("task", "apps").putExtra("adid", "10")));
        assertEquals(AdsMyApps.class.getName(), cls(apps));
        assertEquals(10, apps.getIntExtra("ADID", -1));

        // task update_db makes Main go on to the Download screen.
        assertEquals(Download.class.getName(), cls(next(launch(new Intent().putExtra("task", "update_db")))));
    }

    // Phone: the carousel
    @Test
    public void ourAppsCarouselStepsAroundAndOpensTheStorePage() {
        Main main = startMain(null);
        tapPlusItem(main, R.string.ourapps);
        Intent intent = next(main);
        // Opened from the popup, AdsMyApps receives ADID 7 and shows the birthday-reminder entry
        // first.
        assertEquals(7, intent.getIntExtra("ADID", -1));
        AdsMyApps ads = Robolectric.buildActivity(AdsMyApps.class, intent).setup().get();
        TextView name = ads.findViewById(R.id.appName);
        assertEquals(ads.getString(R.string.app_bdreminder), name.getText().toString());
        assertEquals(ads.getString(R.string.app_bdreminder_desc), ((TextView) ads.findViewById(R.id.appDescr)).getText().toString());

        // The right arrow moves to the next app, and tapping the app body opens the store page of
        // whichever app is shown.
        ads.findViewById(R.id.right).performClick();
        assertEquals(ads.getString(R.string.app_textonpic), name.getText().toString());
        ads.findViewById(R.id.appbody).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=app.text.on.pic", next(ads).getDataString());

        // The close button finishes the carousel.
        ads.findViewById(R.id.close).performClick();
        assertTrue(ads.isFinishing());
    }

    @Test
    public void aboutDialogShowsTheTextsWithTheVersionAndItsButtonsOpenTheStore() {
        Main main = startMain(null);
        pickOption(main, R.id.about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        String info = ((TextView) about.findViewById(R.id.info_text)).getText().toString();
        // The info text must contain the real version, with the $Version$ placeholder replaced.
        assertTrue(info, info.contains("Version 1.0"));
        assertFalse(info.contains("$Version$"));
        String legal = ((TextView) about.findViewById(R.id.legal_text)).getText().toString();
        assertTrue(legal, legal.startsWith("The statuses in this app"));

        // Rate opens the app's own store page, and the other button opens the developer's store
        // page; both are checked through Main's started intents.
        about.findViewById(R.id.markapp).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.garrenix", next(main).getDataString());
        about.findViewById(R.id.ourapps).performClick();
        assertEquals("https://play.google.com/store/apps/developer?id=InterZnak", next(main).getDataString());
    }

    @Test
    public void storageMoveCopiesTheOldBackupFolderOnceAndSetsTheFlag() throws Exception {
        // Puts a file at the old shared-storage path and grants write permission so that Main can
        // move it.
        File old = new File(Environment.getExternalStorageDirectory(), "myStatuses/mystatuses");
        old.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(old)) {
            out.write("favourites".getBytes("UTF-8"));
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Main main = startMain(null);
        long end = System.currentTimeMillis() + 10000;
        // The move finishes some time after start-up, so the loop polls android11 every 20 ms,
        // draining the looper each time, for at most ten seconds.
        while (!prefs().getBoolean("android11", false) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(prefs().getBoolean("android11", false));
        // A ProgressDialog was the latest dialog and must be dismissed once the move is done.
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The file must now sit at the same relative path under the app's external files
        // directory, with the same bytes.
        File moved = new File(main.getExternalFilesDir(null), "myStatuses/mystatuses");
        assertEquals("favourites", new String(Files.readAllBytes(moved.toPath()), "UTF-8"));
    }
}
