/*
 * Posts a daily notification with a status text and keeps a one-shot alarm that wakes this
 * receiver again at a set time of day. start creates the notification channels and schedules a
 * broadcast tagged with the TIMED extra. onReceive decides whether to notify, records the time
 * under "alarm_on_reboot" and calls start again, so each delivery schedules the next one.
 * notifyDayStatus reads the category preferences written by NotifyCatSelect, picks a text from the
 * matching SQLite database and table, logs a Firebase event and posts the notification. stop
 * cancels the pending alarm, and restart runs stop then start.
 */
package com.garrenix.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.garrenix.ExternalDbOpenHelper;
import com.garrenix.MyStatusActivity;
import com.garrenix.R;

import java.sql.Time;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class StatusBroadcastReceiver extends BroadcastReceiver {
    /**
     * Base name of the bundled status database; a language suffix is added, as in statuses_en.
     */
    private final static String DB = "statuses";
    private final static String TABLE_NAME = "statuses";
    private final static String TABLE_MY = "mystatuses";
    private final static String DB_MY = "mystatuses";
    private final static String STATUS_ID = "code";
    private final static String STATUS_CATEGORY = "category";
    private final static String STATUS_TEXT = "statustext";
    /**
     * Extra set only on the alarm intent, so onReceive can tell an alarm from any other broadcast.
     */
    private final static String TIMED = "timed";
    private final static String TABLE_LOG = "statuslog";
    private final static String STATUS_TIME = "data";
    private final static String NET_VK = "vk";
    private final static String NET_OK = "ok";
    private final static String NET_MM = "mm";
    private final static String NET_FB = "fb";
    private final static String NET_TW = "tw";

    /**
     * Channel ID for the daily notification; start creates the channel and notifyDayStatus posts
     * on it.
     */
    public static String CHANNEL_DAY_STATUS = "statuses";

    public static String ADMIN_CHANNEL_ID = "admin_channel";

    final static String LOG_TAG = "myLogs";

    /**
     * Extra keys put on the intent that opens MyStatusActivity when the notification is tapped.
     */
    final static String KEY_STATUS = "status";
    final static String KEY_SELECT = "selectItem";
    final static String KEY_ACT = "act";

    /**
     * These fields are static, so each notifyDayStatus call overwrites values shared by every
     * instance of this class in the process.
     */
    static int Category;
    static String Cat_Select;
    static String DB_NAME;

    /**
     * Text chosen by notifyDayStatus and shown in the notification.
     */
    String status;

    private FirebaseAnalytics mFirebaseAnalytics;


    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences settings;
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        Integer daysBeforeReminder = Integer.valueOf(settings.getString("daysBeforeReminder", "1"));

        // Time of the last notification in milliseconds. It is 0 when none was recorded, which
        // makes the gap below large enough to notify.
        long lastNotifyTime = settings.getLong("alarm_on_reboot", 0);
        long now = System.currentTimeMillis();
        long sinceLastNotify = (now - lastNotifyTime) / 1000;

        // Notifies on the alarm's own broadcast, or on any other broadcast once at least 86400
        // seconds have passed. For example, 20 hours since the last notification gives 72000
        // seconds and no notification.
        if (intent.getBooleanExtra(TIMED, false) ||
                sinceLastNotify >= 1 * 1 * 24 * 60 * 60) {

            if (settings.getBoolean("activateService", false)) {
                notifyDayStatus(context);

                SharedPreferences.Editor editor = settings.edit();
                // Stored after notifying, so the one-day check above counts from this
                // notification.
                editor.putLong("alarm_on_reboot", now);
                editor.commit();
            }
        }
        // Runs whether or not a notification was shown, so every received broadcast sets the next
        // alarm.
        start(context);

    }

    /**
     * Builds the same broadcast PendingIntent each time, with request code 0 and an intent to this
     * receiver. Intent matching ignores extras, so stop can cancel the alarm that start set.
     */
    private static PendingIntent createPendingIntent(Context context) {
        int flags = 0;

        // FLAG_IMMUTABLE exists from API 23, so older releases get only FLAG_UPDATE_CURRENT, which
        // refreshes the extras of an existing matching PendingIntent.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else flags = PendingIntent.FLAG_UPDATE_CURRENT;

        Intent intent = new Intent(context, StatusBroadcastReceiver.class);
        intent.putExtra(TIMED, true);
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    public static void start(Context context) {

        // Channels exist from Android 8.0. Creating one with an existing ID does not add a second
        // channel, so this can run on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            Resources res = context.getResources();
            String CHANNEL_NAME = res.getString(R.string.active_rem);

            NotificationChannel mNotificationChannel =
                    new NotificationChannel(CHANNEL_DAY_STATUS, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);

            // Configure the notification channel.
            mNotificationChannel.enableLights(true);
            mNotificationChannel.setLightColor(Color.YELLOW);
            mNotificationChannel.enableVibration(false);
            mNotificationManager.createNotificationChannel(mNotificationChannel);

            String CHANNEL_NAME_2 = res.getString(R.string.default_notification);

            NotificationChannel mNotificationChannel_2 =
                    new NotificationChannel(ADMIN_CHANNEL_ID, CHANNEL_NAME_2, NotificationManager.IMPORTANCE_DEFAULT);

            // Configure the notification channel.
            mNotificationChannel_2.enableLights(true);
            mNotificationChannel_2.setLightColor(Color.YELLOW);
            mNotificationChannel_2.enableVibration(false);
            mNotificationManager.createNotificationChannel(mNotificationChannel_2);
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = createPendingIntent(context);

        Preferences preferences = Preferences.getInstance(context);
        Time updateTime = preferences.getUpdateTime();	// время суток для уведомления

        // Only the hour and minute of the stored time are used. They are copied onto today's date,
        // with seconds and milliseconds set to zero.
        Calendar time = Calendar.getInstance();
        time.setTime(updateTime);

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));

        final Calendar now = Calendar.getInstance();

        // A time already past today moves to tomorrow. With 09:30 stored, at 10:00 the alarm is
        // set for 09:30 tomorrow, and at 08:00 for 09:30 today.
        if (calendar.before(now)) {
            calendar.add(Calendar.DATE, 1);
        }
        // A one-shot wake-up alarm; the next one is set when onReceive calls start again. From API
        // 19 the system may deliver alarms set this way later than requested.
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
    }

    public static void stop(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = createPendingIntent(context);
        // Cancels both the scheduled alarm and the PendingIntent itself.
        am.cancel(pi);
        pi.cancel();
    }

    public static void restart(Context context) {
        stop(context);
        start(context);
    }


    private void notifyDayStatus(Context context) {

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle params = new Bundle();

        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        boolean databaseOpen = false;
        Resources res = context.getResources();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // These keys match NotifyCatSelect.NOTIFY_THEME and NOTIFY_THEME_SELECT. Values 100 and
        // 101 read the user's own database; other values read the language database.
        Category = settings.getInt("notify_theme_", 0);
        Cat_Select = settings.getString("notify_theme_select_", "1");

        String lang = Locale.getDefault().getLanguage();
        if (Category == 100 || Category == 101) {
            DB_NAME = DB_MY;

        } else {
            // Other categories read one database per language code, for example statuses_en for
            // English.
            DB_NAME = DB + "_" + lang;
        }

        ExternalDbOpenHelper dbOPH = new ExternalDbOpenHelper(context, DB_NAME);
        SQLiteDatabase dataBase = dbOPH.openDataBase();
        Cursor cursor = null;
        String text = "";

        // 0 draws from the shared table and 101 from the user's own table, mystatuses.
        if (Category == 0 || Category == 101) {
            int done = 0;
            String table = "";
            if (Category == 101) {
                table = TABLE_MY;
            } else {
                table = TABLE_NAME;
            }

            // Draws only among texts shorter than 141 characters. A table without one, or an empty
            // table, ends the loop with databaseOpen false.
            while (done == 0) {
                // The LIMIT clause is passed inside the orderBy argument, so SQLite returns one
                // random row.
                cursor = dataBase.query(table, new String[]{STATUS_ID,
                                STATUS_CATEGORY, STATUS_TEXT}, "length(" + STATUS_TEXT + ") < 141", null, null, null,
                        "RANDOM() LIMIT 1");
                databaseOpen = cursor.moveToFirst();
                if (databaseOpen) {
                    text = cursor.getString(2);
                    // SQLite's length counts characters, while String.length counts UTF-16 units.
                    // A text with characters outside the Basic Multilingual Plane can therefore
                    // fail here and trigger another draw.
                    if (text.length() < 141) {
                        status = text;
                        done = 1;
                    }
                } else {
                    done = 1;
                }
                cursor.close();
            }
        } else if (Category == 100) {
            // Category 100 shows the newest entry of the history table, the row with the highest
            // code; column 1 holds the text.
            cursor = dataBase.query(TABLE_LOG, new String[]{STATUS_ID,
                            STATUS_TEXT, NET_VK, NET_OK, NET_MM, NET_FB, NET_TW,
                            STATUS_TIME}, null, null, null, null,
                    STATUS_ID + " DESC LIMIT 1");
            databaseOpen = cursor.moveToFirst();
            if (databaseOpen) {
                status = cursor.getString(1);
            }
            cursor.close();
        } else {

            String data = "";
            int done = 0;
            while (done == 0) {
                Cursor ocursor = null;
                if (Category == -1) {
                    // -1 means several categories. The saved list from NotifyCatSelect is placed
                    // into the IN clause as text, so it must be a comma-separated list SQLite
                    // accepts, such as "3, 5".
                    ocursor = dataBase.rawQuery("SELECT code, category, statustext FROM " + TABLE_NAME + " WHERE category IN (" + Cat_Select + ") AND length(statustext) < 141 ORDER BY RANDOM() LIMIT 1", null);
                } else {
                    // Any other value selects that single category, compared with LIKE against the
                    // number written as a quoted string.
                    ocursor = dataBase.query(TABLE_NAME,
                            new String[]{STATUS_ID, STATUS_CATEGORY, STATUS_TEXT},
                            STATUS_CATEGORY + " like " + "'" + Category + "'" + " AND length(" + STATUS_TEXT + ") < 141", null,
                            null, null, "RANDOM() LIMIT 1");
                }

                databaseOpen = ocursor.moveToFirst();
                data = databaseOpen ? ocursor.getString(2) : "";
                // Same 140-character limit as above, also in the query. An empty result ends the
                // loop with databaseOpen false.
                if (data.length() < 141) {
                    status = data;
                    done = 1;
                }
                ocursor.close();
            }
        }

        // Category 100 prefixes the history text with a label, or shows nohistory when none was
        // found. Other categories show nofvr when nothing was found.
        if (Category == 100) {
            if (!databaseOpen) {
                status = res.getString(R.string.nohistory);
            } else {
                status = res.getString(R.string.widget_mystatus) + " " + status;
            }
        } else {
            if (!databaseOpen) {
                status = res.getString(R.string.nofvr);
            }
        }
        // The helper is closed only after each cursor has been closed.
        dbOPH.close();

        // Logs which category produced the notification, for example category_-1 for several
        // categories.
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "category_" + Category);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "notification");
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "notify_day_status");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

        List<String> dataLines = new ArrayList<String>();
        dataLines.add(status);

        // Removes every notification this app has shown before posting the new one.
        mNotificationManager.cancelAll();

        if (dataLines.size() > 0) {
            Intent intentStatus = new Intent(context, MyStatusActivity.class);
            intentStatus.putExtra(KEY_STATUS, status);
            intentStatus.putExtra(KEY_SELECT, 0);
            intentStatus.putExtra(KEY_ACT, 1);

            int flags = 0;

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            } else flags = PendingIntent.FLAG_UPDATE_CURRENT;

            // Request code 10 with FLAG_UPDATE_CURRENT keeps one PendingIntent, whose extras are
            // replaced by the newest status.
            PendingIntent pi = PendingIntent.getActivity(context, 10, intentStatus, flags);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_DAY_STATUS);

            // The stored value "default ringtone" means the system notification sound; anything
            // else is parsed as a sound URI.
            String sounds = settings.getString("ringtone", "default ringtone");
            //  получаем звук
            Uri sound;
            if (sounds.equals("default ringtone")) {
                sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            } else {
                sound = Uri.parse(sounds);
            }

            int defaults;
            // The chosen sound is kept whenever sound is enabled, and cleared for vibration alone
            // or neither. Lights are used in every case except vibration alone. On Android 8.0 and
            // later, the channel's own settings decide sound, lights and vibration instead.
            if (settings.getBoolean("notificationWithSound", false) & settings.getBoolean("notificationWithVibration", false)) {
                defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
            } else if (settings.getBoolean("notificationWithSound", false)) {
                defaults = Notification.DEFAULT_LIGHTS;
            } else if (settings.getBoolean("notificationWithVibration", false)) {
                defaults = Notification.DEFAULT_VIBRATE;
                sound = null;
            } else {
                defaults = Notification.DEFAULT_LIGHTS;
                sound = null;
            }
            builder.setSmallIcon(R.drawable.ic_mood_white_24dp);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.icon));

            builder.setTicker(status);
            builder.setWhen(System.currentTimeMillis());
            // Defaults to true, so tapping the notification removes it unless the user turned this
            // off.
            builder.setAutoCancel(settings.getBoolean("hideNotificationAfterConfirmation", true));
            builder.setContentTitle(res.getString(R.string.active_rem));


            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(status);
            builder.setStyle(bigTextStyle);

            builder.setDefaults(defaults);
            builder.setSound(sound);

            builder.setContentText(status);
            builder.setContentIntent(pi);
            // Uses the fixed ID 0, so each new notification replaces the previous one.
            mNotificationManager.notify(0, builder.build());
        }
    }
}
