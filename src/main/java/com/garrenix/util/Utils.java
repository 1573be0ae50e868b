/*
 * Static helpers over the telephony service and the MediaStore. isEEAcountry takes a country code
 * from the first non-empty source and looks it up in a fixed list. The picture helpers query
 * external images by path or by display name and turn each row's _ID into a content URI.
 * getUriFromDisplayName supplies that URI to deleteFileUsingDisplayName.
 */
package com.garrenix.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import com.garrenix.effphoto.imageslider.AppConstant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Utils {

    /** The EU countries, Iceland, Liechtenstein and Norway. */
    private static final List<String> EEA = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE",
            "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK",
            "SI", "ES", "SE", "IS", "LI", "NO");

    /** Whether the device is in the EEA: the SIM's country, else the network's, else the locale's. */
    public static boolean isEEAcountry(Context context) {
        String country = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            country = tm.getSimCountryIso();
            // An empty SIM code, as with no SIM, falls through to the network's code. A null
            // TelephonyManager skips both sources.
            if (country == null || country.isEmpty()) country = tm.getNetworkCountryIso();
        }
        // After LocaleHelper sets a language-only default Locale, its country is "". That matches
        // no entry, so the answer is false.
        if (country == null || country.isEmpty()) country = Locale.getDefault().getCountry();
        // Upper-casing with Locale.US turns "de" into "DE" and keeps clear of language-specific
        // case rules such as the Turkish dotless i.
        return EEA.contains(country.toUpperCase(Locale.US));
    }

    /**
     * Null and "" give false. Character.isDigit also accepts non-ASCII digits, such as
     * Arabic-Indic ones.
     */
    public static boolean isDigits(String s) {
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) return false;
        }
        return true;
    }

    /** The pictures the app saved (folder Statusesinfo), newest first, in a list that can be changed. */
    public static List<Uri> getUriImgs(Context context) {
        List<Uri> uris = new ArrayList<Uri>();
        String selection;
        // From Android 10 (Q) the file path in DATA is deprecated, and RELATIVE_PATH holds the
        // folder instead. The same LIKE pattern matches the album folder in either column.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            selection = MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?";
        else
            selection = MediaStore.MediaColumns.DATA + " LIKE ?";
        // Sorting by descending _ID puts the most recently inserted rows first. The pattern
        // "%<album>/%" requires a slash after the folder name, so a file whose name merely
        // contains the album name does not match.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID}, selection,
                new String[]{"%" + AppConstant.PHOTO_ALBUM + "/%"}, MediaStore.MediaColumns._ID + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                uris.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)));
            }
            cursor.close();
        }
        return uris;
    }

    public static String getNameFromURI(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            try {
                // Returns the display name of the first row. With no row or no cursor, the method
                // returns the URI's last path segment instead, for example "42" for a MediaStore
                // URI ending in /42.
                if (cursor.moveToFirst()) return cursor.getString(0);
            } finally {
                cursor.close();
            }
        }
        return uri.getLastPathSegment();
    }

    /** The saved picture of that file name, or null. */
    public static Uri getUriFromDisplayName(Context context, String displayName) {
        // Searches all external images, not only the album. If several files share the name, the
        // first match is taken.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DISPLAY_NAME + " = ?",
                new String[]{displayName}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst())
                    return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /** Deletes the saved picture of that file name; false if there is none. */
    public static boolean deleteFileUsingDisplayName(Context context, String displayName) {
        Uri uri = getUriFromDisplayName(context, displayName);
        // When the lookup finds nothing, no delete is issued. A delete count of 0 also gives
        // false.
        return uri != null && context.getContentResolver().delete(uri, null, null) > 0;
    }
}
