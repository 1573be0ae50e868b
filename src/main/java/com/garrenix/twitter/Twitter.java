/*
 * Runs a Twitter OAuth sign-in and status posting through twitter4j, shared through one static
 * instance. showLoginDialog fetches a request token on a worker thread, then opens TwDialog on the
 * handler's thread. TwDialog calls onComplete with the callback URL, whose oauth_verifier is
 * exchanged on another worker for an access token that TwSession saves before the TwitterListener
 * hears of it. isAuthorized reloads the saved token into fields, and postToWall and postWithPhoto
 * build a fresh client from them. The two post methods share one counter per instance.
 */
package com.garrenix.twitter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Class to access Twitter's API and return information through the TwitterListner interface using a singleton instance
 */
public class Twitter implements TwDialog.TwDialogListener {
	
	public static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
    /**
     * TwDialog matches redirects against this string to detect the end of sign-in.
     */
    public static final String CALLBACK_URL = "twitter-callback:///";
	private twitter4j.Twitter mTwitter;
	private RequestToken mRequestToken;
	private TwitterListener _listener;
	/**
	 * Volatile so the double-checked locking in getInstance never hands out a partly built object.
	 */
	private static volatile Twitter instance;
	private TwSession _twSess;
	private String _accessToken;
	private String _accessTokenSecret;
	private long _accessTime;
	/**
	 * Counts post attempts on this instance; a new instance from getInstanceOut starts again at
	 * zero.
	 */
	private int postCount;
	private Context _context;
	private SharedPreferences _prefs;
	private final String PREFS_NAME = "Tw:Captcha";
	String[] params;
	ProgressDialog pDialog;
	
	/**
     * Get singleton instance of class
     */
	public static Twitter getInstance(Context context) {
		// Only the first call's context is kept; later calls return the same object and ignore
		// their argument.
		if (instance == null) {
			synchronized (Twitter.class) {
				if (instance == null) {
					instance = new Twitter(context);
				}
			}
		}
		return instance;
	}
	
	/**
	 * Always replaces the shared instance, dropping the old one's listener, tokens and post count.
	 */
	public static Twitter getInstanceOut(Context context) {
			synchronized (Twitter.class) {
					instance = new Twitter(context);
				}
			return instance;
		}
	/**
     * Constructor is kept private, use getInstance();
     * to get reference to Twitter object
     */
	private Twitter(Context context) {
		_context = context;
		_twSess = new TwSession(_context);
		_prefs = _context.getSharedPreferences(this.PREFS_NAME, Context.MODE_PRIVATE);
		_prefs.edit();
		CookieSyncManager.createInstance(context);
	}
	
	
	/**
     * Copies the stored token and token secret into the fields
     */
	private void fillTokenData(String[] params){
		// A null array leaves the current token fields as they are.
		if (params != null) {
			_accessToken = params[0];
			_accessTokenSecret = params[1];
		}
	}
	
