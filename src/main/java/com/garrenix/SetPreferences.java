/*
 * Shows one of three preference screens (main, backup or notifications), chosen from the data URI
 * of the launching intent, and reacts to changes in the default shared preferences. onCreate
 * writes the chosen XML resource and a mode number into static fields. The nested fragment, or the
 * direct loader on old APIs, then reads them to inflate the screen and attach click and change
 * listeners for that mode. The change listener is registered for the activity's lifetime and
 * starts, stops or restarts the status receiver, resets stored list positions, stamps auto-backup
 * times, or ends the process on a language change. Storage and notification permission requests
 * start in onCreate, and their results come back through onRequestPermissionsResult, which may
 * show a dialog that leads to the app settings.
 */
package com.garrenix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.garrenix.effphoto.imageslider.AppConstant;
import com.garrenix.newpopupmenu.MultiSelectListPreference;
import com.garrenix.service.Preferences;
import com.garrenix.service.StatusBroadcastReceiver;
import com.garrenix.util.LocaleHelper;
import com.garrenix.util.PermissionUtils;
import com.yandex.mobile.ads.common.MobileAds;

import java.util.Arrays;
import java.util.Locale;

public class SetPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Used as the log tag for the debug and verbose messages in onActivityResult and
     * onRequestPermissionsResult.
     */
    private static final String TAG = null;

    /**
     * Keys of entries in the default shared preferences; of these, onSharedPreferenceChanged
     * reacts only to ACTIVATE_SERVICE and UPDATE_TIME.
     */
    public static final String DAYS_BEFORE_REMINDER = "daysBeforeReminder";
    public static final String ACTIVATE_SERVICE = "activateService";
    public static final String SOUND_NOTIFICATION = "notificationWithSound";
    public static final String VIBRATION_NOTIFICATION = "notificationWithVibration";
    public static final String HIDE_NOTIFICATION = "hideNotificationAfterConfirmation";
    public static final String UPDATE_TIME = "updateTime";

    /**
     * Static so PF, which is built by the fragment manager and never sees the intent, can inflate
     * the same resource that onCreate picked; an unmatched URI leaves whatever an earlier launch
     * stored here.
     */
    private static int xml_prefs = R.xml.mainpref;
    static PendingIntent intent;
    /**
     * Set in each onCreate and read by the language branch of onSharedPreferenceChanged and by
     * setLocale.
     */
    static SharedPreferences prefs;
    /**
     * Screen mode picked in onCreate: 0 for the main screen, 1 for backup, 2 for notifications; it
     * decides which listeners get attached when the screen is built.
     */
    static int flag;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is passed through LocaleHelper.onAttach before the activity is
        // attached, so every later resource lookup here goes through the returned context.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (getIntent().getData().toString().equals("preferences://activity1")) {
            flag = 0;
            xml_prefs = R.xml.mainpref;
        }

        if (getIntent().getData().toString().equals("preferences://activity2")) {
            flag = 1;
            xml_prefs = R.xml.backup_pref;
            // Both conditions are always evaluated (non-short-circuit &). Storage permission is
            // requested only when it is missing and the device runs below Android 10, and the
            // answer arrives in onRequestPermissionsResult under Main.RC_WRITE_SD_PERM.
            if (!PermissionUtils.hasPermission(SetPreferences.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    & (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q))
                PermissionUtils.requestPermissions(
                        this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Main.RC_WRITE_SD_PERM);
        }

        if (getIntent().getData().toString().equals("preferences://activity3")) {
            flag = 2;
            // Cause Android O - new Notification Channel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8 on, the notification screen uses a separate resource whose
                // "ringtone" entry is a PreferenceScreen that opens the system channel settings,
                // not a RingtonePreference.
                xml_prefs = R.xml.notify_pref_v26;
                // Requested only when missing and the SDK is above Q, so from API 30 on; a denial
                // under Main.RC_NOTIFY_PERM is later ignored without a dialog.
                if (!PermissionUtils.hasPermission(SetPreferences.this, Manifest.permission.POST_NOTIFICATIONS)
                        & (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)){
                    PermissionUtils.requestPermissions(
                            this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, Main.RC_NOTIFY_PERM);
                }
            } else xml_prefs = R.xml.notify_pref;
        }

        // Use a preference fragment when the fragment API is available
        try {
            // Reflection probe: if the activity has getFragmentManager, the fragment path runs,
            // otherwise NoSuchMethodException selects the old direct loader. Both paths need the
            // prefwindow layout to hold R.id.back, and the fragment path also needs R.id.content.
            getClass().getMethod("getFragmentManager");
            setContentView(R.layout.prefwindow);
            ImageView imageViewBack = (ImageView) findViewById(R.id.back);
            imageViewBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
            AddResourceApi11AndGreater();
        } catch (NoSuchMethodException e) { //Api < 11
            AddResourceApiLessThan11();
        }
        // Registered only after the screen is built, and paired with the unregister in onDestroy
        // so callbacks stop once this activity is gone.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    //PreferenceActivity methods
    @SuppressWarnings("deprecation")
    protected void AddResourceApiLessThan11() {
        addPreferencesFromResource(xml_prefs);
        setContentView(R.layout.prefwindow);
        ImageView imageViewBack = (ImageView) findViewById(R.id.back);
        imageViewBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        if (flag == 0){
            Preference preference = findPreference("about_app");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    AboutDialog dlg = new AboutDialog(getApplicationContext());
                    dlg.setTitle(getString(R.string.about1));
                    dlg.show();
                    return true;
                }
            });

            //add prefs filter networks
            MultiSelectListPreference p1 = (MultiSelectListPreference) findPreference("nets_checked");
            // instanceof is also false for null, so a screen without "nets_checked" is skipped
            // instead of failing.
            if (p1 instanceof MultiSelectListPreference) {
                setMultiSelect(this, p1);
            }
        }

        if (flag == 2){
            // Cause Android O - new Notification Channel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android 8+ the "ringtone" entry must be a PreferenceScreen, or this cast
                // throws ClassCastException.
                PreferenceScreen ringtone = (PreferenceScreen) findPreference("ringtone");
                ringtone.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                        intent.putExtra(Settings.EXTRA_CHANNEL_ID, StatusBroadcastReceiver.CHANNEL_DAY_STATUS);
                        startActivity(intent);
                        return true;
                    }
                });
            } else {
                //add notify ringtone preference
                RingtonePreference p2 = (RingtonePreference) findPreference("ringtone");
                // Skipped when the resource has no "ringtone" entry, since instanceof is false for
                // null.
                if (p2 instanceof RingtonePreference) {
                    setRingtone(this, p2);
                }
            }
        }
    }

    /**
     * PF reads the static xml_prefs and flag in its own onCreate, so both must be set before this
     * transaction runs; onCreate sets them first.
     */
    protected void AddResourceApi11AndGreater() {
        getFragmentManager().beginTransaction()
                .replace(R.id.content, new PF())
                .commit();
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 22 is the one PF uses when it opens notification settings. Recreating rebuilds the
        // fragment, so the service checkbox is checked again against the channel and app
        // notification state the user may have just changed.
        if (requestCode == 22) {
            recreate();
        }  else {
            Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        if (key.equals(ACTIVATE_SERVICE)) {
            // A missing value counts as active, matching the default used here.
            boolean activate = sharedPreferences.getBoolean(ACTIVATE_SERVICE, true);
            if (activate) {
                StatusBroadcastReceiver.start(getApplicationContext());
            } else {
                StatusBroadcastReceiver.stop(getApplicationContext());
            }
        } else if (key.equals(UPDATE_TIME)) {
            // A new update time matters only while the service is on, so the receiver is restarted
            // only when Preferences reports it active.
            Preferences preferences = Preferences.getInstance(getApplicationContext());
            if (preferences.getActivateService()) {
                StatusBroadcastReceiver.restart(getApplicationContext());
            }
        } else if (key.equals("lang")) {
            // Reads the language and writes the same value back, resetting mId and pos to 0.
            // commit() is synchronous, so the values reach storage before the process is killed.
            // Ending the process forces a fresh start, when the language is applied again from the
            // stored value.
            SharedPreferences.Editor editor = prefs.edit();
            String lang = prefs.getString("lang", "en");
            editor.putString("lang", lang);
            editor.putInt("mId", 0);
            editor.putInt("pos", 0);
            editor.commit();
            this.finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        } else if (key.equals("sortst")) {
            // Changing the sort order resets the stored mId and pos to 0, the same pair the
            // language branch clears.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putInt("mId", 0);
            editor.putInt("pos", 0);
            editor.commit();
        } else if (key.equals("backup_db_sd_auto")) {
            // Toggling automatic backup stamps the current epoch milliseconds under a separate key
            // for each target, "time_sd_auto" or "time_drive_auto".
            long currentDateTime = System.currentTimeMillis();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putLong("time_sd_auto", currentDateTime);
            editor.commit();
        } else if (key.equals("backup_db_drive_auto")) {
            long currentDateTime = System.currentTimeMillis();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putLong("time_drive_auto", currentDateTime);
            editor.commit();
        } else if (key.equals("update_db")) {
            // With a connection the screen just closes. Offline it stays open and shows a centred
            // short toast; the stored value is changed either way.
            if (Main.isOnline(this)) {
                this.finish();
            } else {
                CharSequence text = getString(R.string.send_noinet);
                Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }  else if (key.equals(AppConstant.user_agree)) {
            // The stored agreement flag, false when absent, is passed straight to the ads SDK as
            // user consent.
            boolean userAgree = sharedPreferences.getBoolean(AppConstant.user_agree, false);
            MobileAds.setUserConsent(userAgree);
        }
    }

    /**
     * Writes the locale into the resources configuration and saves "lang". It then starts a new
     * instance with the same data URI, so the same screen mode reappears in the new language, and
     * finishes the current one.
     */
    public void setLocale(String lang) {
        SharedPreferences.Editor editor = prefs.edit();
        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
        editor.putString("lang", lang);
        editor.commit();
        Intent refresh = new Intent(this, SetPreferences.class).setData(getIntent().getData());
        startActivity(refresh);
        finish();
    }

    /**
     * Adds a listener that only logs and returns true, so every selection is stored. newValue must
     * be a CharSequence[] or the cast throws. The check for an element equal to the literal string
     * "[]" only adds a second log line; the context argument is not used.
     */
    public static void setMultiSelect(
            final Context context,
            final MultiSelectListPreference p1
    ) {

        Log.i("***", "MultiSelectListPreference " + p1.getKey());

        p1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                Log.i("***", "Changed " + newValue.toString());

                CharSequence[] value = (CharSequence[]) newValue;
                if(Arrays.asList(value).contains("[]")){
                    Log.i("***", "Changed " + newValue.toString());
                }

                return true;
            }
        });
    }

    /**
     * Keeps the summary showing the chosen ringtone's title. The change listener looks up the new
     * URI string and falls back to the choose_ringtone text when RingtoneManager returns null. The
     * block after it sets the first summary from the stored value, and when no ringtone resolves
     * it leaves the summary as the XML defines it.
     */
    public static void setRingtone(Context context, final RingtonePreference ringPref) {

        Log.i("***", "RingtonePreference " + ringPref.getKey() );
        ringPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                Log.i("***", "Changed " + newValue.toString());

                Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse((String) newValue));
                if (ringtone == null) {
                    ringPref.setSummary(context.getResources().getString(R.string.choose_ringtone)
                    );
                } else {
                    ringPref.setSummary( ringtone.getTitle(context));
                }
                return true;
            }
        });

        // With no stored value, the choose_ringtone text itself is parsed as the URI.
        Uri ringtoneUri = Uri.parse(ringPref.getSharedPreferences().getString(ringPref.getKey(),
                context.getResources().getString(R.string.choose_ringtone))
        );

        Ringtone ringtone = RingtoneManager.getRingtone(context, ringtoneUri);

        if (ringtone == null) {
            Log.d("Debug", "ringtone is null");
        }
        else { ringPref.setSummary(ringtone.getTitle(context)); }
    }

    //Checked Notification Channel
    public static boolean isNotificationChannelEnabled(Context context, String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only check id version is Oreo or more
            android.app.NotificationChannel channel;
            return !(
                    TextUtils.isEmpty(channelId) || // No empty channel ID
                            (channel = ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE))
                                    .getNotificationChannel(channelId)) != null // not created yet: not blocked
                                    && channel.getImportance() == NotificationManager.IMPORTANCE_NONE
                    // Channel is not blocked
            );
        } else return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Flow: with request code 0, the denial dialog is shown directly. With any other code, a grant
     * (first result granted) logs and returns, and a denial of Main.RC_NOTIFY_PERM returns
     * silently. Every other denial, including an empty result array, falls through to the dialog
     * about storage permission.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantedResults) {

        if (requestCode != 0) {
            super.onRequestPermissionsResult(requestCode, permissions, grantedResults);
            if (grantedResults.length == 0
                    || grantedResults[0] != PackageManager.PERMISSION_GRANTED)
            {
                if (requestCode == Main.RC_NOTIFY_PERM) return;
            } else {
                Log.v(TAG, "Permission: " + permissions[0] + "was " + grantedResults[0]);
                return;
            }
        }
        // The OK button just closes the settings screen.
        DialogInterface.OnClickListener button1Listener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                };

        DialogInterface.OnClickListener button2Listener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // If the system would not show a rationale, the user is sent to app
                        // settings and the screen closes; otherwise storage permission is
                        // requested again if it is still missing.
                        if (!PermissionUtils.shouldShowRational(
                                SetPreferences.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        {
                            PermissionUtils.goToAppSettings(SetPreferences.this);
                            finish();
                        } else if (!PermissionUtils.hasPermission(
                                SetPreferences.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                            PermissionUtils.requestPermissions(SetPreferences.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Main.RC_WRITE_SD_PERM);
                    }
                };

        AlertDialog.Builder ad;
        ad = new AlertDialog.Builder(this);
        ad.setTitle(R.string.app_name);
        // Not cancelable, so the user must pick one of the two buttons.
        ad.setCancelable(false);
        // "$Permission$" in the message is replaced with the system label of the storage
        // permission.
        ad.setMessage(getString(R.string.no_need_permission_F
        ).replace("$Permission$", PermissionUtils.getPermissionLabel(Manifest.permission.WRITE_EXTERNAL_STORAGE, getPackageManager()))
        );
        ad.setPositiveButton(android.R.string.ok, button1Listener);
        ad.setNegativeButton(R.string.cancel, button2Listener);
        ad.show();
    }

    /**
     * Fragment form of the screen. It inflates the static xml_prefs and attaches the same per-mode
     * listeners as AddResourceApiLessThan11, using getActivity() as the context. On Android 8+ it
     * also ties the service checkbox to the notification channel state.
     */
    public static class PF extends PreferenceFragment {

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(xml_prefs);
            if (flag == 0){
                Preference preference = findPreference("about_app");
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        AboutDialog dlg = new AboutDialog(getActivity());
                        dlg.setTitle(getString(R.string.about1));
                        dlg.show();
                        return true;
                    }
                });

                //add prefs filter networks
                MultiSelectListPreference p1 = (MultiSelectListPreference) findPreference("nets_checked");
                if (p1 instanceof MultiSelectListPreference) {
                    setMultiSelect(getActivity(), p1);
                }
            }

            if (flag == 2){
                // Cause Android O - new Notification Channel
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    PreferenceScreen ringtone = (PreferenceScreen) findPreference("ringtone");
                    ringtone.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE,
                                    getActivity().getPackageName());
                            intent.putExtra(Settings.EXTRA_CHANNEL_ID, StatusBroadcastReceiver.CHANNEL_DAY_STATUS);
                            // Started through the activity with code 22, so onActivityResult
                            // recreates the activity when the user returns and this setup runs
                            // again with the new channel state.
                            getActivity().startActivityForResult(intent, 22);
                            return true;
                        }
                    });
                } else {
                    //add notify ringtone preference
                    RingtonePreference p2 = (RingtonePreference) findPreference("ringtone");
                    if (p2 instanceof RingtonePreference) {
                        setRingtone(getActivity(), p2);
                    }
                }
                // Requires the notification resource to have a CheckBoxPreference under
                // ACTIVATE_SERVICE, since the cast is not checked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    CheckBoxPreference activateService = (CheckBoxPreference)
                            findPreference(ACTIVATE_SERVICE);
                    NotificationManager mNotificationManager = (NotificationManager)
                            getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    // When the status channel is blocked or app notifications are off, the box is
                    // shown unchecked. Any later attempt to change it opens the app notification
                    // settings, with the channel id added from Android 10 on. The listener returns
                    // true, so the new value is still stored.
                    if (!isNotificationChannelEnabled(getActivity(), StatusBroadcastReceiver.CHANNEL_DAY_STATUS) ||
                            !mNotificationManager.areNotificationsEnabled()) {
                        activateService.setChecked(false);
                        activateService.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                                intent.putExtra(Settings.EXTRA_APP_PACKAGE,
                                        getActivity().getPackageName());
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, StatusBroadcastReceiver.CHANNEL_DAY_STATUS);
                                }
                                getActivity().startActivityForResult(intent, 22);
                                return true;
                            }
                        });
                    }
                }
            }
        }
    }

}
