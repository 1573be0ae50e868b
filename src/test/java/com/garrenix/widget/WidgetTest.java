/*
 * Exercises the home-screen widget and its configure activity through Robolectric's
 * AppWidgetManager shadow. configure() allocates a widget id and starts WidgetConfig with it.
 * Tests click its buttons and the list, colour and size dialogs they open, then save and read back
 * either the drawn widget view or per-widget preferences, whose keys end with the id. Colour
 * pickers are driven by finding their SeekBars in the dialog's view tree. Shown texts are mapped
 * to categories through the "statuses_en" catalogue, and the provider is also called directly to
 * build views or handle deletion.
 */
package com.garrenix.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garrenix.AppTestSupport;
import com.garrenix.ExternalDbOpenHelper;
import com.garrenix.Main;
import com.garrenix.MyStatusActivity;
import com.garrenix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The home-screen widget, MyWidgetProvider, and its configure screen WidgetConfig. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Opens the catalogue for each lookup; finally closes the helper even if the query throws. An
     * unknown text returns "none: " plus the text.
     */
    private String categoryOf(String text) {
        ExternalDbOpenHelper helper = new ExternalDbOpenHelper(app, "statuses_en");
        try (Cursor c = helper.openDataBase().rawQuery("SELECT category FROM statuses WHERE statustext = ?",
                new String[]{text})) {
            return c.moveToFirst() ? c.getString(0) : "none: " + text;
        } finally {
            helper.close();
        }
    }

    private static TextView text(View widget) {
        return widget.findViewById(R.id.update_text);
    }

    private static void click(View view) {
        // Idling after the click lets dialogs and widget updates posted to the main looper take
        // effect before the next step.
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first, so bars are collected in view-tree order; pick relies on that order to treat
     * them as hue, saturation, value, then alpha.
     */
    private static List<SeekBar> sliders(View view, List<SeekBar> found) {
        if (view instanceof SeekBar) found.add((SeekBar) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sliders(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    /** Moves the picker's hue, saturation, value (and alpha, if shown) sliders, then OK. */
    private static void pick(int hue, int alpha) {
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        List<SeekBar> bars = sliders(picker.getWindow().getDecorView(), new ArrayList<>());
        bars.get(0).setProgress(hue);
        // With saturation and value at 100, hue 120 gives green and hue 0 gives red, as the colour
        // assertions later expect.
        bars.get(1).setProgress(100);
        bars.get(2).setProgress(100);
        // A negative alpha skips the fourth bar, for a picker that shows only three.
        if (alpha >= 0) bars.get(3).setProgress(alpha);
        click(picker.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** The launcher's configure step: a widget id is allocated, then WidgetConfig opens with it. */
    private ActivityController<WidgetConfig> configure() {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        ActivityController<WidgetConfig> controller = Robolectric.buildActivity(WidgetConfig.class, intent);
        // The id must exist in the shadow manager before WidgetConfig reads it. get() builds the
        // activity without running onCreate, so the intent is given the id before setup() starts
        // it.
        int id = shadowOf(AppWidgetManager.getInstance(controller.get()))
                .createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        controller.get().setIntent(intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        return controller.setup();
    }

    private static void save(Activity config) {
        // Save is found by its text among the direct children of the content view's root layout,
        // and each match is clicked.
        ViewGroup root = (ViewGroup) ((ViewGroup) config.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof Button && ((Button) v).getText().toString().equals(config.getString(R.string.widget_save)))
                click(v);
        }
    }

    @Test
    public void configureChoosesCategoryColoursAndSizeThenSavesAndDrawsTheWidget() {
        WidgetConfig config = configure().get();
        int id = config.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

        click(config.findViewById(R.id.catchoose));
        AlertDialog cats = ShadowAlertDialog.getLatestAlertDialog();
        // List row 3 is category 2; after OK the button shows that row's label from
        // widget_category.
        shadowOf(cats).clickOnItem(3); // category 2
        click(cats.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(config.getResources().getStringArray(R.array.widget_category)[3],
                ((Button) config.findViewById(R.id.catchoose)).getText().toString());

        click(config.findViewById(R.id.shapecolor));
        // Row 2 of the background dialog is custom colour, which opens the picker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // custom colour
        ShadowLooper.idleMainLooper();
        pick(120, 255);
        click(config.findViewById(R.id.sizefont));
        // Row 6 of the size list is 18.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6); // 18
        ShadowLooper.idleMainLooper();
        click(config.findViewById(R.id.textcolor));
        pick(0, -1);

        save(config);
        assertTrue(config.isFinishing());
        // Saving must finish with RESULT_OK and return the same widget id, as a launcher expects.
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        View widget = shadowOf(AppWidgetManager.getInstance(config)).getViewFor(id);
        TextView status = text(widget);
        assertEquals("2", categoryOf(status.getText().toString()));
        assertEquals(Color.RED, status.getCurrentTextColor());
        // The pixel size divided by scaledDensity gives back the 18 chosen in sp.
        assertEquals(18f, status.getTextSize() / status.getResources().getDisplayMetrics().scaledDensity, 0.01);
        assertEquals(Color.GREEN, ((ColorDrawable) widget.findViewById(R.id.layout).getBackground()).getColor());
    }

    @Test
    public void darkBackgroundAndFavouritesWithoutAnyOpenMainFromTheWidget() {
        WidgetConfig config = configure().get();
        int id = config.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        click(config.findViewById(R.id.catchoose));
        AlertDialog cats = ShadowAlertDialog.getLatestAlertDialog();
        // Row 1 is favourites; row 1 of the background dialog is the dark background.
        shadowOf(cats).clickOnItem(1);
        click(cats.getButton(AlertDialog.BUTTON_POSITIVE));
        click(config.findViewById(R.id.shapecolor));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // dark
        ShadowLooper.idleMainLooper();
        save(config);

        SharedPreferences prefs = app.getSharedPreferences(WidgetConfig.WIDGET_PREF, Context.MODE_PRIVATE);
        // Favourites are stored as theme 101, and the dark choice as the appwidget_dark_bg
        // drawable.
        assertEquals(101, prefs.getInt(WidgetConfig.WIDGET_THEME + id, 0));
        assertEquals(R.drawable.appwidget_dark_bg, prefs.getInt(WidgetConfig.WIDGET_SHAPE + id, 0));
        TextView status = text(shadowOf(AppWidgetManager.getInstance(config)).getViewFor(id));
        // With no favourites saved, the widget shows the nofvr text in white.
        assertEquals(config.getString(R.string.nofvr), status.getText().toString());
        assertEquals(Color.WHITE, status.getCurrentTextColor());
        click(status);
        // Tapping the fallback text opens Main, not MyStatusActivity.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Main.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void cancelledCategoryChecksAndBackgroundPickerLeaveTheConfirmedChoice() {
        WidgetConfig config = configure().get();
        int id = config.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        click(config.findViewById(R.id.catchoose));
        AlertDialog cats = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(cats).clickOnItem(3); // category 2, confirmed
        click(cats.getButton(AlertDialog.BUTTON_POSITIVE));
        click(config.findViewById(R.id.catchoose));
        // The same dialog is reopened; these taps change rows 6 and 3 before Cancel.
        shadowOf(cats).clickOnItem(6); // category 5, cancelled
        shadowOf(cats).clickOnItem(3);
        click(cats.getButton(AlertDialog.BUTTON_NEGATIVE));
        // Cancel must restore the checks confirmed before: row 3 on, row 6 off.
        assertTrue(cats.getListView().isItemChecked(3) && !cats.getListView().isItemChecked(6));
        click(config.findViewById(R.id.shapecolor));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // custom colour, picker cancelled
        ShadowLooper.idleMainLooper();
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        save(config);

        SharedPreferences prefs = app.getSharedPreferences(WidgetConfig.WIDGET_PREF, Context.MODE_PRIVATE);
        // Only the confirmed category 2 is stored, as theme 2 and select "2".
        assertEquals(2, prefs.getInt(WidgetConfig.WIDGET_THEME + id, 0));
        assertEquals("2", prefs.getString(WidgetConfig.WIDGET_THEME_SELECT + id, ""));
        assertEquals(0, prefs.getInt(WidgetConfig.WIDGET_SHAPE_FLAG + id, -1));
        // A cancelled picker keeps shape flag 0 and the default appwidget_bg drawable.
        assertEquals(R.drawable.appwidget_bg, prefs.getInt(WidgetConfig.WIDGET_SHAPE + id, 0));
    }

    @Test
    public void onlyStatusesOver140CharactersShowTheFallbackText() throws Exception {
        AppTestSupport.onlyStatusesOver140Characters();
        for (int theme : new int[]{101, 99, -1}) { // favourites, one category, a list
            // Id 5 is never created; its theme and select are written straight into the widget
            // preferences for buildUpdate to read.
            app.getSharedPreferences(WidgetConfig.WIDGET_PREF, Context.MODE_PRIVATE).edit()
                    .putInt(WidgetConfig.WIDGET_THEME + 5, theme).putString(WidgetConfig.WIDGET_THEME_SELECT + 5, "98, 99").commit();
            RemoteViews[] views = new RemoteViews[1];
            AppTestSupport.endsWithin30Seconds("theme " + theme, () -> views[0] = MyWidgetProvider.buildUpdate(app, 5));
            // Applying the RemoteViews with a null parent inflates them, so the shown text can be
            // read.
            assertEquals(app.getString(R.string.nofvr), text(views[0].apply(app, null)).getText().toString());
        }
    }

    @Test
    public void configureWithoutAWidgetIdCloses() {
        WidgetConfig config = Robolectric.buildActivity(WidgetConfig.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)).setup().get();
        // Without a widget id extra the screen finishes at once with RESULT_CANCELED.
        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
    }

    @Test
    public void addedWidgetShowsAStatusRefreshesAndOpensIt() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        View widget = shadowOf(manager).getViewFor(id);
        // Creating the widget draws it straight away, with a catalogue text and #0101A1 text
        // colour.
        assertTrue(!categoryOf(text(widget).getText().toString()).startsWith("none"));
        assertEquals(Color.parseColor("#0101A1"), text(widget).getCurrentTextColor());

        // the user's favourites become its category; the refresh button shows one of them
        ExternalDbOpenHelper my = new ExternalDbOpenHelper(app, "mystatuses");
        SQLiteDatabase db = my.openDataBase();
        ExternalDbOpenHelper.addFVR(app, db, "Widget favourite", 0);
        my.close();
        app.getSharedPreferences(WidgetConfig.WIDGET_PREF, Context.MODE_PRIVATE).edit()
                .putInt(WidgetConfig.WIDGET_THEME + id, 101).commit();
        click(widget.findViewById(R.id.refresh));
        // The view is fetched again after the refresh to read the redrawn text.
        widget = shadowOf(manager).getViewFor(id);
        assertEquals("Widget favourite", text(widget).getText().toString());

        click(text(widget));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MyStatusActivity.class.getName(), opened.getComponent().getClassName());
        // Tapping the text opens MyStatusActivity carrying the shown status and act=1.
        assertEquals("Widget favourite", opened.getStringExtra("status"));
        assertEquals(1, opened.getIntExtra("act", 0));

        // The deletion broadcast goes straight to this widget's provider. Since only this widget
        // was configured, its removal must leave WIDGET_PREF empty.
        shadowOf(manager).getAppWidgetProviderFor(id).onReceive(app,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        assertTrue(app.getSharedPreferences(WidgetConfig.WIDGET_PREF, Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
