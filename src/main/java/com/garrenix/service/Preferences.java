package com.garrenix.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.sql.Time;

/** The notification settings kept in the default preferences. */
public class Preferences {

    private static final String ACTIVATE_SERVICE = "activateService";
    private static final String UPDATE_TIME = "updateTime";
    private static final String DEFAULT_TIME = "09:00";

    private final SharedPreferences prefs;

    private Preferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /** A view of the app's current preferences (they are read on every call). */
    public static Preferences getInstance(Context context) {
        return new Preferences(context);
    }

    public boolean getActivateService() {
        return prefs.getBoolean(ACTIVATE_SERVICE, false);
    }

    /** The time of day of the daily status, stored as "HH:mm". */
    public Time getUpdateTime() {
        return Time.valueOf(prefs.getString(UPDATE_TIME, DEFAULT_TIME) + ":00");
    }
}
