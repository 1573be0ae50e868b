/*
 * Runs sign-in, posting and sign-out on the VK, OK, Moi Mir, Facebook and Twitter screens, each
 * opened from MyStatusActivity through openFromMyStatus with a given text. signIn checks the login
 * button's label and the listed buttons' visibility before and after signInOnPage. clickForToast
 * clicks a button and returns the toast text. NetworksSite.lastPost shows the kind and text that
 * reached the site, and logRows gives the history row count checked for a network and text. The
 * last two tests call NetworksSite.revokeTokens after sign-in, so the next post is refused and the
 * network's error text is checked.
 */
package com.garrenix;

import static com.garrenix.SocialTestSupport.clickForToast;
import static com.garrenix.SocialTestSupport.logRows;
import static com.garrenix.SocialTestSupport.openFromMyStatus;
import static com.garrenix.SocialTestSupport.signInOnPage;
import static com.garrenix.SocialTestSupport.signOut;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.NetworksSite;
import standin.StandInServer;

/** Sign-in and posting on each network screen, as MyStatusActivity opens it: sign in, post, the toast, the history row, sign out. */
@RunWith(RobolectricTestRunner.class)
public class SocialNetworksTest {

    @Before
    public void setUp() throws Exception {
        // Started first in each test; sign-in and posts on every screen here go to its
        // NetworksSite.
        StandInServer.start();
    }

    /** Signs in from the screen's login button and checks the titles and buttons follow. */
    private static void signIn(Activity screen, int... postButtons) {
        // Before sign-in the button reads login and each listed button is GONE; after signInOnPage
        // it reads logout and each is VISIBLE. Buttons not passed in are not checked.
        Button login = screen.findViewById(R.id.login);
        assertEquals(screen.getString(R.string.login), login.getText().toString());
        for (int id : postButtons) assertEquals(View.GONE, screen.findViewById(id).getVisibility());
        login.performClick();
        signInOnPage();
        assertEquals(screen.getString(R.string.logout), login.getText().toString());
        for (int id : postButtons) assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
    }

    @Test
    public void vkontakteSignInPostStatusAndWallSignOut() {
        // Cyrillic letters, an ampersand, a percent sign and a hash, so lastPost must show the
        // text exactly as typed.
        String text = "Солнце & ветер: 100% #vk";
        Activity vk = openFromMyStatus(R.id.btVK, text);
        signIn(vk, R.id.poststatus, R.id.postwall, R.id.edit);

        assertEquals(vk.getString(R.string.successstatus), clickForToast(vk, R.id.poststatus));
        assertEquals("status", NetworksSite.lastPost("vk").kind);
        assertEquals(text, NetworksSite.lastPost("vk").text);
        assertEquals(vk.getString(R.string.successwall), clickForToast(vk, R.id.postwall));
        assertEquals("wall", NetworksSite.lastPost("vk").kind);
        assertEquals(text, NetworksSite.lastPost("vk").text);
        // One history row per successful post: the status and the wall post make 2.
        assertEquals(2, logRows("vk", text));

        signOut(vk, R.id.login);
        assertEquals(View.GONE, vk.findViewById(R.id.poststatus).getVisibility());
    }

    /** OK signs users.setStatus over the raw text while the URL carries it encoded; the wall button stays off (wall=0). */
    @Test
    public void odnoklassnikiSignInPostStatusSignOut() {
        String text = "Привет, мир & друзья = 100%";
        Activity ok = openFromMyStatus(R.id.btOK, text);
        signIn(ok, R.id.poststatus, R.id.edit);
        // postwall is left out of signIn's list because it must stay GONE after sign-in too.
        assertEquals(View.GONE, ok.findViewById(R.id.postwall).getVisibility());

        assertEquals(ok.getString(R.string.successstatus), clickForToast(ok, R.id.poststatus));
        assertEquals("status", NetworksSite.lastPost("ok").kind);
        assertEquals(text, NetworksSite.lastPost("ok").text);
        assertEquals(1, logRows("ok", text));

        signOut(ok, R.id.login);
        assertEquals(View.GONE, ok.findViewById(R.id.poststatus).getVisibility());
    }

    @Test
    public void moiMirSignInPostStatusAndGuestbookSignOut() {
        String text = "Мой мир: статус + гостевая";
        Activity mm = openFromMyStatus(R.id.btMM, text);
        signIn(mm, R.id.poststatus, R.id.postwall, R.id.edit);
        // Moi Mir's status button carries the poststatus1 label.
        assertEquals(mm.getString(R.string.poststatus1), ((Button) mm.findViewById(R.id.poststatus)).getText().toString());

        assertEquals(mm.getString(R.string.successstatus), clickForToast(mm, R.id.poststatus));
        assertEquals("status", NetworksSite.lastPost("mm").kind);
        assertEquals(text, NetworksSite.lastPost("mm").text);
        assertEquals(mm.getString(R.string.successwall), clickForToast(mm, R.id.postwall));
        assertEquals("wall", NetworksSite.lastPost("mm").kind);
        assertEquals(text, NetworksSite.lastPost("mm").text);
        assertEquals(2, logRows("mm", text));

        signOut(mm, R.id.login);
        assertEquals(View.GONE, mm.findViewById(R.id.postwall).getVisibility());
    }

