/*
 * Robolectric tests of PhotoStatusVK, the picture strip screen reached from VkontakteActivity's
 * picture button after sign-in. In the first test, the crop button offers camera or gallery; the
 * captured or picked picture is passed to a crop activity, and the bitmap returned in the crop
 * result's "data" extra becomes the strip photo. That photo is mirrored, given text at the top,
 * previewed, saved under external storage's Statusesinfo folder and posted to VK, with a result
 * dialog and a statuslog row. The other two tests check that cropping leaves a picked file in
 * place and that cancelling the crop-app chooser keeps an album picture.
 */
package com.garrenix.effphoto;

import static com.garrenix.effphoto.PhotoTestSupport.darkPixels;
import static com.garrenix.effphoto.PhotoTestSupport.off;
import static com.garrenix.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.garrenix.AppTestSupport;
import com.garrenix.R;
import com.garrenix.vkontakte.VkontakteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.NetworksSite;
import standin.StandInServer;

/** The VK picture strip (PhotoStatusVK), from VK's picture button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VkPictureStripTest {

    /** Camera photo, cropped to 397x97 by the crop app, mirrored, text on top: previewed, saved and posted to VK. */
    @Test
    public void stripFromCameraIsSavedAndPostedToVk() throws Exception {
        // StandInServer and NetworksSite back the sign-in and the post checked at the end.
        StandInServer.start();
        // The strip is saved under Environment.getExternalStorageDirectory(), so storage is
        // reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With a single crop app the crop intent is started directly, with no chooser dialog in
        // between.
        PhotoTestSupport.installCropApps(1);
        VkontakteActivity vkScreen = Robolectric.buildActivity(VkontakteActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VkontakteActivity.class).putExtra("status", "Hi VK")).setup().get();
        vkScreen.findViewById(R.id.login).performClick();
        PhotoTestSupport.agreeInSignInPage();
        // After sign-in the picture button is visible.
        assertEquals(View.VISIBLE, vkScreen.findViewById(R.id.photostatus).getVisibility());
        vkScreen.findViewById(R.id.photostatus).performClick();
        Intent open = shadowOf(vkScreen).getNextStartedActivity();
        assertEquals(PhotoStatusVK.class.getName(), open.getComponent().getClassName());

        PhotoStatusVK strip = Robolectric.buildActivity(PhotoStatusVK.class, open).setup().visible().get();
        ShadowActivity shadow = shadowOf(strip);
        strip.findViewById(R.id.btn_crop).performClick();
        // Item 0 is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // camera
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test plays the camera: it writes an 800x200 picture at the EXTRA_OUTPUT path before
        // returning RESULT_OK.
        PhotoTestSupport.write(PhotoTestSupport.picture(800, 200), new File(shot.getPath()));
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        // The crop request points at the camera's file and asks for an aspectX of 4.
        assertEquals(shot, crop.getData());
        assertEquals(4, crop.getIntExtra("aspectX", 0));
        // The crop app answers with a 397x97 bitmap in the "data" extra.
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", PhotoTestSupport.picture(397, 97)));
        // The camera's file is deleted once cropped, unlike a picked file in the next test.
        assertFalse(new File(shot.getPath()).exists());   // the camera's file, once cropped

        ImageView photoView = strip.findViewById(R.id.iv_photo);
        strip.findViewById(R.id.photoeff2).performClick();
        // After a left-right mirror, the blue right half of the picture moves left, so (10, 50)
        // turns blue.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(7);   // mirror left-right
        waitUntil(() -> off(((BitmapDrawable) photoView.getDrawable()).getBitmap().getPixel(10, 50), PhotoTestSupport.BLUE) < 30);
        strip.findViewById(R.id.textplace).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // text at the top

        strip.findViewById(R.id.seeresult).performClick();
        Bitmap preview = ((BitmapDrawable) photoView.getDrawable()).getBitmap();
        // Rows 0 to 39 hold the top text and rows 45 to 96, down to the 97-pixel height, hold
        // none, so the text sits only in the top band.
        assertTrue(darkPixels(preview, 0, 40) > 10);
        assertEquals(0, darkPixels(preview, 45, 97));

        strip.findViewById(R.id.savepic).performClick();
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Statusesinfo").listFiles();
        // Exactly one file in the folder, so one save happened.
        assertEquals(1, saved.length);
        Bitmap file = BitmapFactory.decodeFile(saved[0].getPath());
        // The saved width is the crop's 397, so the picture is saved at the cropped size with its
        // text.
        assertEquals(397, file.getWidth());
        assertTrue(darkPixels(file, 0, 40) > 10);

        List<CheckBox> boxes = new ArrayList<>();
        // The first checkbox in myTable is expected to be VK's.
        PhotoTestSupport.find(strip.findViewById(R.id.myTable), CheckBox.class, boxes);
        assertEquals(strip.getString(R.string.vkw), boxes.get(0).getText().toString());
        boxes.get(0).setChecked(true);
        strip.findViewById(R.id.myButton).performClick();
        // Posting finishes later, so the test polls until a dialog with the mystatus2 title shows.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && strip.getString(R.string.mystatus2).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        // The message has one line per network, here "VK: " followed by the successwall text.
        assertEquals(strip.getString(R.string.vk) + ": " + strip.getString(R.string.successwall) + "\n",
                String.valueOf(shadowOf(result).getMessage()));
        NetworksSite.Post post = NetworksSite.lastPost("vk");
        assertNotNull(post);
        assertEquals(4, post.pictures.size());
        // The statuslog row has vk 1 and fb and tw 0, so only VK is recorded as posted.
        assertTrue(PhotoTestSupport.statusLog().contains("Hi VK 1 0 0"));
    }

    /** A picture picked as a file (a file manager's answer) stays where it is once cropped. */
    @Test
    public void croppingAPickedFileKeepsIt() throws Exception {
        PhotoTestSupport.installCropApps(1);
        File mine = new File(Environment.getExternalStorageDirectory(), "DCIM/mine.jpg");
        PhotoTestSupport.write(PhotoTestSupport.picture(400, 100), mine);
        PhotoStatusVK strip = Robolectric.buildActivity(PhotoStatusVK.class,
                new Intent(RuntimeEnvironment.getApplication(), PhotoStatusVK.class).putExtra("status", "Hi")).setup().get();
        ShadowActivity shadow = shadowOf(strip);
        strip.findViewById(R.id.btn_crop).performClick();
        // Item 1 is the gallery; the pick answer is a file URI, as a file manager would give.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // gallery
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(mine)));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", PhotoTestSupport.picture(397, 97)));
        // The picked file is still there after the crop.
        assertTrue(mine.exists());
    }

    /** Cancelling the choice of crop app leaves the picked picture in the user's gallery. */
    @Test
    public void cancellingCropChoiceKeepsThePickedPicture() throws Exception {
        PhotoTestSupport.mediaStore();
        // The picture is the provider's only row, and the returned URI ends in its id.
        Uri picked = PhotoTestSupport.addToAlbum("mine.jpg", PhotoTestSupport.picture(400, 100));
        // With two crop apps the screen shows its own chooser, titled crop_app, instead of
        // starting the crop.
        PhotoTestSupport.installCropApps(2);
        PhotoStatusVK strip = Robolectric.buildActivity(PhotoStatusVK.class,
                new Intent(RuntimeEnvironment.getApplication(), PhotoStatusVK.class).putExtra("status", "Hi")).setup().get();
        strip.findViewById(R.id.btn_crop).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // gallery
        Intent pick = shadowOf(strip).getNextStartedActivityForResult().intent;
        shadowOf(strip).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(strip.getString(R.string.crop_app), String.valueOf(shadowOf(chooser).getTitle()));
        chooser.cancel();
        // Lets the cancel's posted work run before the album is counted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Still one row, so cancelling deleted nothing from the album.
        assertEquals(1, PhotoTestSupport.albumCount());
    }
}
