/*
 * Exercises the favourites backup screens end to end under Robolectric. Each test builds real
 * activities, clicks their dialogs and returns picker results through the shadow activity.
 * Favourites live in the "mystatuses" database, reached through ExternalDbOpenHelper. addFavourite
 * seeds that database and favourites() reads it back, so the checks compare row contents and not
 * just toasts. Restore tests build a zip in memory around a complete SQLite file and serve it from
 * a registered content Uri. The Drive tests count entries in DriveSite.uploads(), and waitUntil
 * idles the main looper until the activity under test finishes.
 */
package com.garrenix.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garrenix.AppTestSupport;
import com.garrenix.ExternalDbOpenHelper;
import com.garrenix.Main;
import com.garrenix.R;
import com.garrenix.SetPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import standin.DriveSite;

/** Restore of favourites from a picked zip (backup settings → RestoreFilesSD); Main's weekly Drive backup. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    /**
     * Token type under which the test stores the account's token. The uploaded token is later
     * checked against "token-17", so BackupFilesGDrive has to ask AccountManager for this exact
     * type.
     */
    private static final String DRIVE_SCOPE = "oauth2:https://www.googleapis.com/auth/drive.file";
    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Started before every test because Main and BackupFilesGDrive make network calls. What
        // reaches Drive is later read back through DriveSite.uploads().
        standin.StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        AppTestSupport.signApp(); // Main's update check sends the app's signature
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Both flags are written with commit() before any Main is built, so every test starts Main
        // from the same stored preferences.
        prefs.edit().putBoolean("guide_main", true).putBoolean("dontshowdays", true).commit();
    }

    @Test
    public void pickedZipRestoresFavourites() throws Exception {
        // Seeded before the restore so the last check proves the database was replaced and not
        // appended to. Only "Restored from the zip/4" may remain.
        addFavourite("Before the restore", 1);
        RestoreFilesSD restore = openRestore();
        // The zip has one entry, myStatuses/mystatuses, whose bytes are a whole SQLite file.
        // pickZip answers the question dialog and returns the picker intent that was started, so
        // its action and type can be checked here.
        Intent picker = pickZip(restore, zip("myStatuses/mystatuses", favouritesDb("Restored from the zip", 4)));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("application/zip", picker.getType());
        // The toast and the database are only checked once the activity has finished, which marks
        // the end of the restore.
        waitUntil(restore::isFinishing);
        assertEquals(app.getString(R.string.restore_success), ShadowToast.getTextOfLatestToast());
        assertEquals("Restored from the zip/4", favourites());
    }

    /** A zip without myStatuses/mystatuses restores nothing: backup_error. Cancel leaves. */
    @Test
    public void zipWithoutFavouritesGivesBackupError() throws Exception {
        addFavourite("Kept", 2);
        RestoreFilesSD restore = openRestore();
        pickZip(restore, zip("notes.txt", "not a backup".getBytes()));
        waitUntil(restore::isFinishing);
        assertEquals(app.getString(R.string.backup_error), ShadowToast.getTextOfLatestToast());
        // The seeded row is unchanged, so a zip without the favourites entry leaves the database
        // as it was.
        assertEquals("Kept/2", favourites());

        RestoreFilesSD cancelled = openRestore();
        // A fresh restore is opened and answered with the negative button this time. The idle()
        // call runs the posted click handling before isFinishing is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.isFinishing());
    }

    /** With backup_db_drive_auto on and a week gone, Main starts the silent backup; the zip reaches Drive. */
    @Test
    public void weeklyDriveBackupUploadsTheFavourites() throws Exception {
        addFavourite("Worth a backup", 5);
        // The account is registered and its token is set under DRIVE_SCOPE. A time_drive_auto of 0
        // makes the last backup look long past, so Main's weekly check is due.
        Account account = new Account("someone@gmail.com", "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setAuthToken(account, DRIVE_SCOPE, "token-17");
        prefs.edit().putBoolean("backup_db_drive_auto", true).putLong("time_drive_auto", 0).commit();

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Main starts BackupFilesGDrive while it is being set up. Its data string "noDialog" is
        // what the other test also uses to start the silent run.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BackupFilesGDrive.class.getName(), intent.getComponent().getClassName());
        assertEquals("noDialog", intent.getDataString());
        // Main writes the current time to time_drive_auto when it starts the backup, so the next
        // one is a week away. A minute of slack covers the test's run time.
        assertTrue(System.currentTimeMillis() - prefs.getLong("time_drive_auto", 0) < 60000);

        // The upload list can already hold entries, so the test checks the size relative to this
        // count.
        int before = DriveSite.uploads().size();
        Activity backup = Robolectric.buildActivity(BackupFilesGDrive.class, intent).setup().get();
        waitUntil(backup::isFinishing);
        List<DriveSite.Upload> uploads = DriveSite.uploads();
        assertEquals(before + 1, uploads.size());
        DriveSite.Upload upload = uploads.get(uploads.size() - 1);
        assertEquals("token-17", upload.token);
        assertEquals("mystatuses.zip", upload.name);
        // A null latest toast shows the silent run tells the user nothing.
        assertNull(ShadowToast.getLatestToast());

        // the uploaded zip is what RestoreFilesSD restores
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(upload.data))) {
            assertEquals("myStatuses/mystatuses", zip.getNextEntry().getName());
            File db = File.createTempFile("uploaded", ".db");
            // readAllBytes on a ZipInputStream reads only the current entry, so the temp file
            // holds just the database.
            Files.write(db.toPath(), zip.readAllBytes());
            SQLiteDatabase uploaded = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            try (Cursor c = uploaded.rawQuery("SELECT statustext FROM mystatuses", null)) {
                assertTrue(c.moveToFirst());
                assertEquals("Worth a backup", c.getString(0));
            }
            uploaded.close();
        }
    }

    /** Main's check: not within a week of the last run, not when switched off; no account: nothing uploaded. */
    @Test
    public void driveBackupRunsOnlyWhenDueAndSignedIn() throws Exception {
        // Six days is 6 × 86,400,000 = 518,400,000 ms ago, which is under a week, so Main must not
        // start the backup.
        prefs.edit().putBoolean("backup_db_drive_auto", true)
                .putLong("time_drive_auto", System.currentTimeMillis() - 6 * 86400000L).commit();
        assertNull(startedByMain());
        // With the switch off, even a time_drive_auto of 0, which would be due, starts nothing.
        prefs.edit().putBoolean("backup_db_drive_auto", false).putLong("time_drive_auto", 0).commit();
        assertNull(startedByMain());

        // No account was added in this test. Started directly in silent mode, BackupFilesGDrive
        // must finish with no upload and no toast.
        int before = DriveSite.uploads().size();
        Intent auto = new Intent(app, BackupFilesGDrive.class).setData(Uri.parse("noDialog"));
        Activity backup = Robolectric.buildActivity(BackupFilesGDrive.class, auto).setup().get();
        waitUntil(backup::isFinishing);
        assertEquals(before, DriveSite.uploads().size());
        assertNull(ShadowToast.getLatestToast());
    }

    /**
     * Builds a fresh Main and returns the first activity it started, but only when that activity
     * is BackupFilesGDrive. Otherwise it returns null, including when nothing was started.
     */
    private Intent startedByMain() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        return next != null && next.getComponent() != null
                && BackupFilesGDrive.class.getName().equals(next.getComponent().getClassName()) ? next : null;
    }

    /** The backup settings screen (preferences://activity2), its restore entry, then RestoreFilesSD's question. */
    private RestoreFilesSD openRestore() {
        SetPreferences settings = Robolectric.buildActivity(SetPreferences.class,
                new Intent(app, SetPreferences.class).setData(Uri.parse("preferences://activity2"))).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter rows = screen.getRootAdapter();
        // Walks the screen's root adapter to find the row titled pref_restore.
        // PreferenceScreen.onItemClick subtracts the list's header count from the position, so the
        // count is added back to hit row i.
        for (int i = 0; i < rows.getCount(); i++) {
            Preference preference = (Preference) rows.getItem(i);
            if (app.getString(R.string.pref_restore).contentEquals(preference.getTitle())) {
                screen.onItemClick(list, null, i + list.getHeaderViewsCount(), i);
            }
        }
        // Clicking the row starts RestoreFilesSD. The test builds that activity from the started
        // intent, and it shows its yes/no question at once.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(RestoreFilesSD.class.getName(), intent.getComponent().getClassName());
        RestoreFilesSD restore = Robolectric.buildActivity(RestoreFilesSD.class, intent).setup().get();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.restorefvr) + " (SD-card)?", shadowOf(question).getMessage().toString());
        return restore;
    }

    /** Yes, then the document picker hands back a document holding the zip. */
    private Intent pickZip(RestoreFilesSD restore, byte[] zip) {
        // Yes starts the document picker for a result. The idle() call lets that click be handled
        // first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(restore).getNextStartedActivityForResult();
        Uri document = Uri.parse("content://com.android.providers.downloads.documents/document/17");
        // The zip bytes are registered with the shadow content resolver under the document Uri
        // before RESULT_OK is delivered. That way RestoreFilesSD reads this zip when it opens the
        // returned Uri.
        shadowOf(app.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(zip));
        shadowOf(restore).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        return picker.intent;
    }

    private void addFavourite(String text, int category) {
        // Opens the same "mystatuses" database the app uses. The helper is closed afterwards so
        // the activity under test opens the file itself.
        ExternalDbOpenHelper helper = new ExternalDbOpenHelper(app, "mystatuses");
        ExternalDbOpenHelper.addFVR(app, helper.openDataBase(), text, category);
        helper.close();
    }

    /** "text/category" of every favourite, one a line. */
    private String favourites() {
        ExternalDbOpenHelper helper = new ExternalDbOpenHelper(app, "mystatuses");
        StringBuilder rows = new StringBuilder();
        // Rows are joined with a newline and no trailing one. Two favourites would give
        // "A/1\nB/2", and an empty table gives "".
        try (Cursor c = helper.openDataBase().rawQuery("SELECT statustext, category FROM mystatuses", null)) {
            while (c.moveToNext()) rows.append(rows.length() > 0 ? "\n" : "").append(c.getString(0)).append('/').append(c.getInt(1));
        }
        helper.close();
        return rows.toString();
    }

    /** A favourites database file (as the app keeps it) holding one status. */
    private static byte[] favouritesDb(String text, int category) throws Exception {
        File file = File.createTempFile("mystatuses", ".db");
        // createTempFile leaves an empty file behind. Deleting it lets openOrCreateDatabase create
        // the database file itself.
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE mystatuses (code INTEGER PRIMARY KEY AUTOINCREMENT, category INTEGER NOT NULL DEFAULT 0, "
                + "statustext TEXT NOT NULL)");
        db.execSQL("INSERT INTO mystatuses (category, statustext) VALUES (?, ?)", new Object[]{category, text});
        db.close();
        // The file is read only after close(), so all the written data is in it.
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Builds a zip holding one entry with the given name and bytes. The stream is closed before
     * toByteArray() because closing writes the zip's central directory.
     */
    private static byte[] zip(String entry, byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(data);
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    /**
     * Polls the condition for up to 20 s. Each turn it runs pending main-looper work, such as
     * toasts and finish(), then sleeps 20 ms so the app's asynchronous work can progress. On
     * timeout it throws an AssertionError.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
