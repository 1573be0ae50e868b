/*
 * Drives the app's social-network sign-in and posting under Robolectric against the NetworksSite
 * server that StandInServer starts before every test. Each test opens AuthActivity the way the
 * edit-and-send screen does and presses network buttons. SocialTestSupport then answers the
 * WebView sign-in page, and the test checks button titles, stored SharedPreferences and what
 * NetworksSite.lastPost recorded. Post methods are expected to return null on success and an error
 * text otherwise. Some tests rewrite stored token times or revoke the server's tokens to drive the
 * expiry and refresh paths.
 */
package com.garrenix;

import static com.garrenix.SocialTestSupport.redirectPage;
import static com.garrenix.SocialTestSupport.signInOnPage;
import static com.garrenix.AppTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.Button;

import com.garrenix.facebook.Facebook;
import com.garrenix.moimir.MoiMir;
import com.garrenix.odnoklassniki.Odnoklass;
import com.garrenix.twitter.Twitter;
import com.garrenix.vkontakte.Vkontakte;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import standin.NetworksSite;
import standin.StandInServer;

/** Sign-in from AuthActivity, the editors' picture posts and the rules sign-in and posting rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialRulesTest {
    /**
     * Sign-in buttons in the order the first test walks them; each one's title switches between
     * R.string.login and R.string.logout.
     */
    private static final int[] AUTH_BUTTONS = {R.id.authVK, R.id.authOK, R.id.authMM, R.id.authFB, R.id.authTW};

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test can rely on the server being up.
        StandInServer.start();
    }

    /** AuthActivity as the edit-and-send screen opens it. */
    private static Activity openAuth(String status) {
        // Goes through MyStatusActivity's btAuth button rather than building AuthActivity
        // directly, so AuthActivity receives the same intent and "status" extra the app gives it.
        Activity my = Robolectric.buildActivity(MyStatusActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyStatusActivity.class).putExtra("status", status)).setup().get();
        my.findViewById(R.id.btAuth).performClick();
        Intent next = shadowOf(my).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(AuthActivity.class, next).setup().get();
    }

    /**
     * Reads a button's current title, which the tests use as the signed-in flag.
     */
    private static String title(Activity a, int id) {
        return ((Button) a.findViewById(id)).getText().toString();
    }

    @Test
    public void authActivitySignsInEachNetworkAndOut() {
        // Each button starts at login, opens the sign-in dialog when pressed, and shows logout
        // once signInOnPage has answered that page.
        Activity auth = openAuth("from the editor");
        for (int id : AUTH_BUTTONS) {
            assertEquals(auth.getString(R.string.login), title(auth, id));
            auth.findViewById(id).performClick();
            signInOnPage();
            assertEquals(auth.getString(R.string.logout), title(auth, id));
        }
        // the sign-in holds for the network's own screen
        Intent vk = new Intent(auth, com.garrenix.vkontakte.VkontakteActivity.class).putExtra("status", "x");
        // A freshly built VkontakteActivity shows logout too, so the session is read from stored
        // state rather than held by AuthActivity.
        Activity screen = Robolectric.buildActivity(com.garrenix.vkontakte.VkontakteActivity.class, vk).setup().get();
        assertEquals(auth.getString(R.string.logout), title(screen, R.id.login));

        auth.findViewById(R.id.authTW).performClick();
        // The title is polled rather than read at once; VK staying at logout then shows that
        // signing out one network leaves the others signed in.
        waitUntil(() -> auth.getString(R.string.login).equals(title(auth, R.id.authTW)));
        assertEquals(auth.getString(R.string.logout), title(auth, R.id.authVK));

        // Going back starts MyStatusActivity again and hands the original text back in "status".
        auth.onBackPressed();
        Intent back = shadowOf(auth).getNextStartedActivity();
        assertEquals(MyStatusActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("from the editor", back.getStringExtra("status"));
    }

    /** The editors' calls, with the networks signed in from AuthActivity; each picture arrives as a JPEG or the file. */
    @Test
    public void editorsPicturePostsArriveWithThePicture() throws Exception {
        Activity auth = openAuth("picture");
        // Only VK, Facebook and Twitter are signed in here, the three networks this test posts to.
        for (int id : new int[]{R.id.authVK, R.id.authFB, R.id.authTW}) {
            auth.findViewById(id).performClick();
            signInOnPage();
        }
        // A 400x100 bitmap filled with one colour, so encoding produces a non-empty image.
        Bitmap picture = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(30, 120, 200));

        Vkontakte vk = Vkontakte.getInstanceOut(auth);
        assertTrue(vk.isAuthorized());
        // Null means the post went through; the server then holds the text and a JPEG-encoded copy
        // of the bitmap.
        assertNull(vk.postWithBitmap("Стена с картинкой", picture));
        NetworksSite.Post wall = NetworksSite.lastPost("vk");
        assertEquals("Стена с картинкой", wall.text);
        assertJpeg(wall.picture());
        // Four bitmaps are expected to arrive as one "album" post with four JPEG parts.
        assertNull(vk.photoStatus("", picture, picture, picture, picture));
        NetworksSite.Post album = NetworksSite.lastPost("vk");
        assertEquals("album", album.kind);
        assertEquals(4, album.pictures.size());
        for (byte[] part : album.pictures) assertJpeg(part);

        Facebook fb = Facebook.getInstanceOut(auth);
        assertTrue(fb.isAuthorized());
        assertNull(fb.postWithBitmap("", picture));
        assertJpeg(NetworksSite.lastPost("fb").picture());

        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "status.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Twitter tw = Twitter.getInstanceOut(auth);
        assertTrue(tw.isAuthorized());
        // Twitter takes a file path instead of a bitmap, and the bytes must arrive unchanged: the
        // PNG written above, not a re-encoded JPEG.
        assertNull(tw.postWithPhoto("Tweet with a picture", file.getPath()));
        assertEquals("Tweet with a picture", NetworksSite.lastPost("tw").text);
        assertArrayEquals(Files.readAllBytes(file.toPath()), NetworksSite.lastPost("tw").picture());
    }

    /** A VK picture post that cannot go (no such file, an expired session) returns the error instead of crashing. */
    @Test
    public void vkontaktePicturePostsReportTheirFailure() {
        Activity auth = openAuth("picture");
        auth.findViewById(R.id.authVK).performClick();
        signInOnPage();
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        Vkontakte vk = Vkontakte.getInstanceOut(auth);
        assertTrue(vk.isAuthorized());
        // A path to a file that does not exist yields the plain text "error".
        assertEquals("error", vk.postWithPhoto("no file", new File(auth.getCacheDir(), "missing.png").getPath()));
        // After the server revokes its tokens, both bitmap calls must return the fixed
        // re-authorise message rather than null or an exception.
        NetworksSite.revokeTokens();
        String expired = "Авторизация не удалась. Выйдите из профиля и авторизуйтесь заново";
        assertEquals(expired, vk.postWithBitmap("expired", picture));
        assertEquals(expired, vk.photoStatus("", picture, picture, picture, picture));
    }

    /** OK: the sign-in's token request finds no network; the error is shown and the network stays signed out. */
    @Test
    public void odnoklassnikiSignInWithoutNetworkShowsTheError() throws Exception {
        Activity auth = openAuth("ok");
        // OK_TOKEN_URL is an instance field of the Odnoklass object that getInstance returns, so
        // it is changed through reflection on that object before the sign-in starts.
        Field tokenUrl = Odnoklass.class.getDeclaredField("OK_TOKEN_URL");
        tokenUrl.setAccessible(true);
        // Port 1 makes the token request fail to connect, which should show the "No connect" toast
        // and leave the button at login.
        tokenUrl.set(Odnoklass.getInstance(auth), "https://api.odnoklassniki.ru:1/oauth/token.do");
        auth.findViewById(R.id.authOK).performClick();
        signInOnPage();
        assertEquals("No connect to Odnoklassniki", ShadowToast.getTextOfLatestToast());
        assertEquals(auth.getString(R.string.login), title(auth, R.id.authOK));
    }

    private static void assertJpeg(byte[] data) {
        assertNotNull(data);
        // Checks the JPEG start-of-image marker 0xFF 0xD8; each byte is masked because Java bytes
        // are signed, and the length bound rules out a bare header.
        assertTrue("a JPEG", data.length > 100 && (data[0] & 0xff) == 0xFF && (data[1] & 0xff) == 0xD8);
    }

    /**
     * Callback parsing: VK and Facebook read the fragment by position, Mail.ru by key; a callback carrying an error
     * closes the page without signing in.
     */
    @Test
    public void callbackUrlsAreReadAndErrorsCloseThePage() {
        Context app = RuntimeEnvironment.getApplication();
        // VK's fragment gives token, expires_in and user_id in that order, here "T1", "0", "42".
        assertArrayEquals(new String[]{"T1", "0", "42"},
                Vkontakte.getInstanceOut(app).getAccessToken("https://oauth.vk.com/blank.html#access_token=T1&expires_in=0&user_id=42"));
        assertArrayEquals(new String[]{"T2", "3600"},
                Facebook.getInstanceOut(app).getAccessToken("https://www.facebook.com/connect/login_success.html#access_token=T2&expires_in=3600"));

        Activity auth = openAuth("callbacks");
        auth.findViewById(R.id.authMM).performClick();
        // Mail.ru's fragment lists x_mailru_vid first and access_token near the end, so matching
        // stored values (T3, 99, R) prove it is read by key.
        redirectPage("http://connect.mail.ru/oauth/success.html#x_mailru_vid=99&refresh_token=R&expires_in=0"
                + "&access_token=T3&token_type=bearer");
        SharedPreferences mm = app.getSharedPreferences("MM:Settings", Context.MODE_PRIVATE);
        assertEquals("T3", mm.getString("MMAccessToken", null));
        assertEquals("99", mm.getString("MMUserId", null));
        assertEquals("R", mm.getString("MMRefreshToken", null));
        assertEquals(auth.getString(R.string.logout), title(auth, R.id.authMM));

        // VK's denial arrives in the fragment and OK's in the query string; either must close the
        // dialog and keep the button at login.
        String[] denied = {"https://oauth.vk.com/blank.html#error=access_denied&error_reason=user_denied",
                "http://odnoklassniki.ru/?error=access_denied"};
        int[] buttons = {R.id.authVK, R.id.authOK};
        for (int i = 0; i < buttons.length; i++) {
            auth.findViewById(buttons[i]).performClick();
            Dialog page = ShadowDialog.getLatestDialog();
            redirectPage(denied[i]);
            assertFalse(page.isShowing());
            assertEquals(auth.getString(R.string.login), title(auth, buttons[i]));
        }
    }

    /** VK and Facebook count a token while it is younger than expires_in ("0" = never); Mail.ru renews an old one. */
    @Test
    public void tokensExpireAndMailRuRefreshes() {
        Activity auth = openAuth("expiry");
        for (int id : new int[]{R.id.authVK, R.id.authFB, R.id.authMM}) {
            auth.findViewById(id).performClick();
            signInOnPage();
        }
        // 86,401,000 ms is 86,401 s, one second past the 86,400 s expires_in set below.
        long dayAgo = System.currentTimeMillis() - 86_401_000L;
        SharedPreferences vk = auth.getSharedPreferences("Vk:Settings", Context.MODE_PRIVATE);
        vk.edit().putLong("VkAccessTime", dayAgo).commit();
        // The sign-in left expires_in at "0", so even a day-old token still counts.
        assertTrue("expires_in 0 never expires", Vkontakte.getInstanceOut(auth).isAuthorized());
        vk.edit().putString("VkExpiresIn", "86400").commit();
        assertFalse(Vkontakte.getInstanceOut(auth).isAuthorized());
        // One hour (3,600 s) is below 86,400 s, so the same token counts again.
        vk.edit().putLong("VkAccessTime", System.currentTimeMillis() - 3_600_000L).commit();
        assertTrue(Vkontakte.getInstanceOut(auth).isAuthorized());
        auth.getSharedPreferences("Fb:Settings", Context.MODE_PRIVATE).edit().putString("FbExpiresIn", "86400")
                .putLong("FbAccessTime", dayAgo).commit();
        assertFalse(Facebook.getInstanceOut(auth).isAuthorized());

        SharedPreferences mmPrefs = auth.getSharedPreferences("MM:Settings", Context.MODE_PRIVATE);
        String oldToken = mmPrefs.getString("MMAccessToken", null);
        mmPrefs.edit().putLong("MMAccessTime", dayAgo).commit();
        // The Mail.ru token is a day old and the server has dropped it, so isAuthorized must renew
        // it and store a different token.
        NetworksSite.revokeTokens();
        MoiMir mm = MoiMir.getInstanceOut(auth);
        assertTrue(mm.isAuthorized());
        assertNotEquals(oldToken, mmPrefs.getString("MMAccessToken", null));
        // The post succeeding shows the renewed token is the one in use.
        assertNull(mm.postToStatus("after the refresh"));
        assertEquals("after the refresh", NetworksSite.lastPost("mm").text);
        // An unknown refresh token makes renewal fail, so the old token leaves the network signed
        // out.
        mmPrefs.edit().putString("MMRefreshToken", "unknown").putLong("MMAccessTime", dayAgo).commit();
        assertFalse(MoiMir.getInstanceOut(auth).isAuthorized());
    }

    /**
     * OK: a token older than 1500 s is renewed on isAuthorized, and a request is signed with
     * md5(sorted raw parameters + md5(token + secret)) in lower-case, zero-padded hex, which the server checks.
     */
    @Test
    public void odnoklassnikiRefreshesAndSignsRequests() {
        // Known MD5 test value for "a"; its leading "0" would be lost without zero padding.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", Odnoklass.md5("a"));
        Activity auth = openAuth("ok");
        auth.findViewById(R.id.authOK).performClick();
        signInOnPage();
        SharedPreferences prefs = auth.getSharedPreferences("OK:Settings", Context.MODE_PRIVATE);
        String oldToken = prefs.getString("OKAccessToken", null);
        // 1,501,000 ms is 1,501 s, just past the 1,500 s limit, so isAuthorized must renew.
        prefs.edit().putLong("OKAccessTime", System.currentTimeMillis() - 1_501_000L).commit();
        NetworksSite.revokeTokens();

        Odnoklass ok = Odnoklass.getInstanceOut(auth);
        assertTrue(ok.isAuthorized());
        assertNotEquals(oldToken, prefs.getString("OKAccessToken", null));
        // Percent, ampersand, equals, guillemets and Cyrillic all pass through encoding and the
        // signature; the server stores the text only if the signature checks.
        String text = "Статус: 50% & «ещё» = да";
        assertNull(ok.postToStatus(text));
        assertEquals(text, NetworksSite.lastPost("ok").text);

        // An access time of 1 ms after the epoch forces renewal, which the unknown refresh token
        // makes fail.
        prefs.edit().putString("OKRefreshToken", "unknown").putLong("OKAccessTime", 1L).commit();
        assertFalse(Odnoklass.getInstanceOut(auth).isAuthorized());
    }
}
