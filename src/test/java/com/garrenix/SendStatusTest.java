/*
 * Drives SendStatus end to end under Robolectric. openSendStatus reaches it through Main's "+"
 * popup, fill picks a category and types the text, a click on myButton sends, and answer() reads
 * the message of the resulting alert. The first test then checks the favourite row in the
 * mystatuses database. It then switches onlineMode on and checks that Main's category 3 opens
 * UserStatuses with the sent text as the last list item. The second test walks the refusals in
 * order: category 0, a one-letter text, then no active network.
 */
package com.garrenix;

import static com.garrenix.DownloadTest.startMain;
import static com.garrenix.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** SendStatus from Main's "+" popup, against the server stand-in; the sent status comes back in the online list. */
@RunWith(RobolectricTestRunner.class)
public class SendStatusTest {
    /**
     * The same text is the bound argument of the mystatuses query and the expected last item of
     * the online list, so both checks look for this one status.
     */
    private static final String TEXT = "Sent from the app to the server";
    private Context app;

    @Before
    public void setUp() throws Exception {
        // Started before any activity is built, so the send in the first test has a server to
        // answer it.
        standin.StandInServer.start();
        AppTestSupport.signApp();
        app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so both flags are stored before the first screen is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("guide_main", true)
                .putBoolean("dontshowdays", true).commit();
    }

    @Test
    public void sentStatusGoesToFavouritesAndComesBackInTheOnlineList() throws Exception {
        SendStatus send = openSendStatus();
        // Category 3 is used twice: it is read back from the mystatuses row, and it is the Main
        // list position clicked later.
        fill(send, 3, TEXT);
        ((CheckBox) send.findViewById(R.id.chkfvr)).setChecked(true);
        send.findViewById(R.id.myButton).performClick();
        waitUntil(() -> answer() != null);
        // The expected message has two lines, "sendstatus: sendstatus3" and "fvr: send_fvr", with
        // no trailing newline; the refusal and error cases stop after the first line's newline.
        assertEquals(app.getString(R.string.sendstatus) + ": " + app.getString(R.string.sendstatus3) + "\n"
                + app.getString(R.string.fvr) + ": " + app.getString(R.string.send_fvr), answer());

        ExternalDbOpenHelper helper = new ExternalDbOpenHelper(app, "mystatuses");
        SQLiteDatabase db = helper.openDataBase();
        // The text is passed as a bound argument; try-with-resources closes the cursor before
        // helper.close.
        try (Cursor c = db.rawQuery("SELECT category FROM mystatuses WHERE statustext = ?", new String[]{TEXT})) {
            // moveToFirst is false on an empty result, so a missing favourite fails here rather
            // than at getInt.
            assertTrue(c.moveToFirst());
            assertEquals(3, c.getInt(0));
        }
        helper.close();

        // online mode: Main's category 3 opens the server's list, which holds the sent status
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("onlineMode", true).commit();
        // A new Main is started only after onlineMode is stored, so only this part of the test
        // runs online.
        Main main = startMain();
        // Position 3 is clicked, the same number as the category the status was sent with.
        shadowOf((ListView) main.findViewById(R.id.mainList)).performItemClick(3);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UserStatuses.class.getName(), intent.getComponent().getClassName());
        // Built from the captured intent, so UserStatuses gets whatever Main put into it.
        UserStatuses online = Robolectric.buildActivity(UserStatuses.class, intent).setup().get();
        ListView list = online.findViewById(R.id.statList);
        // Items are read only once an adapter is set on the list.
        waitUntil(() -> list.getAdapter() != null);
        // The sent status is expected at the last position (getCount() - 1); each item is a Map
        // and the text is under its status key.
        assertEquals(TEXT, ((Map<?, ?>) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).get("status"));
    }

    /** No category, a too short text: toasts and nothing sent; no network: the alert says so. */
    @Test
    public void refusalsGiveTheCodesMessages() throws Exception {
        SendStatus send = openSendStatus();
        // Category position 0 is refused with the sendstatus4 toast.
        fill(send, 0, TEXT);
        send.findViewById(R.id.myButton).performClick();
        assertEquals(app.getString(R.string.sendstatus4), ShadowToast.getTextOfLatestToast());

        // A valid category with a one-character text is refused with mystatus5, and answer() stays
        // null because no answer alert is shown.
        fill(send, 2, "a");
        send.findViewById(R.id.myButton).performClick();
        assertEquals(app.getString(R.string.mystatus5), ShadowToast.getTextOfLatestToast());
        assertNull(answer());

        // With no active network the third send ends in send_noinet; chkfvr is unticked, so the
        // message is only the first line and its newline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        fill(send, 2, "Never reaches the server");
        send.findViewById(R.id.myButton).performClick();
        waitUntil(() -> answer() != null);
        assertEquals(app.getString(R.string.sendstatus) + ": " + app.getString(R.string.send_noinet) + "\n", answer());
    }

    /** The message of SendStatus's answer alert (titled mystatus2), once it shows. */
    static String answer() {
        Context app = RuntimeEnvironment.getApplication();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null for no dialog, a ProgressDialog, a dismissed dialog or one with another
        // title, so waitUntil keeps waiting until the answer alert itself shows.
        if (alert == null || alert instanceof ProgressDialog || !alert.isShowing()
                || !app.getString(R.string.mystatus2).contentEquals(shadowOf(alert).getTitle())) return null;
        return shadowOf(alert).getMessage().toString();
    }

    /** Main's "+" button, then the popup's "send a status" row. */
    static SendStatus openSendStatus() {
        Context app = RuntimeEnvironment.getApplication();
        Main main = startMain();
        main.findViewById(R.id.plus).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup row is found by its visible text rather than by its position.
        clickRowWithText((ViewGroup) popup.getContentView(), app.getString(R.string.send_status));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SendStatus.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SendStatus.class, intent).setup().get();
    }

    /**
     * Looks one level below each direct child of rows and clicks the row whose own child is a
     * TextView with exactly this text. The first match ends the search. A TextView placed directly
     * in rows, or nested deeper, is not found; no match throws AssertionError naming the text.
     */
    private static void clickRowWithText(ViewGroup rows, String text) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) row;
                for (int j = 0; j < group.getChildCount(); j++) {
                    View child = group.getChildAt(j);
                    if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) {
                        row.performClick();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no row " + text);
    }

    static void fill(SendStatus send, int category, String text) {
        Spinner categories = send.findViewById(R.id.catspin);
        categories.setSelection(category);
        // Idling the main looper runs the spinner's selection callback before the text is set and
        // the send is clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((EditText) send.findViewById(R.id.statusSend)).setText(text);
    }
}
