/*
 * Drives the picture-status editor, PhotoStatus, on a 720×1280dp screen with native graphics, so
 * saved and posted pictures can be decoded and their pixels tested. The editor is reached from
 * Main, from FacebookActivity after sign-in, or directly with a "status" extra. The tests then
 * work its source list, crop request, effect list, colour picker, size bar and drag layer. A crop
 * app's answer is imitated by writing a bitmap to the request's EXTRA_OUTPUT path before returning
 * RESULT_OK. Saved pictures are checked with off(pixel, colour) < 30 as "close to this colour",
 * and darkPixels over a band of rows finds where the text was drawn.
 */
package com.garrenix.effphoto;

import static com.garrenix.effphoto.PhotoTestSupport.darkPixels;
import static com.garrenix.effphoto.PhotoTestSupport.off;
import static com.garrenix.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.garrenix.AppTestSupport;
import com.garrenix.Main;
import com.garrenix.R;
import com.garrenix.facebook.FacebookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.NetworksSite;
import standin.StandInServer;

/** The picture-status editor (PhotoStatus), from the app's picture actions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w720dp-h1280dp")
public class PhotoEditorTest {

    /** Main's picture button opens the editor with no status: it starts with no text and asks for one on send. */
    @Test
    public void mainPictureButtonOpensEditorWithoutText() {
        AppTestSupport.signApp();
        Activity main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.btMyStatus).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(PhotoStatus.class.getName(), started.getComponent().getClassName());

        PhotoStatus editor = Robolectric.buildActivity(PhotoStatus.class, started).setup().get();
        // No status came with the intent, so pressing send only shows the mystatus5 toast.
        editor.findViewById(R.id.myButton).performClick();
        assertEquals(editor.getString(R.string.mystatus5), ShadowToast.getTextOfLatestToast());
    }

    /** Picks a photo as the gallery and crop apps give it, applies an effect, sizes and drags the text, saves and shares. */
    @Test
    public void photoEffectDraggedTextSavedAndShared() throws Exception {
        // Saving needs mounted external storage. installCropApps(1) makes a crop activity
        // available so the editor can send its CROP request.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PhotoTestSupport.installCropApps(1);
        PhotoTestSupport.mediaStore();
        Uri picked = PhotoTestSupport.addToAlbum("holiday.jpg", PhotoTestSupport.picture(1400, 840));
        PhotoStatus editor = Robolectric.buildActivity(PhotoStatus.class,
                new Intent(RuntimeEnvironment.getApplication(), PhotoStatus.class).putExtra("status", "Hello there"))
                .setup().visible().get();
        ShadowActivity shadow = shadowOf(editor);

        // photo from the gallery, then the crop app
        editor.findViewById(R.id.btn_crop).performClick();
        // Item 1 of the source dialog starts a chooser wrapping ACTION_PICK. Its result, the
        // picked Uri, makes the editor start the crop.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(picked, crop.getData());
        // The picked 1400-px photo is cropped to a 700-px output width.
        assertEquals(700, crop.getIntExtra("outputX", 0));
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Stands in for the crop app by writing a 700×420 picture where the editor asked for
        // output. The empty result intent means the editor has to read the picture from that path.
        PhotoTestSupport.write(PhotoTestSupport.picture(700, 420), new File(out.getPath()));
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent());
        ImageView photoView = editor.findViewById(R.id.iv_photo);
        waitUntil(() -> ((BitmapDrawable) photoView.getDrawable()).getBitmap() != null);

        // effect 10: invert
        editor.findViewById(R.id.photoeff2).performClick();
        // Inverting turns the left half's red (255, 0, 0) into (0, 255, 255), which is cyan. The
        // wait ends once the preview shows that.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(10);
        waitUntil(() -> off(((BitmapDrawable) photoView.getDrawable()).getBitmap().getPixel(20, 20), Color.CYAN) < 30);

        // text size 12 + 18 * 2 = 48, then drag the text 150 px up
        ((SeekBar) editor.findViewById(R.id.size_seek)).setProgress(18);
        DragLayer layer = editor.findViewById(R.id.drag_layer);
        // The press at row 210 and release at row 60 make a 150-px upward drag. The editor stores
        // it as -150 in the top_text preference.
        touch(layer, MotionEvent.ACTION_DOWN, 350, 210);
        touch(layer, MotionEvent.ACTION_MOVE, 350, 100);
        touch(layer, MotionEvent.ACTION_MOVE, 350, 60);
        touch(layer, MotionEvent.ACTION_UP, 350, 60);
        assertEquals(-150, PreferenceManager.getDefaultSharedPreferences(editor).getInt("top_text", 0));

        editor.findViewById(R.id.savepic).performClick();
        File album = new File(Environment.getExternalStorageDirectory(), "Statusesinfo");
        // Saved pictures are named Image_status-*. Files ending in share.jpg are left out, and
        // exactly one picture must remain.
        File[] saved = album.listFiles((d, n) -> n.startsWith("Image_status-") && !n.endsWith("share.jpg"));
        assertEquals(1, saved.length);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(saved[0].getName()));
        Bitmap result = BitmapFactory.decodeFile(saved[0].getPath());
        // The saved file keeps the cropped 700-px width, so the effect and text are drawn at
        // picture size and not preview size.
        assertEquals(700, result.getWidth());
        assertTrue(off(result.getPixel(20, 400), Color.CYAN) < 30);     // inverted red
        assertTrue(off(result.getPixel(680, 400), Color.YELLOW) < 30);  // inverted blue
        assertTrue(darkPixels(result, 0, 150) > 200);                   // the text, where it was dragged
        assertEquals(0, darkPixels(result, 160, 420));                  // not where it was

        editor.findViewById(R.id.share).performClick();
        // Share starts a chooser. The wrapped ACTION_SEND points to a file that must decode and
        // also show the moved text.
        Intent chooser = shadow.getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Bitmap shared = BitmapFactory.decodeFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertNotNull(shared);
        assertTrue(darkPixels(shared, 0, 150) > 200);
    }

    /** On a screen narrower than the 700-px picture, a drag in preview pixels moves the text 700/width times as far. */
    @Test
    @Config(qualifiers = "w320dp-h640dp")
    public void dragOnNarrowScreenScalesToThePicture() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PhotoStatus editor = Robolectric.buildActivity(PhotoStatus.class,
                new Intent(RuntimeEnvironment.getApplication(), PhotoStatus.class).putExtra("status", "Hello there")).setup().visible().get();
        // Fills the picture with the colour at 120 on the picker, so the text is the only dark
        // area the checks count.
        editor.findViewById(R.id.fillcolor).performClick();
        PhotoTestSupport.pickColour(120);
        DragLayer layer = editor.findViewById(R.id.drag_layer);
        assertEquals(320, layer.getWidth());
        // The press at row 96 and release at row 136 make a 40-px downward drag in the 320-px-wide
        // preview.
        touch(layer, MotionEvent.ACTION_DOWN, 160, 96);
        touch(layer, MotionEvent.ACTION_MOVE, 160, 120);
        touch(layer, MotionEvent.ACTION_MOVE, 160, 136);
        touch(layer, MotionEvent.ACTION_UP, 160, 136);
        editor.findViewById(R.id.savepic).performClick();
        // Nothing else is written to Statusesinfo in this test, so the first file listed is the
        // saved picture.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Statusesinfo").listFiles();
        Bitmap result = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(0, darkPixels(result, 0, 260));          // centred it would be near row 200
        assertTrue(darkPixels(result, 270, 330) > 30);        // 40 px x 700/320 = 87 px lower
    }

    /** A status's picture action (Facebook's screen, signed in): the filled picture with the text goes to Facebook, logged. */
    @Test
    public void pictureIsPostedToSignedInFacebookAndLogged() throws Exception {
        postGreenPictureToFacebook(editorFromSignedInFacebook());

        // The last picture posted to "fb" must be the 700-px green fill with the text on it. The
        // action is also expected in the status log as "Hello there 0 1 0".
        Bitmap posted = BitmapFactory.decodeByteArray(NetworksSite.lastPost("fb").picture(), 0, NetworksSite.lastPost("fb").picture().length);
        assertEquals(700, posted.getWidth());
        assertTrue(off(posted.getPixel(10, 10), Color.GREEN) < 30);
        assertTrue(darkPixels(posted, 0, 420) > 30);
        assertTrue(PhotoTestSupport.statusLog().contains("Hello there 0 1 0"));
    }

    /** After a strip (phflag 1), the editor crops at 5:3 again, and a picture picked as a file survives its crop. */
    @Test
    public void cropAfterStripIsFiveToThreeAndKeepsThePickedFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PhotoTestSupport.installCropApps(1);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PhotoStatus.class).putExtra("status", "Hi");
        // An editor opened with phflag 1 is built first and then dropped. The second editor,
        // opened without it, must not keep the strip's crop settings.
        Robolectric.buildActivity(PhotoStatus.class, new Intent(open).putExtra("phflag", 1)).setup();
        PhotoStatus editor = Robolectric.buildActivity(PhotoStatus.class, open).setup().get();
        ShadowActivity shadow = shadowOf(editor);
        // The photo is picked as a file Uri in DCIM, not from the media store, and it must still
        // exist once the crop result comes back.
        File mine = new File(Environment.getExternalStorageDirectory(), "DCIM/mine.jpg");
        PhotoTestSupport.write(PhotoTestSupport.picture(1400, 840), mine);
        editor.findViewById(R.id.btn_crop).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(mine)));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals(5, crop.getIntExtra("aspectX", 0));
        assertEquals(3, crop.getIntExtra("aspectY", 0));
        PhotoTestSupport.write(PhotoTestSupport.picture(700, 420), new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertTrue(mine.exists());
    }

    /** The picture for sending cannot be saved (a file holds the folder's name): the user is told, the post still goes out. */
    @Test
    public void failedSaveWhileSendingStillPosts() throws Exception {
        PhotoStatus editor = editorFromSignedInFacebook();
        // A plain file named Statusesinfo takes the album folder's place, so the picture for
        // sending cannot be saved there. postGreenPictureToFacebook still waits for the success
        // dialog.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Statusesinfo").createNewFile());
        postGreenPictureToFacebook(editor);
        assertEquals(editor.getString(R.string.mystatus9), ShadowToast.getTextOfLatestToast());
    }

    /** A status's picture action on Facebook's screen, signed in: the editor it opens. */
    private static PhotoStatus editorFromSignedInFacebook() throws Exception {
        // Starts StandInServer, opens FacebookActivity with a status and signs in through its
        // login button and the sign-in page. The photostatus button then starts the editor, which
        // is built from that intent.
        StandInServer.start();
        FacebookActivity fbScreen = Robolectric.buildActivity(FacebookActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FacebookActivity.class).putExtra("status", "Hello there")).setup().get();
        fbScreen.findViewById(R.id.login).performClick();
        PhotoTestSupport.agreeInSignInPage();
        fbScreen.findViewById(R.id.photostatus).performClick();
        Intent open = shadowOf(fbScreen).getNextStartedActivity();
        assertEquals(PhotoStatus.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(PhotoStatus.class, open).setup().visible().get();
    }

    /** The editor fills the picture green and sends it to Facebook, its one network; the result says so. */
    private static void postGreenPictureToFacebook(PhotoStatus editor) {
        editor.findViewById(R.id.fillcolor).performClick();
        PhotoTestSupport.pickColour(120);   // green
        List<CheckBox> boxes = new ArrayList<>();
        // Collects every CheckBox under myTable. After a Facebook sign-in the only network offered
        // must be Facebook (fbw), and it is ticked before send.
        PhotoTestSupport.find(editor.findViewById(R.id.myTable), CheckBox.class, boxes);
        assertEquals(1, boxes.size());
        assertEquals(editor.getString(R.string.fbw), boxes.get(0).getText().toString());
        boxes.get(0).setChecked(true);
        editor.findViewById(R.id.myButton).performClick();
        // The send completes asynchronously. The wait ends when the latest dialog is titled
        // mystatus2, and its message lists each network as "name: result" followed by a newline.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && editor.getString(R.string.mystatus2).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals(editor.getString(R.string.fb) + ": " + editor.getString(R.string.successwall) + "\n",
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    /**
     * Down time and event time are the same instant, and the coordinates are in the layer's own
     * pixels. The event goes straight to the layer's dispatchTouchEvent and is recycled
     * afterwards.
     */
    private static void touch(DragLayer layer, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
        layer.dispatchTouchEvent(ev);
        ev.recycle();
    }
}
