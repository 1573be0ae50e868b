/*
 * Shows the status text passed in the intent and lets the user log in or out, post it to the wall,
 * or hand it to the edit or photo-status screens. It creates a fresh Facebook instance, registers
 * itself as the listener, and sets button state from isAuthorized. Logout and wall posting run on
 * a worker thread that leaves its outcome in st1 and signals the Handler created in onClick. That
 * Handler closes the progress dialog, shows a toast, and after a successful post records the
 * status in a local database that is pruned by history age.
 */
package com.garrenix.facebook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.garrenix.ExternalDbOpenHelper;
import com.garrenix.MyStatusActivity;
import com.garrenix.R;
import com.garrenix.effphoto.PhotoStatus;

public class FacebookActivity  extends Activity implements View.OnClickListener, Facebook.FacebookListener {
    
	private Button loginButton;
	private Button postWallButton;
	private Button backButton;
	private Button postStatusButton;
	private Button photoStatusButton;
	private Button editButton;
	private Facebook fb = null;
    String status, st1;
	private static final String TABLE_LOG = "statuslog";
	private static final String DB = "mystatuses";
	static final String KEY_STATUS = "status";
	
	
	
	@Override
    public void onCreate(Bundle savedInstanceState)  {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.vk);
        // The extra must be present: configureViewForState calls status.length().
        status = getIntent().getStringExtra(KEY_STATUS);
		 
	    // Replaces the shared instance with one bound to this activity, so the listener registered
	    // next is the only one.
	    fb = Facebook.getInstanceOut(this);
	    fb.setListener(this);
	    
	    ImageView imgNet = (ImageView)findViewById(R.id.imageVK);
	    TextView nameNet = (TextView)findViewById(R.id.nameVK);
	    imgNet.setImageResource(R.drawable.fb);
	    nameNet.setText(getString(R.string.fb));	
	    
	    TextView mTextView = (TextView) findViewById(R.id.vkstatus);
        mTextView.setText(status);
	    
	    //Buttons
	    editButton = (Button)findViewById(R.id.edit);
	    editButton.setOnClickListener(this);
	    postStatusButton = (Button)findViewById(R.id.poststatus);
	    postStatusButton.setOnClickListener(this);
	    photoStatusButton = (Button)findViewById(R.id.photostatus);
	    photoStatusButton.setOnClickListener(this);
		postWallButton = (Button)findViewById(R.id.postwall);
		postWallButton.setOnClickListener(this);
	    loginButton = (Button)findViewById(R.id.login);
	    loginButton.setOnClickListener(this);
		backButton = (Button)findViewById(R.id.backlist);
		backButton.setOnClickListener(this);
	    
