package com.garrenix.vkontakte;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persists the token, its expires_in string, the user id and the save time in milliseconds.
 */
public class VkSession {

	private SharedPreferences _prefs;
	private SharedPreferences.Editor _editor;
	private Context _context;
	private final String PREFS_NAME = "Vk:Settings";

	public VkSession(Context context) {
		this._context = context;
		this._prefs = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		this._editor = _prefs.edit();
	}

	public void saveAccessToken(String accessToken, String expiresIn, String userId) {
		_editor.putString("VkAccessToken", accessToken);
		_editor.putString("VkExpiresIn", expiresIn);
		_editor.putString("VkUserId", userId);
		_editor.putLong("VkAccessTime", System.currentTimeMillis());
		_editor.commit();
	}

	/**
	 * Returns access token, expires-in, user id and save time in ms, in that order. Missing values
	 * come back as "" and "0".
	 */
	public String[] getAccessToken() {
		String[] accessData = {_prefs.getString("VkAccessToken", ""),
				_prefs.getString("VkExpiresIn", ""),
				_prefs.getString("VkUserId", ""),
				String.valueOf(_prefs.getLong("VkAccessTime", 0))};
		return accessData;
	}

	public void resetAccessToken() {
		_editor.putString("VkAccessToken", "");
		_editor.putString("VkExpiresIn", "");
		_editor.putString("VkUserId", "");
		_editor.putLong("VkAccessTime", 0);
		_editor.commit();
	}
}
