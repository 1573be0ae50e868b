/*
 * Shows a list of status texts one per page in a ViewPager, with next, previous and random buttons
 * and actions to copy, share, edit, send with a photo or add to favourites. onCreate picks where
 * the list comes from: arrays passed in the intent extras ("sArray" and "cArray", plus "idArray"
 * and "fArray" when mId is 2000), or the rows of one category read by fillStatuses from a database
 * named after the device language. The fields statuses, ST_COUNT and sId are shared by every
 * handler: the adapter pages over statuses up to ST_COUNT, and sId, kept in step by the
 * page-change listener and the buttons, picks the text that menus and send actions use. The popup
 * menu opens search or saves a bookmark (category and position) to the default shared preferences,
 * which a later start with mId 1000 restores.
 */
package com.garrenix;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garrenix.effphoto.PhotoStatus;
import com.garrenix.newpopupmenu.PopupMenu;
import com.garrenix.util.LocaleHelper;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

/**
 * Класс RandomStatus,
 * показывает статусы подряд.
 * **/
public class RandomStatus extends FragmentActivity implements PopupMenu.OnItemSelectedListener {
    // Пункт Popup-меню: закладка (также флаг открытия из закладки)
    private static final int BOOKMARK = 1;
    // Пункт Popup-меню: поиск
    private static final int SEARCH = 0;
    // Пункты контекстного меню
    public static final int IDM_VK = 201;
    public static final int IDM_MAILRU = 202;
    public static final int IDM_COPY = 203;
    public static final int IDM_SEND = 204;
    public static final int IDM_VKs = 205;
    public static final int IDM_OKs = 206;
    public static final int IDM_FBs = 207;
    public static final int IDM_TWs = 208;
    public static final int IDM_MMs = 209;
    public static final int IDM_EDIT_SEND = 210;
    public static final int IDM_FVR = 211;
    public static final int IDM_PH = 212;
    public static final int IDM_DEL = 214;
    /**
     * Extra key under which showSendActivity hands the chosen text to MyStatusActivity or
     * PhotoStatus.
     */
    static final String KEY_STATUS = "status";
    // ****** Переменные для Popup-Menu ********
    PopupMenu menu;
    private ImageButton ibOperationMore;
    // переменные для получения данных из БД
    private static final String TABLE_NAME = "statuses";
    private static final String STATUS_ID = "code";
    private static final String STATUS_CATEGORY = "category";
    private static final String STATUS_TEXT = "statustext";
    /**
     * Set only on the database path, to "statuses_" plus the device language, before fillStatuses
     * opens it.
     */
    String DB_NAME;
    private static final String DB = "statuses";
    private static final String DB_MY = "mystatuses";
    /**
     * Index of the page shown: it starts from the "sId" extra (0 if absent), then follows swipes,
     * the buttons and a restored bookmark.
     */
    private int sId = 0;
    /**
     * Category read by fillStatuses and saved by the bookmark item; it stays 1 when the list came
     * from the extras.
     */
    private int Category = 1;
    private String lang;
    /**
     * mark becomes BOOKMARK only when started with mId 1000; mId2 copies mId after that restore,
     * so the list button and header icon use the category actually shown.
     */
    private int mark = 0, mId, mId2;
    static final String TAG = "myLogs";
    /**
     * Number of statuses; it is the pager's page count and the upper bound for the next and random
     * buttons.
     */
    int ST_COUNT = 0;
    /**
     * Text of the page on which the context menu was opened, used later by copy, share and
     * favourite.
     */
    private String statuses1;
    private SQLiteDatabase database;

    /**
     * statuses, catcode, statuscode and fvrFlag are parallel lists indexed by page position;
     * catcode stays null on the database path and fvrFlag is filled only when mId is 2000.
     */
    private ArrayList<String> statuses;
    private ArrayList<String> catcode;
    private ArrayList<String> statuscode;
    private ArrayList<Integer> fvrFlag;
    ViewPager pager;
    PagerAdapter pagerAdapter;

    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate, so the strings and arrays read there come from the context
        // LocaleHelper.onAttach returns.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.onestatus);
        // Back
        ImageView imageView = (ImageView) findViewById(R.id.back);
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // Set pager
        pager = (ViewPager) findViewById(R.id.pager);
        // LANGUAGE
        lang = Locale.getDefault().getLanguage();
        // ********* READ FROM BUNDLE **********
        // Get ID
        Bundle arguments = getIntent().getExtras();
        // getExtras must not be null here; a missing "mId" reads as 0.
        mId = arguments.getInt("mId");
        sId = arguments.getInt("sId", 0);
        // With mId 1000 the category comes from the "mId" preference that the bookmark item saved,
        // and mark makes the code below restore the saved page.
        if (mId == 1000) { // из закладки
            mark = BOOKMARK;
            // SETTINGS
            mId = prefs.getInt("mId", 0);
        }
        // getStringFromArray gives an empty title for an index outside R.array.senderMenu, such as
        // 2000; that case shows the search header instead.
        String title = getStringFromArray(R.array.senderMenu, mId);
        // The TypedArray is recycled further down, after the header icon has been read from it.
        TypedArray icon_int = getResources().obtainTypedArray(R.array.sender_icons);
        ImageView headicon = (ImageView) findViewById(R.id.option_icon1);

