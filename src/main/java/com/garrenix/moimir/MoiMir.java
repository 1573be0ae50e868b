/*
 * Logs a user in through a WebView dialog, keeps the token data through MMSession, and posts text
 * through signed API calls. showLoginDialog() opens MMDialog with this object as its listener.
 * onComplete() stores the token from the callback and forwards it to the MMListener, so
 * setListener() must be called first. isAuthorized() loads the stored token into the fields that
 * callMethod() and postToWall() read, so it has to run before posting. The API calls and the token
 * refresh all go through sendRequest(), which is a blocking form POST.
 */
package com.garrenix.moimir;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.garrenix.R;
import com.garrenix.odnoklassniki.Odnoklass;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Mail.ru "Moi Mir" through its REST API: token login in a WebView (MMDialog), micro-blog and
 * guestbook posts signed by the client-server rule, md5(uid + sorted params + private key).
 */
public class MoiMir implements MMDialog.MMDialogListener {

	public static final String APP_ID = "YOUR_MM_APP_ID";
	public static final String PRIVATE_KEY = "YOUR_MM_PRIVATE_KEY";
	public static final String SECRET_KEY = "YOUR_MM_SECRET_KEY";
	public static final String CALLBACK_URL = "http://connect.mail.ru/oauth/success.html";
	/**
	 * Asks for an implicit-grant token with the stream and guestbook scopes. The result comes back
	 * in the fragment of the callback URL, which onComplete() reads.
	 */
	private static final String OAUTH_AUTHORIZE_URL = "https://connect.mail.ru/oauth/authorize?client_id=" + APP_ID
		+ "&response_type=token&display=mobile&scope=stream%20guestbook&redirect_uri=" + CALLBACK_URL;
	/**
	 * Returned as the error text when there is no reply or the reply cannot be read.
	 */
	private static final String NO_CONNECT = "No connect to Moi Mir";

	private String MM_API_URL = "https://www.appsmail.ru/platform/api";
	private String MM_TOKEN_URL = "https://connect.mail.ru/oauth/token";

	private Context _context;
	private MMListener _listener;
	private MMSession _MMSess;
	private String _accessToken, _expiresIn, _userId, _refreshToken;
	private long _accessTime;

	/**
	 * volatile, so a thread that reads instance sees the fully built object written under the
	 * lock.
	 */
	private static volatile MoiMir instance = null;

	private MoiMir(Context context) {
		_context = context;
		_MMSess = new MMSession(_context);
		CookieSyncManager.createInstance(context);
	}

	/**
	 * Always replaces the shared instance with a new one bound to this context.
	 */
	public static MoiMir getInstanceOut(Context context) {
		synchronized (MoiMir.class) {
			instance = new MoiMir(context);
		}
		return instance;
	}

	public void setListener(MMListener listener) {
		_listener = listener;
	}

	public void showLoginDialog() {
		new MMDialog(_context, OAUTH_AUTHORIZE_URL, this).show();
	}

	/**
	 * The array holds the access token, expires_in, the user id and the refresh token, in that
	 * order; isAuthorized() reads index 4 as the save time.
	 */
	private void fillTokenData(String[] data) {
		_accessToken = data[0];
		_expiresIn = data[1];
		_userId = data[2];
		_refreshToken = data[3];
	}

	/**
	 * A saved token counts while it is younger than expires_in seconds ("0" never expires); an
	 * older one is renewed with the refresh token.
	 */
	public boolean isAuthorized() {
		// Refilling the fields here is what gives the post methods their _userId and _accessToken.
		String[] data = _MMSess.getAccessToken();
		fillTokenData(data);
		_accessTime = Long.parseLong(data[4]);
		// Age in whole seconds, so it can be compared with expires_in, which is also in seconds.
		long age = (System.currentTimeMillis() - _accessTime) / 1000;
		boolean noToken = _accessToken.equals("") & _expiresIn.equals("") & _userId.equals("") & _refreshToken.equals("");
		// Only a token that was never saved (time 0 and all four strings empty) counts as logged
		// out. Anything else goes on to the expiry check.
		if (_accessTime == 0 & noToken) return false;
		// Example: with expires_in "86400" and a token saved 3600 s ago, age 3600 < 86400, so no
		// refresh is made.
		if (_expiresIn.equals("0") || age < Long.parseLong(_expiresIn)) return true;
		return refreshToken();
	}

	public void logOut() {
		CookieManager.getInstance().removeAllCookie();
		// Clearing cookies makes the next login dialog start without the previous web session.
		_MMSess.resetAccessToken();
	}

