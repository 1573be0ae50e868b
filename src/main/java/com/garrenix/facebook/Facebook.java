/*
 * Holds one shared login and posting client for the Graph API: showLoginDialog opens an FbDialog,
 * whose redirect URL comes back through onComplete, is split into token and expiry by
 * getAccessToken, and is stored with a timestamp by FbSession. isAuthorized re-reads the stored
 * token into _accessToken and _expiresIn on every call, and sendPost and sendPhoto send whatever
 * _accessToken holds. A login or an isAuthorized call must therefore come before posting. Each
 * post method returns null on success, or a message string describing the failure.
 */
package com.garrenix.facebook;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.garrenix.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook implements FbDialog.FbDialogListener {
	
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	
	public static final String CALLBACK_URL = "http://facebook.com/";
	
	/**
	 * response_type=token makes the token come back in the redirect URL's fragment; FbDialog spots
	 * it by the "access_token" substring and getAccessToken splits it off at '#'.
	 */
	private static final String OAUTH_AUTHORIZE_URL = "https://www.facebook.com/dialog/oauth/?client_id=" + Facebook.APP_ID + "&scope=publish_actions,user_status,offline_access&redirect_uri=https://www.facebook.com/connect/login_success.html&display=touch&response_type=token";
	ProgressDialog pDialog;
	
	public interface FacebookListener {
        public void onPostComplete(String response);
        public void onLoginComplete(String token);
        public void onLoginError(String error);
        public void onPostError(String error);
        public void didEndGettingUserInfo(String error);
    }
	
	private long _accessTime;
	private String _accessToken;
	private String _expiresIn;
	private Context _context = null;
	private FbSession _fbSess = null;
	private FacebookListener _listener = null;
	private SharedPreferences _prefs;
	private final String PREFS_NAME = "Fb:Captcha";
	/**
	 * The posting methods append "me/feed" or "me/photos" to this base URL.
	 */
	private String FB_API_URL = "https://graph.facebook.com/";
	
	
	
	/**
	 * The constructor is private, so instances come only from getInstance or getInstanceOut. The
	 * CookieSyncManager is created here, before logOut uses CookieManager.
	 */
	private Facebook(Context context) {
		this._context = context;
		this._fbSess = new FbSession(_context);
		this._prefs = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		this._prefs.edit();
		CookieSyncManager.createInstance(context);
	}
	
	/**
	 * Expects at least [token, expiresIn]; a null array leaves both fields unchanged.
	 */
	private void fillTokenData(String[] tokenData) {
        if(tokenData != null) {
        	_accessToken = tokenData[0];
            _expiresIn = tokenData[1];
        }
    }
	private volatile static Facebook instance = null;
	/**
	 * Double-checked locking: volatile makes a fully built instance visible to other threads. The
	 * first caller's context is kept for the instance's whole lifetime.
	 */
	public static Facebook getInstance(Context context){                   
		if(instance == null){
			synchronized(Facebook.class){
				if(instance == null){
					instance = new Facebook(context);
				}
			}
		}
		return instance;
	}
	/**
	 * Always replaces the shared instance with a fresh one bound to this context, so its token
	 * fields are null and it has no listener until setListener, isAuthorized or a login fills
	 * them.
	 */
	public static Facebook getInstanceOut(Context context){                   
		synchronized(Facebook.class){
				instance = new Facebook(context);
			}
		return instance;
	}
	
	public void setListener(FacebookListener listener) {
        this._listener = listener;
    }
	
	 public void showLoginDialog() {
		
		 new FbDialog(_context, OAUTH_AUTHORIZE_URL, this).show();
	}
	 
	 /**
	  * FbSession.getAccessToken never returns null, so the stored triple is always loaded.
	  * Example: expiresIn "3600" saved 600 s ago gives timeToExp 600 < 3600, so true; after 3600 s
	  * it gives false; expiresIn "0" gives true; the reset state gives false.
	  */
	 public boolean isAuthorized() {
		 
		 boolean result = false;
		 String[] acccessData = this._fbSess.getAccessToken();
		 if(acccessData != null) {
			 fillTokenData(acccessData);
			 this._accessTime = Long.parseLong(acccessData[2]);
			 
			 // Check access token expire
			 long sysTime = System.currentTimeMillis();
			 // Elapsed seconds since the token was saved, with integer division.
			 long timeToExp =  (sysTime - this._accessTime) / 1000;
			 // The non-short-circuit & evaluates both equals calls; the result is the same as &&.
			 boolean accKeyIsEmpty = this._accessToken.equals("") & this._expiresIn.equals("");
			 
			 // Only the fully reset state (time 0 with both strings empty) is treated as logged
			 // out before the expiry test.
			 if(! (this._accessTime == 0 & accKeyIsEmpty)) {
	            	
	            	// expiresIn = 0 means never expire
	            	if(this._expiresIn.equals("0"))
	            		result = true;
	            	else {
	            		
		            	// timeToExp 0, under one second since saving, counts as still valid.
		            	if((timeToExp != 0) & (timeToExp >= Long.parseLong(this._expiresIn)))
		            		result = false;
		            	else
		            		result = true;
	            	}
	            }
		 }
		 return result;
	 }
	 
	 /**
	  * Clearing all WebView cookies makes the next login dialog ask for credentials again;
	  * clearing the stored token makes isAuthorized return false afterwards.
	  */
	 public void logOut() {
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			resetAccessToken();	
	}
	 
	 /**
	  * Example: "...login_success.html#access_token=abc&expires_in=5183999" yields ["abc",
	  * "5183999"]. This requires a '#' fragment with access_token first and expires_in second. Any
	  * further parameters stay in the returned array.
	  */
	 public String[] getAccessToken(String url) {
	        String[] keyValue,tokenData;
	        keyValue = url.split("#");
	        tokenData = keyValue[1].split("&");
	        tokenData[0] = tokenData[0].replace("access_token=", "");
	        tokenData[1] = tokenData[1].replace("expires_in=", "");
	        fillTokenData(tokenData);
	        return tokenData;
	    }
	 
	 public void saveAccessToken(String accessToken, String expires) {
	        _fbSess.saveAccessToken(accessToken, expires);
	    }
	 public void resetAccessToken() {
	        _fbSess.resetAccessToken();
	    }
	 
	 public String postToWall(String msg) {
		 return sendPost(msg);
		 
	 }
	 /**
	  * The file is decoded with downsampling (see decodeFile) before being uploaded.
	  */
	 public String postWithPhoto(String msg, String file) {
		 
		 File fileBm =  new File(file);
		 Bitmap bm = decodeFile(fileBm);
		 return sendPhoto(msg, bm);
		 
	 }
	 public String postWithBitmap(String msg, Bitmap bm) {
		  
		 return sendPhoto(msg, bm);
		 
	 }
	 /**
	  * Sends a form POST through JSONParser. A null reply gives a connection message, an "error"
	  * object gives a localized text with its code and message, and anything else gives null,
	  * meaning success.
	  */
	 private String sendPost(String message) {
			String ref;
		 	List <NameValuePair> nameValuePairs = new ArrayList <NameValuePair> ();  
	        nameValuePairs.add(new BasicNameValuePair("access_token", _accessToken));
	        nameValuePairs.add(new BasicNameValuePair("message", message));
	        JSONParser jParser = new JSONParser();
	        
	        // Getting JSON from URL
	        JSONObject json = jParser.getJSONFromUrl(FB_API_URL + "me/feed",nameValuePairs);
	        if (json == null) {
				return "No connect to Facebook";
			}
			else  if(json.has("error")){
				try {
					JSONObject error = json.getJSONObject("error");
					int errn = error.getInt("code");
					String errm = error.getString("message");
				
					// Joins two resource strings with the error code and message returned by the
					// server.
					ref = _context.getResources().getString(R.string.err1)+errn+" "+ _context.getResources().getString(R.string.err2)+errm;
				} catch (JSONException e) {
					e.printStackTrace();
					return "error";
				}
				
				return ref;
			}
			else return null;
		
			}
	 
	 /**
	  * Encodes the bitmap as JPEG at quality 100 and POSTs it as multipart with the token, the
	  * message and the image. Any encoding, HTTP or JSON exception is turned into the string
	  * "error".
	  */
	 private String sendPhoto(String message, Bitmap bm) {
		 String ref;
		 try {
		    ByteArrayOutputStream bos = new ByteArrayOutputStream();
		    bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		    byte[] data = bos.toByteArray();
		    
		    HttpClient httpClient = new DefaultHttpClient();
		    HttpPost postRequest = new HttpPost(FB_API_URL + "me/photos");
		    // The part carries a fixed file name whatever the source file was called.
		    ByteArrayBody bab = new ByteArrayBody(data, "forest.jpg");
		    MultipartEntity reqEntity = new MultipartEntity();
            reqEntity.addPart("access_token", new StringBody(_accessToken));
            // The message is sent as UTF-8 so that non-ASCII status text survives; the token part
            // uses StringBody's default charset.
            reqEntity.addPart("message", new StringBody(message, Charset.forName("UTF-8")));
            reqEntity.addPart("file", bab);
            postRequest.setEntity(reqEntity);
            HttpEntity entity = httpClient.execute(postRequest).getEntity();
		    String responseText = EntityUtils.toString(entity);
		    JSONObject json = new JSONObject(responseText);
		    
		    
			if (json == null) {
				 return "No connect to Facebook";
			}
			else  if(json.has("error")){
				
					JSONObject error = json.getJSONObject("error");
					int errn = error.getInt("code");
					String errm = error.getString("message");
					ref = _context.getResources().getString(R.string.err1)+errn+" "+ _context.getResources().getString(R.string.err2)+errm;
				return ref;
			}
			else  return null;
		    
		    }
		    catch (UnsupportedEncodingException e){
		    	e.printStackTrace();
		    	return "error";
		    }
		    catch (ClientProtocolException e) {
		    	e.printStackTrace();
		    	return "error";
		    }
		    catch (IOException e) {
		    	e.printStackTrace();
		    	return "error";
		    }
			catch (JSONException e) {
		    	e.printStackTrace();
		    	return "error";
			}
	 }
	 
	 /**
	  * FbDialog calls this with the redirect URL. The token is parsed, then saved (FbSession
	  * stamps the current time), then the listener gets the whole URL, so setListener must already
	  * have been called.
	  */
	 @Override
	public void onComplete(String values) {
		 String[] tokenData = getAccessToken(values);
		 saveAccessToken(tokenData[0], tokenData[1]);
			_listener.onLoginComplete(values);
	}

	/**
	 * Forwards the WebView's error description to the listener.
	 */
	@Override
	public void onError(String error) {
		_listener.onLoginError(error);
		
	}
	/**
	 * Decodes in two passes: the first reads only the bounds, the second decodes with a
	 * power-of-two inSampleSize. Returns null if the file can't be opened.
	 */
	private Bitmap decodeFile(File f){
        Bitmap b = null;
        try {
	        //Decode image size
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inJustDecodeBounds = true;
	        BitmapFactory.decodeStream(new FileInputStream(f), null, o);

	        // Halve the image while both sides stay at least 700 px
	        int IMAGE_MAX_SIZE = 700; 
	        int scale = 1;
	        // Example: for 3000x2000, scale 1 gives 1500/1000, both ≥ 700, so scale becomes 2;
	        // then 750/500 fails, so the image is decoded at about 1500x1000.
	        while (o.outWidth / scale / 2 >= IMAGE_MAX_SIZE && o.outHeight / scale / 2 >= IMAGE_MAX_SIZE)
	            scale *= 2;

	        //Decode with inSampleSize
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize = scale;
	        b = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
        } catch (FileNotFoundException e) {}

        return b;
    }
	
		
	
}
