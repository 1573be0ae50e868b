/*
 * Shows a status text received through the intent and lets the user log in or out of Vkontakte,
 * post the text to the wall or as the account status, or pass it to the edit or photo-status
 * screens. Posts and logout run on a background thread that stores any error text in st1 and then
 * signals a Handler on the UI thread. The Handler dismisses the progress dialog and shows a toast.
 * After a successful post it logs the status to a local SQLite table and prunes old rows.
 * configureViewForState sets which buttons are shown, and it runs at creation, after login and
 * after logout.
 */
package com.garrenix.vkontakte;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.garrenix.effphoto.PhotoStatusVK;

public class VkontakteActivity extends Activity implements View.OnClickListener, Vkontakte.VkontakteListener{
	private Vkontakte vk=null;
	private Button postWallButton;
	private Button postStatusButton;
	private Button photoStatusButton;
	private Button loginButton;
	private Button editButton;
	private Button backButton;
	String status;
	Handler handler;
	String st1;
	ProgressDialog pdialog;
	 private static final String DB="mystatuses";
	    private static final String TABLE_LOG="statuslog";
	  static final String KEY_STATUS = "status";
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vk);
        // configureViewForState reads status.length(), so the activity expects this extra to be
        // present.
        status = getIntent().getStringExtra(KEY_STATUS);
		
		vk=Vkontakte.getInstanceOut(this);
		// Registering as listener lets onLoginComplete refresh the buttons once the login dialog
		// succeeds.
		vk.setListener(this);

		ImageView imgNet   = (ImageView) findViewById(R.id.imageVK);
		TextView nameNet = (TextView) findViewById(R.id.nameVK);
		imgNet.setImageResource(R.drawable.vk); 
		nameNet.setText(getString(R.string.vk)); 

		TextView mTextView   = (TextView) findViewById(R.id.vkstatus); 
		mTextView.setText(status);

		editButton=(Button)findViewById(R.id.edit);
		editButton.setOnClickListener(this);	
		postStatusButton=(Button)findViewById(R.id.poststatus);
		postStatusButton.setOnClickListener(this);	
		photoStatusButton=(Button)findViewById(R.id.photostatus);
		photoStatusButton.setOnClickListener(this);	
		postWallButton=(Button)findViewById(R.id.postwall);
		postWallButton.setOnClickListener(this);
		loginButton=(Button)findViewById(R.id.login);
		loginButton.setOnClickListener(this);
		backButton=(Button)findViewById(R.id.backlist);
		backButton.setOnClickListener(this);
		
		configureViewForState(vk.isAuthorized());

    }
	
/**
 * Decides button state from login state and status length. For example, a 200-character status
 * while logged in shows the wall and edit buttons but hides the status and photo buttons.
 */
private void configureViewForState(final boolean isAuthorized) {
		
		final int isAuthorizedVisibility = isAuthorized ? View.VISIBLE : View.GONE;

		final int isAuthorizedLogin = isAuthorized ? R.string.logout: R.string.login;
		
		loginButton.setText(isAuthorizedLogin);
		
		postWallButton.setVisibility(isAuthorizedVisibility);
		postWallButton.setClickable(isAuthorized);
		
		// The status and photo-status actions are offered only for texts of at most 140
		// characters.
		if (status.length() < 141 ) {
			postStatusButton.setVisibility(isAuthorizedVisibility);
			postStatusButton.setClickable(isAuthorized);
			photoStatusButton.setVisibility(isAuthorizedVisibility);
			photoStatusButton.setClickable(isAuthorized);
			
		} 
		else {
			postStatusButton.setVisibility(View.GONE);
			postStatusButton.setClickable(false);
			photoStatusButton.setVisibility(View.GONE);
			photoStatusButton.setClickable(false);
		}
		// Edit is allowed up to 250 characters, and only while logged in.
		if (status.length() < 251 ) {
		editButton.setVisibility(isAuthorizedVisibility);
		}
		else editButton.setVisibility(View.GONE);
		
	}

