/*
 * Shows a multi-choice dialog for a preference whose entries and values come from the XML
 * attributes read in the constructor. onClick() loads one stored boolean per value and edits a
 * local copy as boxes are ticked. Only when OK is pressed does it offer the checked values to the
 * change listener, and then write every box back.
 */
package com.garrenix.newpopupmenu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A multi-choice preference. Its entries (android:entries, android:entryValues) are kept as one
 * boolean per entry value (e.g. "vk", "ok", "mm", "fb", "tw", default true), and its change
 * listener gets the checked values as a CharSequence[].
 */
public class MultiSelectListPreference extends Preference {

    private CharSequence[] mEntries;
    private CharSequence[] mEntryValues;

    public MultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The two attributes come back at index 0 and 1, in the order of this array. onClick()
        // sizes its arrays by mEntryValues and labels the boxes with mEntries, so the two lists
        // must have the same length.
        TypedArray a = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.entries, android.R.attr.entryValues});
        mEntries = a.getTextArray(0);
        mEntryValues = a.getTextArray(1);
        a.recycle();
    }

    @Override
    protected void onClick() {
        final SharedPreferences prefs = getSharedPreferences();
        final boolean[] checked = new boolean[mEntryValues.length];
        for (int i = 0; i < checked.length; i++) {
            // A value that was never saved reads as checked, so every box starts ticked on first
            // use.
            checked[i] = prefs.getBoolean(mEntryValues[i].toString(), true);
        }
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setMultiChoiceItems(mEntries, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Only the local array changes here. Cancel writes nothing, so these edits
                        // are dropped.
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<CharSequence> values = new ArrayList<CharSequence>();
                        for (int i = 0; i < checked.length; i++) {
                            if (checked[i]) values.add(mEntryValues[i]);
                        }
                        // If the listener returns false, nothing is stored and the old choices
                        // stay. When no box is checked, an empty array is passed.
                        if (callChangeListener(values.toArray(new CharSequence[0]))) {
                            SharedPreferences.Editor editor = prefs.edit();
                            for (int i = 0; i < checked.length; i++) {
                                editor.putBoolean(mEntryValues[i].toString(), checked[i]);
                            }
                            editor.commit();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
