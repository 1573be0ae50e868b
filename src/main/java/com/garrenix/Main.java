/*
 * Acts as the app's launcher screen: on start it requests storage permission on older Android
 * versions, restarts the status service if enabled, loads remote config defaults and may start a
 * weekly Drive backup or a one-time folder migration. It then answers launch extras that ask it to
 * open a link, a store page, the app list or a database update. It also wires up the main list,
 * the status and online-mode buttons, and the popup and options menus, which mostly open other
 * activities. The "onlineMode" preference is shared by the online button, list navigation and the
 * bookmark action. On first run it chains three guide overlays.
 */
package com.garrenix;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.garrenix.backup.BackupFilesGDrive;
import com.garrenix.effphoto.IconContextMenu;
import com.garrenix.effphoto.PhotoStatus;
import com.garrenix.effphoto.PhotoStatusView;
import com.garrenix.effphoto.imageslider.AppConstant;
import com.garrenix.newpopupmenu.PopupMenu;
import com.garrenix.service.Preferences;
import com.garrenix.service.StatusBroadcastReceiver;
import com.garrenix.showcaseviewlib.GuideView;
import com.garrenix.showcaseviewlib.config.DismissType;
import com.garrenix.showcaseviewlib.config.Gravity;
import com.garrenix.showcaseviewlib.listener.GuideListener;
import com.garrenix.util.LocaleHelper;
import com.garrenix.util.PermissionUtils;
import com.garrenix.util.Utils;

import java.util.Locale;

/**
 * Also receives item picks from the custom popup menu through onItemSelected, which switches on
 * the ids below.
 */
public class Main extends FragmentActivity implements PopupMenu.OnItemSelectedListener {
    /**
     * Item ids for the popup menu built in onCreate; the order of the add calls there, not these
     * values, sets the order on screen.
     */
    private static final int SEARCH = 0;
    private static final int SETTINGS = 1;
    private static final int PLUS = 2;
    private static final int APP = 3;
    private static final int BOOKMARK = 4;
    /**
     * Built in onCreate, before the launch extras are read, because the "apps" task and the APP
     * popup item both show it.
     */
    private IconContextMenu iconContextMenu = null;
    /**
     * Id handed to IconContextMenu when it is built.
     */
    private final int MENU_APP = 1;
    /**
     * Package name picked in the icon menu's click handler, then turned into a store URL.
     */
    private String mApp;
    /**
     * Default shared preferences; every flag in this activity lives there.
     */
    private SharedPreferences prefs;
    /**
     * Created lazily by showProgressDialog and reused on later calls.
     */
    private ProgressDialog pDialog;
    private ImageButton onlineButton, ibOperationMore;
    private String TAG;
    private GuideView mGuideView;
    private GuideView.Builder builder;
    PopupMenu menu;
    /**
     * Two-letter language code of the device locale, read once in onCreate; it decides which icon
     * menu entries are added and which package some of them open.
     */
    private String lang;
    /**
     * Request code for every storage permission request made here.
     */
    public static final int RC_WRITE_SD_PERM = 21;
    public static final int RC_NOTIFY_PERM = 22;
    private static final int REQUEST_WRITE_PERMISSION = 786;

    static final String KEY_STATUS = "status";

