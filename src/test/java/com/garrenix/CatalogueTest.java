/*
 * Robolectric tests over the category list (IdevOwnSqliteDbActivity) and the one-status pager
 * (RandomStatus), run on the catalogue shipped with the app. Each test starts screens with the
 * StatusScreensSupport and AppTestSupport helpers, then taps rows, buttons and popup items. It
 * then checks the intents started, toasts, the clipboard, the default SharedPreferences and the
 * rows of statuses_en and mystatuses. openCategory waits for the list's rows to arrive, and
 * pageText finds the text of the page currently shown.
 */
package com.garrenix;

import static com.garrenix.AppTestSupport.*;
import static com.garrenix.StatusScreensSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The catalogue list of one category and the one-status pager over it, on the shipped catalogue. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    private static IdevOwnSqliteDbActivity openCategory(Intent intent) {
        IdevOwnSqliteDbActivity list = start(IdevOwnSqliteDbActivity.class, intent);
        ListView rows = list.findViewById(R.id.statList);
        // The adapter and its rows appear only after the list finishes loading, so the test idles
        // until at least one row is laid out. It fails after 20 s.
        waitUntil(() -> rows.getAdapter() != null && rows.getChildCount() > 0);
        return list;
    }

    private static String pageText(RandomStatus pager) {
        for (Fragment f : pager.getSupportFragmentManager().getFragments()) {
            // The pager also keeps neighbour pages as fragments, but only the current page has its
            // menu visible. Returns null if no fragment qualifies.
            if (f.isMenuVisible()) return ((TextView) f.getView()).getText().toString();
        }
        return null;
    }

    @Test
    public void categoryRowOfMainListsItsStatusesAndActsOnThem() {
        Main main = startMain();
        // Row 1 of Main's list is the category titled "Love", whose statuses are compared with
        // catalogue category 1.
        tapRow(main.findViewById(R.id.mainList), 1);
        IdevOwnSqliteDbActivity list = openCategory(started(main, IdevOwnSqliteDbActivity.class));

        assertEquals("Love", ((TextView) list.findViewById(R.id.hello)).getText().toString());
        ListView rows = list.findViewById(R.id.statList);
        // The first three adapter items must equal, in order, the rows of category 1, so that
        // category must hold exactly three.
        assertEquals(rows("statuses_en", "SELECT statustext FROM statuses WHERE category = 1"),
                Arrays.asList(rows.getAdapter().getItem(0), rows.getAdapter().getItem(1), rows.getAdapter().getItem(2)));
        String second = (String) rows.getAdapter().getItem(1);

        // A row's long-press menu offers these five actions in this order.
        assertEquals(Arrays.asList(str(R.string.menu_photos), str(R.string.menu_edit_send), str(R.string.menu_copy),
                str(R.string.menu_fvr), str(R.string.menu_send)), longPressRow(rows, 1));
        pick(R.string.menu_fvr);
        assertEquals(str(R.string.send_fvr), ShadowToast.getTextOfLatestToast());
        // A favourite stores the category along with the text; each row comes back as
        // category|text.
        assertEquals(Arrays.asList("1|" + second), rows("mystatuses", "SELECT category, statustext FROM mystatuses"));

        longPressRow(rows, 1);
        pick(R.string.menu_copy);
        ClipboardManager clip = (ClipboardManager) list.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(second, clip.getPrimaryClip().getItemAt(0).getText().toString());

        longPressRow(rows, 1);
        pick(R.string.menu_send);
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Send opens a chooser whose wrapped intent carries the status as EXTRA_TEXT.
        assertEquals(second, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        tapRow(rows, 2);
        Intent one = started(list, RandomStatus.class);
        // Tapping row 2 opens the pager with the category in mId and the row position in sId.
        assertEquals(1, one.getIntExtra("mId", -1));
        assertEquals(2, one.getIntExtra("sId", -1));

        list.findViewById(R.id.back).performClick();
        // Back finishes the list activity.
        assertTrue(list.isFinishing());
    }

    /** The popup's bookmark keeps category and first visible row; Main's bookmark item (mId 1000) comes back to them. */
    @Test
    @Config(qualifiers = "w320dp-h160dp")
    public void bookmarkKeepsCategoryAndRow() {
        // The small 320×160 dp screen leaves rows off screen, so setSelection(1) can move the
        // first visible row. mId 2 opens category 2 directly.
        IdevOwnSqliteDbActivity list = openCategory(new Intent(RuntimeEnvironment.getApplication(),
                IdevOwnSqliteDbActivity.class).putExtra("mId", 2));
        ListView rows = list.findViewById(R.id.statList);
        rows.setSelection(1);
        idle();
        assertEquals(1, rows.getFirstVisiblePosition());
        ((ImageButton) list.findViewById(R.id.more)).performClick();
        // Popup row 2 sets the bookmark, stored as mId and pos in the default preferences.
        popupRow(2);
        assertEquals(str(R.string.set_bookmark), ShadowToast.getTextOfLatestToast());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(list);
        assertEquals(2, prefs.getInt("mId", 0));
        assertEquals(1, prefs.getInt("pos", 0));

        Main main = startMain();
        main.findViewById(R.id.plus).performClick();
        popupRow(2);
        Intent intent = started(main, IdevOwnSqliteDbActivity.class);
        // Main's popup row 2 opens the list with mId 1000. The list resolves that to the stored
        // category 2, titled "Friendship", and to the stored pos 1.
        assertEquals(1000, intent.getIntExtra("mId", 0));
        IdevOwnSqliteDbActivity back = openCategory(intent);
        assertEquals("Friendship", ((TextView) back.findViewById(R.id.hello)).getText().toString());
        assertEquals(str(R.string.your_bookmark), ShadowToast.getTextOfLatestToast());
        // The scroll to the bookmark comes after loading, so the test waits for it instead of
        // checking at once.
        waitUntil(() -> ((ListView) back.findViewById(R.id.statList)).getFirstVisiblePosition() == 1);
    }

    /** The third opening asks for a rating (online); the popup's search item opens the search. */
    @Test
    public void thirdOpeningAsksForRatingAndPopupOpensSearch() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IdevOwnSqliteDbActivity.class).putExtra("mId", 3);
        // Each call starts a new list activity; the rating question is looked for after the third.
        openCategory(intent);
        openCategory(intent);
        IdevOwnSqliteDbActivity list = openCategory(intent);
        boolean asked = false;
        // The rating dialog is told apart by its neutral button text updateNo, among all dialogs
        // still showing.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            asked |= d instanceof AlertDialog && d.isShowing()
                    && str(R.string.updateNo).equals(((AlertDialog) d).getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        }
        assertTrue(asked);
        ((ImageButton) list.findViewById(R.id.more)).performClick();
        popupRow(1);
        started(list, AdvancedSearchActivity.class);
    }

    /** The row tapped opens at its page; next/prev stop at the ends; favourite goes to the category; page bookmark. */
    @Test
    public void pagerBrowsesTheCategoryFromTheTappedRow() {
        // Online mode on with a network: a row of the local list still opens on the local catalogue (mend 1).
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("onlineMode", true).commit();
        IdevOwnSqliteDbActivity list = openCategory(new Intent(RuntimeEnvironment.getApplication(),
                IdevOwnSqliteDbActivity.class).putExtra("mId", 3));
        ListView rows = list.findViewById(R.id.statList);
        // Tapping row 1 of category 3 ("Funny") opens the pager at page 1, with the same text as
        // the list's row 1.
        tapRow(rows, 1);
        RandomStatus pager = start(RandomStatus.class, started(list, RandomStatus.class));
        ViewPager pages = pager.findViewById(R.id.pager);
        assertEquals("Funny", ((TextView) pager.findViewById(R.id.hello)).getText().toString());
        assertEquals(1, pages.getCurrentItem());
        assertEquals(rows.getAdapter().getItem(1), pageText(pager));

        // Two nexts from page 1 stop at page 2, so next stops at the last of the three pages.
        // Three prevs from there stop at 0.
        pager.findViewById(R.id.next).performClick();
        pager.findViewById(R.id.next).performClick();
        idle();
        assertEquals(2, pages.getCurrentItem());
        assertEquals(rows.getAdapter().getItem(2), pageText(pager));
        pager.findViewById(R.id.prev).performClick();
        pager.findViewById(R.id.prev).performClick();
        pager.findViewById(R.id.prev).performClick();
        idle();
        assertEquals(0, pages.getCurrentItem());
        pager.findViewById(R.id.random).performClick();
        idle();
        // Random may land on any of the three pages, so only the range is checked.
        assertTrue(pages.getCurrentItem() >= 0 && pages.getCurrentItem() < 3);
        pager.findViewById(R.id.next).performClick();
        pager.findViewById(R.id.prev).performClick();
        pager.findViewById(R.id.next).performClick();
        idle();
        // The page after next, prev, next depends on where random landed, so it is recorded for
        // the checks that follow.
        int page = pages.getCurrentItem();
        String text = pageText(pager);

        pager.findViewById(R.id.context_menu).performClick();
        idle();
        pick(R.string.menu_fvr);
        // Favouriting from the pager stores category 3 with the current page's text.
        assertEquals(Arrays.asList("3|" + text), rows("mystatuses", "SELECT category, statustext FROM mystatuses"));
        pager.findViewById(R.id.edit_menu).performClick();
        // Edit hands the current text to MyStatusActivity in the extra status.
        assertEquals(text, started(pager, MyStatusActivity.class).getStringExtra("status"));

        ((ImageButton) pager.findViewById(R.id.more)).performClick();
        // Popup row 2 bookmarks category and page. A new pager opened with mId 1000 reopens at
        // that page with the same text.
        popupRow(2);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(pager);
        assertEquals(3, prefs.getInt("mId", 0));
        assertEquals(page, prefs.getInt("pos", -1));
        RandomStatus again = start(RandomStatus.class, new Intent(pager, RandomStatus.class).putExtra("mId", 1000));
        assertEquals(str(R.string.your_bookmark), ShadowToast.getTextOfLatestToast());
        assertEquals(page, ((ViewPager) again.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(text, pageText(again));
    }

    /** The pager on a category the catalogue holds no status of (12, the pictures): Random leaves the empty pager as it is. */
    @Test
    public void randomOnACategoryWithoutStatusesKeepsThePager() {
        // The catalogue holds no status in category 12, so the adapter count is 0 before Random
        // and stays 0 after it.
        RandomStatus pager = start(RandomStatus.class,
                new Intent(RuntimeEnvironment.getApplication(), RandomStatus.class).putExtra("mId", 12));
        pager.findViewById(R.id.random).performClick();
        idle();
        assertEquals(0, ((ViewPager) pager.findViewById(R.id.pager)).getAdapter().getCount());
    }
}