	public void setListener(TwitterListener listener) {
		_listener = listener;
	}
	
	
	public void showLoginDialog(){
		// A new client per login; onComplete later uses this same client, which holds the request
		// token.
		mTwitter = new TwitterFactory().getInstance();
		mRequestToken = null;
		mTwitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
		// The request token is fetched off the UI thread; the dialog opens on the UI thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				new TwDialog(_context, mRequestToken.getAuthenticationURL(), Twitter.this).show();
			}
		};
		new Thread() {
			public void run() {
		try {			
			// On failure the thread returns without a message, so no dialog opens and the listener
			// is not told.
			mRequestToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
		} catch (TwitterException e) {
			e.printStackTrace();
			return;
		}
		handler.sendEmptyMessage(0);
			}
		}.start();
	}
	
	
	/**
     * Checks if user is already logged in
     */
	public boolean isAuthorized() {
		String[] params = _twSess.getAccessToken();
		boolean result = true;
		if (params != null) {
			fillTokenData(params);
			// TwSession stores the time as a long, so parsing its string form gives it back.
			_accessTime = Long.parseLong(params[2]);
			// Uses non-short-circuit &, so all three are checked. Only "", "" and 0 together mean
			// logged out; token "abc" with secret "" and time 0 still counts as authorized.
			result = (_accessToken.equals("")&_accessTokenSecret.equals("")&_accessTime==0) ? false : true;
		} else {
			result = false;
		}
		return result;
	}	
	
	
	/**
     * Logs user out off twitter
     * Using removeAllCookie(); and reseting token data
     */
	public void logOut() {
		CookieManager cookieManager = CookieManager.getInstance();
		// Removes every WebView cookie, so the next login page starts with no signed-in session.
		cookieManager.removeAllCookie();
		this.resetAccessToken();
	}
	
	public void saveAccessToken(String accessToken, String accessTokenSecret) {
		_twSess.saveAccessToken(accessToken, accessTokenSecret);
	}

	public void resetAccessToken() {
		_twSess.resetAccessToken();
	}
	
	/**
	 * Uses the token fields as last filled by isAuthorized. Returns null after a successful or
	 * skipped post and an error string on TwitterException; other exceptions reach the caller.
	 */
	public String postToWall(String msg){
		
		ConfigurationBuilder cb = new ConfigurationBuilder();
		cb.setOAuthConsumerKey(CONSUMER_KEY);
		cb.setOAuthConsumerSecret(CONSUMER_SECRET);
		cb.setOAuthAccessToken(_accessToken);
		cb.setOAuthAccessTokenSecret(_accessTokenSecret);
		
		Configuration conf = cb.build();
		twitter4j.Twitter mTwitter = new TwitterFactory(conf).getInstance();
		String resp = null;
		try {
				this.postCount = this.postCount + 1;
				// Attempts 1 to 9 are sent; from the tenth on, nothing is sent and null is still
				// returned.
				if (this.postCount<10) {
					mTwitter.updateStatus(msg);
				}
				} catch (TwitterException e) {
					e.printStackTrace();
					resp = "error post to wall";
				}
		return resp;
	}
	
	/**
	 * Attaches the file at path as media and shares the post counter with postToWall.
	 */
	public String postWithPhoto(String msg, String path){
		
		File file = new File(path);
		ConfigurationBuilder cb = new ConfigurationBuilder();
		cb.setOAuthConsumerKey(CONSUMER_KEY);
		cb.setOAuthConsumerSecret(CONSUMER_SECRET);
		cb.setOAuthAccessToken(_accessToken);
		cb.setOAuthAccessTokenSecret(_accessTokenSecret);
		
		Configuration conf = cb.build();
		twitter4j.Twitter mTwitter = new TwitterFactory(conf).getInstance();
		String resp = null;
		try {
			this.postCount = this.postCount + 1;
			if (this.postCount<10) {
				StatusUpdate status = new StatusUpdate(msg)
			    .possiblySensitive(false).media(file);
			mTwitter.updateStatus(status);
			}
				} catch (TwitterException e) {
					e.printStackTrace();
					resp = "error post to wall";
				}
		return resp;
	}

	public interface TwitterListener{
		void onPostComplete(String response);
		void onPostError(String response);
		void onLoginComplete(String accessToken);
		void onLoginError(String error);
		void didEndGettingUserInfo(String userId);
	}

	@Override
	public void onComplete(final String url) {
		// The exchange runs off the UI thread. If it fails, nothing is saved, but onLoginComplete
		// still runs on the UI thread. It receives the callback URL, not a token.
		final String oauthVerifier = Uri.parse(url).getQueryParameter("oauth_verifier");
		// Created on the thread running onComplete, so the listener call runs there.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// _listener must have been set with setListener before sign-in ends.
				_listener.onLoginComplete(url);
			}
		};
		new Thread() {
			public void run() {
		AccessToken at = null;
		try {
		// Relies on showLoginDialog having run on this instance, so that mTwitter holds the
		// request token.
		at = mTwitter.getOAuthAccessToken(oauthVerifier);
		String theToken = at.getToken();
        String theTokenSecret = at.getTokenSecret();
        saveAccessToken(theToken, theTokenSecret);
				} catch (TwitterException e) {
				e.printStackTrace();
				}
		handler.sendEmptyMessage(0);
			}
		}.start();
	}

	@Override
	public void onError(String url) {
		// Receives the error description that TwDialog passes.
		_listener.onLoginError(url);
	}

}
