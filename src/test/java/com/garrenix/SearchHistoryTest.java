/*
 * Exercises the search screen, the pager it opens over its results, and the history of statuses
 * posted to networks. Search sources are two flags, search_cat and search_fvr, in the searchPREF
 * file, set through the options dialog. Favourites and the history log live in the local
 * mystatuses database, which the tests read back with SQL through rows(). Context actions are
 * reached by long-pressing a row and picking a menu title, and their effects are checked as rows,
 * toasts or started intents.
 */
package com.garrenix;

import static com.garrenix.AppTestSupport.*;
import static com.garrenix.StatusScreensSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import com.garrenix.twitter.TwitterActivity;
import com.garrenix.vkontakte.VkontakteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Search (and its results in the pager) and the history of posted statuses. */
@RunWith(RobolectricTestRunner.class)
public class SearchHistoryTest {

    private static void search(AdvancedSearchActivity screen, String query, int expected) {
        ((EditText) screen.findViewById(R.id.etSearch)).setText(query);
        screen.findViewById(R.id.btnSearch).performClick();
        TextView result = screen.findViewById(R.id.search_result);
        waitUntil(() -> result.getText().toString().equals(str(R.string.search_result1) + ": " + expected));
    }

    /** Ticks the given rows of the search options dialog, then OK. */
    private static void options(AdvancedSearchActivity screen, int... rows) {
        // Opens the options dialog and clicks each given row index, toggling that source, before
        // pressing OK.
        screen.findViewById(R.id.search_option).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int row : rows) dialog.getListView().performItemClick(null, row, row);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void searchFindsInCatalogueAndFavouritesByTheChosenSources() {
        // Seeds one favourite in category 5 before Main starts.
        addFavourite("Old friends are gold", 5);
        Main main = startMain();
        main.findViewById(R.id.plus).performClick();
        // Row 1 of the plus popup opens the search screen.
        popupRow(1);
        AdvancedSearchActivity screen = start(AdvancedSearchActivity.class, started(main, AdvancedSearchActivity.class));

        ((EditText) screen.findViewById(R.id.etSearch)).setText("f");
        screen.findViewById(R.id.btnSearch).performClick();
        // A one-letter query is answered at once with search_result0, without a count.
        assertEquals(str(R.string.search_result0), ((TextView) screen.findViewById(R.id.search_result)).getText().toString());

        // By default only the catalogue: its rows offer "favourite", not "delete"; favourite keeps the row's category.
        search(screen, "friend", 3);
        ListView list = screen.findViewById(R.id.searchList);
        String first = (String) list.getAdapter().getItem(0);
        List<String> menu = longPressRow(list, 0);
        assertTrue(menu.contains(str(R.string.menu_fvr)) && !menu.contains(str(R.string.menu_del)));
        pick(R.string.menu_fvr);
        // Favouriting the first catalogue hit stores it with its category, 2, after the seeded
        // row; ORDER BY code keeps insertion order.
        assertEquals(Arrays.asList("5|Old friends are gold", "2|" + first),
                rows("mystatuses", "SELECT category, statustext FROM mystatuses ORDER BY code"));

        // Ticking row 1 turns favourites on alongside the catalogue. Five hits follow: three from
        // the catalogue plus two favourites, the seeded one at index 3 and the one just added.
        options(screen, 1);
        SharedPreferences flags = screen.getSharedPreferences("searchPREF", Context.MODE_PRIVATE);
        assertTrue(flags.getBoolean("search_cat", false) && flags.getBoolean("search_fvr", false));
        search(screen, "friend", 5);
        assertEquals("Old friends are gold", list.getAdapter().getItem(3));
        menu = longPressRow(list, 3);
        assertTrue(menu.contains(str(R.string.menu_del)) && !menu.contains(str(R.string.menu_fvr)));
        // Deleting the seeded favourite leaves only the row added above, and the search screen
        // finishes and starts itself again.
        pick(R.string.menu_del);
        assertEquals(Arrays.asList("2|" + first), rows("mystatuses", "SELECT category, statustext FROM mystatuses"));
        assertTrue(screen.isFinishing());

        // Clearing both sources brings the catalogue back.
        AdvancedSearchActivity again = start(AdvancedSearchActivity.class, started(screen, AdvancedSearchActivity.class));
        // Ticking rows 0 and 1 clears both sources, and the screen turns search_cat back on so
        // that at least the catalogue stays searched.
        options(again, 0, 1);
        assertTrue(flags.getBoolean("search_cat", false));
        assertFalse(flags.getBoolean("search_fvr", true));
    }