        // ====== Popup-Menu ======
        menu = new PopupMenu(this);
        menu.setHeaderTitle("Menu");
        menu.setOnItemSelectedListener(this);
        // Item ids SEARCH (0) and BOOKMARK (1) are the values onItemSelected switches on.
        menu.add(SEARCH, R.string.search).setIcon(getResources().getDrawable(R.drawable.search32));
        menu.add(BOOKMARK, R.string.bookmark).setIcon(getResources().getDrawable(R.drawable.bookmark));

        ibOperationMore = (ImageButton) findViewById(R.id.more);
        ibOperationMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                menu.show(v);
            }
        });

        ImageView lists = (ImageView) findViewById(R.id.sms_sender2);
        mId2 = mId;
        lists.setImageResource(R.drawable.lists);
        lists.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens UserStatuses for the same category and finishes this activity straight
                // after.
                showListStatus(mId2);
                finish();
            }
        });

        // THEN Hide statuses count
        TextView cnt = (TextView) findViewById(R.id.count);
        cnt.setVisibility(View.GONE);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {}

            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {}

            public void onPageSelected(int position) {
                Log.d(TAG, "onPageSelected, position = " + position);
                // Keeps sId in step with swipes so the buttons and menus act on the visible page.
                sId = position;
            }
        });
        // *******************************************

        // Get data from Internet CATEGORIES
        if (mId != 2000 && getIntent().hasExtra("sArray") && prefs.getBoolean("onlineMode", false) & (Main.isOnline(this))) {
            lists.setVisibility(View.GONE);
            ibOperationMore.setVisibility(View.GONE);
            catcode = new ArrayList<String>();
            statuses = new ArrayList<String>();
            // Получаем
            catcode = getIntent().getExtras().getStringArrayList("cArray");
            statuses = getIntent().getExtras().getStringArrayList("sArray");
            ST_COUNT = statuses.size();
        } else
            // ******** Результаты поиска или чтение из БД *********
            if (mId == 2000) {
                lists.setVisibility(View.GONE);
                ibOperationMore.setVisibility(View.GONE);
                statuscode = new ArrayList<String>();
                catcode = new ArrayList<String>();
                statuses = new ArrayList<String>();
                fvrFlag = new ArrayList<Integer>();
                // Получаем
                statuscode = getIntent().getExtras().getStringArrayList("idArray");
                // Needs an integer "cArray" extra; a missing one makes this loop throw.
                for (Integer c : getIntent().getExtras().getIntegerArrayList("cArray")) catcode.add(String.valueOf(c));
                statuses = getIntent().getExtras().getStringArrayList("sArray");
                fvrFlag = getIntent().getExtras().getIntegerArrayList("fArray");
                ST_COUNT = statuses.size();
            } else {
                // Only this path keeps ibOperationMore visible, so the search and bookmark menu is
                // offered only for database lists.
                lists.setVisibility(View.GONE);
                // For example, a device language "de" gives the database name "statuses_de".
                DB_NAME = "statuses_" + lang;
                fillStatuses(mId);
            }

        // Set text
        TextView hello = (TextView) findViewById(R.id.hello);
        if (mId == 2000) {
            headicon.setImageResource(R.drawable.search);
            hello.setText(getString(R.string.search_result1) + ": " + ST_COUNT);
        } else {
            // The icon uses the same index, mId2, as the title read from senderMenu.
            headicon.setImageResource(icon_int.getResourceId(mId2, -1));
            hello.setText(title);
        }
        icon_int.recycle();

        // The adapter is built only after the lists and ST_COUNT are filled, since getCount and
        // getItem read them.
        pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(sId);
        // *** BOOKMARK ***
        if (mark == BOOKMARK) {
            // The saved page replaces the "sId" extra and is applied after the adapter is set, so
            // the pager has pages to move to.
            sId = prefs.getInt("pos", 0);
            pager.setCurrentItem(sId);
            Toast toast = Toast
                    .makeText(getApplicationContext(), R.string.your_bookmark, Toast.LENGTH_SHORT);
            toast.show();
        }
        // **********************
        //  XML (Media Group)
        ImageView mystatus = (ImageView) findViewById(R.id.edit_menu);
        ImageView sharetext = (ImageView) findViewById(R.id.share_menu);
        ImageView imgstatus = (ImageView) findViewById(R.id.img_status);
        ImageView ctx = (ImageView) findViewById(R.id.context_menu);
        // Registering ctx lets openContextMenu in its click handler build the menu through
        // onCreateContextMenu.
        registerForContextMenu(ctx);
        mystatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Transfer statusText
                showSendActivity(MyStatusActivity.class);
            }
        });
        // 1.Отправить статус ++++++++++++++++++++++++++++++++++
        sharetext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the text of the current page sId.
                shareText(statuses.get(sId));
            }
        });
        // 2.Отпр с фото ++++++++++++++++++++++++++++++++++++++
        imgstatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSendActivity(PhotoStatus.class);
            }
        });
        // Меню
        ctx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContextMenu(v);
            }
        });
        // Button Next
        final ImageView next = (ImageView) findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Next stops at the last index: with ST_COUNT 5, sId 4 stays 4 and sId 2 becomes
                // 3.
                if (sId == ST_COUNT - 1) {
                    sId = ST_COUNT - 1;
                } else {
                    sId = sId + 1;
                }
                pager.setCurrentItem(sId);
            }
        });
        // Button Prev
        final ImageView prev = (ImageView) findViewById(R.id.prev);
        prev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Prev stops at index 0 and otherwise moves back one page.
                if (sId == 0) {
                    sId = 0;
                } else {
                    sId = sId - 1;
                }
                pager.setCurrentItem(sId);
            }
        });
        // Button Random
        final ImageView random = (ImageView) findViewById(R.id.random);
        random.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Random r = new Random();
                // Picks any index from 0 to ST_COUNT - 1. An empty list has no page to pick, and
                // nextInt would throw IllegalArgumentException on the bound zero.
                if (ST_COUNT == 0) return;
                sId = r.nextInt(ST_COUNT);
                pager.setCurrentItem(sId);
            }
        });
    }
    // END ON CREATE
    // ****** Переход на список ********
    private void showListStatus(long id) {
        Bundle bundle = new Bundle();
        // The category is passed as an int "mId"; the request code reuses the BOOKMARK value 1.
        bundle.putInt("mId", (int) id); // Копируем в bundle
        Intent intent = new Intent(this, UserStatuses.class);
        intent.putExtras(bundle); // Прикрепляем bundle
        startActivityForResult(intent, BOOKMARK);
    }

    // ****** FILL DATA BASE **********
    private void fillStatuses(int _id) {
        // Stored so the bookmark item and the favourite action can use the category read here.
        this.Category = _id;
        // The "sortst" preference is used as the ORDER BY clause; null leaves the rows in database
        // order.
        String orderField = PreferenceManager.getDefaultSharedPreferences(this).getString("sortst",
                null);
        // The lists are rebuilt, but ST_COUNT is only incremented per row, not reset, so it
        // matches statuses.size() when this runs once from a starting 0.
        statuscode = new ArrayList<String>();
        statuses = new ArrayList<String>();
        // Открываем БД
        ExternalDbOpenHelper dbHelper = new ExternalDbOpenHelper(this, DB_NAME);
        database = dbHelper.openDataBase();
        // get data
        Cursor cursor = database.query(TABLE_NAME, new String[]{
                        STATUS_ID, STATUS_CATEGORY, STATUS_TEXT}, STATUS_CATEGORY + " like '" + this.Category + "'",
                null, null, null, orderField);
        cursor.moveToFirst();
        // moveToFirst followed by this check leaves the lists empty for a result with no rows;
        // each row adds its code (column 0) and text (column 2).
        if (!cursor.isAfterLast()) {
            do {
                String id = cursor.getString(0);
                statuscode.add(id);
                String text = cursor.getString(2);
                statuses.add(text);
                ST_COUNT++;
            }
            while (cursor.moveToNext());
        }
        // The cursor is closed before the helper closes the database.
        cursor.close();
        dbHelper.close();
    }

    // **********************************************
    // ****** CONTEXT MENU ************
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // пока сохраним текст статуса
        statuses1 = statuses.get(sId);
        int Checked = 0;
        // Для результатов поиска берём флаг избранного
        if (mId == 2000) {
            // checked
            Checked = fvrFlag.get(sId);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Correct Only for NORMAL TEXT
        if (statuses1.length() < 251) {
            menu.add(0, IDM_PH, 0, R.string.menu_photos);
            menu.add(0, IDM_EDIT_SEND, 0, R.string.menu_edit_send);
        }
        menu.add(0, IDM_COPY, 0, R.string.menu_copy);
        // проверяем
        if (Checked == 0) {
            menu.add(0, IDM_FVR, 0, R.string.menu_fvr);
        }
        menu.add(0, IDM_SEND, 0, R.string.menu_send);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Other items fall to the default branch with message left empty, so an empty toast still
        // shows; the method returns true in every case.
        String message = "";
        int group = item.getGroupId();
        Toast toast;
        // **************
        switch (item.getItemId()) {
            case IDM_COPY:
                message = this.getString(R.string.send_copy);
                // **** Copy to ClipBoard *********
                ClipboardManager clipboard = (ClipboardManager) getSystemService(
                        Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(
                        "simple text", statuses1);
                clipboard.setPrimaryClip(clip);
                break;
            case IDM_SEND:
                message = this.getString(R.string.send_share);
                shareText(statuses1);
                break;
            case IDM_EDIT_SEND:
                message = this.getString(R.string.send_edit);
                // Edit and photo actions go through showSendActivity, which reads
                // statuses.get(sId) rather than statuses1.
                showSendActivity(MyStatusActivity.class);
                break;
            case IDM_FVR:
                message = this.getString(R.string.send_fvr);
                // Подключаемся к базе...
                ExternalDbOpenHelper dbHelper = new ExternalDbOpenHelper(this, DB_MY);
                database = dbHelper.openDataBase();
                // The favourite is stored under Category, which fillStatuses sets, or under the
                // row's category from "cArray" when the list came from the extras.
                ExternalDbOpenHelper.addFVR(this, database, statuses1, catcode == null ? Category : Integer.parseInt(catcode.get(sId)));
                dbHelper.close();
                break;
            case IDM_PH:
                message = this.getString(R.string.imgstatus);
                showSendActivity(PhotoStatus.class);
                break;
            default:
                super.onContextItemSelected(item);
                break;
        }
        toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        return true;
    }

    // + + + + + + Начать активити + + + + + +
    private void showSendActivity(Class<?> send) {
        // Sends the text of the current page under KEY_STATUS to the given activity.
        String selectedItem = statuses.get(sId);
        // переход ...
        Intent newActivity = new Intent(this, send);
        newActivity.putExtra(KEY_STATUS, selectedItem);
        startActivity(newActivity);
    }

    private void shareText(String statusText) {
        // Plain-text ACTION_SEND wrapped in a chooser titled with send_share2.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, statusText);
        startActivity(Intent.createChooser(sendIntent, getString(R.string.send_share2)));
    }

    // + + + + + + Показать Activity + + + + + +
    private void showActivity(Class<?> activity) {
        startActivity(new Intent(this, activity));
    }

    // ****** Получить строку по ID ************
    private String getStringFromArray(int array, int id) {
        // Any exception, such as an index outside the array, yields an empty string instead of a
        // crash.
        try {
            Resources res = getResources();
            return res.getStringArray(array)[id];
        }
        catch (Exception e) {
            return "";
        }
    }

    // ****** Адаптер ********
    private class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * FragmentStatePagerAdapter keeps fragments only near the current page and saves the state
         * of the rest.
         */
        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must agree with statuses.size(), since getItem indexes statuses by every position
            // below this count.
            return ST_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            return PageFragment.newInstance(statuses.get(position));
        }

    }
    //******* PopupMenu ************

    @Override
    public boolean onContextItemSelected(com.garrenix.newpopupmenu.MenuItem item) {
        // Popup items are handled in onItemSelected; this overload does nothing and reports false.
        return false;
    }

    @Override
    public void onItemSelected(com.garrenix.newpopupmenu.MenuItem item) {
        // The popup is dismissed before either action, so it does not stay over the next screen or
        // the toast.
        menu.dismiss();
        switch (item.getItemId()) {
            case SEARCH:
                // Search opens AdvancedSearchActivity and finishes this activity.
                showActivity(AdvancedSearchActivity.class);
                finish();
                break;
            case BOOKMARK:
                // Сохраняем закладку
                int position = sId;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = prefs.edit();
                // Saves Category under "mId" and sId under "pos", the keys onCreate reads when
                // started with mId 1000; commit writes them before the toast appears.
                editor.putInt("mId", Category);
                editor.putInt("pos", position);
                editor.commit();
                Toast toast = Toast
                        .makeText(getApplicationContext(), R.string.set_bookmark,
                                Toast.LENGTH_SHORT);
                toast.show();
                break;
        }
    }
}
