package com.garrenix;

import static com.garrenix.AppTestSupport.idle;
import static com.garrenix.AppTestSupport.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import standin.NetworksSite;

/** The social-network tests' common steps: start a screen as the app does, do a sign-in page's part, wait for workers. */
final class SocialTestSupport {
    private SocialTestSupport() {
    }

    /** The edit-and-send screen with the text, and its network button (btVK…btTW) pressed: the network screen it opens. */
    static Activity openFromMyStatus(int netButton, String status) {
        Activity my = Robolectric.buildActivity(MyStatusActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyStatusActivity.class).putExtra("status", status)).setup().get();
        assertEquals(status, ((EditText) my.findViewById(R.id.statusSend)).getText().toString());
        my.findViewById(netButton).performClick();
        Intent next = shadowOf(my).getNextStartedActivity();
        assertNotNull("the network screen is started", next);
        assertEquals(status, next.getStringExtra("status"));
        return Robolectric.buildActivity(classOf(next), next).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The sign-in page's part: the open WebView dialog's page (the URL it loaded) is answered by the stand-in with
     * the callback URL, which is handed to the dialog's WebViewClient as a WebView would (shouldOverrideUrlLoading,
     * then onPageStarted when the client lets the WebView load it). Twitter opens its page once its worker has the
     * request token, so this waits for the page first.
     */
    static void signInOnPage() {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        redirectPage(NetworksSite.signIn(pageUrl()));
    }

    /** The page the open sign-in dialog loaded. */
    static String pageUrl() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("the sign-in dialog is open", dialog);
        return shadowOf(find(dialog.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
    }

    /** The open sign-in page redirects the WebView to this URL; then waits for the token exchange's worker (OK, Twitter). */
    static void redirectPage(String url) {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        WebView web = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        WebViewClient client = shadowOf(web).getWebViewClient();
        if (!client.shouldOverrideUrlLoading(web, url) || url.equals(shadowOf(web).getLastLoadedUrl())) {
            client.onPageStarted(web, url, null);
        }
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> !before.contains(t) && t.getName().startsWith("Thread-")));
        idle();
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks a screen's button that starts a worker thread and returns the toast its handler shows. */
    static String clickForToast(Activity screen, int button) {
        ShadowToast.reset();
        Button b = screen.findViewById(button);
        assertEquals(View.VISIBLE, b.getVisibility());
        b.performClick();
        waitUntil(() -> ShadowToast.shownToastCount() > 0);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Clicks the signed-in login button (sign out) and waits for its title to turn back. */
    static void signOut(Activity screen, int button) {
        Button b = screen.findViewById(button);
        assertEquals(screen.getString(R.string.logout), b.getText().toString());
        b.performClick();
        waitUntil(() -> screen.getString(R.string.login).equals(b.getText().toString()));
    }

    /** How many statuslog rows hold this text flagged for this network. */
    static int logRows(String net, String text) {
        ExternalDbOpenHelper helper = new ExternalDbOpenHelper(RuntimeEnvironment.getApplication(), "mystatuses");
        SQLiteDatabase db = helper.openDataBase();
        try (Cursor c = db.rawQuery("SELECT count(*) FROM statuslog WHERE statustext = ? AND " + net + " = 1",
                new String[]{text})) {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            helper.close();
        }
    }
}