    /**
     * Hands the framework the context returned by LocaleHelper.onAttach, so resources resolve
     * through it from the start.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.main);

        // Read from the default Locale rather than from the context returned by LocaleHelper.
        lang = Locale.getDefault().getLanguage();

        // The request runs only below Android 10 (API 29); on newer versions it is skipped whether
        // or not the permission is held.
        if (!PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) &
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Request one permission
            PermissionUtils.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RC_WRITE_SD_PERM);
        }

        // The service restarts only when the user has turned it on in Preferences.
        if (Preferences.getInstance(this).getActivateService()) {
            StatusBroadcastReceiver.restart(this);
        }

        // Defaults are set before fetchAndActivate, so values are defined even if the fetch fails.
        // The listener is registered with this activity, so the Tasks API drops it when the
        // activity stops.
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        mFirebaseRemoteConfig.setDefaultsAsync(AppConstant.getDefaults());
        mFirebaseRemoteConfig
                .fetchAndActivate()
                .addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            boolean updated = task.getResult();
                        }
                    }
                });

        // The timestamps default to 0, so when backup is on and no backup time has been stored,
        // the elapsed time is huge and the first online launch starts a backup.
        Boolean backupsSdAuto = prefs.getBoolean("backup_db_sd_auto", false);
        long timeSdAuto = prefs.getLong("time_sd_auto", 0);
        Boolean backupsDriveAuto = prefs.getBoolean("backup_db_drive_auto", false);
        long timeDriveAuto = prefs.getLong("time_drive_auto", 0);
        long currentTime = System.currentTimeMillis();

        // Milliseconds are divided down to seconds; the weekly check compares against 604800 s = 7
        // × 24 × 3600. Example: a backup stored 3 days ago gives 259200, and no backup starts.
        long differenceSdAuto = (currentTime - timeSdAuto) / 1000;
        long differenceDriveAuto = (currentTime - timeDriveAuto) / 1000;

        // automatic Drive backup at most once a week
        if (backupsDriveAuto & differenceDriveAuto >= 604800 & isOnline(this)) {
            // системное время в миллисек
            SharedPreferences.Editor prefsEd = prefs.edit();
            // The new time is saved before the backup activity starts, so any launch within the
            // next week skips it whatever the backup's outcome.
            prefsEd.putLong("time_drive_auto", currentTime);
            prefsEd.commit();

            Intent i = new Intent(Main.this, BackupFilesGDrive.class);
            i.setData(Uri.parse("noDialog"));
            startActivity(i);
        }

        // Migration runs at most until it completes once: the "android11" flag is set only in
        // onPostExecute. It also needs storage permission already granted, so on a first launch
        // where the request above is still pending it waits for a later launch.
        if (!prefs.getBoolean("android11", false) &&
                PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            new updateForAndroid11().execute();
        }

        Resources res = getResources();
        iconContextMenu = new IconContextMenu(this, MENU_APP);
        // Entries depend on the locale. For example, "ru" gets all eight ids and "fr" only ids 6
        // and 7. The last argument is the id the click listener receives.
        if ("ru".equals(lang) || "en".equals(lang) ||
                "es".equals(lang) || "de".equals(lang)
                || "pt".equals(lang))
            iconContextMenu.addItem(res, getString(R.string.app_everifit), R.drawable.everifit, null, android.view.Gravity.CENTER_VERTICAL, 1);
        if ("ru".equals(lang) || "en".equals(lang))
            iconContextMenu.addItem(res, getString(R.string.app_quotes), R.drawable.quotes, null, android.view.Gravity.CENTER_VERTICAL, 2);
        if ("ru".equals(lang)) {
            iconContextMenu.addItem(res, getString(R.string.app_proverbs), R.drawable.proverbs, null, android.view.Gravity.CENTER_VERTICAL, 3);
            iconContextMenu.addItem(res, getString(R.string.app_znakosha), R.drawable.znakosha, null, android.view.Gravity.CENTER_VERTICAL, 5);
        }
        if ("ru".equals(lang) || "de".equals(lang))
            iconContextMenu.addItem(res, getString(R.string.app_lovesms), R.drawable.lovesms, null, android.view.Gravity.CENTER_VERTICAL, 4);
        iconContextMenu.addItem(res, getString(R.string.app_qrscan), R.drawable.qrscan, null, android.view.Gravity.CENTER_VERTICAL, 6);
        iconContextMenu.addItem(res, getString(R.string.app_bdreminder), R.drawable.bdrem, null, android.view.Gravity.CENTER_VERTICAL, 7);
        if ("ru".equals(lang) || "en".equals(lang) ||
                "es".equals(lang) || "de".equals(lang)
                || "pt".equals(lang))
            iconContextMenu.addItem(res, getString(R.string.app_fff), R.drawable.fff, null, android.view.Gravity.CENTER_VERTICAL, 8);
        // Maps a menu id to a package name. For ids 2 and 4 the choice depends on lang, matching
        // the languages for which those entries were added.
        iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
            public void onClick(int menuId) {
                switch (menuId) {
                    case 1:
                        mApp = "com.everifit.demo";
                        break;
                    case 2:
                        if ("en".equals(lang)) mApp = "com.wordshow.en";
                        if ("ru".equals(lang)) mApp = "com.wordshow";
                        break;
                    case 3:
                        mApp = "com.proverbs.all";
                        break;
                    case 4:
                        if ("de".equals(lang)) mApp = "com.lovesmslist.de";
                        if ("ru".equals(lang)) mApp = "com.lovesmslist";
                        break;
                    case 5:
                        mApp = "com.znakosha.ru";
                        break;
                    case 6:
                        mApp = "com.meeks4.qrscanner";
                        break;
                    case 7:
                        mApp = "my.birthdayreminder";
                        break;
                    case 8:
                        mApp = "com.evados.fishing";
                        break;
                }


                // Prefers the store app's market: link, falling back to the web URL; see
                // getGooglePlayStoreUrl.
                String apklink = getGooglePlayStoreUrl(mApp);

                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                myIntent.setData(Uri.parse(apklink));
                startActivity(myIntent);
            }
        });

        // Launch extras are checked in a fixed order: LINK, then PACKAGE, then task. The first two
        // open a view intent and finish this activity, so the rest of onCreate still runs but the
        // screen closes.
        if (getIntent().getExtras() != null) {
            if (getIntent().getStringExtra("LINK") != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getIntent().getStringExtra("LINK")));
                startActivity(intent);
                finish();
            } else if (getIntent().getStringExtra("PACKAGE") != null) {
                String apklink = getGooglePlayStoreUrl(getIntent().getStringExtra("PACKAGE"));

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(apklink));
                startActivity(intent);
                finish();
            } else if (getIntent().getStringExtra("task") != null) {
                if (getIntent().getStringExtra("task").equals("apps")) {
                    if (getResources().getBoolean(R.bool.isTablet)) {
                        iconContextMenu.createMenu(getString(R.string.ourapps)).show();
                    } else {
                        // The "adid" extra is used only if Utils.isDigits accepts it; otherwise
                        // AdsMyApps gets 0.
                        String ads = getIntent().getStringExtra("adid");
                        int adId = 0;
                        if (Utils.isDigits(ads))
                            adId = Integer.valueOf(ads);

                        Intent intent = new Intent(Main.this, AdsMyApps.class);
                        intent.putExtra("ADID", adId);
                        startActivity(intent);
                    }
                } else if (getIntent().getStringExtra("task").equals("update_db")) {
                    if (isOnline(this)) {
                        showActivity(Download.class);
                    } else {
                        createToast(getString(R.string.send_noinet));
                    }
                }
            }
        }


        // Initial icon shows online only when the preference is on and a network is present. With
        // the preference on and no network it shows offline, but the stored flag is left
        // unchanged.
        Button but = (Button) findViewById(R.id.btMyStatus);
        onlineButton = (ImageButton) findViewById(R.id.online);
        if (prefs.getBoolean("onlineMode", false) & isOnline(this)) {
            onlineButton.setImageDrawable(getResources().getDrawable(R.drawable.online));
        } else {
            onlineButton.setImageDrawable(getResources().getDrawable(R.drawable.offline));
        }

        // The header title is a literal string, not a resource.
        menu = new PopupMenu(this);
        menu.setHeaderTitle("Title");
        {
            menu.setOnItemSelectedListener(this);
            menu
                    .add(SEARCH, R.string.search)
                    .setIcon(getResources().getDrawable(R.drawable.search32));
            menu
                    .add(BOOKMARK, R.string.bookmark)
                    .setIcon(getResources().getDrawable(R.drawable.bookmark));
            menu
                    .add(SETTINGS, R.string.options)
                    .setIcon(getResources().getDrawable(R.drawable.settings32));
            menu
                    .add(PLUS, R.string.send_status)
                    .setIcon(getResources().getDrawable(R.drawable.plus));
            menu
                    .add(APP, R.string.ourapps)
                    .setIcon(getResources().getDrawable(R.drawable.app));

        }

        // The "plus" image button opens the popup menu anchored to itself.
        ibOperationMore = (ImageButton) findViewById(R.id.plus);
        ibOperationMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.show(v);
            }
        });

        Context appContext = getApplicationContext();
        Resources res1 = appContext.getResources();
        String[] senderMenu = res1.getStringArray(R.array.senderMenu);
        TypedArray icons = res1.obtainTypedArray(R.array.sender_icons);

        // Each row pairs a senderMenu string with the icon at the same index in sender_icons. The
        // clicked position goes to showSubList as its id.
        ListView list = (ListView) findViewById(R.id.mainList);
        list.setAdapter(new ImageAndTextAdapter(appContext, R.layout.my_list_row, senderMenu, icons));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showSubList(position);
            }

        });

        // Below Android 10 without storage permission the tap only asks for it; the user must tap
        // again after granting to open PhotoStatus.
        but.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!PermissionUtils.hasPermission(Main.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) &
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    PermissionUtils.requestPermissions(Main.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RC_WRITE_SD_PERM);
                } else {
                    Intent myIntent = new Intent(getApplicationContext(), PhotoStatus.class);
                    startActivity(myIntent);
                }
            }
        });

        // Three cases. Mode off and network up turns the mode on, asking first on its first use.
        // No network shows a toast and changes nothing. Mode on with network turns it off.
        onlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final SharedPreferences.Editor prefsEd = prefs.edit();
                if (!prefs.getBoolean("onlineMode", false) & isOnline(view.getContext())) {
                    onlineButton.setImageDrawable(getResources().getDrawable(R.drawable.online));

                    // The dialog cannot be cancelled, so one of its two buttons always runs. Yes
                    // stores both flags, so later taps skip the dialog. Cancel reverts the icon
                    // that was already switched and leaves "onlineMode_first" unset, so the dialog
                    // appears again next time.
                    if (!prefs.getBoolean("onlineMode_first", false)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                        builder.setMessage(R.string.online_mode_text)
                                .setCancelable(false)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        prefsEd.putBoolean("onlineMode_first", true);
                                        prefsEd.putBoolean("onlineMode", true);
                                        prefsEd.commit();
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        onlineButton.setImageDrawable(getResources().getDrawable(R.drawable.offline));

                                        prefsEd.putBoolean("onlineMode", false);
                                        prefsEd.commit();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.setTitle(R.string.online_mode);
                        alert.show();
                    } else {
                        createToast(getString(R.string.online_on));
                        prefsEd.putBoolean("onlineMode", true);
                        prefsEd.commit();
                    }
                } else if (!isOnline(view.getContext())) {
                    createToast(getString(R.string.send_noinet));
                } else {
                    onlineButton.setImageDrawable(getResources().getDrawable(R.drawable.offline));
                    prefsEd.putBoolean("onlineMode", false);
                    prefsEd.commit();
                }
            }
        });

        // AppStUpdate.app_stupdate is called only with a network. app_daystatus is called only
        // when neither "dontshowdays" nor "activateService" is set.
        if (isOnline(this)) {
            AppStUpdate.app_stupdate(this);
        }

        if (!prefs.getBoolean("dontshowdays", false) & !prefs.getBoolean("activateService", false)) {
            AppStUpdate.app_daystatus(this);
        }

        // Guide overlays run in order: online button, status button, plus button. "guide_main" is
        // written only after the last one is dismissed, so leaving the screen partway repeats the
        // whole tour on the next launch.
        if (!prefs.getBoolean("guide_main", false)) {
            final View onlineButton = findViewById(R.id.online);
            final View statusesButton = findViewById(R.id.btMyStatus);
            final View plusButton = findViewById(R.id.plus);

            // The same builder is reused. Each dismissal retargets it to the next view and changes
            // the title and text, and the listener set here carries over to every step.
            builder = new GuideView.Builder(this)
                    .setTitle(getString(R.string.online_mode))
                    .setContentText(getString(R.string.online_mode_text))
                    .setGravity(Gravity.auto)
                    .setDismissType(DismissType.anywhere)
                    .setTargetView(onlineButton)
                    .setGuideListener(new GuideListener() {
                        @Override
                        public void onDismiss(View view) {
                            // Switches on the id of the view whose guide was just dismissed, to
                            // pick the next target.
                            switch (view.getId()) {
                                case R.id.online:
                                    builder.setTargetView(statusesButton)
                                            .setTitle(getString(R.string.imgstatus))
                                            .setContentText(getString(R.string.imgStEditor))
                                            .build();
                                    break;

                                case R.id.btMyStatus:
                                    builder.setTargetView(plusButton)
                                            .setTitle(getString(R.string.mainMenu))
                                            .setContentText(getString(R.string.search) + "\n" +
                                                    getString(R.string.bookmark) + "\n" +
                                                    getString(R.string.options) + "\n" +
                                                    getString(R.string.update_db) + "\n" +
                                                    getString(R.string.active_rem) + "\n" +
                                                    getString(R.string.ourapps))
                                            .build();
                                    break;

                                // The final step stores the flag and returns before the build and
                                // show below, which ends the chain.
                                case R.id.plus:
                                    SharedPreferences.Editor prefsEd = prefs.edit();
                                    prefsEd.putBoolean("guide_main", true);
                                    prefsEd.commit();
                                    return;
                            }
                            mGuideView = builder.build();
                            mGuideView.show();
                        }
                    });

            mGuideView = builder.build();
            mGuideView.show();

        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Short toast centred on screen; used for "no internet" and bookmark messages.
     */
    private void createToast(CharSequence message) {
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(this, message, duration);
        toast.setGravity(android.view.Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Picks the target activity from the list position or a special id. 0 opens FVRStatuses with
     * mId1 = -1, and 12 opens PhotoStatusView with mId1 = 12. Any other id opens UserStatuses when
     * online mode is on with a network, else IdevOwnSqliteDbActivity. "mId" is always set to the
     * id, cast to int.
     */
    private void showSubList(long id) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Main.this);
        Intent intent = null;
        Bundle bundle = new Bundle();
        bundle.putInt("mId", (int) id);

        // The local prefs read here shadows the field but points to the same default preferences.
        if (id == 0) {
            bundle.putInt("mId1", -1);
            intent = new Intent(Main.this, FVRStatuses.class);
        } else if (id == 12) {
            bundle.putInt("mId1", (int) id);
            intent = new Intent(Main.this, PhotoStatusView.class);
        } else if (prefs.getBoolean("onlineMode", false) & isOnline(this)) {
            intent = new Intent(Main.this, UserStatuses.class);
        } else {
            intent = new Intent(Main.this, IdevOwnSqliteDbActivity.class);
        }
        intent.putExtras(bundle);
        // For id 12 on Android below 10 without storage permission, nothing is launched and only
        // the permission request is made. Other ids launch regardless.
        if (!PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) &
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q & id == 12) {
            PermissionUtils.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RC_WRITE_SD_PERM);
        } else
            startActivityForResult(intent, 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu1) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu1);
        return (super.onCreateOptionsMenu(menu1));
    }

    /**
     * Handled items return true. Anything else goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.about:
                AboutDialog about = new AboutDialog(this);
                about.setTitle(getString(R.string.about1));
                about.show();
                return true;
            case R.id.search:
                showActivity(AdvancedSearchActivity.class);
                return true;
            case R.id.update:
                if (isOnline(this)) {
                    showActivity(Download.class);
                } else {
                    createToast(getString(R.string.send_noinet));
                }
                return true;
            case R.id.options:
                Intent i = new Intent(this, SetPreferences.class);
                i.setData(Uri.parse("preferences://activity1"));
                startActivity(i);
                return true;
        }
        return (super.onOptionsItemSelected(item));
    }

    /**
     * Static so other classes can call it with any Context. It returns false when there is no
     * active network and true while one is connected or still connecting.
     */
    public static boolean isOnline(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    private void showActivity(Class<?> clazz) {
        startActivity(new Intent(this, clazz));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The popup is dismissed first, then the chosen item is run.
     */
    @Override
    public void onItemSelected(com.garrenix.newpopupmenu.MenuItem menuItem) {
        {
            menu.dismiss();
            final int itemId = menuItem.getItemId();
            switch (itemId) {
                case SEARCH: {
                    showActivity(AdvancedSearchActivity.class);
                    break;
                }
                // A stored "mId" of 0 means no bookmark, since 0 is the default.
                case BOOKMARK: {

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    if (prefs.getInt("mId", 0) == 0) {
                        createToast(getString(R.string.no_bookmark));
                    } else {
                        onlineButton.setImageDrawable(getResources().getDrawable(R.drawable.offline));
                        SharedPreferences.Editor prefsEd = prefs.edit();
                        prefsEd.putBoolean("onlineMode", false);
                        prefsEd.commit();
                        // Online mode is written as false before this call, so showSubList(1000)
                        // matches neither 0 nor 12, fails the online check and opens
                        // IdevOwnSqliteDbActivity with mId = 1000.
                        showSubList(1000);
                    }
                    break;
                }
                case SETTINGS: {
                    Intent i = new Intent(this, SetPreferences.class);
                    i.setData(Uri.parse("preferences://activity1"));
                    startActivity(i);
                    break;
                }
                case PLUS: {
                    showActivity(SendStatus.class);
                    break;
                }
                // Tablets get the in-place icon menu. Phones open AdsMyApps with a fixed ADID of
                // 7, unlike the launch-extra path, which parses it from "adid".
                case APP: {
                    if (getResources().getBoolean(R.bool.isTablet)) {
                        iconContextMenu.createMenu(getString(R.string.ourapps)).show();
                    } else {
                        Intent intent = new Intent(Main.this, AdsMyApps.class);
                        intent.putExtra("ADID", 7);
                        startActivity(intent);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(com.garrenix.newpopupmenu.MenuItem menuItem) {
        // dummy implementation
        return false;
    }

    public String getGooglePlayStoreUrl(String packageName) {
        final PackageManager packageManager = getApplicationContext().getPackageManager();

        Uri marketUri = Uri.parse("market://details?id=" + packageName);
        Intent marketIntent = new Intent(Intent.ACTION_VIEW)
                .setData(marketUri);
        if (marketIntent.resolveActivity(packageManager) != null) {
            return marketUri.toString();
        }

        return "https://play.google.com/store/apps/details?id=" + packageName;
    }

    /**
     * Only the first permission is inspected, and only a grant is logged; a denial leads to no
     * action here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.v(TAG, "Permission: " + permissions[0] + "was " + grantResults[0]);
        }
    }

    /**
     * Runs UpdateZipDb.updateDirsAndroid11 on a background thread while a spinner blocks the
     * screen, then records "android11" so onCreate does not start it again.
     */
    private class updateForAndroid11 extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            UpdateZipDb.updateDirsAndroid11(Main.this);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean Result) {
            super.onPostExecute(Result);
            // If the activity is finishing, it returns before the flag is saved, so the migration
            // runs again on the next launch. The dialog is then closed by onDestroy.
            if (Main.this.isFinishing()) {
                return;
            }
            dismissProgressDialog();

            SharedPreferences.Editor prefsEd = prefs.edit();
            prefsEd.putBoolean("android11", true);
            prefsEd.commit();
        }
    }

    /**
     * Creates the dialog once and reuses it. It cannot be cancelled, so it stays up until
     * dismissProgressDialog runs.
     */
    private void showProgressDialog() {
        if (pDialog == null) {
            pDialog = new ProgressDialog(this);
            pDialog.setMessage(getString(R.string.making));
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setCancelable(false);
        }
        pDialog.show();
    }

    /**
     * The null and isShowing checks make it safe to call whether or not the dialog was ever shown.
     */
    private void dismissProgressDialog() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    /**
     * Closes any visible progress dialog so its window does not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        super.onDestroy();
    }
}