    /** Facebook posts to the wall only; with htime 0 no history row is written. */
    @Test
    public void facebookSignInPostWallSignOut() {
        // htime "0" is stored before the screen opens; the test expects no history row after the
        // post.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("htime", "0").commit();
        String text = "Facebook: стена";
        Activity fb = openFromMyStatus(R.id.btFB, text);
        // Signed in, Facebook shows postwall, photostatus and edit, while poststatus stays GONE.
        signIn(fb, R.id.postwall, R.id.photostatus, R.id.edit);
        assertEquals(View.GONE, fb.findViewById(R.id.poststatus).getVisibility());

        assertEquals(fb.getString(R.string.successwall), clickForToast(fb, R.id.postwall));
        assertEquals("wall", NetworksSite.lastPost("fb").kind);
        assertEquals(text, NetworksSite.lastPost("fb").text);
        assertEquals(0, logRows("fb", text));

        signOut(fb, R.id.login);
        assertEquals(View.GONE, fb.findViewById(R.id.postwall).getVisibility());
    }

    @Test
    public void twitterSignInTweetSignOut() {
        String text = "Tweet: статус #1";
        Activity tw = openFromMyStatus(R.id.btTW, text);
        signIn(tw, R.id.postwall, R.id.edit);
        assertEquals(View.GONE, tw.findViewById(R.id.poststatus).getVisibility());

        assertEquals(tw.getString(R.string.successwall), clickForToast(tw, R.id.postwall));
        assertEquals("wall", NetworksSite.lastPost("tw").kind);
        assertEquals(text, NetworksSite.lastPost("tw").text);
        // Twitter's single successful post writes one history row.
        assertEquals(1, logRows("tw", text));

        signOut(tw, R.id.login);
        assertEquals(View.GONE, tw.findViewById(R.id.postwall).getVisibility());
    }

    /**
     * S1: a post the server refuses shows VK's error text; the sign-out after it must not repeat that error, and the
     * screen turns to the signed-out state (fails without the result field's reset).
     */
    @Test
    public void vkontakteSignOutAfterARefusedPostIsNotTakenForTheError() {
        String text = "Refused then signed out";
        Activity vk = openFromMyStatus(R.id.btVK, text);
        signIn(vk, R.id.poststatus, R.id.postwall);
        // The screen stays signed in while the site now refuses the next post.
        NetworksSite.revokeTokens();

        assertEquals("Авторизация не удалась. Выйдите из профиля и авторизуйтесь заново", clickForToast(vk, R.id.poststatus));
        assertEquals(0, logRows("vk", text));
        // Reset so the count below covers only toasts from signOut.
        ShadowToast.reset();
        signOut(vk, R.id.login);
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(View.GONE, vk.findViewById(R.id.postwall).getVisibility());
    }

    /** Each other network's refusal (expired session) shows the code's error text and writes no history row. */
    @Test
    public void postsRefusedByTheServerShowTheErrorText() {
        String text = "Refused post";
        String err1 = RuntimeEnvironment.getApplication().getString(R.string.err1);
        String err2 = RuntimeEnvironment.getApplication().getString(R.string.err2);
        // Each row holds the network's button, the post button to press, the key for lastPost and
        // logRows, and the exact toast. OK, MM and FB give err1 + code + err2 + the server's
        // message; Twitter gives a fixed text.
        Object[][] cases = {
                {R.id.btOK, R.id.poststatus, "ok", err1 + "102 " + err2 + "PARAM_SESSION_EXPIRED : Session expired"},
                {R.id.btMM, R.id.postwall, "mm", err1 + "102 " + err2 + "Session key invalid or expired"},
                {R.id.btFB, R.id.postwall, "fb", err1 + "190 " + err2 + "Invalid OAuth access token."},
                {R.id.btTW, R.id.postwall, "tw", "error post to wall"}};
        for (Object[] c : cases) {
            Activity screen = openFromMyStatus((Integer) c[0], text);
            // Only the post button is passed, so signIn checks just its visibility.
            signIn(screen, (Integer) c[1]);
            NetworksSite.revokeTokens();
            // The refusal must show the expected toast and write no history row.
            assertEquals(c[3], clickForToast(screen, (Integer) c[1]));
            assertEquals(0, logRows((String) c[2], text));
        }
    }
}
