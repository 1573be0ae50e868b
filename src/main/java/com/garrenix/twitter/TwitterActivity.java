/*
 * A screen that shows a status text from its intent and lets the user sign in or out of Twitter,
 * post that status, open an editor for it, or leave. On creation it takes a fresh shared Twitter
 * instance, registers itself as listener, and shows or hides buttons depending on whether a token
 * is saved. Clicks that use the network run on worker threads and report to a Handler built for
 * that click. The Handler closes the progress dialog, shows a toast, logs a successful post in a
 * local database, or refreshes the buttons after logout.
 */
package com.garrenix.twitter;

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

public class TwitterActivity extends Activity implements View.OnClickListener,
		Twitter.TwitterListener {
	private Button loginButton;
	private Button postWallButton;
	private Button editButton;
	private Button postStatusButton;
	private Button backButton;
	private Twitter tw = null;
	/**
	 * Text to post; null if the intent has no such extra.
	 */
	String status;
	/**
	 * Result from the worker thread; null means the post call returned without error.
	 */
	String st1;
	ProgressDialog pdialog;
	Handler handler;
	private static final String DB = "mystatuses";
	private static final String TABLE_LOG = "statuslog";
	static final String KEY_STATUS = "status";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vk);
		Intent intent = getIntent();
		status = intent.getStringExtra(KEY_STATUS);
		// Replaces any earlier instance, so this activity becomes the one listener.
		this.tw = Twitter.getInstanceOut(this);
		this.tw.setListener(this);
		ImageView imgNet = (ImageView) this.findViewById(R.id.imageVK);
		TextView nameNet = (TextView) this.findViewById(R.id.nameVK);
		imgNet.setImageResource(R.drawable.tw);
		nameNet.setText(this.getString(R.string.tw));
		TextView mTextView = (TextView) this.findViewById(R.id.vkstatus);
		mTextView.setText(status);
		editButton = (Button) this.findViewById(R.id.edit);
		editButton.setOnClickListener(this);
		postStatusButton = (Button) this.findViewById(R.id.poststatus);
		postStatusButton.setOnClickListener(this);
		postWallButton = (Button) this.findViewById(R.id.postwall);
		postWallButton.setOnClickListener(this);
		loginButton = (Button) this.findViewById(R.id.login);
		loginButton.setOnClickListener(this);
		backButton = (Button) this.findViewById(R.id.backlist);
		backButton.setOnClickListener(this);
		// isAuthorized also loads the saved token into tw, which postToWall needs.
		configureViewForState(tw.isAuthorized());
	}

	private void configureViewForState(boolean isAuth) {
		int viewState;
		int loginButtonText;
		if (isAuth) {
			viewState = View.VISIBLE;
			loginButtonText = R.string.logout;
		} else {
			viewState = View.GONE;
			loginButtonText = R.string.login;
		}
		loginButton.setText(loginButtonText);
		postWallButton.setVisibility(viewState);
		postWallButton.setClickable(isAuth);
		postStatusButton.setVisibility(View.GONE);
		// The status button stays hidden and unclickable whatever the login state is.
		postStatusButton.setClickable(false);
		editButton.setVisibility(viewState);
	}

	@Override
	public void onClick(View v) {
		// Cleared so an earlier error is not shown again.
		st1 = null;
		// A new Handler per click, built on the UI thread, so handleMessage can touch views and
		// checks which button started the work.
		handler = new Handler() {
			@SuppressLint("HandlerLeak")
			@Override
			public void handleMessage(Message msg) {
				try {
					pdialog.dismiss();
					pdialog = null;
				} catch (Exception e) {
				}
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(TwitterActivity.this);
				// Retention in seconds, with a default of 604800; a stored value that is not an
				// integer makes parseInt throw.
				String htime1 = prefs.getString("htime", "604800");
				int htime = Integer.parseInt(htime1);
				// A null result also covers posts that postToWall skipped once its counter reached
				// ten.
				if (st1 == null) {
					if (v.getId() == R.id.postwall) {
						Toast.makeText(TwitterActivity.this,
								R.string.successwall, Toast.LENGTH_SHORT)
								.show();
						if (htime > 0) {
							addMyStatus(DB, TABLE_LOG, "tw", status, htime);
						}
					} else {
						// Only logout sends a message for the login button; sign-in updates the
						// screen through onLoginComplete instead.
						if (v.getId() == R.id.login) {
							configureViewForState(tw.isAuthorized());
						}
					}
				} else {
					Toast.makeText(TwitterActivity.this, st1,
							Toast.LENGTH_SHORT).show();
				}

			}
		};
		if (v.getId() == R.id.login) {
			if (this.tw.isAuthorized()) {
				pdialog = ProgressDialog.show(this, "", this.getString(R.string.making));
				new Thread() {
					public void run() {
						try {
							tw.logOut();
						} catch (Exception e) {
							Log.e("tag", String.valueOf(e));
						}
						handler.sendEmptyMessage(0);
					}
				}.start();
			} else {
				this.tw.showLoginDialog();
			}
		} else if (v.getId() == R.id.postwall) {
			pdialog = ProgressDialog.show(this, "", this.getString(R.string.making));
			new Thread() {
				public void run() {
						try {
							// Exceptions other than TwitterException are caught here and their
							// text is shown in the toast.
							st1 = tw.postToWall(status);
						} catch (Exception e) {
							st1 = String.valueOf(e);
							Log.e("tag", st1);
						}
						handler.sendEmptyMessage(0);
					}
		}.start();
		} else if (v.getId() == R.id.edit) {
			Intent intent = new Intent(this, MyStatusActivity.class);
			intent.putExtra(KEY_STATUS, status);
			startActivity(intent);
			Toast toast = Toast.makeText(this, this.getString(R.string.send_edit), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			// Closes this screen so it does not stay under the editor.
			finish();
		} else if (v.getId() == R.id.backlist) {
			finish();
		}
	}

	@Override
	public void onPostComplete(String response) {
	}

	@Override
	public void onPostError(String response) {
	}

	@Override
	public void onLoginComplete(String accessToken) {
		// Rereads the saved token; if the token exchange failed, the buttons keep their logged-out
		// state.
		configureViewForState(tw.isAuthorized());
	}

	@Override
	public void onLoginError(String error) {
	}

	@Override
	public void didEndGettingUserInfo(String userId) {
	}

	/**
	 * Inserts a row with the text, a "1" in the column named by net, and the current time in
	 * seconds, then prunes old rows.
	 */
	public void addMyStatus(String db, String table, String net, String status,
			int htime) {
		ExternalDbOpenHelper myDbHelper = new ExternalDbOpenHelper(
				getApplicationContext(), db);
		SQLiteDatabase myDB = myDbHelper.openDataBase();
		ContentValues values = new ContentValues();
		long currentTime1 = System.currentTimeMillis() / 1000;
		// Cast to int to match the int expiry arithmetic below.
		int currentTime = (int) currentTime1;
		values.put("statustext", status);
		values.put(net, "1");
		values.put("data", currentTime);
		myDB.insert(table, null, values);
		// drop entries older than htime seconds
		int expireTime = currentTime - htime;
		String where = "data < " + expireTime;
		myDB.delete(table, where, null);
		myDbHelper.close();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
