/*
 * Exercises the favourites screens on data seeded with addFavourite: FVRStatuses, with its
 * statuses and folders tabs in a ViewPager, and the FVRRandomStatus pager. Tests open a screen
 * with start and wait through waitShown until a list fragment shows an expected row. They act
 * through long press menus and dialogs from the shared support helpers. They check both what the
 * fragments show and, through rows, what the mystatuses database holds. Folder rows are read as
 * name=count, so counts are checked with their names. The last test holds AsyncTask's serial
 * executor so the lists finish loading only after the screen is gone.
 */
package com.garrenix;

import static com.garrenix.AppTestSupport.*;
import static com.garrenix.StatusScreensSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/** Favourites (statuses tab, folders tab) and the favourites pager, on favourites added with addFVR. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    private static <F extends Fragment> F fragment(FragmentActivity host, Class<F> cls) {
        // Returns the first attached fragment of the requested type and fails the test instead of
        // returning null, so callers can chain on the result.
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    /** The rows a list fragment shows once its load has come in: texts, or "name=count" for folders. */
    private static List<String> shown(ListFragment f) {
        List<String> rows = new ArrayList<String>();
        ListAdapter a = f.getListAdapter();
        // A null adapter gives an empty list, since the loop condition checks it before counting.
        for (int i = 0; a != null && i < a.getCount(); i++) {
            Object item = a.getItem(i);
            // Folder rows are maps with cat_name and nums, so Love with two statuses reads Love=2;
            // any other item is read by toString.
            rows.add(item instanceof Map ? ((Map<?, ?>) item).get("cat_name") + "=" + ((Map<?, ?>) item).get("nums")
                    : item.toString());
        }
        return rows;
    }

    private static List<String> waitShown(FragmentActivity host, Class<? extends ListFragment> cls, String row) {
        try {
            // The fragment is looked up afresh on every poll rather than once; a non-null view
            // means its list exists before rows are read.
            waitUntil(() -> fragment(host, cls).getView() != null && shown(fragment(host, cls)).contains(row));
        } catch (AssertionError e) {
            // Replaces the timeout's error with one listing the rows actually shown, to make a
            // failure readable.
            throw new AssertionError(row + " not in " + shown(fragment(host, cls)));
        }
        return shown(fragment(host, cls));
    }

    private static FVRStatuses openFavourites(Intent intent) {
        FVRStatuses fav = start(FVRStatuses.class, intent);
        // A set adapter on the statuses fragment means its first load has come in.
        waitUntil(() -> fragment(fav, FVRStatusFragment.class).getListAdapter() != null);
        return fav;
    }

    private static Intent folder(int code) {
        // mId1 selects the folder; -1 is what Main passes for all favourites, as MainRulesTest
        // checks.
        return new Intent(RuntimeEnvironment.getApplication(), FVRStatuses.class).putExtra("mId1", code);
    }

    private static void foldersTab(FVRStatuses fav) {
        ((TabHost) fav.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // Idling lets the tab change reach the pager; the assertion guards that tab and pager stay
        // linked on page 1.
        idle();
        assertEquals(1, ((ViewPager) fav.findViewById(R.id.viewpager)).getCurrentItem());
    }

    private static String pageText(FragmentActivity pager) {
        for (Fragment f : pager.getSupportFragmentManager().getFragments()) {
            // ViewPager marks only its current item as menu-visible, so the first such fragment is
            // the shown page; each page's view is a TextView.
            if (f.isMenuVisible()) return ((TextView) f.getView()).getText().toString();
        }
        return null;
    }

    @Test
    public void mainOpensFavouritesWithStatusesAndFolderCounts() {
        // Categories 1 and 3 appear below as the Love and Funny folders, giving Love=2 and
        // Funny=1.
        addFavourite("Love is all around", 1);
        addFavourite("Love me tender", 1);
        addFavourite("Laugh a lot", 3);
        Main main = startMain();
        tapRow(main.findViewById(R.id.mainList), 0);
        FVRStatuses fav = openFavourites(started(main, FVRStatuses.class));
        assertEquals("My statuses", ((TextView) fav.findViewById(R.id.hello)).getText().toString());
        // Rows across folders come in the order they were added.
        assertEquals(Arrays.asList("Love is all around", "Love me tender", "Laugh a lot"),
                waitShown(fav, FVRStatusFragment.class, "Laugh a lot"));

        foldersTab(fav);
        List<String> folders = waitShown(fav, FVRCatFragment.class, "Love=2");
        // The first folder row is the all-statuses total, 3 here.
        assertEquals(str(R.string.all_st) + "=3", folders.get(0));
        // Friendship=0 shows folders with no statuses are listed as well.
        assertTrue(folders.containsAll(Arrays.asList("Friendship=0", "Funny=1")));

        // A folder row opens the favourites of that folder in place of this screen.
        tapRow(fragment(fav, FVRCatFragment.class).getListView(), folders.indexOf("Love=2"));
        Intent intent = started(fav, FVRStatuses.class);
        // 1 is the Love folder's code, the category its statuses were added with.
        assertEquals(1, intent.getIntExtra("mId1", 0));
        // The folder list replaces this screen instead of stacking a second one.
        assertTrue(fav.isFinishing());
    }

    /** The folder tab answers its own menu (the pager's visible hint), though its ids overlap the statuses tab's. */
    @Test
    public void foldersAreAddedRenamedAndDeletedWithTheirStatuses() {
        addFavourite("Love is all around", 1);
        addFavourite("Laugh a lot", 3);
        FVRStatuses fav = openFavourites(folder(-1));
        foldersTab(fav);
        waitShown(fav, FVRCatFragment.class, "Love=1");

        assertEquals(Arrays.asList(str(R.string.menu_add), str(R.string.menu_del)),
                longPressRow(fragment(fav, FVRCatFragment.class).getListView(), 0));
        pick(R.string.menu_add);
        Dialog dialog = latestDialog();
        dialog.findViewById(R.id.button1).performClick();
        // An empty name is refused with sendstatus4 and the dialog stays open for a second try.
        assertEquals(str(R.string.sendstatus4), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.dlgDisplayName)).setText("Quotes");
        dialog.findViewById(R.id.button1).performClick();
        List<String> folders = waitShown(fav, FVRCatFragment.class, "Quotes=0");

        assertEquals(Arrays.asList(str(R.string.menu_add), str(R.string.menu_edit), str(R.string.menu_del)),
                longPressRow(fragment(fav, FVRCatFragment.class).getListView(), folders.indexOf("Quotes=0")));
        pick(R.string.menu_edit);
        EditText name = latestDialog().findViewById(R.id.dlgDisplayName);
        // The edit dialog is prefilled with the current name.
        assertEquals("Quotes", name.getText().toString());
        name.setText("Sayings");
        latestDialog().findViewById(R.id.button1).performClick();
        folders = waitShown(fav, FVRCatFragment.class, "Sayings=0");

        // Deleting a folder also deletes its statuses: Love's one status goes, so the total falls
        // to 1.
        longPressRow(fragment(fav, FVRCatFragment.class).getListView(), folders.indexOf("Love=1"));
        pick(R.string.menu_del);
        confirmDialog();
        folders = waitShown(fav, FVRCatFragment.class, str(R.string.all_st) + "=1");
        assertFalse(folders.contains("Love=1"));
        assertEquals(Arrays.asList("Laugh a lot"), rows("mystatuses", "SELECT statustext FROM mystatuses"));
        // rows returns one string per result row; the Sayings folder is still present in
        // mycategories.
        assertEquals(1, rows("mystatuses", "SELECT code FROM mycategories WHERE cat_name = 'Sayings'").size());
    }

    @Test
    public void statusesOfAFolderAreAddedEditedAndDeleted() {
        addFavourite("Love is all around", 1);
        addFavourite("Love me tender", 1);
        addFavourite("Laugh a lot", 3);
        FVRStatuses fav = openFavourites(folder(1));
        waitShown(fav, FVRStatusFragment.class, "Love me tender");

        // A status row offers eight actions, in this order.
        assertEquals(Arrays.asList(str(R.string.menu_add), str(R.string.menu_edit), str(R.string.menu_del),
                        str(R.string.menu_delall), str(R.string.menu_photos), str(R.string.menu_edit_send),
                        str(R.string.menu_copy), str(R.string.menu_send)),
                longPressRow(fragment(fav, FVRStatusFragment.class).getListView(), 0));
        pick(R.string.menu_add);
        Dialog dialog = latestDialog();
        Spinner folders = dialog.findViewById(R.id.catspin);
        // The add dialog preselects the folder being viewed.
        assertEquals("Love", folders.getSelectedItem());
        ((EditText) dialog.findViewById(R.id.statusSend)).setText("x");
        dialog.findViewById(R.id.myButton).performClick();
        // A one-character text is refused with mystatus5.
        assertEquals(str(R.string.mystatus5), ShadowToast.getTextOfLatestToast());
        // Spinner position 0 is refused with sendstatus4, so a real folder must be picked.
        folders.setSelection(0);
        idle();
        ((EditText) dialog.findViewById(R.id.statusSend)).setText("Love wins");
        dialog.findViewById(R.id.myButton).performClick();
        assertEquals(str(R.string.sendstatus4), ShadowToast.getTextOfLatestToast());
        // Position 1 puts the new status back in this folder, so it shows in the list.
        folders.setSelection(1);
        idle();
        dialog.findViewById(R.id.myButton).performClick();
        waitShown(fav, FVRStatusFragment.class, "Love wins");

        // Row 1 is Love me tender, the second status added to this folder.
        longPressRow(fragment(fav, FVRStatusFragment.class).getListView(), 1);
        pick(R.string.menu_edit);
        dialog = latestDialog();
        assertEquals("Love me tender", ((EditText) dialog.findViewById(R.id.statusSend)).getText().toString());
        ((EditText) dialog.findViewById(R.id.statusSend)).setText("Love me true");
        ((Spinner) dialog.findViewById(R.id.catspin)).setSelection(3);
        idle();
        dialog.findViewById(R.id.myButton).performClick();
        waitUntil(() -> !shown(fragment(fav, FVRStatusFragment.class)).contains("Love me tender"));
        // rows joins columns with a bar, so 3|Love me true is category 3 with the edited text.
        assertEquals(Arrays.asList("3|Love me true"),
                rows("mystatuses", "SELECT category, statustext FROM mystatuses WHERE statustext LIKE '%true'"));

        longPressRow(fragment(fav, FVRStatusFragment.class).getListView(), 0);
        pick(R.string.menu_del);
        // A single delete has no confirm dialog; the send_del toast comes at once.
        assertEquals(str(R.string.send_del), ShadowToast.getTextOfLatestToast());
        waitUntil(() -> !shown(fragment(fav, FVRStatusFragment.class)).contains("Love is all around"));
        assertEquals(Arrays.asList("Love wins"), shown(fragment(fav, FVRStatusFragment.class)));

        // Delete all of the folder: only this folder's statuses go; the empty folder shows the "add" row.
        longPressRow(fragment(fav, FVRStatusFragment.class).getListView(), 0);
        pick(R.string.menu_delall);
        confirmDialog();
        // The emptied folder shows one add row in place of statuses.
        assertEquals(Arrays.asList(str(R.string.menu_add)), waitShown(fav, FVRStatusFragment.class, str(R.string.menu_add)));
        // Only this folder's rows went: Love me true, moved to 3, and Laugh a lot remain, in code
        // order.
        assertEquals(Arrays.asList("Love me true", "Laugh a lot"),
                rows("mystatuses", "SELECT statustext FROM mystatuses ORDER BY code"));
    }

    /** A status row opens the pager at it; delete one reopens it a page back; delete all empties the whole filter. */
    @Test
    public void favouritesPagerDeletesOneThenAllOfItsFilter() {
        addFavourite("Love is all around", 1);
        addFavourite("Laugh a lot", 3);
        // This order puts Laugh a lot at index 1 among all favourites.
        addFavourite("Love me tender", 1);
        FVRStatuses fav = openFavourites(folder(-1));
        waitShown(fav, FVRStatusFragment.class, "Love me tender");
        tapRow(fragment(fav, FVRStatusFragment.class).getListView(), 1);
        Intent intent = started(fav, FVRRandomStatus.class);
        assertEquals(-1, intent.getIntExtra("mId", 0));
        // mId -1 is the all-favourites filter and sId the tapped row's index.
        assertEquals(1, intent.getIntExtra("sId", 0));

        FVRRandomStatus pager = start(FVRRandomStatus.class, intent);
        assertEquals(str(R.string.all_st), ((TextView) pager.findViewById(R.id.hello)).getText().toString());
        assertEquals("Laugh a lot", pageText(pager));
        pager.findViewById(R.id.next).performClick();
        pager.findViewById(R.id.next).performClick();
        idle();
        // Two next clicks from index 1 end on index 2, so the second click leaves the pager on the
        // last page.
        assertEquals("Love me tender", pageText(pager));
        pager.findViewById(R.id.context_menu).performClick();
        idle();
        pick(R.string.menu_del);
        assertTrue(pager.isFinishing());
        Intent reopened = started(pager, FVRRandomStatus.class);
        // After index 2 is deleted, the pager restarts at sId 1, one page before the deleted one.
        assertEquals(1, reopened.getIntExtra("sId", 0));

        FVRRandomStatus again = start(FVRRandomStatus.class, reopened);
        // Laugh a lot at index 1 shows the remaining order is Love is all around, then Laugh a
        // lot.
        assertEquals("Laugh a lot", pageText(again));
        again.findViewById(R.id.prev).performClick();
        idle();
        assertEquals("Love is all around", pageText(again));
        again.findViewById(R.id.context_menu).performClick();
        idle();
        pick(R.string.menu_delall);
        confirmDialog();
        assertTrue(again.isFinishing());
        // Delete all clears every favourite in the filter; with filter -1 that empties the whole
        // table.
        assertEquals(0, rows("mystatuses", "SELECT code FROM mystatuses").size());
    }

    /** Leaving the favourites while their lists still load: the loads come in after the screen has gone. */
    @Test
    public void leavingWhileTheListsLoadEndsQuietly() throws Exception {
        addFavourite("Love is all around", 1);
        CountDownLatch hold = new CountDownLatch(1), loaded = new CountDownLatch(1);
        // The first task blocks the serial executor, so the screen's list load queues behind it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try { hold.await(); } catch (InterruptedException e) { throw new AssertionError(e); }
        });
        ActivityController<FVRStatuses> fav = Robolectric.buildActivity(FVRStatuses.class, folder(-1)).setup();
        FVRStatusFragment statuses = fragment(fav.get(), FVRStatusFragment.class);
        // Queued after the load on the same serial executor, so loaded fires only once the work
        // ahead of it has run.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        hold.countDown();
        loaded.await();
        // The screen is destroyed before idling, so the loaded results arrive at a fragment whose
        // screen has gone.
        fav.pause().stop().destroy();
        idle();
        // A null adapter shows the late result was not put into the list, and reaching this line
        // shows it caused no exception.
        assertNull(statuses.getListAdapter());
    }
}
