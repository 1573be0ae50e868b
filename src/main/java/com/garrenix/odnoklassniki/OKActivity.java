/*
 * Screen that shows a status text passed in by Intent and lets the user log in or out of
 * Odnoklassniki, publish the text as a status or wall post, send it to the editor, or go back. It
 * builds a fresh Odnoklass singleton bound to this activity and registers itself as listener, so a
 * finished web login comes back through onLoginComplete. Network actions run on a worker thread,
 * store their outcome in statusResult, then post an empty message to a Handler made in onClick,
 * which closes the progress dialog and reports on the UI thread. Successful posts are logged to a
 * local SQLite table, pruned by a history period from default preferences.
 */
package com.garrenix.odnoklassniki;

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

public class OKActivity extends Activity implements View.OnClickListener, Odnoklass.OKListener {

private static final String DB = "mystatuses"; 
/**
 * Rows here hold the posted text, a flag column named after the network and a timestamp in seconds
 * (see addMyStatus).
 */
private static final String TABLE_LOG = "statuslog";
/**
 * Intent extra key used both to read the incoming status and to hand it on to MyStatusActivity.
 */
static final String KEY_STATUS = "status";
/**
 * Outcome of the last network action: null means success, otherwise a message to show. Written by
 * worker threads and read in the Handler after sendEmptyMessage.
 */
String statusResult; 
private Button postStatusButton;
private Button loginButton;
private Button postWallButton;  
private Button editButton;  
private Button backButton;
private Odnoklass OK = null;
String status;

ProgressDialog pdialog;
Handler handler;

/**
 * The wall button is offered only when this equals 1; it starts at 0.
 */
int wall = 0;

@Override
public void onCreate(Bundle savedInstanceState) 
{
	super.onCreate(savedInstanceState);
	setContentView(R.layout.vk);

    // configureViewForState calls status.length(), so this extra must be present.
    status = getIntent().getStringExtra(KEY_STATUS);

	// getInstanceOut always makes a new Odnoklass with this activity as context, so its login
	// dialog and toasts attach to this screen.
	OK = Odnoklass.getInstanceOut(this);
	OK.setListener(this);
	
	ImageView imgNET = (ImageView) findViewById(R.id.imageVK);
	TextView nameNET = (TextView) findViewById(R.id.nameVK);
	imgNET.setImageResource(R.drawable.ok);
	nameNET.setText(getString(R.string.ok));
	      
    TextView mTextView = (TextView) findViewById(R.id.vkstatus);
    mTextView.setText(status);		
	
    editButton = (Button) findViewById(R.id.edit);
    editButton.setOnClickListener(this);
    
    postStatusButton = (Button) findViewById(R.id.poststatus);
    postStatusButton.setOnClickListener(this);
    
    postWallButton = (Button) findViewById(R.id.postwall);
    postWallButton.setOnClickListener(this);

    loginButton = (Button) findViewById(R.id.login);
    loginButton.setOnClickListener(this);
    
    backButton = (Button) findViewById(R.id.backlist);
    backButton.setOnClickListener(this);
    
    // isAuthorized may call RefreshToken, a blocking network request, when the stored token is
    // 1500 seconds old or more.
    configureViewForState(OK.isAuthorized());
}

/**
 * Logged in shows the post-status button and the logout caption. The wall button also needs wall
 * == 1 and a status under 101 characters; the edit button follows the login state only for a
 * status under 251 characters. Example: a logged-in 120-character status hides the wall button but
 * shows edit.
 */
private void configureViewForState(boolean isAuth) {
    int viewSt = isAuth ? View.VISIBLE : View.GONE;
    int caption = isAuth ? R.string.logout : R.string.login;
    loginButton.setText(caption);
    postStatusButton.setVisibility(viewSt);
    postStatusButton.setClickable(isAuth);

    if ((status.length() < 101)&&(wall == 1)) {
      postWallButton.setVisibility(viewSt);
      postWallButton.setClickable(isAuth);
    } else {
      postWallButton.setVisibility(View.GONE);
      postWallButton.setClickable(false);
    }
    
    if (status.length() < 251) {
      editButton.setVisibility(viewSt);
    } else {
      editButton.setVisibility(View.GONE);
    }  
}

@Override
public void onClick(View v) 
{
  statusResult = null;
  // Recreated on every click and captures v, so the reply branch matches the button that started
  // the work.
  handler = 
          new Handler() 
            {
              @Override
              @SuppressLint("HandlerLeak")
              public void handleMessage(Message msg) {
              	
              	// Failures while dismissing are swallowed so the result is still reported.
              	try {
                  pdialog.dismiss();
                  pdialog = null;
                  } catch (Exception e) {}
              	
              	SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(OKActivity.this);
            	// History period in seconds, stored as a string; the default 604800 is seven days.
            	// Zero or less turns logging off, and a non-numeric value makes parseInt throw.
            	String htime1 = sPref.getString("htime", "604800");
            	int htime = Integer.parseInt(htime1);
            	
                // The logout thread never sets statusResult, so after logout this always lands in
                // the login branch and refreshes the buttons.
                if (statusResult == null) {
                	if (v.getId() == R.id.poststatus) {
                	Toast.makeText(OKActivity.this, R.string.successstatus, Toast.LENGTH_SHORT).show();
                	 if (htime > 0) addMyStatus(DB, TABLE_LOG, "ok", status, htime);
                	}
                	else if (v.getId() == R.id.postwall) {
                	Toast.makeText(OKActivity.this, R.string.successwall, Toast.LENGTH_SHORT).show();
                	if (htime > 0) addMyStatus(DB, TABLE_LOG, "ok", status, htime);
                	}
                	else if (v.getId() == R.id.login) {
                	configureViewForState(OK.isAuthorized());
                	}
           	    }
                
                else Toast.makeText(OKActivity.this, statusResult, Toast.LENGTH_SHORT).show();                
              }
            };

  // When logged in, logs out on a worker thread; otherwise opens the web login, whose result
  // arrives through onLoginComplete rather than this Handler.
  if (v.getId() == R.id.login) {
    if (OK.isAuthorized()) {
      pdialog = ProgressDialog.show(this, "", getString(R.string.making));
      
      new Thread() {
        public void run() {
          try {
            // Exceptions are only logged so the Handler still runs and closes the dialog.
            OK.logOut();           
          } catch (Exception e) {
            Log.e("tag", String.valueOf(e));
		  }
          
          handler.sendEmptyMessage(0);
        }
      }.start();   
    } 
    else {
      OK.showLoginDialog();
    }
  }

  else if (v.getId() == R.id.postwall) {
	
	pdialog = ProgressDialog.show(this, "", getString(R.string.making));
    
    new Thread() {
      public void run() {
        try {
          // Returns null on success or an error text; a thrown exception becomes its text so the
          // Handler shows it.
          statusResult = OK.postToWall(status);
  		} catch (Exception e) {
  		  statusResult = String.valueOf(e);
  		  Log.e("tag", statusResult);
  		}
        
        handler.sendEmptyMessage(0);
      }
    }.start();   
  }
  
  else if (v.getId() == R.id.poststatus) {
	
	  pdialog = ProgressDialog.show(this, "", getString(R.string.making));
	    
	    new Thread() {
	      public void run() {
	        try {
	          statusResult = OK.postToStatus(status);
	  		} catch (Exception e) {
	  		  statusResult = String.valueOf(e);
	  		  Log.e("tag", statusResult);
	  		}
	        
	        handler.sendEmptyMessage(0);
	      }
	    }.start();
  }
  
  else if (v.getId() == R.id.edit) {
      // The text goes to MyStatusActivity for editing and this screen closes.
      Intent intent = new Intent(this, MyStatusActivity.class); 
      intent.putExtra(KEY_STATUS, status);
      startActivity(intent);
      
      Toast toast = Toast.makeText(this, getString(R.string.send_edit), Toast.LENGTH_SHORT);
      toast.setGravity(Gravity.CENTER, 0, 0);
      toast.show();      
	  finish(); 
  }  
  
  else if (v.getId() == R.id.backlist) {
    finish();
  }

}

/**
 * These OKListener callbacks do nothing here; only onLoginComplete changes the screen.
 */
public void onPostComplete(String postId) {  }

public void onPostError(String error) {  }

/**
 * Tokens are already saved when this runs, so isAuthorized sees them and the buttons switch to the
 * logged-in layout.
 */
public void onLoginComplete(String token) {
  configureViewForState(OK.isAuthorized());    
}

public void onLoginError(String error) {  }

public void didEndGettingUserInfo(String json) {   }

/**
 * Inserts one row, then deletes rows older than htime seconds. Example: at time 1000000 with htime
 * 604800, rows with data below 395200 go, never the one just inserted.
 */
public void addMyStatus(String dbName, String tableName, String netname, String statusText, int htime) { 
	ExternalDbOpenHelper dbHelper = new ExternalDbOpenHelper(this.getApplicationContext(), dbName);
	SQLiteDatabase db = dbHelper.openDataBase();

	ContentValues contentValues = new ContentValues();
	long liTime = System.currentTimeMillis()/1000;
	// Stored as whole seconds so the delete below compares like with like.
	int currentTime = (int)liTime;

	contentValues.put("statustext", statusText);
	contentValues.put(netname, "1");
	contentValues.put("data", currentTime);
	db.insert(tableName, null, contentValues);
	
	// drop entries older than the history period
	int expireTime = currentTime - htime;
	String where = "data < " + expireTime;
	db.delete(tableName, where, null);	
	
	dbHelper.close();
}

@Override
public void onStart() {
  super.onStart();
  // Analytics for the visible lifetime, paired with activityStop in onStop.
  EasyTracker.getInstance().activityStart(this);
}

@Override
public void onStop() {
  super.onStop();
  EasyTracker.getInstance().activityStop(this);
}

}
