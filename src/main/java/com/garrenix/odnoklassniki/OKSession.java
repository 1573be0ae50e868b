/*
 * Keeps the OAuth tokens in a private preferences file with the time they were saved in
 * milliseconds, writing through one shared Editor and committing synchronously. Reads give empty
 * strings and time 0 when nothing is stored, the same values reset writes.
 */
package com.garrenix.odnoklassniki;

import android.content.Context;
import android.content.SharedPreferences;

public class OKSession 
{
private SharedPreferences _prefs;
private SharedPreferences.Editor _editor;
private Context _context;
private final String PREFS_NAME = "OK:Settings";

public OKSession(Context context) 
{
  _context = context;
  _prefs = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  _editor = _prefs.edit();
}

public void saveAccessToken(String accessToken, String tokenType, String refreshToken) 
{
  _editor.putString("OKAccessToken", accessToken);
  _editor.putString("OKTokenType", tokenType);
  _editor.putString("OKRefreshToken", refreshToken);
  _editor.putLong("OKAccessTime", System.currentTimeMillis());
  _editor.commit();
}

/**
 * Fixed order that Odnoklass reads by index: access token, token type, refresh token, save time as
 * a decimal string.
 */
public String[] getAccessToken() 
{
  String[] data = { _prefs.getString("OKAccessToken", ""),
                    _prefs.getString("OKTokenType", ""),
                    _prefs.getString("OKRefreshToken", ""),
                    String.valueOf(_prefs.getLong("OKAccessTime", 0)) };

  return data;
}

public void resetAccessToken()
{
	_editor.putString("OKAccessToken", "");
	_editor.putString("OKTokenType", "");
	_editor.putString("OKRefreshToken", "");
	_editor.putLong("OKAccessTime", 0);
    _editor.commit();
}
}
