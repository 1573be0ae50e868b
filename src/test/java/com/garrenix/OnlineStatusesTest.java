/*
 * Exercises UserStatuses, the list of one server category that Main opens when onlineMode is on.
 * setUp starts the local server and seeds preferences. serverHolds places statuses under a
 * category number on that server. openCategory taps Main's row to get the intent and builds the
 * screen from it. contextMenu builds a row's long-press menu, and each context action is then
 * checked through the clipboard, the local mystatuses database or the started intent.
 */
package com.garrenix;

import static com.garrenix.DownloadTest.serverHolds;
import static com.garrenix.DownloadTest.startMain;
import static com.garrenix.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.garrenix.effphoto.PhotoStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** A category from the server (UserStatuses), opened from Main's list in online mode, and its actions. */
@RunWith(RobolectricTestRunner.class)
public class OnlineStatusesTest {
    private static final String SHORT = "A short status from the server";
    /**
     * new char[260] holds 260 '\0' characters, each replaced by 'x', so LONG is 260 characters
     * long and falls past the length bound named below.
     */
    private static final String LONG = new String(new char[260]).replace('\0', 'x');
    /**
     * Set in setUp before each test.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        // The server must be running before Main or UserStatuses ask it for anything.
        standin.StandInServer.start();
        AppTestSupport.signApp();
        app = RuntimeEnvironment.getApplication();
        // onlineMode true makes Main's rows open UserStatuses instead of the local catalogue.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("guide_main", true)
                .putBoolean("dontshowdays", true).putBoolean("onlineMode", true).commit();
    }

    @Test
    public void serverCategoryListsItsStatusesWithTheirActions() throws Exception {
        // Category 7 gets two statuses and category 8 gets one; the list must show only category
        // 7's two, with SHORT first.
        serverHolds(7, SHORT);
        serverHolds(7, LONG);
        serverHolds(8, "Another category's status");
        UserStatuses online = openCategory(7);
        ListView list = online.findViewById(R.id.statList);
        waitUntil(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // Adapter items are maps whose status key holds the text.
        assertEquals(SHORT, ((Map<?, ?>) list.getAdapter().getItem(0)).get("status"));

        // a text of 251 characters or more has no picture / edit & send items
        assertEquals(3, contextMenu(online, list, 1).size());
        // The short status offers five items, against three for LONG.
        ContextMenu menu = contextMenu(online, list, 0);
        assertEquals(5, menu.size());

        online.onContextItemSelected(menu.findItem(UserStatuses.IDM_COPY));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(SHORT, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.send_copy), ShadowToast.getTextOfLatestToast());

        // Favourite stores the text in the local mystatuses table and keeps its server category,
        // 7.
        online.onContextItemSelected(menu.findItem(UserStatuses.IDM_FVR));
        ExternalDbOpenHelper helper = new ExternalDbOpenHelper(app, "mystatuses");
        SQLiteDatabase db = helper.openDataBase();
        try (Cursor c = db.rawQuery("SELECT category FROM mystatuses WHERE statustext = ?", new String[]{SHORT})) {
            assertTrue(c.moveToFirst());
            assertEquals(7, c.getInt(0));
        }
        helper.close();

        online.onContextItemSelected(menu.findItem(UserStatuses.IDM_EDIT_SEND));
        Intent edit = shadowOf(online).getNextStartedActivity();
        assertEquals(MyStatusActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(SHORT, edit.getStringExtra("status"));
        online.onContextItemSelected(menu.findItem(UserStatuses.IDM_PH));
        assertEquals(PhotoStatus.class.getName(), shadowOf(online).getNextStartedActivity().getComponent().getClassName());
        online.onContextItemSelected(menu.findItem(UserStatuses.IDM_SEND));
        Intent share = shadowOf(online).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(SHORT, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // a row opens the one-status pager over the list
        shadowOf(list).performItemClick(1);
        Intent pager = shadowOf(online).getNextStartedActivity();
        assertEquals(RandomStatus.class.getName(), pager.getComponent().getClassName());
        assertEquals(1, pager.getIntExtra("sId", -1));
        assertEquals(LONG, pager.getStringArrayListExtra("sArray").get(1));

        // The back interstitial's stand-in fills nothing, so Back just closes the list
        online.onBackPressed();
        assertTrue(online.isFinishing());
    }

    /** Main's list in online mode opens UserStatuses, which asks the server for the category. */
    static UserStatuses openCategory(int category) {
        // Uses DownloadTest's startMain, and the category number doubles as the row position
        // tapped in Main's list.
        Main main = startMain();
        shadowOf((ListView) main.findViewById(R.id.mainList)).performItemClick(category);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UserStatuses.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(UserStatuses.class, intent).setup().get();
    }

    private static ContextMenu contextMenu(UserStatuses online, ListView list, int position) {
        // ContextMenuBuilder is the platform's internal menu implementation. The
        // AdapterContextMenuInfo carries the row view and the position, which also serves as the
        // id, as a real long press would supply.
        ContextMenuBuilder menu = new ContextMenuBuilder(online);
        online.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, position));
        return menu;
    }
}
