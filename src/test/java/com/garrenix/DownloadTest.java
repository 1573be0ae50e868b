/*
 * Drives the database download flow under Robolectric. Each test starts Main and opens Download
 * through Main's update menu item. It then acts on the list or the mainBase button and checks
 * toasts, alert messages and the stbase preference. Some tests then check, through a fresh Main,
 * what the category 5 catalogue shows. serverHolds posts a status to the server first so the
 * listed base has content, and catalogue opens a category from Main and collects its rows.
 * Background loads are awaited with waitUntil before anything is asserted.
 */
package com.garrenix;

import static com.garrenix.AppTestSupport.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Adapter;
import android.widget.ListView;

import com.garrenix.util.XMLParserPost;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Download: databases listed by the server stand-in, downloaded, installed, restored. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Posted to the server before a download; finding it in the catalogue afterwards shows the
     * downloaded base replaced the bundled one.
     */
    private static final String SERVER_STATUS = "A status the server's database brings";
    /**
     * Its absence after an install and its presence after a restore tell which base the catalogue
     * reads.
     */
    private static final String DEFAULT_STATUS = "Every day is a new beginning."; // assets/statuses_en.sql, category 5
    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // The server has to be running before any screen asks it for its list or serverHolds posts
        // to it.
        standin.StandInServer.start();
        AppTestSupport.signApp();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so both flags are stored before the first Main is built.
        prefs.edit().putBoolean("guide_main", true).putBoolean("dontshowdays", true).commit();
    }

    /** Main's menu "update" lists the server's base, Yes downloads and installs it, no ad fills, the catalogue shows it. */
    @Test
    public void listedDatabaseDownloadsInstallsAndShowsInTheCatalogue() throws Exception {
        // Category 5 matches the category whose catalogue is read at the end of this test.
        serverHolds(5, SERVER_STATUS);
        Download download = openDownload(startMain());
        ListView list = download.findViewById(R.id.downloadList);
        // The adapter is set only after the server's list has loaded in the background, so reading
        // basesList any earlier could race that load.
        waitUntil(() -> list.getAdapter() != null);
        // The listed base's key is kept so the stbase preference can be compared with it after the
        // install.
        String base = download.basesList.get(0).get(Download.KEY_BASE);
        assertEquals("User statuses (en)", ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get(Download.KEY_BASENAME));

        // A tap on a row only asks for confirmation; the download starts on the positive button.
        shadowOf(list).performItemClick(0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.download_db) + ": User statuses (en)", shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Completion shows as an alert whose message is the updated string, not as a toast;
        // latestMessage returns null until an alert exists, so polling is safe from the start.
        waitUntil(() -> app.getString(R.string.updated).equals(latestMessage()));
        assertEquals(base, prefs.getString("stbase", ""));
        // The zip is gone once the base is installed, so its absence checks the cleanup step.
        assertFalse(new File(app.getExternalFilesDir(null), "statuses_en.zip").exists());

        // the ad stand-in fills nothing: OK closes the screen
        clickOk();
        // Relies on clickOk idling the looper, so the finish posted by the OK button has run.
        assertTrue(download.isFinishing());

        // A fresh Main reads whichever base is now installed: category 5 holds the posted status
        // and no longer the bundled one.
        List<String> shown = catalogue(startMain(), 5);
        assertTrue(shown.contains(SERVER_STATUS));
        assertFalse(shown.contains(DEFAULT_STATUS));
    }

    /** The mainBase button restores the bundled catalogue and marks it "stbase0". */
    @Test
    public void mainBaseRestoresTheBundledDatabase() throws Exception {
        Main main = startMain();
        assertTrue(catalogue(main, 5).contains(DEFAULT_STATUS));
        // Emptying the statuses table and setting stbase to a downloaded key make the restore
        // observable: without it the default status would stay missing.
        ExternalDbOpenHelper helper = new ExternalDbOpenHelper(app, "statuses_en");
        SQLiteDatabase db = helper.openDataBase();
        db.execSQL("DELETE FROM statuses");
        helper.close();
        prefs.edit().putString("stbase", "en_1").commit();

        Download download = openDownload(main);
        download.findViewById(R.id.mainBase).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.restore_defdb), shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen closes itself after restoring, so waiting for isFinishing lets the background
        // restore finish before the toast is read.
        waitUntil(download::isFinishing);
        assertEquals(app.getString(R.string.restored), ShadowToast.getTextOfLatestToast());
        assertEquals("stbase0", prefs.getString("stbase", ""));
        assertTrue(catalogue(startMain(), 5).contains(DEFAULT_STATUS));
    }

    /** The base already installed, listed or default, is not fetched again: set_db. */
    @Test
    public void installedBaseGivesSetDb() throws Exception {
        serverHolds(2, "Another status for the list");
        // stbase0 is the value a restore writes, so the bundled base counts as installed and
        // mainBase must refuse with set_db.
        prefs.edit().putString("stbase", "stbase0").commit();
        Download download = openDownload(startMain());
        download.findViewById(R.id.mainBase).performClick();
        // No confirm dialog and no wait: the refusal toast comes straight from the click.
        assertEquals(app.getString(R.string.set_db), ShadowToast.getTextOfLatestToast());
        ListView list = download.findViewById(R.id.downloadList);
        waitUntil(() -> list.getAdapter() != null);
        // Marks the listed base as installed, then closes the screen so a new Download reads the
        // changed preference.
        prefs.edit().putString("stbase", download.basesList.get(0).get(Download.KEY_BASE)).commit();
        download.finish();

        Download again = openDownload(startMain());
        ListView list2 = again.findViewById(R.id.downloadList);
        waitUntil(() -> list2.getAdapter() != null);
        // Clears the earlier set_db toast, so the next assertion can pass only from the list tap.
        ShadowToast.reset();
        shadowOf(list2).performItemClick(0);
        assertEquals(app.getString(R.string.set_db), ShadowToast.getTextOfLatestToast());
    }

    /** A failed download gives no_source and keeps the installed base. */
    @Test
    public void failedDownloadGivesNoSource() throws Exception {
        serverHolds(3, "A status that never arrives");
        // stbase0 is set so the check at the end shows the failed download left the installed base
        // unchanged.
        prefs.edit().putString("stbase", "stbase0").commit();
        // the zip's place is taken, so the file cannot be written
        assertTrue(new File(app.getExternalFilesDir(null), "statuses_en.zip").mkdirs());
        // mkdirs must succeed above, or the write would not fail and the test would not reach the
        // failure path.
        Download download = openDownload(startMain());
        ListView list = download.findViewById(R.id.downloadList);
        waitUntil(() -> list.getAdapter() != null);
        shadowOf(list).performItemClick(0);
        // Here clickOk confirms the download prompt rather than a result alert.
        clickOk();
        // The failure is reported as a toast, awaited because the download runs in the background.
        waitUntil(() -> app.getString(R.string.no_source).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("stbase0", prefs.getString("stbase", ""));
    }

    /** A language the server has no bases for: its message in the alert, OK closes the screen. */
    @Test
    public void serverErrorIsShownAndClosesTheScreen() throws Exception {
        // The expected text is the server's own error message for ja, shown unchanged as the
        // alert's message.
        prefs.edit().putString("lang", "ja").commit();
        Download download = openDownload(startMain());
        waitUntil(() -> "No databases for the language ja".equals(latestMessage()));
        clickOk();
        assertTrue(download.isFinishing());
    }

    /** No network: Main's menu does not open Download and says so. */
    @Test
    public void noNetworkGivesSendNoinet() {
        Main main = startMain();
        // Network info is cleared only after Main is built, so it is the menu's own check that
        // sees no network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(main).clickMenuItem(R.id.update);
        assertEquals(app.getString(R.string.send_noinet), ShadowToast.getTextOfLatestToast());
        // Null here proves no Download screen was started at all.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    static Main startMain() {
        // setup runs create, start and resume and makes the activity visible, so its views and
        // menu can be used at once.
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    private static Download openDownload(Main main) {
        // Main must start exactly one activity for the menu item; that intent is replayed to build
        // Download with the same extras.
        shadowOf(main).clickMenuItem(R.id.update);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Download.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Download.class, intent).setup().get();
    }

    /** The texts the catalogue list of a category shows, opened from Main's list (online mode off). */
    static List<String> catalogue(Main main, int category) throws InterruptedException {
        ListView categories = main.findViewById(R.id.mainList);
        // The list position is used as the category number, as position 5 opens category 5.
        shadowOf(categories).performItemClick(category);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Any other target, such as the online list screen, fails the test here.
        assertEquals(IdevOwnSqliteDbActivity.class.getName(), intent.getComponent().getClassName());
        IdevOwnSqliteDbActivity screen = Robolectric.buildActivity(IdevOwnSqliteDbActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.statList);
        waitUntil(() -> list.getAdapter() != null);
        Adapter rows = list.getAdapter();
        List<String> texts = new ArrayList<>();
        // Each item is turned to text with String.valueOf, so contains checks work only if items
        // print as their status text.
        for (int i = 0; i < rows.getCount(); i++) texts.add(String.valueOf(rows.getItem(i)));
        screen.finish();
        return texts;
    }

    /** A status the server holds, sent as the app's SendStatus sends it (English table). */
    static void serverHolds(int category, String text) {
        // Posts table, category and text as form pairs; the test fails at once unless the answer
        // holds the OK result element.
        List<NameValuePair> params = Arrays.asList(new BasicNameValuePair("table", "statuses_eng"),
                new BasicNameValuePair("cat", String.valueOf(category)), new BasicNameValuePair("status", text));
        assertTrue(new XMLParserPost().getXmlFromUrlPost("https://statuses.example/cgi-bin/apps/sendstatus.cgi", params)
                .contains("<result>OK</result>"));
    }

    private static void clickOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work the button posted, such as finishing the screen, before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert has been shown yet; the message is made a String so equals
        // against a resource string works.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

}