    /** A result opens the pager in search mode, also with online mode on (mend 1); a favourite keeps its category (mends 3, 4). */
    @Test
    public void searchResultOpensThePagerOverTheResults() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("onlineMode", true).commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("searchPREF", Context.MODE_PRIVATE).edit()
                .putBoolean("search_fvr", true).commit();
        addFavourite("Old friends are gold", 5);
        AdvancedSearchActivity screen = start(AdvancedSearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AdvancedSearchActivity.class));
        // Four hits: three from the catalogue plus the seeded favourite, which is row 3 and opens
        // the pager with mId 2000.
        search(screen, "friend", 4);
        ListView list = screen.findViewById(R.id.searchList);
        tapRow(list, 3);
        Intent intent = started(screen, RandomStatus.class);
        assertEquals(2000, intent.getIntExtra("mId", 0));

        RandomStatus pager = start(RandomStatus.class, intent);
        // In search mode the pager's header shows the result count, and the more button is hidden.
        assertEquals(str(R.string.search_result1) + ": 4", ((TextView) pager.findViewById(R.id.hello)).getText().toString());
        assertEquals(View.GONE, pager.findViewById(R.id.more).getVisibility());
        pager.findViewById(R.id.context_menu).performClick();
        idle();
        // The favourite's own menu offers no Favourite item.
        assertFalse(menuTitles().contains(str(R.string.menu_fvr)));
        pick(R.string.menu_copy);

        // prev moves to row 2, a catalogue result, and favouriting it stores the row with category
        // 2.
        pager.findViewById(R.id.prev).performClick();
        idle();
        pager.findViewById(R.id.context_menu).performClick();
        idle();
        pick(R.string.menu_fvr);
        assertEquals(Arrays.asList("2|" + list.getAdapter().getItem(2)),
                rows("mystatuses", "SELECT category, statustext FROM mystatuses WHERE code > 1"));
    }

    /** Statuses posted by the network screens, newest first; where/when, repost, delete all; no network. */
    @Test
    public void historyListsPostedStatusesAndActsOnThem() {
        // Two entries are logged in the statuslog table, Twitter first and then VK, and the list
        // must show the newest first.
        Robolectric.buildActivity(TwitterActivity.class).get()
                .addMyStatus("mystatuses", "statuslog", "tw", "Posted to Twitter", 604800);
        Robolectric.buildActivity(VkontakteActivity.class).get()
                .addMyStatus("mystatuses", "statuslog", "vk", "Posted to VK", 604800);
        // With tw set to false, the row menu below has no Twitter repost item.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("tw", false).commit();

        MyStatusActivity edit = start(MyStatusActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MyStatusActivity.class).putExtra("status", "Anything"));
        edit.findViewById(R.id.btHistory).performClick();
        History history = start(History.class, started(edit, History.class));
        ListView list = history.findViewById(android.R.id.list);
        waitUntil(() -> list.getAdapter() != null && list.getChildCount() == 2);
        assertEquals("Posted to VK", list.getAdapter().getItem(0));
        assertEquals("Posted to Twitter", list.getAdapter().getItem(1));

        // Tapping a row shows a toast that starts with the network label and " -- " and ends with
        // " -- -- " plus adv_context.
        tapRow(list, 1);
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith(str(R.string.tw) + " -- ") && toast.endsWith(" -- -- " + str(R.string.adv_context)));

        List<String> menu = longPressRow(list, 1);
        assertFalse(menu.contains(str(R.string.menu_twcoms)));
        assertTrue(menu.contains(str(R.string.menu_vkcoms)) && menu.contains(str(R.string.menu_edit)));
        // The VK repost item opens the VK screen with row 1's text and shows the send_vk toast.
        pick(R.string.menu_vkcoms);
        assertEquals("Posted to Twitter", started(history, VkontakteActivity.class).getStringExtra("status"));
        assertEquals(str(R.string.send_vk), ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = (ConnectivityManager) history.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, Edit shows send_noinet and starts nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        longPressRow(list, 0);
        pick(R.string.menu_edit);
        assertEquals(str(R.string.send_noinet), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(history).getNextStartedActivity());

        longPressRow(list, 0);
        // Delete all, once confirmed, empties statuslog; History finishes and starts itself again.
        pick(R.string.menu_delall);
        confirmDialog();
        assertEquals(0, rows("mystatuses", "SELECT code FROM statuslog").size());
        assertTrue(history.isFinishing());
        started(history, History.class);
    }
}