	    // isAuthorized also loads the stored token into fb, which postToWall needs.
	    configureViewForState(fb.isAuthorized());
    }
    /**
     * Set Login / Logout button state
     * and display post to wall button if user is login
     */
    
    private void configureViewForState(boolean isLogged) {
        
        int resStrId = R.string.logout;
        int visibility = View.VISIBLE;
        
        // When logged out, the button reads "login" and the wall, edit and photo buttons are
        // hidden.
        if (!isLogged) {
            resStrId = R.string.login;
            visibility = View.GONE;
        }
        loginButton.setText(resStrId);
        postWallButton.setVisibility(visibility);
        postWallButton.setClickable(isLogged);
        // The post-status button stays hidden whatever the login state.
        postStatusButton.setVisibility(View.GONE);
        postStatusButton.setClickable(false);
        
        
        // Texts of 250 characters or fewer show the edit and photo buttons according to login
        // state; a 251-character text hides them.
        if(status.length()< 251) {
		        	editButton.setVisibility(visibility);
		        	photoStatusButton.setText(getString(R.string.imgstatus));
		        	photoStatusButton.setVisibility(visibility);
		        	photoStatusButton.setClickable(isLogged);
		         } else {
		           	editButton.setVisibility(View.GONE);
		        	photoStatusButton.setVisibility(View.GONE);
		        	photoStatusButton.setClickable(false);
	        }
    }
    
    /**
     * Recreated on each click. Workers read this field when they finish, so they signal the
     * handler from the most recent click.
     */
    Handler handler;
    @Override
    public void onClick(View view) {
    	// Reset so that null means success unless the worker stores a message.
    	st1 = null;
    	//Обработчик обратного вызова из процессов фейсбука
        handler = new Handler(){
        	@SuppressLint("HandlerLeak")
			public void handleMessage(Message msg) {
        		
                //Закрытие Progress Dialog
        		try{
                pdialog.dismiss();
                pdialog = null;
        		}
        		catch (Exception e) { }
        		// History age in seconds, read from default preferences; "604800" is 7 × 24 ×
        		// 3600. A value of 0 or less disables logging.
        		String htime1 = PreferenceManager.getDefaultSharedPreferences(FacebookActivity.this).getString("htime", "604800");
    	        int htime = Integer.parseInt(htime1); 	
        		// The logout worker never sets st1, so a logout always reaches the refresh of the
        		// login state.
        		if( st1 == null){
    				if (view.getId() == R.id.postwall){       				
    					Toast.makeText(FacebookActivity.this, R.string.successwall, Toast.LENGTH_SHORT).show();
    					if (htime > 0) {
    						addMyStatus(DB, TABLE_LOG, "fb", status, htime);
    					}
    				}
    				else if (view.getId() == R.id.login){
    					configureViewForState(fb.isAuthorized());	
    				}
        		}
        		else {
        			Toast.makeText(FacebookActivity.this, st1, Toast.LENGTH_SHORT).show();
        		}
        	}
        	};
    	
    	if (view.getId() == R.id.login) { // If user pressed login button
            // Logged in means logout on a worker; otherwise the login dialog opens and its result
            // arrives through onLoginComplete.
            if(fb.isAuthorized()) {  // If user is logged
                //Show progress dialog
            	pdialog = ProgressDialog.show(this, "", getString(R.string.making)); 
            	new Thread(){
            		public void run(){
            		try     {
                            fb.logOut();
                    }
            		catch(Exception e){
                            Log.e("tag", String.valueOf(e));
                    }
            		//Сообщение обработчику
                    handler.sendEmptyMessage(0);
            		}
                    
                }.start();
            	
            }
            else {  // If user isn't logged
            	fb.showLoginDialog();
            }
        }
    	
    	else if (view.getId() == R.id.postwall) { // If user pressed post to wall button
    		//Show progress dialog
    		pdialog = ProgressDialog.show(this, "", getString(R.string.making)); 
        	new Thread(){
        		public void run(){
        		try     {
        			
                        // null on success, otherwise the server's error text, which the handler
                        // toasts; exceptions put their own text into st1.
                        st1 = fb.postToWall(status);
                          
                }
        		catch(Exception e){
                        st1 = String.valueOf(e);
                        Log.e("tag", st1);
                        
                }
        		//Сообщение обработчику
        		
                handler.sendEmptyMessage(0);
        		}
                
            }.start();
    	}
    	
    	else if (view.getId() == R.id.edit) { // If user pressed edit button
    		
    		// Hands the text to the editor screen and closes this one.
    		Intent IntArg = new Intent(this, MyStatusActivity.class);
    		
		    IntArg.putExtra(KEY_STATUS, status);

			startActivity(IntArg);
			Toast toast = Toast.makeText(FacebookActivity.this, getString(R.string.send_edit), Toast.LENGTH_SHORT);
		    toast.setGravity(Gravity.CENTER, 0, 0);
		    toast.show(); 
			finish();
    	}
    	
    	else if (view.getId() == R.id.photostatus) { // If user pressed photo status button
    		
    		// Hands the text to the photo-status screen and closes this one.
    		Intent IntArg = new Intent(this, PhotoStatus.class);
    		
		    IntArg.putExtra(KEY_STATUS, status);

			startActivity(IntArg);
			Toast toast = Toast.makeText(FacebookActivity.this, getString(R.string.send_phst), Toast.LENGTH_SHORT);
		    toast.setGravity(Gravity.CENTER, 0, 0);
		    toast.show();
			finish();
    	}
    	
    	
    	else if (view.getId() == R.id.backlist) { // If user pressed back button
    		
    		finish();
    	}
    	
        
    }
    
    
	/**
	 * Shared by onClick and the handler, which dismisses it, nulls it and ignores any exception
	 * while doing so.
	 */
	ProgressDialog pdialog;
	@Override
	public void onPostComplete(String response) {
		
		
	}
	@Override
	public void onPostError(String error) {
		
	}
	@Override
	public void onLoginComplete(String token) {
		// Refreshes the buttons; isAuthorized reads the token that onComplete has just saved.
		configureViewForState(fb.isAuthorized());
		
		
	}
	@Override
	public void onLoginError(String error) {
		
	}
	@Override
	public void didEndGettingUserInfo(String error) {
		
	}
	
	/**
	 * Inserts a row with the text, the column named by net set to "1", and the current time in
	 * seconds, then deletes rows older than htime. Example: a time of 1,000,000 with htime 604800
	 * deletes rows with data < 395200.
	 */
	public void addMyStatus(String DB, String table, String net, String statustext, int htime){
		ExternalDbOpenHelper Status_Db = new ExternalDbOpenHelper(getApplicationContext(), DB); 
		
		SQLiteDatabase dbzapis = Status_Db.openDataBase();
		ContentValues cv = new ContentValues();
		long now1 = System.currentTimeMillis() / 1000;
		// Epoch seconds fit in an int.
		int data = (int) now1;
		cv.put("statustext", statustext);
		cv.put(net, "1");
		cv.put("data", data);
		dbzapis.insert(table, null, cv);
		
		int dhtime = data - htime;
		
		// The where clause is built only from an int.
		String where = "data < " +dhtime;
    	
    	dbzapis.delete(table, where, null);
    	
		Status_Db.close();
		
	}
	
	  /**
	   * Analytics start and stop are paired with the activity's start and stop.
	   */
	  @Override 
	public void onStart() { 
	    super.onStart(); 
	    EasyTracker.getInstance().activityStart(this);  
	 } 

	  @Override 
	public  void onStop() { 
	    super.onStop(); 
	    EasyTracker.getInstance().activityStop(this); 
	}
}
