/*
 * Tests the multi-choice dialog NotifyCatSelect shows for the daily status categories. Each test
 * stores a choice, starts the activity, takes the latest AlertDialog, taps rows through its shadow
 * and presses OK or Cancel, then reads the two preferences back. Rows are offset from category
 * numbers: row 0 is all, row 1 favourites, row n+1 category n, so a stored "3" appears as row 4.
 * OK stores 101 for favourites, 0 for all, the number itself for one category, or -1 with a ",
 * "-joined list for several; Cancel leaves both keys untouched.
 */
package com.garrenix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** NotifyCatSelect, the categories of the daily status (rows: 0 all, 1 favourites, 2.. categories 1..). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // every row of the dialog on screen
public class NotifyCatSelectTest {

    /**
     * The app's default preferences, whose keys match those DailyStatusTest writes for the
     * receiver.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Kept so the button helpers can check the activity finishes after its dialog closes.
     */
    private Activity screen;

    /** Opens the screen as the notification settings' entry does, with the stored choice; returns its dialog. */
    private AlertDialog open(int theme, String select) {
        // Committed before the activity is built, so its onCreate reads this choice when it checks
        // rows.
        prefs.edit().putInt("notify_theme_", theme).putString("notify_theme_select_", select).commit();
        screen = Robolectric.buildActivity(NotifyCatSelect.class,
                new Intent().setClassName("com.garrenix", "com.garrenix.service.NotifyCatSelect")).setup().get();
        // The dialog is shown through the main looper, so it only exists once the looper is idled.
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<Integer> checked(AlertDialog dialog) {
        SparseBooleanArray rows = dialog.getListView().getCheckedItemPositions();
        List<Integer> on = new ArrayList<>();
        // The array holds only positions that were set and reads false for the rest, so every row
        // up to getCount() is asked in turn.
        for (int i = 0; i < dialog.getListView().getCount(); i++) if (rows.get(i)) on.add(i);
        return on;
    }

    private static void tap(AlertDialog dialog, int row) {
        shadowOf(dialog).clickOnItem(row);
        ShadowLooper.idleMainLooper();
    }

    private void yes(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Closing the dialog with OK must also finish the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pickingTwoCategoriesStoresTheListForTheReceiver() {
        AlertDialog dialog = open(3, "3");
        // Stored category 3 shows as row 4; tapping row 6 then adds category 5.
        assertEquals(Arrays.asList(4), checked(dialog));
        tap(dialog, 6);
        yes(dialog);
        assertEquals(-1, prefs.getInt("notify_theme_", 0));
        // The two categories are stored in ascending order with theme -1.
        assertEquals("3, 5", prefs.getString("notify_theme_select_", ""));
    }

    @Test
    public void theStoredChoiceIsShownChecked() {
        // "2, 5" shows as rows 3 and 6.
        assertEquals(Arrays.asList(3, 6), checked(open(-1, "2, 5")));
        List<Integer> all = checked(open(0, "0"));
        // Twelve checked rows (row 0 plus categories 1 to 11) with row 1, favourites, left out.
        assertEquals(12, all.size());
        assertTrue(!all.contains(1));
        assertEquals(Arrays.asList(1), checked(open(101, "101")));
    }

    @Test
    public void allChecksEveryCategoryButFavouritesAndIsStoredAsZero() {
        AlertDialog dialog = open(101, "101");
        tap(dialog, 0);
        List<Integer> on = checked(dialog);
        assertEquals(12, on.size());
        assertTrue(!on.contains(1));
        yes(dialog);
        assertEquals(0, prefs.getInt("notify_theme_", -5));
        // All is stored as 0 with a list that begins with 0 and then counts up through the
        // categories.
        assertTrue(prefs.getString("notify_theme_select_", "").startsWith("0, 1, 2, "));
    }

    @Test
    public void favouritesAreExclusive() {
        AlertDialog dialog = open(-1, "2, 5");
        tap(dialog, 1);
        // Checking favourites clears every other row.
        assertEquals(Arrays.asList(1), checked(dialog));
        yes(dialog);
        assertEquals(101, prefs.getInt("notify_theme_", 0));
        assertEquals("101", prefs.getString("notify_theme_select_", ""));

        dialog = open(101, "101");
        tap(dialog, 2); // a category unchecks favourites
        assertEquals(Arrays.asList(2), checked(dialog));
        yes(dialog);
        // A single category is stored as its number under both keys, not as -1 with a one-item
        // list.
        assertEquals(1, prefs.getInt("notify_theme_", 0));
        assertEquals("1", prefs.getString("notify_theme_select_", ""));
    }

    @Test
    public void aCategoryUnchecksAllAndNothingCheckedMeansAll() {
        AlertDialog dialog = open(0, "0");
        tap(dialog, 4); // unchecks category 3 and "all"
        assertTrue(!checked(dialog).contains(0));
        yes(dialog);
        assertEquals(-1, prefs.getInt("notify_theme_", 0));
        // Unchecking category 3 leaves the other ten of 1 to 11, stored as a list.
        assertEquals("1, 2, 4, 5, 6, 7, 8, 9, 10, 11", prefs.getString("notify_theme_select_", ""));

        dialog = open(0, "0");
        tap(dialog, 0); // unchecking "all" clears every row
        assertEquals(Arrays.asList(), checked(dialog));
        yes(dialog);
        // An empty selection is stored the same as all: 0 and "0".
        assertEquals(0, prefs.getInt("notify_theme_", -5));
        assertEquals("0", prefs.getString("notify_theme_select_", ""));
    }

    @Test
    public void cancelKeepsTheStoredChoice() {
        AlertDialog dialog = open(3, "3");
        tap(dialog, 6);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        // The tap on row 6 was made before Cancel, yet the stored category stays 3.
        assertEquals(3, prefs.getInt("notify_theme_", 0));
        assertEquals("3", prefs.getString("notify_theme_select_", ""));
    }
}
