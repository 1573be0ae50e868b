package com.garrenix;

import static com.garrenix.AppTestSupport.idle;
import static com.garrenix.AppTestSupport.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Steps a user takes on the catalogue, favourites, search, history and edit-and-send screens. */
final class StatusScreensSupport {
    private StatusScreensSupport() {
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
        idle();
        return activity;
    }

    static Main startMain() {
        AppTestSupport.signApp();
        return start(Main.class, new Intent(RuntimeEnvironment.getApplication(), Main.class));
    }

    /** The intent the activity started last, checked to be for the given screen. */
    static Intent started(Activity from, Class<?> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Taps row position of a list (as a finger would: the adapter's id goes with it). */
    static void tapRow(ListView list, int position) {
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getAdapter().getItemId(position));
        idle();
    }

    /** Long-presses a row: Android builds the context menu for it and shows it as a dialog. */
    static List<String> longPressRow(ListView list, int position) {
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            idle();
        }
        list.getChildAt(position - list.getFirstVisiblePosition()).showContextMenu();
        idle();
        return menuTitles();
    }

    /** Titles of the context menu on screen. */
    static List<String> menuTitles() {
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < items.getCount(); i++) titles.add(items.getItem(i).toString());
        return titles;
    }

    /** Picks the item of the context menu on screen with the given title. */
    static void pick(int titleRes) {
        String title = RuntimeEnvironment.getApplication().getString(titleRes);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int i = menuTitles().indexOf(title);
        assertTrue(title + " not in " + menuTitles(), i >= 0);
        items.performItemClick(null, i, items.getAdapter().getItemId(i));
        idle();
    }

    /** Picks a row of the app's popup menu (row 0 is its header). */
    static void popupRow(int row) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) popup.getContentView()).getChildAt(row).performClick();
        idle();
    }

    static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Rows of a query on one of the app's databases, each row's columns joined with "|". */
    static List<String> rows(String dbName, String sql, String... args) {
        ExternalDbOpenHelper helper = new ExternalDbOpenHelper(RuntimeEnvironment.getApplication(), dbName);
        SQLiteDatabase db = helper.openDataBase();
        List<String> rows = new ArrayList<String>();
        Cursor c = db.rawQuery(sql, args);
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) row.append(i > 0 ? "|" : "").append(c.getString(i));
            rows.add(row.toString());
        }
        c.close();
        helper.close();
        return rows;
    }

    /** Adds a favourite the way the screens do (ExternalDbOpenHelper.addFVR on the my DB). */
    static void addFavourite(String text, int category) {
        ExternalDbOpenHelper helper = new ExternalDbOpenHelper(RuntimeEnvironment.getApplication(), "mystatuses");
        ExternalDbOpenHelper.addFVR(RuntimeEnvironment.getApplication(), helper.openDataBase(), text, category);
        helper.close();
    }

    static String str(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }
}
