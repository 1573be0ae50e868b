/*
 * Keeps the MoiMir session in the private preferences file "MM:Settings". saveAccessToken writes
 * four strings plus the save time in milliseconds and commits. getAccessToken returns them as a
 * five-element array in that order, the time as a decimal string, with missing values read as ""
 * and "0". resetAccessToken writes those same defaults, so a reset session reads like one never
 * saved. The single editor made in the constructor is reused by both writers.
 */
package com.garrenix.moimir;

import android.content.Context;
import android.content.SharedPreferences;

// put/get sharedprefs

public class MMSession {

    private SharedPreferences _prefs;

    private SharedPreferences.Editor _editor;

    private Context _context;

    private final String PREFS_NAME="MM:Settings";

    public MMSession(Context context){

        _context=context;

        _prefs=_context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        _editor=_prefs.edit();

    }

    public void saveAccessToken(String MMAccessToken, String MMExpiresIn, String MMUserId, String MMRefreshToken){
        _editor.putString("MMAccessToken", MMAccessToken);
        _editor.putString("MMExpiresIn", MMExpiresIn);
        _editor.putString("MMUserId", MMUserId);
        _editor.putString("MMRefreshToken", MMRefreshToken);
        _editor.putLong("MMAccessTime", System.currentTimeMillis());
        _editor.commit();

    }

    public String[] getAccessToken(){

        String[] returnVal={_prefs.getString("MMAccessToken", ""), _prefs.getString("MMExpiresIn",""), _prefs.getString("MMUserId",""),
        		_prefs.getString("MMRefreshToken",""),String.valueOf(_prefs.getLong("MMAccessTime",0))};

        return returnVal;

    }

    public void resetAccessToken(){

        _editor.putString("MMAccessToken", "");
        _editor.putString("MMExpiresIn", "");
        _editor.putString("MMUserId", "");
        _editor.putString("MMRefreshToken", "");
        _editor.putLong("MMAccessTime", 0);
        _editor.commit();
    }

}
