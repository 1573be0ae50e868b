/*
 * Gives the files in the assets "fonts" folder generated display names, and loads Typeface objects
 * for those names on demand. The constructor scans the folder once. The name list is sorted
 * alphabetically at that point and does not change afterwards. getTypeface maps a display name
 * back to its file and caches each loaded Typeface, so each font file is read only once per name.
 */
package com.garrenix.effphoto.utils;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.garrenix.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FontProvider {

    private final Resources resources;
    private final Map<String, Typeface> typefaces;
    private final Map<String, String> fontNameToTypefaceFile;
    private final List<String> fontNames;

    public FontProvider(Resources resources) {
        this.resources = resources;
        this.typefaces = new HashMap<>();
        this.fontNameToTypefaceFile = new HashMap<>();
        listAssetFiles("fonts");

        this.fontNames = new ArrayList<>(this.fontNameToTypefaceFile.keySet());
        Collections.sort(this.fontNames);
    }

    /**
     * Each name is the text_font string plus a 1-based index padded to two digits, following the
     * order AssetManager.list returns; the third file gets " 03" and the twelfth " 12". The
     * padding keeps alphabetical order equal to index order for up to 99 files. The constructor
     * ignores the false returned on an IOException.
     */
    private boolean listAssetFiles(String path) {
        String[] list;
        try {
             list = resources.getAssets().list(path);
            if (list.length > 0) {
                String suffix;
                for (int i = 1; i <= list.length; i++) {
                    if (i < 10){
                        suffix = " 0" + i;
                    } else {
                        suffix = " " + i;
                    }
                    fontNameToTypefaceFile.put(resources.getString(R.string.text_font) + suffix, list[i-1]);
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public Typeface getTypeface(String fontName) {
        // Both null and empty names fall back to the platform default typeface.
        if (TextUtils.isEmpty(fontName)) {
            return Typeface.DEFAULT;
        }
        if (typefaces.get(fontName) == null) {
            typefaces.put(fontName, Typeface.createFromAsset(resources.getAssets(), "fonts/" + fontNameToTypefaceFile.get(fontName)));
        }
        return typefaces.get(fontName);
    }

    public List<String> getFontNames() {
        return fontNames;
    }

    /**
     * Names the tenth listed file, so it matches a real entry only when the folder holds at least
     * ten files.
     */
    public String getDefaultFontName() {
        return resources.getString(R.string.text_font) + " 10";
    }

    public String [] getFileNames(File [] files){
        String [] arr = new String[files.length];
        // An empty input returns null rather than an empty array.
        if (files.length == 0){
            return null;
        }
        for (int i = 0; i< files.length; i++){
            arr[i] = files[i].getName();
        }
        return arr;
    }
}
