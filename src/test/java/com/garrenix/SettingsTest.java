package com.garrenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import com.garrenix.backup.RestoreFilesSD;
import com.garrenix.service.NotifyCatSelect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/** SetPreferences, its three screens preferences://activity1 (main), activity2 (backup), activity3 (notification). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Controller from the last open call; after a recreate its get() returns the new instance,
     * which the last test compares with the old one.
     */
    private ActivityController<SetPreferences> controller;

    /** Opens a screen as mainpref's entries and Main's menu do: an explicit intent with the screen's data. */
    private SetPreferences open(String screen) {
        controller = Robolectric.buildActivity(SetPreferences.class, new Intent()
                .setClassName(app.getPackageName(), SetPreferences.class.getName())
                .setData(Uri.parse("preferences://" + screen))).setup();
        // Idled so work the screen posted during setup has run before the test starts tapping.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static PreferenceFragment fragment(Activity settings) {
        // A missing fragment gives null here, which fails at the caller's first call on it.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Compares only the root screen's direct children with the string resource's text; nested
     * entries are not found, and no match throws AssertionError.
     */
    private static Preference byTitle(Activity settings, int title) {
        PreferenceScreen root = fragment(settings).getPreferenceScreen();
        for (int i = 0; i < root.getPreferenceCount(); i++)
            if (settings.getString(title).contentEquals(root.getPreference(i).getTitle())) return root.getPreference(i);
        throw new AssertionError("no entry " + settings.getString(title));
    }

    /** A tap on the entry, as the settings list delivers it. */
    private static void tap(Activity settings, Preference pref) {
        PreferenceScreen root = fragment(settings).getPreferenceScreen();
        // Clicks at each adapter position holding pref itself, compared by identity; an entry that
        // is not in the root adapter gets no click and no error.
        for (int i = 0; i < root.getRootAdapter().getCount(); i++)
            if (root.getRootAdapter().getItem(i) == pref) root.onItemClick(null, null, i, 0);
        // Idling here means work the click posted to the main thread has run before the caller
        // checks.
        ShadowLooper.idleMainLooper();
    }

    private static void tap(Activity settings, String key) {
        tap(settings, fragment(settings).findPreference(key));
    }

    /** Picks a row of the list dialog the entry opened. */
    private static void choose(int row) {
        // Row is zero-based in the latest AlertDialog's item list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void mainScreenSortNetworksAboutUpdateAndTheOtherScreens() {
        // Non-zero mId and pos let the test see that picking a sort resets both to 0.
        prefs.edit().putInt("mId", 5).putInt("pos", 7).commit();
        SetPreferences settings = open("activity1");

        tap(settings, "sortst");
        // Row 1 of the sort list stores "code DESC".
        choose(1);
        assertEquals("code DESC", prefs.getString("sortst", ""));
        assertEquals(0, prefs.getInt("mId", -1));
        assertEquals(0, prefs.getInt("pos", -1));

        tap(settings, "nets_checked");
        // Row 1 is unticked, and only the positive button commits: ok ends false while vk stays
        // true.
        choose(1); // uncheck OK
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.getBoolean("ok", true));
        assertTrue(prefs.getBoolean("vk", false));

        tap(settings, "about_app");
        assertTrue(ShadowDialog.getLatestDialog() instanceof AboutDialog);
        ShadowDialog.getLatestDialog().dismiss();

        // These entries are found by title; each tap starts SetPreferences again with the other
        // screen's URI.
        tap(settings, byTitle(settings, R.string.active_rem));
        assertEquals("preferences://activity3", shadowOf(settings).getNextStartedActivity().getDataString());
        tap(settings, byTitle(settings, R.string.pref_backup));
        assertEquals("preferences://activity2", shadowOf(settings).getNextStartedActivity().getDataString());

        // update: offline a toast and the screen stays (Download opens); online the screen closes
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The current network is kept so it can be restored after the offline check.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Offline: the send_noinet toast, Download still started, and the screen stays open.
        tap(settings, "update_db");
        assertEquals(settings.getString(R.string.send_noinet), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        assertEquals(Download.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        shadowOf(cm).setActiveNetworkInfo(network);
        // With the network restored, the same tap finishes the screen.
        tap(settings, "update_db");
        assertTrue(settings.isFinishing());
    }

    @Test
    public void languageIsStoredAndTheAppRestartsInIt() {
        prefs.edit().putInt("mId", 3).putInt("pos", 9).commit();
        SetPreferences settings = open("activity1");
        tap(settings, "lang");
        // The row is found by the value "de" in lang_values, not by a fixed index, so the test
        // does not depend on the list's order.
        choose(Arrays.asList(settings.getResources().getStringArray(R.array.lang_values)).indexOf("de"));

        assertEquals("de", prefs.getString("lang", ""));
        assertEquals(0, prefs.getInt("mId", -1));
        assertEquals(0, prefs.getInt("pos", -1));
        assertTrue(settings.isFinishing());
        // Choosing a language finishes the screen and kills the process; ShadowProcess only
        // records the kill, so the test goes on.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // the next start of any screen takes the language
        Activity again = open("activity1");
        // Both the new screen's configuration and the JVM default locale must carry the stored
        // language.
        assertEquals("de", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("de", Locale.getDefault().getLanguage());

        // setLocale restarts the same screen, which needs its data
        ((SetPreferences) again).setLocale("de");
        Intent restart = shadowOf(again).getNextStartedActivity();
        assertEquals("preferences://activity1", restart.getDataString());
        assertNotNull(fragment(Robolectric.buildActivity(SetPreferences.class, restart).setup().get()).findPreference("about_app"));
    }

    @Test
    public void backupScreenRecordsWhenAutoBackupWasTurnedOnAndOpensRestore() {
        SetPreferences settings = open("activity2");
        // Taken before the taps, so the stored time_sd_auto and time_drive_auto must be at or
        // after it.
        long before = System.currentTimeMillis();
        tap(settings, "backup_db_sd_auto");
        assertTrue(prefs.getBoolean("backup_db_sd_auto", false));
        assertTrue(prefs.getLong("time_sd_auto", 0) >= before);
        tap(settings, "backup_db_drive_auto");
        assertTrue(prefs.getBoolean("backup_db_drive_auto", false));
        assertTrue(prefs.getLong("time_drive_auto", 0) >= before);

        tap(settings, byTitle(settings, R.string.pref_restore));
        assertEquals(RestoreFilesSD.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    private static AlertDialog storageDenied(SetPreferences settings) {
        // A denied storage permission under request code 21 shows the explaining dialog; a denial
        // under 22 shows none, as the notification test checks.
        settings.onRequestPermissionsResult(21, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void deniedStoragePermissionShowsTheExplainingDialog() {
        SetPreferences settings = open("activity2");
        AlertDialog dialog = storageDenied(settings);
        String message = shadowOf(dialog).getMessage().toString();
        // The message must contain the permission's label from the package manager, in double
        // quotes.
        assertTrue(message, message.contains("\"" + com.garrenix.util.PermissionUtils.getPermissionLabel(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, settings.getPackageManager()) + "\""));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // no rationale any more: the app's settings
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
        assertTrue(settings.isFinishing());

        settings = open("activity2");
        // The positive button closes the screen without starting another activity.
        storageDenied(settings).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(settings.isFinishing());
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void notificationScreenOnAFreshInstallTurnsTheDailyStatusOnRetimesAndOff() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        SetPreferences settings = open("activity3"); // the channel does not exist yet (listed mend)
        assertNull(app.getSystemService(NotificationManager.class).getNotificationChannel("statuses"));
        // Opening the notification screen asks for a permission under request code 22.
        ShadowActivity.PermissionsRequest asked = shadowOf(settings).getLastRequestedPermission();
        assertEquals(22, asked.requestCode);
        settings.onRequestPermissionsResult(22, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // refused notifications: no storage dialog

        CheckBoxPreference service = (CheckBoxPreference) fragment(settings).findPreference("activateService");
        assertFalse(service.isChecked());
        // Ticking the service stores the flag, creates the statuses channel and schedules exactly
        // one alarm.
        tap(settings, service);
        assertTrue(prefs.getBoolean("activateService", false));
        assertTrue(app.getSystemService(NotificationManager.class).getNotificationChannel("statuses") != null);
        assertEquals(1, alarms.getScheduledAlarms().size());

        ((EditTextPreference) fragment(settings).findPreference("updateTime")).setText("06:15");
        assertEquals(1, alarms.getScheduledAlarms().size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, at.get(Calendar.MINUTE));

        // Unticking clears the flag, and no alarm remains.
        tap(settings, service);
        assertFalse(prefs.getBoolean("activateService", true));
        assertEquals(0, alarms.getScheduledAlarms().size());

        tap(settings, byTitle(settings, R.string.dirs));
        assertEquals(NotifyCatSelect.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationsBlockedInTheSystemSendTheServiceSwitchToTheSystemSettings() {
        SetPreferences settings = open("activity3");
        tap(settings, "ringtone");
        // The ringtone entry opens the system's settings for the statuses channel, for a result
        // under code 22.
        ShadowActivity.IntentForResult sound = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, sound.intent.getAction());
        assertEquals("statuses", sound.intent.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertEquals(22, sound.requestCode);

        // the user turns the app's notifications off there and comes back: the screen is rebuilt
        prefs.edit().putBoolean("activateService", true).commit();
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        shadowOf(settings).receiveResult(sound.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        // The result recreates the activity; the controller now returns the new instance, which
        // the rest of the test uses.
        assertTrue(settings != controller.get());
        settings = controller.get();
        CheckBoxPreference service = (CheckBoxPreference) fragment(settings).findPreference("activateService");
        assertFalse(service.isChecked());
        // With notifications blocked, ticking the service opens the app's notification settings
        // for a result instead of turning the service on.
        tap(settings, service);
        ShadowActivity.IntentForResult system = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, system.intent.getAction());
        assertEquals(22, system.requestCode);
    }
}
