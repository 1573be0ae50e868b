/*
 * Hosts two tabs, statuses and categories, kept in step with a ViewPager. It takes its header
 * title and icon from the intent's "mId" index into two resource arrays. Before building the
 * pages, it runs the backup call and then creates the category table or brings it up to date. Tab
 * changes move the pager, and page scrolling moves the tab, with both indexed the same way because
 * tabs and fragments are added in the same order.
 */
package com.garrenix;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.garrenix.util.LocaleHelper;

import java.util.ArrayList;
import java.util.List;

public class FVRStatuses extends FragmentActivity implements
        TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

    /**
     * Both views are linked by the listeners below, so a change to one is mirrored in the other.
     */
    private TabHost mTabHost;
    private ViewPager mViewPager;
    MyPageAdapter pageAdapter;

    private static final String TABLE_CAT = "mycategories";
    private static final String DB_MY = "mystatuses";

    private SQLiteDatabase database;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale wrapper is applied before any resource is read, so titles and tab labels use
        // the chosen language.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabs_main);

        ImageView back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                finish();

            }
        });

        AppStUpdate.app_stbackup(this);

        // The intent must carry extras. "mId" indexes both the senderMenu titles and the
        // sender_icons array.
        int sendId = getIntent().getExtras().getInt("mId");

        String title = getStringFromArray(R.array.senderMenu, sendId);

        TypedArray icons = getResources().obtainTypedArray(R.array.sender_icons);

        ImageView icon = (ImageView) findViewById(R.id.option_icon1);

        TextView hello = (TextView) findViewById(R.id.hello);

        // getResourceId returns the default -1 when the array has no entry at that index. The
        // TypedArray is recycled right after its single use.
        icon.setImageResource(icons.getResourceId(sendId, -1));
        icons.recycle();

        hello.setText(title);

        ImageView smsSender = (ImageView) findViewById(R.id.sms_sender);

        // The SMS button is hidden and not clickable on this screen.
        smsSender.setVisibility(View.INVISIBLE);
        smsSender.setClickable(false);

        ImageButton imgBtn = (ImageButton) findViewById(R.id.more);
        imgBtn.setImageResource(R.drawable.search32);
        imgBtn.setImageResource(R.drawable.search32);

        imgBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Search replaces this screen: the new activity starts and this one finishes.
                Intent i = new Intent(getApplicationContext(), AdvancedSearchActivity.class);
                startActivity(i);
                finish();

            }
        });

        ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this, DB_MY);

        database = dbOpenHelper.openDataBase();

        // The table check runs on one connection, which is closed. The create or update step then
        // runs on a new one.
        boolean exists = ExternalDbOpenHelper.isTableExists(TABLE_CAT, database);
        dbOpenHelper.close();

        dbOpenHelper = new ExternalDbOpenHelper(this, DB_MY);

        database = dbOpenHelper.openDataBase();

        if(!exists) {
            ExternalDbOpenHelper.createTableCat(this, database);
        } else {
            ExternalDbOpenHelper.updateTableCat(this, database);
        }
        dbOpenHelper.close();


        mViewPager = (ViewPager) findViewById(R.id.viewpager);

        // Tab Initialization
        initialiseTabHost();

        // Fragments and ViewPager Initialization
        List<Fragment> fragments = getFragments();

        pageAdapter = new MyPageAdapter(getSupportFragmentManager(), fragments);

        mViewPager.setAdapter(pageAdapter);

        mViewPager.setOnPageChangeListener(this);
    }

    // Keeps the selected tab across activity recreation
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("LastTab", mTabHost.getCurrentTab());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Tab and page are restored to the same saved index. getInt falls back to 0 when "LastTab"
        // is absent.
        mTabHost.getTabWidget().setCurrentTab(
                savedInstanceState.getInt("LastTab"));
        mViewPager.setCurrentItem(savedInstanceState.getInt("LastTab"));
    }

    // Adds a tab to the TabHost
    private static void AddTab(FVRStatuses tabActivity, TabHost tabHost, TabHost.TabSpec tabSpec, String name) {
        tabSpec.setContent(new MyTabFactory(tabActivity));

        // This replaces the plain text indicator set by the caller with the inflated tab_layout
        // view showing the name and a star icon.
        tabSpec.setIndicator(getTabIndicator(tabHost.getContext(), name,
                android.R.drawable.star_on));

        tabHost.addTab(tabSpec);
    }

    // Moves the pager to the selected tab
    @Override
    public void onTabChanged(String tag) {
        // Tab index equals page index: 0 is the status list and 1 the category list.
        int pos = this.mTabHost.getCurrentTab();
        this.mViewPager.setCurrentItem(pos);

    }

    // Manages the Tab changes, when Page is scrolled
    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
        // Reads the pager's current item rather than the scroll position argument. It runs on
        // every scroll step, so the tab follows the page once it settles.
        int pos = this.mViewPager.getCurrentItem();
        this.mTabHost.setCurrentTab(pos);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    // Returns the fragments to display in tabs
    private List<Fragment> getFragments() {
        List<Fragment> fList = new ArrayList<Fragment>();

        Bundle extras = getIntent().getExtras();
        // The status fragment filters by this code, where -1 lists every category.
        int tagId = extras.getInt("mId1");

        FVRStatusFragment statusFragment = FVRStatusFragment.newInstance(tagId);
        FVRCatFragment catFragment = FVRCatFragment.newInstance("CatList");

        fList.add(statusFragment);
        fList.add(catFragment);

        return fList;
    }

    // Tabs Creation
    private void initialiseTabHost() {

        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup();

        AddTab(this, this.mTabHost, this.mTabHost.newTabSpec("Tab1")
                .setIndicator(getString(R.string.statuses)), getString(R.string.statuses));
        AddTab(this, this.mTabHost, this.mTabHost.newTabSpec("Tab2")
                .setIndicator(getString(R.string.dirs)), getString(R.string.dirs));

        mTabHost.setOnTabChangedListener(this);

    }

    private static View getTabIndicator(Context context, String title, int icon) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout,
                null);
        ImageView iv = (ImageView) view.findViewById(R.id.imageView);
        iv.setImageResource(icon);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText(title);
        return view;
    }


    /**
     * Any exception, such as an index past the array's end, leaves the empty string, so a bad
     * "mId" gives a blank title instead of a crash.
     */
    private String getStringFromArray(int menuArrayId, int menuItemIndex) {

        String st = "";

        try {
            st = getResources().getStringArray(menuArrayId)[menuItemIndex];
        } catch (Exception e) {
        }

        return st;

    }

}