	/** Posts the text to the user's micro-blog (stream.post). Returns null on success. */
	public String postToStatus(String message) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "stream.post"));
		params.add(new BasicNameValuePair("text", message));
		return callMethod(params);
	}

	/** Posts the text to the user's own guestbook (guestbook.post). Returns null on success. */
	public String postToWall(String message) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "guestbook.post"));
		// The guestbook call names a target user. Here that is the logged-in user's id, filled by
		// isAuthorized().
		params.add(new BasicNameValuePair("uid", _userId));
		params.add(new BasicNameValuePair("description", message));
		return callMethod(params);
	}

	private String callMethod(List<NameValuePair> params) {
		// app_id and session_key are added before signing because the signature covers every
		// parameter sent except sig itself.
		params.add(new BasicNameValuePair("app_id", APP_ID));
		params.add(new BasicNameValuePair("session_key", _accessToken));
		// The TreeMap sorts by parameter name, as the signing rule requires. If a name appears
		// twice, only its last value enters the signature.
		TreeMap<String, String> sorted = new TreeMap<String, String>();
		for (NameValuePair p : params) sorted.put(p.getName(), p.getValue());
		StringBuilder base = new StringBuilder(_userId);
		// Pairs are joined as name=value with no separator, after the uid. For uid 5 with a=1 and
		// b=2 the base is "5a=1b=2"; the private key is then appended and the whole string is
		// hashed.
		for (Map.Entry<String, String> e : sorted.entrySet()) base.append(e.getKey()).append('=').append(e.getValue());
		params.add(new BasicNameValuePair("sig", Odnoklass.md5(base + PRIVATE_KEY)));

		String content = sendRequest(MM_API_URL, params);
		if (content == null) return NO_CONNECT;
		try {
			// nextValue() accepts any JSON value. A bare string reply is not a result and is
			// treated as no connection.
			Object reply = new JSONTokener(content).nextValue();
			if (reply instanceof String) return NO_CONNECT;
			if (reply instanceof JSONObject && ((JSONObject) reply).has("error")) {
				JSONObject error = ((JSONObject) reply).getJSONObject("error");
				return _context.getResources().getString(R.string.err1) + error.getInt("error_code") + " "
						+ _context.getResources().getString(R.string.err2) + error.getString("error_msg");
			}
			// Any object without an "error" key counts as success, and so does a JSON array.
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return NO_CONNECT;
		}
	}

	/**
	 * Trades the refresh token for a new access token. The user id and the refresh token are saved
	 * again, unchanged, together with it.
	 */
	private boolean refreshToken() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("client_id", APP_ID));
		params.add(new BasicNameValuePair("client_secret", SECRET_KEY));
		params.add(new BasicNameValuePair("grant_type", "refresh_token"));
		params.add(new BasicNameValuePair("refresh_token", _refreshToken));
		String content = sendRequest(MM_TOKEN_URL, params);
		if (content == null) return false;
		try {
			JSONObject json = new JSONObject(content);
			// A reply without access_token, such as an error object, leaves both the fields and
			// the saved data as they were.
			if (!json.has("access_token")) return false;
			_accessToken = json.getString("access_token");
			_expiresIn = json.getString("expires_in");
			_MMSess.saveAccessToken(_accessToken, _expiresIn, _userId, _refreshToken);
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Form POST in UTF-8; the reply body, or null when the server cannot be reached. */
	private String sendRequest(String url, List<NameValuePair> params) {
		try {
			HttpClient client = new DefaultHttpClient();
			HttpPost request = new HttpPost(url);
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = client.execute(request);
			// Any HTTP status yields its body; only I/O failures give null.
			return EntityUtils.toString(response.getEntity());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/* Listener of MMDialog: the callback carries the token data in its fragment, read by key. */
	@Override
	public void onComplete(String url) {
		// The token data follows the '#', so the fragment is turned into a query string that
		// getQueryParameter() can read. Example: the fragment access_token=a&x_mailru_vid=7 gives
		// "7", which is stored as the user id.
		Uri data = Uri.parse("?" + Uri.parse(url).getEncodedFragment());
		_MMSess.saveAccessToken(data.getQueryParameter("access_token"), data.getQueryParameter("expires_in"),
				data.getQueryParameter("x_mailru_vid"), data.getQueryParameter("refresh_token"));
		// The listener gets the whole callback URL, not only the token.
		_listener.onLoginComplete(url);
	}

	@Override
	public void onError(String error) {
		_listener.onLoginError(error);
	}

	/**
	 * Only the two login callbacks are called by this class.
	 */
	public interface MMListener {
		void onPostComplete(String response);

		void onPostError(String error);

		void onLoginComplete(String token);

		void onLoginError(String error);

		void didEndGettingUserInfo(String json);
	}
}
