/*
 * Exercises the saved-pictures gallery and its full-screen pager over a media store that
 * PhotoTestSupport builds afresh before each test. Setup adds two album pictures, a two-colour one
 * and then a plain green one, so their order can be checked by Uri. One test follows Main's list
 * into PhotoStatusView's grid, then FullScreenViewActivity's pager, then the share and edit
 * intents it starts. Another takes over the AsyncTask executor to decide when a thumbnail load
 * runs relative to a reload. The last deletes a picture from the pager and follows the pager's
 * restart.
 */
package com.garrenix.effphoto;

import static com.garrenix.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.garrenix.AppTestSupport;
import com.garrenix.Main;
import com.garrenix.MyStatusActivity;
import com.garrenix.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** The gallery of saved pictures (PhotoStatusView) and its full-screen pager (FullScreenViewActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

    /**
     * Uris from addToAlbum, in the order the pictures were added. The grid is expected to list the
     * later one, newer, first.
     */
    private Uri older, newer;

    @Before
    public void twoSavedPictures() throws Exception {
        PhotoTestSupport.mediaStore();
        older = PhotoTestSupport.addToAlbum("Image_status-1.jpg", PhotoTestSupport.picture(120, 72));
        Bitmap green = Bitmap.createBitmap(120, 72, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        newer = PhotoTestSupport.addToAlbum("Image_status-2.jpg", green);
    }

    /** Main's list item 12 opens the gallery; a picture opens the pager there, which pages, shares and hands it to edit & send. */
    @Test
    public void galleryFromMainPagesSharesAndEdits() throws Exception {
        AppTestSupport.signApp();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ListView list = main.findViewById(R.id.mainList);
        // Position 12 of Main's list is the entry that opens PhotoStatusView.
        shadowOf(list).performItemClick(12);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PhotoStatusView.class.getName(), open.getComponent().getClassName());

        PhotoStatusView gallery = Robolectric.buildActivity(PhotoStatusView.class, open).setup().visible().get();
        GridView grid = gallery.findViewById(R.id.gridview);
        // The grid fills asynchronously, so the test waits until both pictures are listed before
        // reading position 0.
        waitUntil(() -> grid.getAdapter().getCount() == 2);
        assertEquals(newer, grid.getAdapter().getItem(0));
        // Grid position 1 holds the older picture. Its position travels as the "position" extra,
        // and the pager opens on that page.
        grid.performItemClick(null, 1, 1);
        Intent one = shadowOf(gallery).getNextStartedActivity();
        assertEquals(1, one.getIntExtra("position", -1));

        FullScreenViewActivity pager = Robolectric.buildActivity(FullScreenViewActivity.class, one).setup().visible().get();
        ViewPager pages = pager.findViewById(R.id.pager);
        assertEquals(1, pages.getCurrentItem());
        ImageView page = pager.findViewById(R.id.imgDisplay);
        assertNotNull(((BitmapDrawable) page.getDrawable()).getBitmap());
        // On the last of two pages "next" stays at 1. "Prev" goes to 0 and then stays there.
        pager.findViewById(R.id.next).performClick();
        assertEquals(1, pages.getCurrentItem());     // the last stays
        pager.findViewById(R.id.prev).performClick();
        assertEquals(0, pages.getCurrentItem());
        pager.findViewById(R.id.prev).performClick();
        assertEquals(0, pages.getCurrentItem());     // the first stays
        pager.findViewById(R.id.random).performClick();
        // "Random" can land on either page, so only the range is checked. setCurrentItem(0) then
        // puts newer on screen for the share and edit checks.
        assertTrue(pages.getCurrentItem() == 0 || pages.getCurrentItem() == 1);
        pages.setCurrentItem(0);

        pager.findViewById(R.id.img_status).performClick();
        // The share button starts a chooser. The ACTION_SEND it wraps in EXTRA_INTENT carries the
        // current page's Uri as its stream.
        Intent send = shadowOf(pager).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(newer, send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Edit passes the same Uri to MyStatusActivity as the "img_path" extra.
        pager.findViewById(R.id.edit_menu).performClick();
        Intent edit = shadowOf(pager).getNextStartedActivity();
        assertEquals(MyStatusActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(newer, edit.getParcelableExtra("img_path"));
    }

    /** A thumbnail is decoded near its cell's size, also when it still waits as the screen comes back and reloads. */
    @Test
    public void thumbnailIsSampledAlsoWhenTheListReloads() throws Exception {
        PhotoTestSupport.addToAlbum("Image_status-3.jpg", PhotoTestSupport.picture(1600, 960));
        List<Runnable> queued = new ArrayList<>();
        // Each AsyncTask is added to the queued list instead of running, so the test decides when
        // the listing and the thumbnail loads execute.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        ActivityController<PhotoStatusView> screen = Robolectric.buildActivity(PhotoStatusView.class,
                new Intent().putExtra("mId", 12)).setup();
        queued.remove(0).run();   // the list of pictures
        AppTestSupport.idle();
        GridView grid = screen.get().findViewById(R.id.gridview);
        // Asking the adapter for cell 0 queues that cell's thumbnail load, which stays pending
        // across the reload.
        ImageView cell = (ImageView) grid.getAdapter().getView(0, null, grid);
        screen.pause().resume();  // the list is cleared and read again while the thumbnail waits
        while (!queued.isEmpty()) queued.remove(0).run();
        AppTestSupport.idle();
        // The 800 bound allows for any sampling of at least one half. A full-size decode of the
        // 1600-px picture would fail it.
        assertTrue(((BitmapDrawable) cell.getDrawable()).getBitmap().getWidth() <= 800);   // 1600 px in a 320-px cell
    }

    /** Deleting one of two pictures removes it from the store and shows the other one. */
    @Test
    public void deletingOneOfTwoShowsTheOther() {
        // The pager is opened directly on the second picture, without going through the gallery.
        Intent one = new Intent().putExtra("mId", 12).putExtra("position", 1);
        FullScreenViewActivity pager = Robolectric.buildActivity(FullScreenViewActivity.class, one).setup().get();
        // The delete is chosen by calling onContextItemSelected with IDM_DEL, without opening a
        // context menu.
        pager.onContextItemSelected(new RoboMenuItem(FullScreenViewActivity.IDM_DEL));
        assertEquals(1, PhotoTestSupport.albumCount());
        assertTrue(pager.isFinishing());
        // After the delete the pager finishes and starts itself again at position 0, now with a
        // single page.
        Intent again = shadowOf(pager).getNextStartedActivity();
        assertNotNull(again);
        assertEquals(FullScreenViewActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(0, again.getIntExtra("position", -1));
        FullScreenViewActivity rest = Robolectric.buildActivity(FullScreenViewActivity.class, again).setup().get();
        assertEquals(1, ((ViewPager) rest.findViewById(R.id.pager)).getAdapter().getCount());
    }
}
