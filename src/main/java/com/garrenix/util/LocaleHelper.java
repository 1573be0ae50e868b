package com.garrenix.util;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.garrenix.effphoto.imageslider.AppConstant;

import java.util.Locale;

/**
 * The app's language is the default-prefs String "lang" (set in the settings). It becomes the
 * default Locale, on which database names and texts are keyed, and the locale of the context.
 */
public class LocaleHelper {

    public static Context onAttach(Context context) {
        String lang = PreferenceManager.getDefaultSharedPreferences(context).getString("lang", AppConstant.lang);
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
