/*
 * Robolectric tests that run Main and FVRStatuses through real activity lifecycles. They then
 * check the dialogs, alarms, permission requests, files and preferences left behind. setUp signs
 * the package, makes AsyncTasks run inline and sets guide_main to true. The helpers start Main,
 * press dialog buttons and idle the main looper, so that posted work finishes before the next
 * assertion. Steps within a test share the default SharedPreferences, the mystatuses database and
 * files in the app's storage.
 */
package com.garrenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.garrenix.backup.RestoreFilesSD;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

/** AppStUpdate's offers, started by Main (update check, daily status) and FVRStatuses (weekly backup). */
@RunWith(RobolectricTestRunner.class)
public class AppStUpdateTest {

    /**
     * Robolectric's application, source of the preferences and later of the system services and
     * storage. Both fields are built again for each test instance.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        AppTestSupport.signApp();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // background work finishes before the next idle
        prefs.edit().putBoolean("guide_main", true).commit();
    }

    private Activity startMain() {
        // setup runs create, start, resume and visible. The extra idle lets dialogs posted during
        // those steps appear.
        Activity main = Robolectric.buildActivity(Main.class).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static void click(AlertDialog dialog, int button) {
        // performClick runs the button's listener. The idle that follows runs whatever the
        // listener posted, such as an activity start.
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A status sent to the app's server by someone: the server then lists a statuses database "en_1". */
    private static void someoneSendsAStatus() throws Exception {
        standin.StandInServer.start();
        // Posts one form with table statuses_eng, category 1 and the status text. The 200 check
        // confirms the server took it before Main starts.
        HttpURLConnection c = (HttpURLConnection) new URL("https://statuses.example/cgi-bin/apps/sendstatus.cgi").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("table=statuses_eng&cat=1&status=Hello+from+the+server".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    @Test
    public void onlineMainOffersANewerDatabaseAndDownloadOpensIt() throws Exception {
        // dontshowdays true keeps the daily-status offer away, so the latest dialog is the update
        // offer. stbase en_0 marks the installed database as older than the server's en_1.
        prefs.edit().putBoolean("dontshowdays", true).putString("stbase", "en_0").commit();
        someoneSendsAStatus();
        Activity main = startMain();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.update_db), shadowOf(offer).getTitle().toString());
        assertTrue(shadowOf(offer).getMessage().toString().contains("User statuses (en)"));
        click(offer, AlertDialog.BUTTON_POSITIVE);
        // The positive button starts Download, which shows up as the next activity Main started.
        assertEquals(Download.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        ShadowAlertDialog.reset();
        // Once stbase equals the server's database name, Main finds nothing newer.
        prefs.edit().putString("stbase", "en_1").commit();
        startMain(); // installed already: nothing to offer
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void mainOffersTheDailyStatusYesTurnsItOnDontShowStopsAsking() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null); // offline: no update check
        Activity main = startMain();
        // With no update offer, the latest dialog is the daily-status one.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.active_rem), shadowOf(offer).getTitle().toString());
        click(offer, AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("activateService", false));
        // Yes sets activateService, schedules exactly one alarm and requests POST_NOTIFICATIONS
        // first.
        assertEquals(1, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);

        // Clearing activateService makes Main offer again on the next start. The reset drops the
        // old dialog, so getLatestAlertDialog sees only the new one.
        prefs.edit().putBoolean("activateService", false).commit();
        ShadowAlertDialog.reset();
        startMain();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL); // don't show again
        // The neutral button sets dontshowdays without turning the service on. A further start
        // then shows no dialog at all.
        assertTrue(prefs.getBoolean("dontshowdays", false));
        assertFalse(prefs.getBoolean("activateService", false));
        ShadowAlertDialog.reset();
        startMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static Intent favourites() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FVRStatuses.class);
        // Every FVRStatuses start in this class uses these same two extras.
        intent.putExtra("mId", 0);
        intent.putExtra("mId1", -1);
        return intent;
    }

    private int favouriteCount() {
        ExternalDbOpenHelper helper = new ExternalDbOpenHelper(app, "mystatuses");
        // Counts only rows with the text the test inserted, so other favourites do not change the
        // result. The helper is closed even if the query throws.
        try (Cursor c = helper.openDataBase().rawQuery("SELECT count(*) FROM mystatuses WHERE statustext = 'Kept safe'", null)) {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            helper.close();
        }
    }

    @Test
    public void weeklyBackupOfFavouritesIsAZipThatRestoreReadsBack() throws Exception {
        ExternalDbOpenHelper helper = new ExternalDbOpenHelper(app, "mystatuses");
        ExternalDbOpenHelper.addFVR(app, helper.openDataBase(), "Kept safe", 0);
        helper.close();
        // 8 × 86,400,000 ms = 691,200,000 ms, more than a week, so the next FVRStatuses start
        // finds the backup due.
        long eightDaysAgo = System.currentTimeMillis() - 8 * 86_400_000L;
        prefs.edit().putBoolean("backup_db_sd_auto", true).putLong("time_sd_auto", eightDaysAgo).commit();

        ActivityController<FVRStatuses> screen = Robolectric.buildActivity(FVRStatuses.class, favourites()).setup();
        File zip = new File(app.getExternalFilesDir(null), "backup/mystatuses.zip");
        try (ZipFile z = new ZipFile(zip)) {
            // The zip in the external files holds the database under myStatuses/mystatuses.
            // Writing it also moves time_sd_auto past eightDaysAgo.
            assertTrue(z.getEntry("myStatuses/mystatuses") != null);
        }
        assertTrue(prefs.getLong("time_sd_auto", 0) > eightDaysAgo);
        screen.pause().stop().destroy();

        // Deleting the zip shows whether the next start writes one. Since time_sd_auto was just
        // updated, no file comes back.
        assertTrue(zip.delete());
        Robolectric.buildActivity(FVRStatuses.class, favourites()).setup().pause().stop().destroy();
        assertFalse(zip.exists()); // within the week: no new backup

        // Back-dating time_sd_auto again makes the third start write a fresh zip. The test then
        // moves it to the cache dir as the file to restore.
        prefs.edit().putLong("time_sd_auto", eightDaysAgo).commit();
        Robolectric.buildActivity(FVRStatuses.class, favourites()).setup().pause().stop().destroy();
        File picked = new File(app.getCacheDir(), "picked.zip");
        assertTrue(zip.renameTo(picked));
        helper = new ExternalDbOpenHelper(app, "mystatuses");
        SQLiteDatabase db = helper.openDataBase();
        // Emptying the table means a count of 1 after the restore can only come from the zip.
        db.delete("mystatuses", null, null);
        helper.close();
        assertEquals(0, favouriteCount());

        RestoreFilesSD restore = Robolectric.buildActivity(RestoreFilesSD.class).setup().get();
        // RestoreFilesSD first shows a dialog, and its positive button asks for a document with
        // ACTION_OPEN_DOCUMENT. The test answers with the moved zip's file URI.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult pick = shadowOf(restore).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        shadowOf(restore).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The idle lets the restore finish and post its toast before the checks.
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.restore_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, favouriteCount());
    }
}
