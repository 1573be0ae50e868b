/*
 * Drives the daily status receiver the way the system does. Each test writes the preferences,
 * sends a boot broadcast or the alarm's own broadcast, and idles the main looper so the receiver
 * runs. The posted notification and the next scheduled alarm are then read back through
 * Robolectric's shadow managers. Every helper uses the one Application, so a test's preferences
 * must be committed before it fires anything. Posted texts are traced to a category through the
 * "statuses_en" catalogue, while favourites and history are seeded straight into "mystatuses".
 */
package com.garrenix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.garrenix.AppTestSupport;
import com.garrenix.ExternalDbOpenHelper;
import com.garrenix.MyStatusActivity;
import com.garrenix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;

/** The daily status notification, StatusBroadcastReceiver. */
@RunWith(RobolectricTestRunner.class)
public class DailyStatusTest {

    /**
     * Robolectric's application, used by every helper for preferences, databases and system
     * services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Shadowing the real AlarmManager lets a test read the alarm the receiver scheduled and fire
     * its PendingIntent by hand.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
    }

    /**
     * Tests read notification id 0 from this shadow, so that is the id they expect the receiver to
     * post under.
     */
    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));
    }

    /**
     * commit() writes synchronously, so the receiver sees the values on the next broadcast. Theme
     * is one code (101 favourites, 100 history, -1 a list, 0 all, any other one category), and
     * select is the comma-separated list.
     */
    private void prefs(boolean active, int theme, String select) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("activateService", active)
                .putInt("notify_theme_", theme).putString("notify_theme_select_", select).commit();
    }

    /** The alarm's own broadcast (timed = true), as AlarmManager delivers it; returns the posted text or null. */
    private String alarmFires() {
        // Clearing first means a null from getNotification(0) proves this firing posted nothing,
        // rather than reading a notification left by an earlier firing.
        app.getSystemService(NotificationManager.class).cancelAll();
        app.sendBroadcast(new Intent(app, StatusBroadcastReceiver.class).putExtra("timed", true));
        // sendBroadcast only queues the intent; idling the main looper is what runs onReceive
        // before the notification is read.
        ShadowLooper.idleMainLooper();
        Notification n = notifications().getNotification(0);
        // An empty slot maps to null so the inactive-service test can assertNull it; otherwise the
        // body text is returned.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * A text absent from the catalogue returns "none: " plus the text, so startsWith("none")
     * catches it and a failed equality shows what was actually posted.
     */
    private static String categoryOf(SQLiteDatabase db, String text) {
        // The text is bound as a ? argument, so quotes inside a status cannot break the SQL;
        // try-with-resources closes the cursor on return.
        try (Cursor c = db.rawQuery("SELECT category FROM statuses WHERE statustext = ?", new String[]{text})) {
            return c.moveToFirst() ? c.getString(0) : "none: " + text;
        }
    }

    @Test
    public void bootArmsTheAlarmAtTheSetTimeAndTheAlarmPostsAStatusThatOpensMyStatus() throws Exception {
        prefs(true, 4, "4");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("updateTime", "07:30").commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // The trigger must lie between one minute ago and one day ahead. At 08:00 the next 07:30
        // is tomorrow, 23.5 hours away, inside the 86,400,000 ms window; the minute of slack
        // covers the clock moving while the test runs.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() - 60_000
                && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 86_400_000);

        app.getSystemService(NotificationManager.class).cancelAll();
        // Sending the captured PendingIntent is what AlarmManager would do at 07:30; the idle that
        // follows runs the receiver.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();

        Notification n = notifications().getNotification(0);
        String text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertEquals(app.getString(R.string.active_rem), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("statuses", n.getChannelId());
        ExternalDbOpenHelper helper = new ExternalDbOpenHelper(app, "statuses_en");
        // Theme 4 with select "4" must yield a text whose catalogue row has category "4".
        assertEquals("4", categoryOf(helper.openDataBase(), text));
        helper.close();
        assertTrue(alarms().getNextScheduledAlarm() != null); // re-armed for the next day

        // The tap intent must target MyStatusActivity with act=1, and an activity built from it
        // must prefill statusSend with the same text.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MyStatusActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(1, tap.getIntExtra("act", 0));
        MyStatusActivity screen = Robolectric.buildActivity(MyStatusActivity.class, tap).setup().get();
        assertEquals(text, ((EditText) screen.findViewById(R.id.statusSend)).getText().toString());
    }

    @Test
    public void theChosenCategoriesDecideWhereTheStatusComesFrom() {
        ExternalDbOpenHelper my = new ExternalDbOpenHelper(app, "mystatuses");
        SQLiteDatabase db = my.openDataBase();
        StringBuilder longText = new StringBuilder();
        // 150 characters, over the 140-character limit, so this favourite must never be the one
        // posted.
        for (int i = 0; i < 150; i++) longText.append('x');
        ExternalDbOpenHelper.addFVR(app, db, longText.toString(), 0);
        ExternalDbOpenHelper.addFVR(app, db, "My short favourite", 0);
        ContentValues log = new ContentValues();
        log.put("statustext", "posted first");
        // The two log rows are inserted in this order, so "posted last" is the newest entry the
        // history mode should pick.
        db.insert("statuslog", null, log);
        log.put("statustext", "posted last");
        db.insert("statuslog", null, log);
        my.close();
        ExternalDbOpenHelper cat = new ExternalDbOpenHelper(app, "statuses_en");
        SQLiteDatabase catalogue = cat.openDataBase();

        prefs(true, 101, "101"); // favourites: only a text under 141 characters is posted
        // Five firings all returning the short favourite show the long one is skipped rather than
        // merely unlucky.
        for (int i = 0; i < 5; i++) assertEquals("My short favourite", alarmFires());
        prefs(true, 100, "100"); // the last posted status, with its prefix
        // History mode posts the widget_mystatus string, a space, then the newest log text.
        assertEquals(app.getString(R.string.widget_mystatus) + " posted last", alarmFires());
        prefs(true, -1, "2, 5"); // a list of categories
        for (int i = 0; i < 6; i++) {
            String category = categoryOf(catalogue, alarmFires());
            // The category is passed as the assertion message, so a failure shows which category
            // came out.
            assertTrue(category, category.equals("2") || category.equals("5"));
        }
        prefs(true, 7, "7"); // one category
        for (int i = 0; i < 3; i++) assertEquals("7", categoryOf(catalogue, alarmFires()));
        prefs(true, 0, "0, 1, 2"); // all
        // In "all" mode any catalogue text passes; only a text found nowhere in it fails.
        assertTrue(!categoryOf(catalogue, alarmFires()).startsWith("none"));
        cat.close();
    }

    @Test
    public void nothingFoundPostsTheFallbackTextEvenForACategoryWithoutRows() {
        prefs(true, 101, "101");
        // A fresh database has no favourites or history, so each mode falls back to its own
        // string.
        assertEquals(app.getString(R.string.nofvr), alarmFires());
        prefs(true, 100, "100");
        assertEquals(app.getString(R.string.nohistory), alarmFires());
        // the listed mend: a category or list with no rows no longer crashes the receiver
        StatusBroadcastReceiver.stop(app);
        prefs(true, 99, "99");
        // A category with no rows gets the same nofvr text as empty favourites.
        assertEquals(app.getString(R.string.nofvr), alarmFires());
        prefs(true, -1, "98, 99");
        assertEquals(app.getString(R.string.nofvr), alarmFires());
        assertTrue(alarms().getNextScheduledAlarm() != null); // and the next alarm is still set
    }

    @Test
    public void onlyStatusesOver140CharactersPostTheFallbackText() throws Exception {
        AppTestSupport.onlyStatusesOver140Characters();
        for (int theme : new int[]{101, 99, -1}) { // favourites, one category, a list
            prefs(true, theme, "98, 99");
            // onReceive is called directly on the test thread; the 30-second bound turns a
            // receiver that never finishes into a failure instead of a hang.
            AppTestSupport.endsWithin30Seconds("theme " + theme,
                    () -> new StatusBroadcastReceiver().onReceive(app, new Intent().putExtra("timed", true)));
            assertEquals(app.getString(R.string.nofvr),
                    notifications().getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
    }

    @Test
    public void onlyAnActiveServicePostsAndAnUntimedBroadcastAtMostDaily() {
        prefs(false, 0, "0");
        // An inactive service posts nothing, yet an alarm must still be scheduled afterwards.
        assertNull(alarmFires());
        assertTrue(alarms().getNextScheduledAlarm() != null); // the receiver re-arms in any case

        prefs(true, 0, "0");
        // Clearing first makes size() count only what this boot broadcast posts.
        app.getSystemService(NotificationManager.class).cancelAll();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); // never posted before: posts
        ShadowLooper.idleMainLooper();
        assertEquals(1, notifications().size());
        app.getSystemService(NotificationManager.class).cancelAll();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); // within a day of it: does not
        ShadowLooper.idleMainLooper();
        assertEquals(0, notifications().size());
    }
}