public void onClick(final View v){
	// st1 is shared between the worker thread and the handler; clearing it stops an error from an
	// earlier click being shown again.
	st1 = null;
	// Runs on the UI thread once a background post or logout has finished
	handler = new Handler() {
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			String htime1;
			try
		{
			// Errors from dismissing the dialog are swallowed so the result handling below still
			// runs.
			pdialog.dismiss();
			pdialog = null;
		}
		catch(final Exception e)
		{
		}
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(VkontakteActivity.this);
			// The retention period is in seconds and defaults to 604800, which is seven days. A
			// value of zero or less turns off logging.
			htime1 = sp.getString("htime", "604800");
			int htime = Integer.parseInt(htime1);
			// A null st1 counts as success. The captured view v tells which action finished.
			if (st1 == null) {
				if(v.getId() == R.id.poststatus){
					Toast.makeText(VkontakteActivity.this, R.string.successstatus, Toast.LENGTH_SHORT).show();
					if (htime>0){
						addMyStatus(DB, TABLE_LOG, "vk", status, htime);
					}
				}
				else if(v.getId() == R.id.postwall) { 
					Toast.makeText(VkontakteActivity.this, R.string.successwall, Toast.LENGTH_SHORT).show();
					if (htime>0){
						addMyStatus(DB, TABLE_LOG, "vk", status, htime);
					}
				}
				else if(v.getId() == R.id.login) configureViewForState(vk.isAuthorized());
			}
			else Toast.makeText(VkontakteActivity.this, st1, Toast.LENGTH_SHORT).show();
		}};
	if (v.getId() == R.id.login){
		if (vk.isAuthorized()) {
			pdialog = ProgressDialog.show(this, "", getString(R.string.making));
			new Thread() {
				public void run() {
		    	try{
		    		// A logout failure is only logged. st1 stays null, so the handler still
		    		// refreshes the view.
		    		vk.logOut();			
		    	} catch (Exception ex) { Log.e("tag", String.valueOf(ex)); }	
				handler.sendEmptyMessage(0);
			}}.start();						
			
		} else vk.showLoginDialog();
	}
	else if (v.getId() == R.id.postwall){
		pdialog = ProgressDialog.show(this, "", getString(R.string.making));	
		new Thread() {
			public void run() {
	    	try{
	    		// Any non-null return value or exception text becomes the message toasted by the
	    		// handler.
	    		st1 = vk.postToWall(status);	
	    	} catch (Exception ex) { st1 = String.valueOf(ex); Log.e("tag", st1); }	
			handler.sendEmptyMessage(0);
		}}.start();
	}
	else if (v.getId() == R.id.poststatus){
		pdialog = ProgressDialog.show(this, "", getString(R.string.making));
		new Thread() {
			public void run() {
	    	try{
	    		st1 = vk.postToStatus(status);			
	    	} catch (Exception ex) { st1 = String.valueOf(ex); Log.e("tag", st1); }	
			handler.sendEmptyMessage(0);
		}}.start();
	}
	else if  (v.getId() == R.id.edit){
		// The edit screen gets the same status, and this activity closes itself after handing it
		// over.
		Intent intent = new Intent(this, MyStatusActivity.class);
		intent.putExtra(KEY_STATUS, status);
		startActivity(intent);
		Toast toast = Toast.makeText(this, getString(R.string.send_edit), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		this.finish();
	}
	else if  (v.getId() == R.id.photostatus){
		// The photo-status screen gets the status, and this activity finishes as with edit.
		Intent intent = new Intent(this, PhotoStatusVK.class);
		intent.putExtra(KEY_STATUS, status);
		startActivity(intent);
		Toast toast = Toast.makeText(this, getString(R.string.send_phst), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		this.finish();
	}
	else if  (v.getId() == R.id.backlist){
		this.finish();
	}
}

public void onPostComplete(String response) {}
public void onPostError(String error) {}

/**
 * Called by Vkontakte after a successful login, so the post buttons appear without reopening the
 * screen.
 */
public void onLoginComplete(String token) {
	configureViewForState(vk.isAuthorized());
		}

public void onLoginError(String error) {}
	public void didEndGettingUserInfo(String username) {
		
	}

	/**
	 * Inserts one row holding the text, a "1" in the column named by net and the current time in
	 * epoch seconds. It then deletes rows older than htime seconds.
	 */
	public void addMyStatus(String DB, String table, String net, String status, int htime) {

		ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(getApplicationContext(), DB);
	       SQLiteDatabase database = dbOpenHelper.openDataBase();

	   ContentValues cv= new ContentValues();
			long currentTime1= System.currentTimeMillis()/1000;
			// Epoch seconds are narrowed to int to match the data column values compared below.
			int currentTime = (int)currentTime1;
	    cv.put("statustext", status);
	    cv.put(net, "1");
	    cv.put("data", currentTime);
	    database.insert(table, null, cv);

	    // For example, with currentTime 1,000,000 and htime 604800 the cutoff is 395200, so rows
	    // with data below it are deleted.
	    int clearLog=currentTime-htime;
	    String where = "data"+" < "+clearLog;
		database.delete(table,where,null);
	    dbOpenHelper.close();
	      }
	@Override
	public void onStart() {
	  super.onStart();
	  // Analytics tracking is started here and stopped in onStop, so every visible period is
	  // reported as a pair.
	  EasyTracker.getInstance().activityStart(this);
	}
	@Override
	public void onStop() {
	  super.onStop();
	  EasyTracker.getInstance().activityStop(this);
	}
	
}
