/*
 * Checks how the online list and the sending screen react when the statuses site answers with
 * something other than a normal answer. setUp turns onlineMode on and registers a handler that
 * replies 200 with XML whose result element holds an error text. Two tests swap that handler
 * before acting, for an HTML 404 page or a plain-text 502. The list tests open category 3 through
 * openCategory and wait for a toast; the send tests reuse the openSendStatus, fill and answer
 * helpers from SendStatusTest.
 */
package com.garrenix;

import static com.garrenix.AppTestSupport.waitUntil;
import static com.garrenix.OnlineStatusesTest.openCategory;
import static com.garrenix.SendStatusTest.answer;
import static com.garrenix.SendStatusTest.fill;
import static com.garrenix.SendStatusTest.openSendStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * Sending and the online list when the statuses server fails: it answers with an error of its own, or with a page that is not its answer.
 * A class of its own (its own JVM), because the stand-in's statuses site is replaced here.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerErrorTest {
    private Context app;

    @Before
    public void setUp() throws Exception {
        standin.StandInServer.start();
        AppTestSupport.signApp();
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("guide_main", true).putBoolean("dontshowdays", true).putBoolean("onlineMode", true).commit();
        // Default reply for every test: HTTP 200 and well-formed XML, yet the result element
        // carries the server's own error text, which the list test expects as the toast.
        standin.StandInServer.site(request -> request.reply(200, "text/xml",
                "<statuses><answer><result>Service is down for maintenance</result></answer></statuses>"), "statuses.example");
    }

    @Test
    public void onlineListShowsTheServersError() throws Exception {
        ListView list = openCategoryUntilToast(3);
        assertEquals("Service is down for maintenance", ShadowToast.getTextOfLatestToast());
        // The error answer leaves the list without an adapter.
        assertNull(list.getAdapter());
    }

    @Test
    public void onlineListWithoutAnAnswerGivesNoSource() throws Exception {
        // Replaces the default handler for this test only; the HTML body has no statuses/answer
        // structure, and the list reports that as no_source.
        standin.StandInServer.site(request -> request.reply(404, "text/html",
                "<html><head><title>404 Not Found</title></head></html>"), "statuses.example");
        openCategoryUntilToast(3);
        assertEquals(app.getString(R.string.no_source), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendingRefusedByTheServerGivesSendError() throws Exception {
        SendStatus send = openSendStatus();
        // Category 4 with chkfvr unticked: the default error reply gives send_error and no
        // favourite line.
        fill(send, 4, "The server will not take this");
        send.findViewById(R.id.myButton).performClick();
        waitUntil(() -> answer() != null);
        assertEquals(app.getString(R.string.sendstatus) + ": " + app.getString(R.string.send_error) + "\n", answer());
    }

    /** A reply that is not the server's XML: send_error, and the ticked favourite is kept all the same. */
    @Test
    public void sendingWithAnUnreadableReplyGivesSendErrorAndKeepsTheFavourite() throws Exception {
        // A 502 with plain text is neither XML nor an answer; the send still reports send_error.
        standin.StandInServer.site(request -> request.reply(502, "text/plain", "Bad Gateway"), "statuses.example");
        SendStatus send = openSendStatus();
        fill(send, 4, "The server cannot read this");
        ((CheckBox) send.findViewById(R.id.chkfvr)).setChecked(true);
        send.findViewById(R.id.myButton).performClick();
        waitUntil(() -> answer() != null);
        assertEquals(app.getString(R.string.sendstatus) + ": " + app.getString(R.string.send_error) + "\n"
                + app.getString(R.string.fvr) + ": " + app.getString(R.string.send_fvr), answer());
        // The favourite is stored even though the send failed; rows joins category and text with a
        // bar, so "4|..." must be the only row.
        assertEquals(Arrays.asList("4|The server cannot read this"),
                StatusScreensSupport.rows("mystatuses", "SELECT category, statustext FROM mystatuses"));
    }

    private static ListView openCategoryUntilToast(int category) throws InterruptedException {
        // Reset first, so the wait below can only end on a toast shown by this opening, not one
        // left over from earlier.
        ShadowToast.reset();
        UserStatuses online = openCategory(category);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return online.findViewById(R.id.statList);
    }
}
