/*
 * Client for the Odnoklassniki REST API held as a process-wide singleton: it runs the OAuth code
 * flow through OKDialog, swaps the code for tokens, refreshes them, and publishes statuses and
 * wall posts. Tokens live in OKSession; isAuthorized loads them into fields, so it must run before
 * postToWall or postToStatus, which sign with the loaded access token. Login goes showLoginDialog,
 * then onComplete from the dialog, a background token request, saving on the UI thread, then the
 * listener's onLoginComplete. Post results are null on success or a readable error text.
 */
package com.garrenix.odnoklassniki;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.garrenix.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Odnoklass implements OKDialog.OKDialogListener {

private Context _context;
/**
 * Volatile so the double-checked locking in getInstance sees a fully built object.
 */
private static volatile Odnoklass instance = null;
private OKListener _listener;
private OKSession _OKSess;

private SharedPreferences _prefs;
private final String PREFS_NAME = "OK:Captcha";

public static final String APP_ID = "YOUR_APP_ID";
public static final String APP_SECRET = "YOUR_APP_SECRET";
public static final String APP_KEY = "YOUR_APP_KEY";
/**
 * Used both as redirect_uri and as the prefix OKDialog matches to detect the end of login.
 */
public static final String CALLBACK_URL = "http://odnoklassniki.ru/";

private String _accessToken;
private long _accessTime;
private String _tokenType;
private String _refreshToken;

private String OK_API_URL ="https://api.odnoklassniki.ru/fb.do?";
static final String KEY_ACCTOKEN = "access_token"; 
static final String KEY_TOKENTYPE = "token_type"; 
static final String KEY_REFTOKEN = "refresh_token";

private String OK_TOKEN_URL = "https://api.odnoklassniki.ru/oauth/token.do";

/**
 * Asks for an authorization code delivered to CALLBACK_URL, which onComplete then exchanges.
 */
private static final String OAUTH_AUTHORIZE_URL = 
 "https://www.odnoklassniki.ru/oauth/authorize?" + "client_id=" + APP_ID + "&scope=VALUABLE ACCESS;SET STATUS&redirect_uri=" + CALLBACK_URL + "&response_type=code&layout=m";

private Odnoklass(Context context)
{
  _context = context;
  _OKSess = new OKSession(_context);
  _prefs = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  _prefs.edit();
  
  // Sets up the WebView cookie store used by the login dialog and by logOut.
  CookieSyncManager.createInstance(context);
}

private void fillTokenData(String[] data) {
  if (data != null) {
    _accessToken = data[0];
    _tokenType = data[1];
    _refreshToken = data[2];
  }
}

public static Odnoklass getInstance(Context context)
{
  if (instance == null) {
    synchronized(Odnoklass.class) {
      if (instance == null) {
        instance = new Odnoklass(context);
      }
    }
  }
  
  return instance;
}

/**
 * Unlike getInstance, always replaces the singleton with a new object bound to this context, so
 * the previous listener is dropped.
 */
public static Odnoklass getInstanceOut(Context context)
{
    synchronized(Odnoklass.class) {
    instance = new Odnoklass(context);
   }
  
  return instance;
}

public void setListener(OKListener listener)
{
  _listener = listener;
}

public void showLoginDialog() 
{  
  new OKDialog(_context, OAUTH_AUTHORIZE_URL, this).show();
}

public boolean isAuthorized() 
{
  boolean auth = false;
  String[] data = _OKSess.getAccessToken();
    if (data != null) {
      fillTokenData(data);
      _accessTime = Long.parseLong(data[3]);
      
		long ltime2 = System.currentTimeMillis();
		long a = (ltime2 - _accessTime)/1000;
		// Logged out only when the save time is 0 and all three stored strings are empty, as after
		// a reset or before any login. Otherwise, for example, a token saved 600 seconds ago gives
		// a = 600 and true.
		boolean b = (_accessToken.equals("")&_tokenType.equals(""));
        boolean c = b&_refreshToken.equals("");

	    if (_accessTime == 0&c == true) auth = false;
	    else {
	      // token older than 1500 seconds gets refreshed
	      if (a < 1500) auth = true;
	      else auth = RefreshToken(_refreshToken);
	    }
    }
    
  return auth;
}

public void logOut() 
{
  // Clears every WebView cookie and blanks the stored tokens, so isAuthorized then returns false.
  CookieManager.getInstance().removeAllCookie();
  resetAccessToken();
}

/**
 * Sends a GET and maps the reply to null on success or an error text. A body of exactly true, or
 * JSON without error_code, is success; error_code builds a localized message with the code and
 * error_msg. Network failures and non-JSON bodies give a fixed no-connect text.
 */
private String sendRequest(String requestUrl)
{  
	String error = null;
	HttpClient httpclient = new DefaultHttpClient();
	HttpGet httpget = new HttpGet(requestUrl);

	try {
	    HttpResponse response = httpclient.execute(httpget);
	    HttpEntity entity = response.getEntity();
	    String resp = EntityUtils.toString(entity);
	
	    if (resp.equals("true")) error = null;
	    else {
	
		    JSONObject jsonObj = new JSONObject(resp);
		    if (jsonObj.has("error_code")) {
			    int code = jsonObj.getInt("error_code");
			    String errorMsg = jsonObj.getString("error_msg");
			    error = _context.getResources().getString(R.string.err1) + code + " " + _context.getResources().getString(R.string.err2) + errorMsg;		
		    }
	    }
	}
	
	catch (ClientProtocolException cexc) {
	    cexc.printStackTrace();
	    error = "No connect to Odnoklassniki";
	}
	
	catch (IOException ioex) {
		    ioex.printStackTrace();
		    error = "No connect to Odnoklassniki";        
	}
	
	catch (JSONException e) {
	  e.printStackTrace();
	  error = "No connect to Odnoklassniki";
	}

	return error;	 
}

public void saveAccessToken(String accessToken, String tokenType, String refreshToken) {
  _OKSess.saveAccessToken(accessToken, tokenType, refreshToken);
}

public void resetAccessToken() {
  _OKSess.resetAccessToken();
}

public String postToWall(String strMsg) 
{	
	String secretKey, sortedParams, sig;
    // Secret key is md5 of access token plus app secret; sig is md5 of the parameters sorted by
    // name, joined as name=value with no separators, followed by that key. The message is raw in
    // the signature but URL-encoded in the query.
    secretKey = md5(_accessToken + APP_SECRET);

    sortedParams = "application_key=" + APP_KEY + "client_id=" +  APP_ID + "message=" + strMsg + "method=stream.publish";       
	sig = md5(sortedParams + secretKey);

	String wallPostRequest = OK_API_URL + "method=stream.publish";		
	wallPostRequest = wallPostRequest + "&application_key=" + APP_KEY + "&client_id=" +  APP_ID + "&access_token=" + _accessToken+ "&message=" + Uri.encode(strMsg) + "&sig=" + sig;
	return sendRequest(wallPostRequest);
}

public String postToStatus(String strMsg) 
{	
	String secretKey, sortedParams, sig;
	secretKey = md5(_accessToken + APP_SECRET);

    // Sorted by name, status follows method here, unlike message in postToWall.
    sortedParams = "application_key=" + APP_KEY + "client_id=" +  APP_ID + "method=users.setStatus" + "status=" + strMsg;       
	sig = md5(sortedParams + secretKey);

	String statusPostRequest = OK_API_URL + "method=users.setStatus";		
	statusPostRequest = statusPostRequest + "&application_key=" + APP_KEY + "&client_id=" +  APP_ID + "&access_token=" + _accessToken+ "&status=" + Uri.encode(strMsg) + "&sig=" + sig;
	return sendRequest(statusPostRequest);
}

@Override
public void onComplete(final String url) {

	// The code is the piece between the first and second '=', so a callback ending in ?code=abc
	// yields abc.
	String[] urlParts = url.split("=");
	String code = urlParts[1];
 
	final List<NameValuePair> params = new ArrayList<NameValuePair>();
	params.add(new BasicNameValuePair("code", code));
	params.add(new BasicNameValuePair("redirect_uri", CALLBACK_URL));
	params.add(new BasicNameValuePair("grant_type", "authorization_code"));
    params.add(new BasicNameValuePair("client_id", APP_ID));
    params.add(new BasicNameValuePair("client_secret", APP_SECRET));

	// The token request runs off the UI thread; its reply is read back on the UI thread.
	final Handler handler = new Handler() {
	  @Override
	  public void handleMessage(Message msg) {
	JSONObject json = (JSONObject) msg.obj;
	// Null means the token request got no usable reply.
	if (json == null) {
	  Toast.makeText(_context, "No connect to Odnoklassniki", Toast.LENGTH_LONG).show();
	  return;
	}
    try {
       String access_token = json.getString(KEY_ACCTOKEN);
       String token_type = json.getString(KEY_TOKENTYPE);
       String refresh_token = json.getString(KEY_REFTOKEN);
       saveAccessToken(access_token, token_type, refresh_token);
       } catch (JSONException e) {
        e.printStackTrace();
	    String result = "Error. No Source.";
	    Toast.makeText(_context, result, Toast.LENGTH_LONG).show();
        return;
       }

// Reached only after the tokens are saved; the listener receives the callback URL, not the token.
_listener.onLoginComplete(url);
	  }
	};
	new Thread() {
	  public void run() {
	    JSONParser jParser = new JSONParser();
	    // The parsed JSON, or null, travels as the message object to the UI-thread Handler.
	    handler.sendMessage(handler.obtainMessage(0, jParser.getJSONFromUrl(OK_TOKEN_URL, params)));
	  }
	}.start();
}

@Override
public void onError(String error) {
   _listener.onLoginError(error); 
}

public static String md5(String s) {
    try {
        // Create MD5 Hash
        MessageDigest digest = java.security.MessageDigest
                .getInstance("MD5");
        // Each byte is masked to 0..255 and written as two lowercase hex digits, padding values
        // below 16; byte -1 becomes ff and byte 10 becomes 0a, giving 32 characters.
        byte array[] = digest.digest(s.getBytes("UTF-8"));

        final int listSize = array.length;
		StringBuilder stringBuilder = new StringBuilder(listSize * 2);
		for (byte value : array) {
			int x = value & 0xff;
			if (x < 16) {
				stringBuilder.append("0");
			}
			stringBuilder.append(Integer.toHexString(x));
		}
		
        return stringBuilder.toString();
        
    } catch (NoSuchAlgorithmException e) {
        throw new RuntimeException("Huh, MD5 should be supported?", e);
    } catch (UnsupportedEncodingException e) {
        throw new RuntimeException("Huh, UTF-8 should be supported?", e);
    }    
}

/**
 * Swaps the refresh token for a new access token through a blocking request on the calling thread.
 * On success only the access token changes, and saving again restarts the 1500-second window. A
 * null reply shows a toast; that, an error field or a missing access_token all return false.
 */
public boolean RefreshToken(String _refreshToken) {
	  boolean bRefresh = false;
	  String access_token;
	
	  List<NameValuePair> params = new ArrayList<NameValuePair>();
	  params.add(new BasicNameValuePair("refresh_token", _refreshToken));
	  params.add(new BasicNameValuePair("grant_type", "refresh_token"));
	  params.add(new BasicNameValuePair("client_id", APP_ID));
	  params.add(new BasicNameValuePair("client_secret", APP_SECRET));
		
	  JSONParser jParser = new JSONParser();	
	  JSONObject json = jParser.getJSONFromUrl(OK_TOKEN_URL, params);
	  
    if (json == null) {
	  String err = "No connect to Odnoklassniki";
	  Toast.makeText(_context, err, Toast.LENGTH_SHORT).show();
	  bRefresh = false;
	  }
    else{

      try {
       if (json.has("error")) bRefresh = false;
       else {
        access_token = json.getString(KEY_ACCTOKEN);
      	_accessToken = access_token;
      	saveAccessToken(_accessToken, _tokenType, _refreshToken);
      	bRefresh = true;
       }
  
      } catch (JSONException e1) {
        e1.printStackTrace();
       }
	  }
	  
	  return(bRefresh);
	} 

/**
 * Of these callbacks, Odnoklass itself calls onLoginComplete and onLoginError.
 */
public interface OKListener 
{
  public abstract void onPostComplete(String response);
  
  public abstract void onPostError(String error);
  
  public abstract void onLoginComplete(String token);
  
  public abstract void onLoginError(String error);
  
  public abstract void didEndGettingUserInfo(String json);
}
}
