/*
 * Exercises MyStatusActivity, the screen where a status is edited and then passed on. It is
 * reached from a catalogue row's context menu, from extras marking a start outside the app, and
 * with a gallery picture. Support helpers start the activities, read the intent each one started,
 * and poll until lists fill. Each button is judged only by the toast it shows, the intent it
 * starts, or the clipboard.
 */
package com.garrenix;

import static com.garrenix.AppTestSupport.*;
import static com.garrenix.StatusScreensSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.garrenix.effphoto.PhotoStatus;
import com.garrenix.facebook.FacebookActivity;
import com.garrenix.moimir.MMActivity;
import com.garrenix.odnoklassniki.OKActivity;
import com.garrenix.twitter.TwitterActivity;
import com.garrenix.vkontakte.VkontakteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


/** The edit-and-send screen, from the intents the other screens send. */
@RunWith(RobolectricTestRunner.class)
public class MyStatusTest {

    private static Intent edit(String status) {
        // An explicit intent with only the status extra, as screens inside the app send it.
        return new Intent(RuntimeEnvironment.getApplication(), MyStatusActivity.class).putExtra("status", status);
    }

    @Test
    public void editedTextGoesOnToNetworksPictureCopyAndShare() {
        // With fb set to false, the btFB button is expected to be GONE on the edit screen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("fb", false).commit();
        IdevOwnSqliteDbActivity list = start(IdevOwnSqliteDbActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), IdevOwnSqliteDbActivity.class).putExtra("mId", 4));
        ListView rows = list.findViewById(R.id.statList);
        // Catalogue category 4 fills its list after start, so the test polls until a row view
        // exists before long-pressing row 0.
        waitUntil(() -> rows.getAdapter() != null && rows.getChildCount() > 0);
        longPressRow(rows, 0);
        pick(R.string.menu_edit_send);
        Intent intent = started(list, MyStatusActivity.class);

        MyStatusActivity screen = start(MyStatusActivity.class, intent);
        EditText text = screen.findViewById(R.id.statusSend);
        // The field starts with row 0's text, and with no img_path extra the picture view is
        // hidden.
        assertEquals(rows.getAdapter().getItem(0), text.getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.picture).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btFB).getVisibility());

        // A one-character text is refused with the mystatus5 toast, and nothing is started.
        text.setText("x");
        screen.findViewById(R.id.btVK).performClick();
        assertEquals(str(R.string.mystatus5), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        text.setText("Edited wisdom");
        screen.findViewById(R.id.btCopy).performClick();
        ClipboardManager clip = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Edited wisdom", clip.getPrimaryClip().getItemAt(0).getText().toString());
        // Share wraps a text/plain intent in a chooser; the inner intent sits in EXTRA_INTENT of
        // the chooser.
        screen.findViewById(R.id.btShare).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("Edited wisdom", share.getStringExtra(Intent.EXTRA_TEXT));
        screen.findViewById(R.id.btPhoto).performClick();
        assertEquals("Edited wisdom", started(screen, PhotoStatus.class).getStringExtra("status"));

        // Buttons and screens pair by index. performClick fires even on the GONE btFB, so all five
        // network screens receive the edited text.
        int[] buttons = {R.id.btVK, R.id.btOK, R.id.btMM, R.id.btFB, R.id.btTW};
        Class<?>[] networks = {VkontakteActivity.class, OKActivity.class, MMActivity.class, FacebookActivity.class,
                TwitterActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            screen.findViewById(buttons[i]).performClick();
            assertEquals("Edited wisdom", started(screen, networks[i]).getStringExtra("status"));
        }
        // After the network buttons have been used, the screen is finishing.
        assertTrue(screen.isFinishing());

        // Without a network the network screens are not opened.
        MyStatusActivity offline = start(MyStatusActivity.class, edit("Offline text"));
        // With no active network, btOK shows send_noinet and starts nothing, while btAuth still
        // opens AuthActivity with the text.
        shadowOf((ConnectivityManager) offline.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        offline.findViewById(R.id.btOK).performClick();
        assertEquals(str(R.string.send_noinet), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(offline).getNextStartedActivity());
        offline.findViewById(R.id.btAuth).performClick();
        assertEquals("Offline text", started(offline, AuthActivity.class).getStringExtra("status"));
    }

    /** Started by the notification or the widget ("act" 1), Back leads into the app; from inside it, Back only closes. */
    @Test
    public void backAfterNotificationOpensMain() {
        // With act 1 and selectItem 0, Back starts Main and finishes the screen.
        MyStatusActivity fromNotification = start(MyStatusActivity.class,
                edit("Daily status").putExtra("selectItem", 0).putExtra("act", 1));
        fromNotification.onBackPressed();
        started(fromNotification, Main.class);
        assertTrue(fromNotification.isFinishing());

        // Without act, the on-screen back button finishes the screen and starts nothing.
        MyStatusActivity inApp = start(MyStatusActivity.class, edit("Daily status"));
        inApp.findViewById(R.id.back).performClick();
        assertNull(shadowOf(inApp).getNextStartedActivity());
        assertTrue(inApp.isFinishing());
    }

    /** A picture from the gallery ("img_path") is shown and shared together with the text. */
    @Test
    public void pictureFromGalleryIsSharedWithTheText() {
        // A picture the app holds (a file Uri's decoding needs --add-opens java.base/java.io on this JVM).
        Uri picture = Uri.parse("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.drawable.sm1);
        // An empty status with an img_path Uri makes the picture view visible, with a decoded
        // drawable.
        MyStatusActivity screen = start(MyStatusActivity.class, edit("").putExtra("img_path", picture));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.picture).getVisibility());
        assertTrue(((android.widget.ImageView) screen.findViewById(R.id.picture)).getDrawable() != null);
        ((EditText) screen.findViewById(R.id.statusSend)).setText("With a picture");
        screen.findViewById(R.id.btShare).performClick();
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        assertEquals(picture, share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("With a picture", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
