/*
 * Shows a status text taken from the launching Intent and lets the user log in or out through the
 * instance from MoiMir.getInstanceOut, post the text to the wall or as a status, or pass it to
 * MyStatusActivity for editing. Logout and both posts run on a background thread behind a progress
 * dialog, then send an empty message to a Handler built in onClick. That Handler dismisses the
 * dialog and reads the st1 field the thread set to pick a toast. A successful post is logged to a
 * SQLite table by addMyStatus, which also prunes old rows. Buttons follow the authorization state
 * and the text length, and are refreshed after logout and in onLoginComplete.
 */
package com.garrenix.moimir;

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

public class MMActivity extends Activity implements View.OnClickListener, MoiMir.MMListener {

	private MoiMir MM = null;

	static final String KEY_NETWORK = "network";
	static final String KEY_STATUS = "status";

	/**
	 * st1 carries a post's outcome from the worker thread to the Handler: the value returned by
	 * postToWall or postToStatus, or the exception's string if the call threw; null is treated as
	 * success.
	 */
	String status, st1;

	private Button	loginButton, postStatusButton, postWallButton, editButton, backButton;
	ProgressDialog pdialog;
	Handler handler;
	private static final String TABLE_LOG = "statuslog";
	private static final String DB = "mystatuses";

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.vk);

		Intent	intent	= getIntent();
		status	= intent.getStringExtra(KEY_STATUS);

		// Registering as listener is what lets onLoginComplete refresh the buttons after the login
		// dialog finishes.
		MM	= MoiMir.getInstanceOut(this);
		MM.setListener(this);

		ImageView	imgNet		= (ImageView) findViewById(R.id.imageVK);
		TextView	nameNet	= (TextView) findViewById(R.id.nameVK);
		imgNet.setImageResource(R.drawable.mm);
		nameNet.setText(getString(R.string.mm));
		TextView mTextView = (TextView) findViewById(R.id.vkstatus);
		mTextView.setText(status);

		editButton = (Button) findViewById(R.id.edit);
		editButton.setOnClickListener(this);		

		postStatusButton = (Button) findViewById(R.id.poststatus);
		postStatusButton.setOnClickListener(this);
		postStatusButton.setText(R.string.poststatus1);

		postWallButton	= (Button) findViewById(R.id.postwall);
		postWallButton.setOnClickListener(this);

		loginButton	= (Button) findViewById(R.id.login);
		loginButton.setOnClickListener(this);

		backButton	= (Button) findViewById(R.id.backlist);
		backButton.setOnClickListener(this); 
		// Must run after every button is looked up and status is read, since it touches all of
		// them and reads status.length().
		configureViewForState(MM.isAuthorized());
	} 

	private void configureViewForState(boolean isAuthorized) {

		int		visibility;
		int		loginButtonTitle;

		if (isAuthorized) {
			visibility	= View.VISIBLE;
			loginButtonTitle = R.string.logout;

		} else {

			visibility	= View.GONE;
			loginButtonTitle = R.string.login;
		}

		loginButton.setText(loginButtonTitle);
		postWallButton.setVisibility(visibility);
		postWallButton.setClickable(isAuthorized);

		// Status posting is offered only for texts of at most 140 characters; a 141-character text
		// hides the button even when authorized.
		if (status.length() < 141) {

			postStatusButton.setVisibility(visibility);
			postStatusButton.setClickable(isAuthorized);

		} else {

			postStatusButton.setVisibility(View.GONE);
			postStatusButton.setClickable(false);
		}

		// The edit button follows the same authorization visibility but only for texts of at most
		// 250 characters.
		if (status.length() < 251) {

			editButton.setVisibility(visibility);

		} else {

			editButton.setVisibility(View.GONE);
		}

	}

	public void onClick(final View v) {
		// Cleared on each click so an earlier failure is not shown again; the logout thread never
		// sets it, so logout always takes the success branch.
		st1 = null;
		// Built on the UI thread, so handleMessage runs there and may touch views; it captures v
		// to know which button started the work.
		handler = new Handler() {

			@SuppressLint("HandlerLeak") @Override
			public void handleMessage(Message msg) {
				try{
					pdialog.dismiss();
					pdialog = null;
				} catch (Exception e){};

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MMActivity.this);
				// The preference is a string of seconds, defaulting to 604800 (7 days); a value of
				// 0 or below turns logging off, and a non-numeric value makes parseInt throw.
				String htime1 = prefs.getString("htime", "604800");
				int htime = Integer.parseInt(htime1);

				if (st1==null) { 
					if (v.getId() == R.id.poststatus) {
						Toast toast = Toast.makeText(MMActivity.this, R.string.successstatus, Toast.LENGTH_SHORT);
						toast.show();
						// add status to my list
						if (htime > 0) { addMyStatus(DB, TABLE_LOG, "mm", status,htime); }

					} else if (v.getId() == R.id.postwall) {
						Toast toast = Toast.makeText(MMActivity.this, R.string.successwall, Toast.LENGTH_SHORT);
						toast.show();
						if (htime > 0) { addMyStatus(DB, TABLE_LOG, "mm", status,htime); }

					} else if (v.getId() == R.id.login) {

						configureViewForState(MM.isAuthorized());}

				} else {
					Toast toast = Toast.makeText(MMActivity.this, st1, Toast.LENGTH_SHORT);
					toast.show();
				}
			}

		};

		if (v.getId() == R.id.login) {

			// Only logout goes through the Handler; login opens a dialog whose result arrives
			// through onLoginComplete.
			if (MM.isAuthorized()) {
				pdialog = ProgressDialog.show(MMActivity.this, "", getString(R.string.making));

				Thread t = new Thread() {
					public void run() {
						try {
							MM.logOut();
						} catch (Exception e) {
							Log.e("tag", String.valueOf(e));
						}
						handler.sendEmptyMessage(0);
					}
				};
				t.start();

			} else {
				MM.showLoginDialog();
			}

		} else if (v.getId() == R.id.postwall) {

			pdialog = ProgressDialog.show(MMActivity.this, "", getString(R.string.making));

			Thread t = new Thread() {
				public void run() {
					try {
						// Any non-null return is shown as the toast text instead of the success
						// message.
						st1=MM.postToWall(status);
					} catch (Exception e) {
						st1 = String.valueOf(e);
						Log.e("tag", st1);
					}
					handler.sendEmptyMessage(0);
				}
			};
			t.start();

		} else if (v.getId() == R.id.poststatus) {

			pdialog = ProgressDialog.show(MMActivity.this, "", getString(R.string.making));

			Thread t = new Thread() {
				public void run() {
					try {
						st1=MM.postToStatus(status);
					} catch (Exception e) {
						st1 = String.valueOf(e);
						Log.e("tag", st1);
					}
					handler.sendEmptyMessage(0);
				}
			};
			t.start();

		} else if (v.getId() == R.id.edit) {

			// The text is passed on under the same key, and this activity finishes so returning
			// does not show the old text.
			Intent intent = new Intent(this, MyStatusActivity.class);
			intent.putExtra(KEY_STATUS, status);
			startActivity(intent);
			Toast toast = Toast.makeText(this, getString(R.string.send_edit), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			finish();

		} else if (v.getId() == R.id.backlist) {

			finish();

		}
	}

	/**
	 * These listener callbacks do nothing; login and post results are handled elsewhere in this
	 * class.
	 */
	public void onLoginError(String error) {

	}

	public void onPostError(String error) {

	}

	public void onPostComplete(String response) {

	}

	public void didEndGettingUserInfo(String jsonUserInfo) {

	}

	public void onLoginComplete(String token) {

		configureViewForState(MM.isAuthorized());
	}

	/**
	 * Inserts one row with the text in statustext, the column named by net set to "1", and the
	 * current time in Unix seconds in data, then deletes rows whose data is older than htime
	 * seconds.
	 */
	public void addMyStatus(String name, String table, String net, String text, int htime) {

		ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(getApplicationContext(), name);
		SQLiteDatabase database = dbOpenHelper.openDataBase();

		// добавляем в лог
		ContentValues values = new ContentValues();

		long ctime = System.currentTimeMillis() / 1000;
		final int currentTime = (int) ctime;

		// add status to my list
		values.put("statustext", text);
		values.put(net, "1");
		values.put("data", currentTime);
		database.insert(table, null, values);

		// удаляем записи старше htime секунд; 24*60*60 - сутки; 604 800 - 7 суток
		int expireTime = currentTime - htime;
		String where = "data < " + expireTime;
		database.delete(table, where, null);

		dbOpenHelper.close();
	}

	public void onStart()
	{
		super.onStart();
		// Start and stop calls are paired in onStart and onStop so the tracker sees each visible
		// period of this activity.
		EasyTracker.getInstance().activityStart(this);
	}

	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

}
