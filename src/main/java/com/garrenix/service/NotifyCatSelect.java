/*
 * Shows a multi-choice dialog of notification categories, preselected from saved preferences, and
 * saves the choice back. CatSelect reads the stored theme number and category list, builds the
 * checked array and selectedItems, and opens the dialog. The item listener keeps both in step with
 * the list view. The confirm button turns the selection into catpos, then selectCat writes both
 * preference keys before the activity finishes. Row 0 acts as "every row but row 1", and row 1
 * excludes every other row. StatusBroadcastReceiver reads the same two keys to pick the text for
 * its notification.
 */
package com.garrenix.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;

import com.garrenix.R;
import com.garrenix.util.LocaleHelper;

import java.util.ArrayList;

public class NotifyCatSelect extends Activity {

    /**
     * Set by the confirm button to one of three values: a single row index, 0 when row 0 leads the
     * selection, or -1 for several rows. selectCat reads it afterwards.
     */
    private int catpos = 0;
    public static final String TAG = null;

    public static final String NOTIFY_PREF = "notify_pref";
    /**
     * Preference key for the saved theme number; StatusBroadcastReceiver reads the same literal
     * string.
     */
    public static final String NOTIFY_THEME = "notify_theme_";
    /**
     * Preference key for the saved category list, whose entries are joined with ", ".
     */
    public static final String NOTIFY_THEME_SELECT = "notify_theme_select_";

