package com.garrenix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.garrenix.service.StatusBroadcastReceiver;
import com.garrenix.util.PermissionUtils;
import com.garrenix.util.XMLParserPost;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Offers started from the app's screens: a newer statuses database on the server, the daily
 * status notification, and the weekly automatic backup of the favourites.
 */
public class AppStUpdate {

    private static final String TAG = "AppStUpdate";
    private static final String URL = "https://statuses.example/cgi-bin/apps/update.cgi";
    /** Folder under getExternalFilesDir(null) that holds the automatic backup. */
    public static final String BACKUP_DIR = "backup";
    /** The backup zip; its one entry is myStatuses/mystatuses, the layout RestoreFilesSD restores. */
    public static final String BACKUP_ZIP = "mystatuses.zip";

    /**
     * Asks the server (off the UI thread) for the statuses databases of the device language, the
     * same list Download shows. When the newest one (latest addtime) is not the installed
     * "stbase", offers to open Download.
     */
    public static void app_stupdate(Activity activity) {
        final WeakReference<Activity> ref = new WeakReference<Activity>(activity);
        final Context appCtx = activity.getApplicationContext();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appCtx);
        final String lang = Locale.getDefault().getLanguage();

        new AsyncTask<Void, Void, String[]>() {
            @Override
            protected String[] doInBackground(Void... unused) {
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("lang", lang));
                params.add(new BasicNameValuePair("appsign",
                        UserStatuses.takeAppSign(appCtx.getPackageManager(), appCtx)));
                XMLParserPost parser = new XMLParserPost();
                Document doc = parser.getDomElement(parser.getXmlFromUrlPost(URL, params));
                if (doc == null) return null;
                Element answer = (Element) doc.getElementsByTagName("answer").item(0);
                if (answer == null || !"OK".equals(parser.getValue(answer, "result"))) return null;

                String[] newest = null;
                NodeList nl = doc.getElementsByTagName("item");
                for (int i = 0; i < nl.getLength(); i++) {
                    Element e = (Element) nl.item(i);
                    String addtime = parser.getValue(e, "addtime");
                    if (newest == null || addtime.compareTo(newest[2]) > 0) {
                        newest = new String[]{parser.getValue(e, "base"), parser.getValue(e, "basename"), addtime};
                    }
                }
                return newest;
            }

            @Override
            protected void onPostExecute(String[] newest) {
                final Activity act = ref.get();
                if (newest == null || act == null || act.isFinishing()
                        || newest[0].equals(prefs.getString("stbase", ""))) return;

                AlertDialog.Builder builder = new AlertDialog.Builder(act);
                builder.setTitle(R.string.update_db)
                        .setMessage(act.getString(R.string.new_db) + ": " + newest[1])
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                act.startActivity(new Intent(act, Download.class));
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        }.execute();
    }

    /**
     * Offers the daily status notification. Yes turns activateService on, schedules the alarm
     * and, from API 33, asks for the notification permission (code 22); "don't show again"
     * stores dontshowdays, so Main asks no more.
     */
    public static void app_daystatus(final Activity activity) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.active_rem)
                .setMessage(R.string.daystatus_offer)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        prefs.edit().putBoolean("activateService", true).commit();
                        StatusBroadcastReceiver.start(activity.getApplicationContext());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !PermissionUtils.hasPermission(
                                activity, Manifest.permission.POST_NOTIFICATIONS)) {
                            PermissionUtils.requestPermissions(activity,
                                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, Main.RC_NOTIFY_PERM);
                        }
                    }
                })
                .setNeutralButton(R.string.dontshow, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        prefs.edit().putBoolean("dontshowdays", true).commit();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * With backup_db_sd_auto on and a week (604800 s) past time_sd_auto, zips the favourites
     * database into getExternalFilesDir(null)/backup/mystatuses.zip as entry
     * myStatuses/mystatuses, then stores time_sd_auto.
     */
    public static void app_stbackup(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        long now = System.currentTimeMillis();
        if (!prefs.getBoolean("backup_db_sd_auto", false)
                || (now - prefs.getLong("time_sd_auto", 0)) / 1000 < 604800) return;

        File dir = new File(activity.getExternalFilesDir(null), BACKUP_DIR);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, BACKUP_ZIP))) {
            UpdateZipDb.zipMyStatuses(activity, out);
        } catch (IOException e) {
            Log.e(TAG, "backup failed", e);
            return;
        }
        prefs.edit().putLong("time_sd_auto", now).commit();
    }
}
