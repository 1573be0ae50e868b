/*
 * Shows one login/logout button for each of five network clients and switches each one's sign-in
 * state. onCreate gets the clients, registers this activity as their listener and labels each
 * button from isAuthorized. Clicking an authorized network logs it out on a worker thread behind a
 * progress dialog; the handler then relabels that button on the UI thread. Clicking an
 * unauthorized network opens the client's login dialog, and success arrives through
 * onLoginComplete. The status text from the intent is kept only so it can be passed back to
 * MyStatusActivity when the user presses Back.
 */
package com.garrenix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.garrenix.facebook.Facebook;
import com.garrenix.moimir.MoiMir;
import com.garrenix.odnoklassniki.Odnoklass;
import com.garrenix.twitter.Twitter;
import com.garrenix.vkontakte.Vkontakte;

public class AuthActivity extends Activity implements View.OnClickListener, Vkontakte.VkontakteListener, Odnoklass.OKListener,
		MoiMir.MMListener, Facebook.FacebookListener, Twitter.TwitterListener {

	private Vkontakte vk = null;
	private Odnoklass ok = null;
	private MoiMir mm = null;
	private Facebook fb = null;
	private Twitter tw = null;
	private Button loginVK;
	private Button loginOK;
	private Button loginMM;
	private Button loginFB;
	private Button loginTW;
	/**
	 * Status text from the launching intent, kept unchanged so onBackPressed can pass it back
	 * under the same key.
	 */
	String status;
	static final String KEY_STATUS = "status";
	/**
	 * Shown while a logout runs; the handler built in onClick dismisses it.
	 */
	ProgressDialog pdialog;
    /**
     * When non-null after a logout, the handler shows it as a toast instead of relabeling the
     * button.
     */
    String errorMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auth);

		Intent intent = getIntent();
		status = intent.getStringExtra(KEY_STATUS);

		// Each client gets this activity as its listener, so login and post results from any of
		// the five come back to the callbacks below.
		vk = Vkontakte.getInstanceOut(this);
		vk.setListener(this);
		ok = Odnoklass.getInstanceOut(this);
		ok.setListener(this);
		mm = MoiMir.getInstanceOut(this);
		mm.setListener(this);
		fb = Facebook.getInstanceOut(this);
		fb.setListener(this);
		tw = Twitter.getInstanceOut(this);
		tw.setListener(this);

		loginVK = (Button) findViewById(R.id.authVK);
		loginVK.setOnClickListener(this);
		loginOK = (Button) findViewById(R.id.authOK);
		loginOK.setOnClickListener(this);
		loginMM = (Button) findViewById(R.id.authMM);
		loginMM.setOnClickListener(this);
		loginFB = (Button) findViewById(R.id.authFB);
		loginFB.setOnClickListener(this);
		loginTW = (Button) findViewById(R.id.authTW);
		loginTW.setOnClickListener(this);
	
		// Initial labels follow the stored sign-in state: logout text where already authorized,
		// login text otherwise.
		configureViewForState(vk.isAuthorized(), loginVK);
		configureViewForState(ok.isAuthorized(), loginOK);
		configureViewForState(mm.isAuthorized(), loginMM);
		configureViewForState(fb.isAuthorized(), loginFB);
		configureViewForState(tw.isAuthorized(), loginTW);
	}

	/**
	 * Only the label changes; the click listener stays the same, because onClick asks the client
	 * again at click time whether to log in or out.
	 */
	private void configureViewForState(boolean isAuthorized, Button loginButton) {
		int titleResId;

		if (isAuthorized) {
			titleResId = R.string.logout;
		} else {
			titleResId = R.string.login;
		}

		loginButton.setText(titleResId);
	}

	public void onClick(final View v) {
		// A new handler is built on each click and captures the clicked view, so only that
		// network's button is relabeled when the worker finishes. It is created on the UI thread,
		// so handleMessage runs there, which touching the dialog and buttons requires.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				pdialog.dismiss();
				if (errorMessage == null) {
					if (v.getId() == R.id.authVK) {
						configureViewForState(vk.isAuthorized(), loginVK);
					} else if (v.getId() == R.id.authOK) {
						configureViewForState(ok.isAuthorized(), loginOK);
					} else if (v.getId() == R.id.authMM) {
						configureViewForState(mm.isAuthorized(), loginMM);
					} else if (v.getId() == R.id.authFB) {
						configureViewForState(fb.isAuthorized(), loginFB);
					} else if (v.getId() == R.id.authTW) {
						configureViewForState(tw.isAuthorized(), loginTW);
					}
				} else {
					Toast.makeText(AuthActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
				}
			}
		};
		if (v.getId() == R.id.authVK) {
			if (vk.isAuthorized()) {
				// Logout may block, so it runs off the UI thread while this dialog stays up.
				pdialog = ProgressDialog.show(this, "", getString(R.string.making));
				Thread thread = new Thread() {
					public void run() {
						// Any exception is logged and swallowed so the empty message is still
						// sent; without it the dialog would never be dismissed.
						try {
							vk.logOut();
						} catch (Exception e) {
							Log.e("tag", String.valueOf(e));
						}
						handler.sendEmptyMessage(0);
					}
				};
				thread.start();
			} else {
				// Login finishes asynchronously; the button is relabeled later in onLoginComplete,
				// not here.
				vk.showLoginDialog();
			}
		} else if (v.getId() == R.id.authOK) {
			if (ok.isAuthorized()) {
				pdialog = ProgressDialog.show(this, "", getString(R.string.making));
				Thread thread = new Thread() {
					public void run() {
						try {
							ok.logOut();
						} catch (Exception e) {
							Log.e("tag", String.valueOf(e));
						}
						handler.sendEmptyMessage(0);
					}
				};
				thread.start();
			} else {
				ok.showLoginDialog();
			}
		} else if (v.getId() == R.id.authMM) {
			if (mm.isAuthorized()) {
				pdialog = ProgressDialog.show(this, "", getString(R.string.making));
				Thread thread = new Thread() {
					public void run() {
						try {
							mm.logOut();
						} catch (Exception e) {
							Log.e("tag", String.valueOf(e));
						}
						handler.sendEmptyMessage(0);
					}
				};
				thread.start();
			} else {
				mm.showLoginDialog();
			}
		} else if (v.getId() == R.id.authFB) {
			if (fb.isAuthorized()) {
				pdialog = ProgressDialog.show(this, "", getString(R.string.making));
				Thread thread = new Thread() {
					public void run() {
						try {
							fb.logOut();
						} catch (Exception e) {
							Log.e("tag", String.valueOf(e));
						}
						handler.sendEmptyMessage(0);
					}
				};
				thread.start();
			} else {
				fb.showLoginDialog();
			}
		} else if (v.getId() == R.id.authTW) {
			if (tw.isAuthorized()) {
				pdialog = ProgressDialog.show(this, "", getString(R.string.making));
				Thread thread = new Thread() {
					public void run() {
						try {
							tw.logOut();
						} catch (Exception e) {
							Log.e("tag", String.valueOf(e));
						}
						handler.sendEmptyMessage(0);
					}
				};
				thread.start();
			} else {
				tw.showLoginDialog();
			}
		}
	}
	/**
	 * Assigned in onClick before the worker thread that sends to it is started.
	 */
	Handler handler;

	@Override
	public void onPostComplete(String response) {
	}

	@Override
	public void onPostError(String error) {

	}

	/**
	 * The callback does not say which network finished, so all five buttons are relabeled from
	 * their current state.
	 */
	@Override
	public void onLoginComplete(String access_token) {
		configureViewForState(vk.isAuthorized(), loginVK);
		configureViewForState(ok.isAuthorized(), loginOK);
		configureViewForState(mm.isAuthorized(), loginMM);
		configureViewForState(fb.isAuthorized(), loginFB);
		configureViewForState(tw.isAuthorized(), loginTW);
	}

	@Override
	public void onLoginError(String error) {

	}

	@Override
	public void didEndGettingUserInfo(String error) {

	}

	/**
	 * Returns to MyStatusActivity with the status text that opened this screen, and finishes this
	 * one so Back does not leave it on the stack.
	 */
	@Override
	public void onBackPressed() {
		Intent myIntent = new Intent(getApplicationContext(), MyStatusActivity.class);
		myIntent.putExtra(KEY_STATUS, status);
		startActivity(myIntent);
		finish();
	}

	/**
	 * Before Eclair the framework does not call onBackPressed, so a first Back press is routed to
	 * it by hand; the repeat-count check ignores held-key repeats.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reports this screen's start and stop to the analytics tracker.
	 */
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
