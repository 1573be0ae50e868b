package com.garrenix.twitter;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Helper class for storing tokens and misc data
 */
public class TwSession {

	/**
	 * Token data lives in its own private preferences file, separate from the "Tw:Captcha" file
	 * used by Twitter.
	 */
	private final String PREFS_NAME = "Tw:Settings";
	private SharedPreferences.Editor _editor;
	private SharedPreferences _prefs;
	private Context _context;
	
	public TwSession(Context context) {
		_context = context;
		_prefs = _context.getSharedPreferences(this.PREFS_NAME, Context.MODE_PRIVATE);
		// One editor is reused for every write, and each save or reset commits synchronously.
		_editor = _prefs.edit();
	}
	
    /**
     * Save twitter access token
     */
  	public void saveAccessToken(String accessToken, String accessTokenSecret) {
  		_editor.putString("TwAccessToken", accessToken);
  		_editor.putString("TwAccessTokenSecret", accessTokenSecret);
  		_editor.putLong("TwAccessTime", System.currentTimeMillis());
  		this._editor.commit();
  	}
  	
  	
  	/**
     * Get twitter access token
     * if this is the first attempt or if the user has logged out
     * blank token is provided.
     */
  	public String[] getAccessToken() {
  		// This always returns three entries: token, secret, and save time in milliseconds as a
  		// decimal string. When nothing has been saved, they are "", "" and "0".
  		String[] params = { this._prefs.getString("TwAccessToken", ""), this._prefs.getString("TwAccessTokenSecret", ""), String.valueOf(this._prefs.getLong("TwAccessTime", 0)) };
  		return params;
  	}
  	
  	
  	/**
     * Reset access token on logout
     */
  	public void resetAccessToken() {
  		// Empty values are written rather than removing the keys, so reads afterwards match the
  		// unsaved defaults.
  		this._editor.putString("TwAccessToken", "");
  		this._editor.putString("TwAccessTokenSecret", "");
  		this._editor.putLong("TwAccessTime", 0);
  		this._editor.commit();
  	}
}
