/*
 * Persists the access token, its expiry string and the time it was saved in private preferences,
 * using one editor that commits after each write. getAccessToken returns [token, expiresIn,
 * saveTime as a string] and defaults to "", "" and "0", so it never returns null.
 * Facebook.isAuthorized treats that default triple, which resetAccessToken also writes, as logged
 * out.
 */
package com.garrenix.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public class FbSession {

	  private SharedPreferences _prefs;
	  private SharedPreferences.Editor _editor;
	  private Context _context;
	  private final String PREFS_NAME = "Fb:Settings";
	  
	  public FbSession(Context context) {
	   this._context = context;
	   this._prefs = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	   // A single editor is reused for every save and reset.
	   this._editor = _prefs.edit(); 
	  }
	  
	  public void saveAccessToken(String accessToken, String expiresIn) {
	   _editor.putString("FbAccessToken", accessToken);
	   _editor.putString("FbExpiresIn", expiresIn);
	   // Saving time in milliseconds; isAuthorized converts the elapsed time to seconds.
	   _editor.putLong("FbAccessTime", System.currentTimeMillis());
	   _editor.commit();
	  }
	  
	  /**
	   * The array order is fixed: [0] token, [1] expiresIn, [2] saveTime.
	   */
	  public String[] getAccessToken() {
	   String[] accessData = {_prefs.getString("FbAccessToken", ""),
					_prefs.getString("FbExpiresIn", ""),
					String.valueOf(_prefs.getLong("FbAccessTime", 0))};
	   return accessData;
	  }
	  
	  /**
	   * Writes the same values as the defaults, so the result matches a session that has never
	   * logged in.
	   */
	  public void resetAccessToken() {
	   _editor.putString("FbAccessToken", "");
	   _editor.putString("FbExpiresIn", "");
	   _editor.putLong("FbAccessTime", 0);
	   _editor.commit();
	  }
	}
