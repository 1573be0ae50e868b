/*
 * Robolectric tests, with native graphics so bitmaps hold real pixels, of MyPhotoStatus started
 * with the paths of a background picture and an overlay picture. The first test writes both files
 * and waits for the composed picture. It checks the background, the doubled overlay and the yellow
 * watermark, then that "remove watermark" changes nothing without an ad, that saving adds one
 * album row, and that sharing sends a JPEG. The second test starts with a background that does not
 * exist and checks what Save reports. yellowCorner supplies the watermark check.
 */
package com.garrenix.effphoto;

import static com.garrenix.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.garrenix.AppTestSupport;
import com.garrenix.R;
import com.garrenix.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** The result screen (MyPhotoStatus) started with "imagebg"/"imagest": the watermarked picture, saved and shared. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultScreenTest {

    @Test
    public void watermarkedPictureIsSavedAndShared() throws Exception {
        // Saving is counted through albumCount, so the provider must be registered before the
        // screen saves.
        PhotoTestSupport.mediaStore();
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File bg = new File(dir, "bg.jpg");
        PhotoTestSupport.write(PhotoTestSupport.picture(400, 240), bg);
        // The overlay is 200x120, half the background's 400x240. Its bar in rows 50 to 69
        // therefore lands on rows 100 to 139 once doubled, which is why (100, 120) should be
        // black.
        Bitmap overlay = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);   // transparent, a black bar across
        for (int y = 50; y < 70; y++) for (int x = 0; x < 200; x++) overlay.setPixel(x, y, Color.BLACK);
        File st = new File(dir, "st.png");
        try (FileOutputStream out = new FileOutputStream(st)) {
            overlay.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        MyPhotoStatus screen = Robolectric.buildActivity(MyPhotoStatus.class,
                new Intent(RuntimeEnvironment.getApplication(), MyPhotoStatus.class)
                        .putExtra("imagebg", bg.getPath()).putExtra("imagest", st.getPath())).setup().visible().get();
        ImageView img = screen.findViewById(R.id.myimage);
        // The composed bitmap may not be set yet when setup returns, so the test polls for it.
        waitUntil(() -> img.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) img.getDrawable()).getBitmap() != null);
        Bitmap shown = ((BitmapDrawable) img.getDrawable()).getBitmap();
        assertEquals(400, shown.getWidth());
        assertTrue(PhotoTestSupport.off(shown.getPixel(10, 10), PhotoTestSupport.RED) < 30);   // the background
        assertTrue(PhotoTestSupport.off(shown.getPixel(100, 120), Color.BLACK) < 30);           // the overlay, stretched x2
        assertTrue(yellowCorner(shown) > 20);                                                  // the watermark

        // "remove watermark": the rewarded ad fills nothing, so the watermark stays
        View remove = screen.findViewById(R.id.removeWater);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        // Lets the click's posted work finish before visibility and preferences are checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, remove.getVisibility());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(screen).contains("nowater"));

        screen.findViewById(R.id.savepic).performClick();
        // albumCount counts every row, so exactly one save happened.
        assertEquals(1, PhotoTestSupport.albumCount());
        Bitmap saved;
        try (InputStream in = screen.getContentResolver().openInputStream(Utils.getUriImgs(screen).get(0))) {
            saved = BitmapFactory.decodeStream(in);
        }
        // The saved height equals the background's 240, so the picture is saved at full size with
        // the watermark still on it.
        assertEquals(240, saved.getHeight());
        assertTrue(yellowCorner(saved) > 20);

        screen.findViewById(R.id.share).performClick();
        // The share may start its activity after the click returns, so the test polls.
        waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // The started intent carries the actual send intent in EXTRA_INTENT.
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("Image_status-share.jpg", Utils.getNameFromURI(screen, shared));
    }

    /** Started with a picture that is not there: the screen settles with nothing to save, and says so. */
    @Test
    public void missingPictureLeavesNothingToSave() {
        MyPhotoStatus screen = Robolectric.buildActivity(MyPhotoStatus.class, new Intent(RuntimeEnvironment.getApplication(),
                MyPhotoStatus.class).putExtra("imagebg", "/missing/bg.jpg")).setup().get();
        // The progress dialog closing marks the end of the failed load.
        waitUntil(() -> !screen.pDialog.isShowing());
        screen.findViewById(R.id.savepic).performClick();
        // With nothing loaded, Save shows the mystatus7 toast instead of saving.
        assertEquals(screen.getString(R.string.mystatus7), ShadowToast.getTextOfLatestToast());
    }

    /** Yellow (the watermark's text) in the bottom-right corner. */
    private static int yellowCorner(Bitmap b) {
        int n = 0;
        // Covers the bottom quarter of rows and the right half of columns. For example, on 400x240
        // that is rows 180 to 239 and columns 200 to 399.
        for (int y = b.getHeight() * 3 / 4; y < b.getHeight(); y++) {
            for (int x = b.getWidth() / 2; x < b.getWidth(); x++) {
                int p = b.getPixel(x, y);
                // Yellow here means red and green above 180 and blue below 100.
                if (Color.red(p) > 180 && Color.green(p) > 180 && Color.blue(p) < 100) n++;
            }
        }
        return n;
    }
}
