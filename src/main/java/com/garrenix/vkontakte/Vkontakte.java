/*
 * A singleton that signs a user in to VK through OAuth and then calls the VK REST API over plain
 * HTTP. showLoginDialog opens VkDialog, whose callback onComplete takes the token out of the
 * redirect URL, stores it through VkSession and notifies the VkontakteListener. isAuthorized
 * reloads the stored token and checks its age. The posting methods read the shared _userId and
 * _accessToken fields, so isAuthorized or a completed login must run first. Every API call goes
 * through sendRequest, which returns null or a value on success and Russian error text on failure.
 */
package com.garrenix.vkontakte;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Vkontakte implements VkDialog.VkDialogListener {
	public static final String APP_ID = "YOUR_VK_APP_ID";
	public static final String CALLBACK_URL = "https://oauth.vk.com/blank.html";
	/**
	 * Uses the implicit flow (response_type=token), so the token comes back in the fragment of the
	 * redirect to CALLBACK_URL, which getAccessToken then parses; display=touch asks for the
	 * mobile page.
	 */
	private static final String OAUTH_AUTHORIZE_URL = "https://oauth.vk.com/authorize?client_id="
		+ APP_ID
		+ "&scope=878143"
		+ "&redirect_uri="
		+ CALLBACK_URL
		+ "&display=touch"
		+ "&response_type=token";
	/**
	 * Dereferenced without a null check in onComplete and onError, so setListener has to be called
	 * before the login dialog finishes.
	 */
	private VkontakteListener _listener;
	private Context _context;
	private VkSession _vkSess;
	ProgressDialog pDialog;
	/**
	 * Raw strings as the server sent them; they are filled by fillTokenData and used in every API
	 * request built below.
	 */
	private String _accessToken, _expiresIn, _userId;
	private long _accessTime;
 
	private final String PREFS_NAME = "Vk:Captcha";
	private SharedPreferences _prefs;
	
	private String VK_LOGOUT_URL = "https://oauth.vk.com/logout";
	private String VK_API_URL    = "https://api.vk.com/method/";
	
	/**
	 * Private, so instances come only from getInstance or getInstanceOut.
	 */
	private Vkontakte(Context context) {
		_context = context;
		_vkSess = new VkSession(_context);
		
		_prefs = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		_prefs.edit();
		/*
		 CookieSyncManager::createInstance() 
		 needs to be called before CookieSyncManager::getInstance()	
		*/
		CookieSyncManager.createInstance(context);
	}
 
	private volatile static Vkontakte instance = null;
	/**
	 * Double-checked locking on the volatile field creates one shared instance; a context passed
	 * after the first call is ignored.
	 */
	public static Vkontakte getInstance(Context context) {
		if(instance == null) {
			synchronized (Vkontakte.class) {
				if(instance == null) {
					instance = new Vkontakte(context);
				}
			}
		}		
		return instance;
	}
	
	/**
	 * Always builds a new instance with the given context and replaces the shared one, so later
	 * getInstance calls return this one.
	 */
	public static Vkontakte getInstanceOut(Context context) {
		synchronized (Vkontakte.class) {
			instance = new Vkontakte(context);
		}
		return instance;
	}
	
	public void setListener(VkontakteListener listener) {
		_listener = listener;
	}
	
	/**
	 * The dialog reports back through onComplete or onError on this object.
	 */
	public void showLoginDialog() {
		VkDialog dialog = new VkDialog(_context, OAUTH_AUTHORIZE_URL, this);
		dialog.show();
	}
	
    /**
     * Проверяет подключено или нет к VK
     * return boolean есть ли действующий токен
     */
    public boolean isAuthorized() {
    	// Element 3 holds the time the token was stored, in milliseconds; elements 0 to 2 are
    	// copied into the fields first, so API calls can follow.
    	String[] token_data = _vkSess.getAccessToken();
    	boolean result=false;
    	if (token_data!=null) {
	    	fillTokenData(token_data);
	    	_accessTime=Long.parseLong(token_data[3]);
	    	long current_time=System.currentTimeMillis();
	    	long token_live=current_time-_accessTime;
	    	long access_time_sec=token_live/1000;
	    	// The non-short-circuit & evaluates every equals, so none of the three fields may be
	    	// null here.
	    	boolean noToken = (_accessToken.equals("") & _expiresIn.equals("")) & _userId.equals("");
    		// A token stored 90000 s ago with expires_in "86400" gives access_time_sec 90000 ≥
    		// 86400, so it counts as expired; an age of 0 whole seconds never counts as expired.
    		if (_accessTime==0 & noToken) result=false;
    		else if (_expiresIn.equals("0")) result=true; //бессрочный
    		else if (access_time_sec!=0 & access_time_sec>=Long.parseLong(_expiresIn)) result=false;
    		else result=true;
    	}  
	   	return result;
    }
    
    /**
     * Cookies and the stored token are cleared only after the logout request succeeds; on a
     * network exception both stay as they were.
     */
    public void logOut(){
    	HttpClient client = new DefaultHttpClient();
    	HttpGet request = new HttpGet(VK_LOGOUT_URL);
		HttpResponse response;
		try {
			response = client.execute(request);
			HttpEntity respEntity = response.getEntity();
			 // The body is read only to consume the response; its content is not used.
			 EntityUtils.toString(respEntity);
			 CookieManager cookieManager = CookieManager.getInstance();
		     cookieManager.removeAllCookie();
		     resetAccessToken();
		} catch (ClientProtocolException cexc) {
			cexc.printStackTrace();
		} catch (IOException ioex) {
			ioex.printStackTrace();
		} 
    }
    
    /**
     * Sends a GET and reduces the JSON reply to one string. An "error" object becomes a message
     * chosen by its error_code, and a reply holding upload_url yields that URL. Album requests
     * yield the id of the album titled "Statuses.info". Any other successful reply yields null, so
     * for status and wall posts null means success.
     */
    private String sendRequest(String reqwest){
    	HttpClient client = new DefaultHttpClient();
    	HttpGet request = new HttpGet(reqwest);
		HttpResponse response;
		String result=null;
		try {
			response = client.execute(request);
			HttpEntity respEntity = response.getEntity();
			String content = EntityUtils.toString(respEntity);
			JSONObject jsonObj = new JSONObject(content);
			// Known codes map to fixed Russian texts; any other code, say 15, becomes "Error:15".
			if (jsonObj.has("error")) {
		        JSONObject error = jsonObj.getJSONObject("error");
		        int error_code=error.getInt("error_code");
		        switch (error_code) {
		            case 1:
		                result="Произошла неизвестная ошибка";
		                break;
		            case 2:
		                result="Приложение не подтверждено в вашем профиле ВКонтакте";
		                break;
		            case 4:
		                result="Неверная подпись";
		                break;
		            case 5:
		                result="Авторизация не удалась. Выйдите из профиля и авторизуйтесь заново";
		                break;
		            case 6:
		                result="Слишком много запросов за ограниченный промежуток времени";
		                break;
		            case 7:
		                result="Доступ к этой функции закрыт владельцем профиля";
		                break;
		            case 214:
		                result="Доступ к публикации на стене закрыт";
		                break;
		            case 220:
		                result="Доступ к смене статуса закрыт";
		                break;
		            case 10005:
		                result="Слишком часто постите";
		                break;
		            case 100:
		                result="Пропущен какой-то параметр в запросе";
		                break;
		            case 10007:
		                result="Пользователь отклонил бокс с просьбой разместить запись";
		                break;
		            case 14: 
		                result="Без ввода капчи публикация невозможна";
		                break;
		            default:
		            	result="Error:"+error_code;
		        }//end switch
		    } else {
		    	// A substring test on the raw body, checked before the album branches, so it wins
		    	// for any request whose reply mentions upload_url.
		    	if (content.contains("upload_url")) {
		    		JSONObject arrResponse = jsonObj.getJSONObject("response");
		    		result=arrResponse.getString("upload_url");
		    	} else if ((reqwest.contains("photos.createAlbum"))||(reqwest.contains("photos.getAlbums"))) {
		    			// For createAlbum the response is one album object; its aid is returned
		    			// only when the new title contains "Statuses.info".
		    			if (reqwest.contains("photos.createAlbum")) {
		    				JSONObject arrResponse = jsonObj.getJSONObject("response");
		    				String name=arrResponse.getString("title");
		    				if (name.contains("Statuses.info")) result=arrResponse.getString("aid");
		    				else {
		    					JSONArray jArray = jsonObj.getJSONArray("response");
		    					for(int i=0;i<jArray.length();i++){
		    						JSONObject json_data = jArray.getJSONObject(i); 
		    						Log.i("log_tag","aid"+json_data.getInt("aid")
		    				                   +", title"+json_data.getString("title")       		                               
		    				                   );
		    						String name1=json_data.getString("title");
		    	    				if (name1.contains("Statuses.info")) {
		    	    					result=json_data.getString("aid");
		    	    					break;
		    	    				}
		    					}
		    				}
		    			} else {
		    					// For getAlbums the first album whose title contains
		    					// "Statuses.info" wins; with no match result stays null, which
		    					// photoStatus takes as a cue to create the album.
		    					JSONArray jArray = jsonObj.getJSONArray("response");
			    				for(int i=0;i<jArray.length();i++){
			    					JSONObject json_data = jArray.getJSONObject(i); 
			    					Log.i("log_tag","aid"+json_data.getInt("aid")
			    							+", title"+json_data.getString("title")       		                               
			    							);
			    					String name=json_data.getString("title");
			    					if (name.contains("Statuses.info")) {
			    						result=json_data.getString("aid");
			    						break;
			    					}
			    				}
		    			}
		    	} else result=null;
		    }
		} catch (ClientProtocolException cexc) {
			// Network and JSON failures all collapse into the same text, so callers cannot tell
			// them apart.
			cexc.printStackTrace();
			result="No connect to VKontakte";
		} catch (IOException ioex) {
			ioex.printStackTrace();
			result="No connect to VKontakte";
		} catch (JSONException e) {
			e.printStackTrace();
			result="No connect to VKontakte";
		}
		return result;
    }
	/**
	 * Expects the fragment parameters in the order access_token, expires_in, user_id. For
	 * "…blank.html#access_token=abc&expires_in=86400&user_id=42" it returns {"abc","86400","42"};
	 * a URL without '#' or with fewer than three parameters throws ArrayIndexOutOfBoundsException.
	 */
	public String[] getAccessToken(String url) {
		String q[] = url.split("#");
		String data[] = q[1].split("&");
		data[0] = data[0].replace("access_token=", "");
		data[1] = data[1].replace("expires_in=", "");
		data[2] = data[2].replace("user_id=", "");
		fillTokenData(data);
		return data;
	}
	
	public void saveAccessToken(String accessToken, String expires, String userId) {
		_vkSess.saveAccessToken(accessToken, expires, userId);
	}
	
	public void resetAccessToken() {
		_vkSess.resetAccessToken();
	}
	
	/**
	 * Copies elements 0 to 2 into the fields; a null array leaves the previous values in place.
	 */
	private void fillTokenData( String[] token_data ){
		if (token_data!=null) {
			_accessToken = token_data[0];
			_expiresIn = token_data[1];
			_userId = token_data[2];
    	}
	}
	
	/**
	 * Finds or creates the "Statuses.info" album, asks for an upload server for it, then hands the
	 * four bitmaps to loadPhotoStatus. The message argument is not sent. It returns null on
	 * success, otherwise the first error text met.
	 */
	public String photoStatus(String mess,Bitmap b1,Bitmap b2,Bitmap b3,Bitmap b4) {
		String urlReqw=VK_API_URL+"photos.getAlbums?";
		urlReqw=urlReqw+"uid="+_userId+"&access_token="+_accessToken;
		// Null here means no matching album was found, so the next step creates one.
		String aid=sendRequest(urlReqw);
		if (aid==null) {
			urlReqw=VK_API_URL+"photos.createAlbum?";
			urlReqw=urlReqw+"owner_id="+_userId+"&access_token="+_accessToken+
						"&title="+"Statuses.info"+"&privacy="+"0"+
						"&description="+"http://group.example/page";
			aid=sendRequest(urlReqw);
		}
		// Anything but an album id or an upload URL is the lookup's error text, returned as it is.
		if (!aid.matches("\\d+")) return aid;
		// The album id is now known to be all digits, so it can go straight into the query.
		urlReqw=VK_API_URL+"photos.getUploadServer?";
		urlReqw=urlReqw+"aid="+aid+"&access_token="+_accessToken;
		String upload_url=sendRequest(urlReqw);
		if (!upload_url.startsWith("http")) return upload_url;
		// An upload URL must start with "http"; sendRequest error texts never do, so they are
		// returned unchanged.
		return loadPhotoStatus(b1,b2,b3,b4,upload_url);
	}
	
	/**
	 * Only the text is URL-encoded; the user id and token go into the query as they are. A null
	 * result means the status was set.
	 */
	public String postToStatus(String message) {
		String urlReqw=VK_API_URL+"status.set?";
		urlReqw=urlReqw+"owner_id="+_userId+"&access_token="+_accessToken;
		urlReqw=urlReqw+"&text="+Uri.encode(message);
		return sendRequest(urlReqw);
	}
	
	/**
	 * signed=1 is sent with the post; as with postToStatus, null from sendRequest means success.
	 */
	public String postToWall(String message) {
		String urlReqw=VK_API_URL+"wall.post?";
		urlReqw=urlReqw+"owner_id="+_userId+"&access_token="+_accessToken;
		urlReqw=urlReqw+"&message="+Uri.encode(message)+"&signed=1";
		return sendRequest(urlReqw);
	}
	
	public String postWithPhoto(String message,String pathImage) {
		File f = new File(pathImage);
		// decodeFile scales the image down before upload to limit memory and upload size.
		Bitmap b=decodeFile(f);
		// A missing or unreadable file gives no bitmap, so there is nothing to send.
		if (b==null) return "error";
		return postWithBitmap(message,b);
	}
	
	/**
	 * Three calls in order: get a wall upload URL, upload the photo and save it (sendPhoto), then
	 * post to the wall with the saved photo as attachment. The result follows sendRequest, so null
	 * means the post succeeded.
	 */
	public String postWithBitmap(String message,Bitmap b) {
		 //post_with_photo
		String st1=null;
		String url1=VK_API_URL+"photos.getWallUploadServer?"+"uid="+_userId+"&access_token="+_accessToken;
		st1=sendRequest(url1);
		// Anything but an upload URL is the lookup's error text, returned as it is.
		if (!st1.startsWith("http")) return st1;
		// The attachment value is whatever sendPhoto returns: the saved photo's id, null, or
		// "error".
		st1=sendPhoto(b,st1);
		String url2=VK_API_URL+"wall.post?"+"owner_id="+_userId+"&access_token="+_accessToken+
					"&message="+Uri.encode(message)+"&attachment="+st1+"&signed=1";
		return sendRequest(url2);
	}
	
	 /**
	  * Uploads one JPEG as multipart part "photo", then passes the returned server, photo and hash
	  * to photos.saveWallPhoto. It returns the id of the first saved photo, null when the upload
	  * reply contains "error", or "error" for exceptions and save replies without "response".
	  */
	 private String sendPhoto(Bitmap b,String uri) {
		String result=null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Quality 100 is maximum JPEG quality, so the body is as large as the format allows
			// for this bitmap.
			b.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			byte[] data = bos.toByteArray();
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost postRequest = new HttpPost(uri);
			ByteArrayBody bab = new ByteArrayBody(data, "forest.jpg");
            MultipartEntity reqEntity = new MultipartEntity(
                                    HttpMultipartMode.BROWSER_COMPATIBLE);
            reqEntity.addPart("photo", bab);
            postRequest.setEntity(reqEntity);
            HttpResponse response = httpClient.execute(postRequest);
            HttpEntity respEntity = response.getEntity();             
            String content = EntityUtils.toString(respEntity);
            // A plain substring test: any occurrence of "error" in the upload reply, not only an
            // error field, gives null.
            if (content.contains("error")) result=null;
            else {
            	 JSONObject jsonObj = new JSONObject(content);
            	 String server=jsonObj.getString("server");            	
            	 String photo=jsonObj.getString("photo");
            	 String hash=jsonObj.getString("hash");
            	 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            	 nameValuePairs.add(new BasicNameValuePair("uid", _userId));
             	 nameValuePairs.add(new BasicNameValuePair("access_token", _accessToken)); 
             	 nameValuePairs.add(new BasicNameValuePair("server",server));
             	 nameValuePairs.add(new BasicNameValuePair("photo",photo));
             	 nameValuePairs.add(new BasicNameValuePair("hash",hash));
             	 // The save step goes to the API as a URL-encoded form POST rather than a GET with
             	 // a query string.
             	 String reqw=VK_API_URL+"photos.saveWallPhoto";
             	 HttpClient httpClient1 = new DefaultHttpClient();
     			HttpPost postRequest1 = new HttpPost(reqw);
     			UrlEncodedFormEntity eEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
     			postRequest1.setEntity(eEntity);
     			HttpResponse response1 = httpClient1.execute(postRequest1);
     			HttpEntity respEntity1 = response1.getEntity();
     			String content1 = EntityUtils.toString(respEntity1);
     			JSONObject jsonObj1 = new JSONObject(content1);
     			if (jsonObj1.has("response")) {
			        JSONArray jArray = jsonObj1.getJSONArray("response");
			        // Only the first element of the response array is read; one photo was
			        // uploaded.
			        JSONObject jObject  = jArray.getJSONObject(0);
			        result=jObject.getString("id");
			    } else result="error";
            }
		} catch (UnsupportedEncodingException e) {
			result="error";
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			result="error";
			e.printStackTrace();
		} catch (IOException e) {
			result="error";
			e.printStackTrace();
		} catch (JSONException e) {
			result="error";
			e.printStackTrace();
		}
		return result;
	}
	 
	 /**
	  * All four bitmaps must be non-null and are sent as parts file1 to file4. The method returns
	  * null when photos.save succeeds. It returns "error" when the upload response text contains
	  * "error", for exceptions or a save reply without "response".
	  */
	 private String loadPhotoStatus(Bitmap b1,Bitmap b2,Bitmap b3,Bitmap b4,String uri) {
		String result=null;
		try {
			ByteArrayOutputStream bos1 = new ByteArrayOutputStream();
			ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
			ByteArrayOutputStream bos3 = new ByteArrayOutputStream();
			ByteArrayOutputStream bos4 = new ByteArrayOutputStream();
			b1.compress(Bitmap.CompressFormat.JPEG, 100, bos1);
			b2.compress(Bitmap.CompressFormat.JPEG, 100, bos2);
			b3.compress(Bitmap.CompressFormat.JPEG, 100, bos3);
			b4.compress(Bitmap.CompressFormat.JPEG, 100, bos4);
			byte[] data1 = bos1.toByteArray();
			byte[] data2 = bos2.toByteArray();
			byte[] data3 = bos3.toByteArray();
			byte[] data4 = bos4.toByteArray();
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost postRequest = new HttpPost(uri);
			ByteArrayBody bab1 = new ByteArrayBody(data1, "forest1.jpg");
			ByteArrayBody bab2 = new ByteArrayBody(data2, "forest2.jpg");
			ByteArrayBody bab3 = new ByteArrayBody(data3, "forest3.jpg");
			ByteArrayBody bab4 = new ByteArrayBody(data4, "forest4.jpg");
            MultipartEntity reqEntity = new MultipartEntity(
                                    HttpMultipartMode.BROWSER_COMPATIBLE);
            reqEntity.addPart("file1", bab1);
            reqEntity.addPart("file2", bab2);
            reqEntity.addPart("file3", bab3);
            reqEntity.addPart("file4", bab4);
            postRequest.setEntity(reqEntity);
            HttpResponse response = httpClient.execute(postRequest);
            HttpEntity respEntity = response.getEntity();             
            String content = EntityUtils.toString(respEntity);
            if (content.contains("error")) result="error";
            else {
            	 // The upload reply's server, photos_list, aid and hash are passed on to
            	 // photos.save unchanged; photos.save needs all four.
            	 JSONObject jsonObj = new JSONObject(content);
            	 String server=jsonObj.getString("server");            	
            	 String photo_list=jsonObj.getString("photos_list");
            	 String aid=jsonObj.getString("aid");
            	 String hash=jsonObj.getString("hash");
            	 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            	 nameValuePairs.add(new BasicNameValuePair("uid", _userId));
             	 nameValuePairs.add(new BasicNameValuePair("access_token", _accessToken)); 
             	 nameValuePairs.add(new BasicNameValuePair("server",server));
             	 nameValuePairs.add(new BasicNameValuePair("photos_list",photo_list));
             	 nameValuePairs.add(new BasicNameValuePair("aid",aid));
             	 nameValuePairs.add(new BasicNameValuePair("hash",hash));
             	 String reqw=VK_API_URL+"photos.save";
             	 HttpClient httpClient1 = new DefaultHttpClient();
     			HttpPost postRequest1 = new HttpPost(reqw);
     			UrlEncodedFormEntity eEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
     			postRequest1.setEntity(eEntity);
     			HttpResponse response1 = httpClient1.execute(postRequest1);
     			HttpEntity respEntity1 = response1.getEntity();
     			String content1 = EntityUtils.toString(respEntity1);
     			JSONObject jsonObj1 = new JSONObject(content1);            	 
			    if (jsonObj1.has("response")) result=null;
			    else result="error";
            }
		} catch (UnsupportedEncodingException e) {
			result="error";
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			result="error";
			e.printStackTrace();
		} catch (IOException e) {
			result="error";
			e.printStackTrace();
		} catch (JSONException e) {
			result="error";
			e.printStackTrace();
		}
		return result;
	}
	
	/* Listener Vkontakte Dialog */
	@Override
	public void onComplete(String url) {
		// Parses the redirect URL, persists the three token values, and only then notifies the
		// listener, so the listener can post right away.
		String tokenData[] = getAccessToken(url);
		saveAccessToken(tokenData[0], tokenData[1], tokenData[2]);
		_listener.onLoginComplete(url);
	}
 
	@Override
	public void onError(String error) {
		// Errors from the dialog are passed on unchanged.
		_listener.onLoginError(error);
	}
	
	/*
     * Вывод wait диалога
     */
    protected void onPreExecute() {
        // создаем новый ProgressDialog
        pDialog = new ProgressDialog(_context);
        // The dialog cannot be cancelled by the user, so it stays until onPostExecute dismisses
        // it.
        pDialog.setMessage("Пожалуйста, подождите..");
        pDialog.setIndeterminate(true);
        pDialog.setCancelable(false);
        pDialog.show();
    }
    
    /**
     * Удаление wait диалога
     * **/
    protected void onPostExecute(Void unused) {
        // pDialog is created only in onPreExecute, which has to run first.
        pDialog.dismiss();
    }
   //масштабирование bitmap
    private Bitmap decodeFile(File f){
    	Bitmap b = null;
        // Target bound in pixels; the sample size is chosen so both decoded sides stay at or above
        // it.
        int IMAGE_MAX_SIZE = 700;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // This first pass reads only the image size into outWidth and outHeight, without
            // allocating pixels.
            o.inJustDecodeBounds = true;
        
            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();
        
            int scale = 1;
            // Doubles the sample size while both halved sides stay at least 700. For 3000x2000:
            // scale 1 gives 1500x1000, so scale becomes 2; then 750x500 fails on height, leaving
            // scale 2 and a 1500x1000 bitmap.
            while (o.outWidth / scale / 2 >= IMAGE_MAX_SIZE && o.outHeight / scale / 2 >= IMAGE_MAX_SIZE) {
                scale *= 2;
            }
        
            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            fis = new FileInputStream(f);
            // Decodes at 1/scale of each side; any IOException leaves b null for the caller to
            // check.
            b = BitmapFactory.decodeStream(fis, null, o2);
            fis.close();
        } catch (IOException e) {}
        return b;
    }
	
	/**
	 * Callbacks for the host screen; only onLoginComplete and onLoginError are invoked in this
	 * class, from the dialog callbacks.
	 */
	public interface VkontakteListener  {
		void didEndGettingUserInfo(String infoCsv);
		void onLoginComplete(String url);
		void onLoginError(String error);
		void onPostComplete(String url);
		void onPostError(String error);
	}	
}