    /**
     * Row indices currently chosen, shared by the dialog listeners and selectCat. Whenever row 0
     * is present it sits at index 0, and the listener and confirm button rely on that position.
     */
    ArrayList<Integer> selectedItems;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Lets LocaleHelper supply the base context, so strings loaded by this activity come from
        // the context it returns.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.making_bar);
        CatSelect();
    }

    /**
     * Устанавливает тему уведомления.
     */
    private void CatSelect() {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // A negative value means several categories, 0 means every row but row 1, and 101 also
        // checks row 1.
        int theme = settings.getInt(NOTIFY_THEME, 0);
        // The default "1" applies only when no list was ever saved.
        String cat_select = settings.getString(NOTIFY_THEME_SELECT, "1");

        final CharSequence cats[] = getResources().getStringArray(R.array.widget_category);
        CharSequence stat_dial = getString(R.string.dirs);

        int f = 0;
        selectedItems = new ArrayList();
        boolean[] cList = new boolean[cats.length];

        // Stripping spaces undoes the ", " separator written by selectCat, so "3, 5" becomes
        // ["3","5"]. Integer.parseInt below throws NumberFormatException if an entry is not a
        // whole number.
        final String[] selectedCats = cat_select.replace(" ", "").split(",");

        for (int i = 0; i < cats.length; i++) {
            if (theme < 0) {
                cList[i] = false;
                for (int k = 0; k < selectedCats.length; k++) {
                    f = Integer.parseInt(selectedCats[k]);
                    // A stored number f checks row f+1, so "3,5" checks rows 4 and 6.
                    if (i == (f + 1)) {
                        cList[i] = true;
                        selectedItems.add(i);
                    }

                }

            } else if (theme == 0) {
                if (i != 1) {
                    cList[i] = true;
                    selectedItems.add(i);
                } else cList[i] = false;

            } else if (theme == i) {
                // Checks row theme+1, not row theme, and the increment also makes the loop skip
                // that row; theme 2 checks row 3.
                i++;
                cList[i] = true;
                selectedItems.add(i);

            } else cList[i] = false;

        }
        // Runs after the loop, so with fewer than 102 rows, theme 101 leaves only row 1 checked.
        if (theme == 101) {

            cList[1] = true;
            selectedItems.add(1);
        }

        AlertDialog.Builder ab = new AlertDialog.Builder(this);

        ab.setTitle(stat_dial)

                .setMultiChoiceItems(cats, cList, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        int f;

                        // Row 0 rebuilds the whole selection. Checking it selects every row except
                        // row 1; unchecking it clears every other row and leaves selectedItems
                        // empty.
                        if (which == 0) {
                            selectedItems.clear();
                            if (isChecked) {
                                selectedItems.add(which);
                                for (int i = 0; i < cats.length; i++) {
                                    // f is 1 for each row other than rows 0 and 1.
                                    f = !(i == which) &
                                            !(i == 1) ? 1 : 0;
                                    if (f != 0) {
                                        ((AlertDialog) dialog).getListView().setItemChecked(i, true);
                                        selectedItems.add(i);
                                        cList[i] = true;
                                    }
                                }
                                ((AlertDialog) dialog).getListView().setItemChecked(1, false);
                                cList[1] = false;


                            } else {
                                for (int i = 0; i < cats.length; i++) {
                                    f = !(i == which) ? 1 : 0;
                                    if (f != 0) {
                                        ((AlertDialog) dialog).getListView().setItemChecked(i, false);
                                        cList[i] = false;
                                    }
                                }

                            }
                        } else if (which == 1) {
                            // Row 1 is exclusive: every other row is unchecked, and the selection
                            // ends as [1] or empty.
                            selectedItems.clear();
                            for (int i = 0; i < cats.length; i++) {
                                f = !(i == which) ? 1 : 0;
                                if (f != 0) {
                                    ((AlertDialog) dialog).getListView().setItemChecked(i, false);
                                    cList[i] = false;
                                }
                            }
                            if (isChecked) {
                                selectedItems.add(which);
                            } else if (selectedItems.contains(which)) {
                                // Boxing makes remove match by value; remove(int) would treat
                                // which as an index.
                                selectedItems.remove(Integer.valueOf(which));
                            }
                        } else {

                            // Choosing any other row drops row 0 or row 1. remove(0) removes by
                            // index, which works because in those cases row 0, or the lone row 1,
                            // is at index 0.
                            if (selectedItems.contains(0)) {
                                selectedItems.remove(0);
                                ((AlertDialog) dialog).getListView().setItemChecked(0, false);
                                cList[0] = false;

                            } else if (selectedItems.contains(1)) {
                                selectedItems.remove(0);
                                ((AlertDialog) dialog).getListView().setItemChecked(1, false);
                                cList[1] = false;

                            }
                            if (isChecked) {
                                selectedItems.add(which);
                            } else if (selectedItems.contains(which)) {
                                selectedItems.remove(Integer.valueOf(which));
                            }
                        }
                    }
                })
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // An empty selection is saved as row 0.
                        if (selectedItems.size() == 0) {
                            selectedItems.add(0);
                        }
                        // A selection led by row 0 counts as row 0. For example, [0,2,3] gives
                        // catpos 0, [4] gives 4 and [3,5] gives -1.
                        if (selectedItems.size() == 1 || selectedItems.get(0) == 0) {
                            catpos = selectedItems.get(0);
                        } else if (selectedItems.size() > 1) {
                            catpos = -1;
                        }

                        // Preferences are written before finish closes the activity.
                        selectCat();
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel leaves the stored preferences unchanged.
                        finish();
                    }
                })
                .create()
                .show();

    }

    /**
     * Записываем параметры в настройки.
     */

    private void selectCat() {
        String catpos_name = "";
        String theme = "";

        // -1 marks several rows. Otherwise the widget_cat entry at catpos is stored, so that entry
        // must parse as an integer.
        if (catpos < 0) {
            theme = -1 + "";
        } else {
            theme = getStringFromArray(R.array.widget_cat, catpos);
        }

        // Joins the widget_cat entries of the chosen rows in list order with ", ", so rows [3,5]
        // give entry 3, then ", ", then entry 5.
        if (selectedItems.size() == 1) {
            catpos_name = getStringFromArray(R.array.widget_cat, selectedItems.get(0));
        } else {
            for (int i = 0; i < selectedItems.size(); i++) {
                if (i == 0) {
                    catpos_name = getStringFromArray(R.array.widget_cat, selectedItems.get(i));
                } else catpos_name += ", " + getStringFromArray(R.array.widget_cat, selectedItems.get(i));
            }
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        // Integer.parseInt throws NumberFormatException when theme is empty, which is what
        // getStringFromArray returns for a bad position.
        editor.putInt(NOTIFY_THEME, Integer.parseInt(theme));
        editor.putString(NOTIFY_THEME_SELECT, catpos_name);
        // commit writes synchronously, so the values are stored before finish runs.
        editor.commit();
    }

    /**
     * Возвращает строку из String Array.
     *
     * @param resId ресурс String Array
     * @param position позиция
     * @return строка на позиции или пустая строка при ошибке
     */
    private String getStringFromArray(int resId, int position) {
        String result = "";
        try {
            Resources res = getResources();
            String[] array = res.getStringArray(resId);
            // An out-of-range position throws ArrayIndexOutOfBoundsException, which is caught
            // below and leaves the empty default.
            result = array[position];
        } catch (Exception ex) {
            // при ошибке возвращается пустая строка
        }
        return result;
    }
}
