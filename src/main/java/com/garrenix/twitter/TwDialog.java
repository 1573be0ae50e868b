/*
 * Shows an untitled dialog holding a WebView that opens a given URL and watches where it navigates
 * during an OAuth sign-in. onCreate builds a progress spinner and a vertical layout, adds the
 * WebView, then sizes the layout to the screen minus a density-scaled margin picked by
 * orientation. The inner client handles each redirect: a URL containing the callback goes to the
 * listener's onComplete and the dialog closes, URLs with certain keywords close it without a
 * report, and any other URL loads in the same view. Load errors go to onError. The spinner shows
 * when each page starts and hides when it finishes.
 */
package com.garrenix.twitter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.garrenix.R;

public class TwDialog extends Dialog {
	
	/**
	 * Margins in density-independent units, {width, height}, subtracted from the screen size in
	 * onCreate.
	 */
	public static final float[] DIMENSIONS_LANDSCAPE = { 20, 60 };
	public static final float[] DIMENSIONS_PORTRAIT = { 40, 60 };
	/**
	 * Shared by every dialog so the WebView fills mContent.
	 */
	static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	static final int MARGIN = 4;
	static final int PADDING = 2;
	private String mUrl;
	private TwDialogListener mListener;
	private ProgressDialog mSpinner;
	private WebView mWebView;
	private LinearLayout mContent;
	
	/**
	 * Only stores its arguments; views are built in onCreate.
	 */
	public TwDialog(Context context, String url, TwDialogListener listener) {
		super(context);
		mUrl = url;
		mListener = listener;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before addContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner = new ProgressDialog(getContext());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage(getContext().getResources().getString(R.string.making));		
		mContent = new LinearLayout(getContext());
		mContent.setOrientation(LinearLayout.VERTICAL);
		// Needs mContent to exist already, since the WebView is added to it.
		setUpWebView();
		float scale = getContext().getResources().getDisplayMetrics().density;
		DisplayMetrics displaysize = getContext().getResources().getDisplayMetrics();
		int Dwidth = displaysize.widthPixels;
		int Dheight = displaysize.heightPixels;
		float[] dimensions;
		// A square screen takes the landscape margins.
		if (Dwidth<Dheight) {
			dimensions = DIMENSIONS_PORTRAIT;
		} else dimensions = DIMENSIONS_LANDSCAPE;		
		// For a portrait 1080x1920 screen at density 2.0: 1080-(int)(40*2+0.5)=1000 wide and
		// 1920-(int)(60*2+0.5)=1800 high.
		addContentView(mContent, new FrameLayout.LayoutParams(Dwidth-(int) (dimensions[0] * scale + 0.5f),
				Dheight-(int) (dimensions[1] * scale + 0.5f)));
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView() {
		mWebView = new WebView(getContext());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new TwWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(mUrl);
		mWebView.setLayoutParams(FILL);
		mContent.addView(mWebView);
	}
	
	
	/**
	 * Here onError is passed the WebView's error description text, not a URL.
	 */
	public interface TwDialogListener {
        void onComplete(String url);
        void onError(String url);
	}
	
	private class TwWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("ME", "Redirecting URL " + url);
			// Plain substring matches anywhere in the URL. Returning false lets the WebView go on
			// loading the URL even though the dialog is closing.
			if (url.contains("denied") || url.contains("signup") || url.contains("login") || url.contains("privacy") || url.contains("tos") || url.contains("home")) {
                TwDialog.this.dismiss();
				return false;
            }
			// The full URL, with its oauth_verifier query, goes to the listener before the dialog
			// closes.
			if (url.contains(Twitter.CALLBACK_URL)) {
				Log.d("ME", "url contains callback url");
				mListener.onComplete(url);
				TwDialog.this.dismiss();
			} else {
				Log.d("ME", "url not contains callback url");
				// Loads the URL in this view; the true returned below stops the WebView from
				// loading it a second time.
				view.loadUrl(url);
			}
			return true;
		}
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.d("ME", "Page error: " + description);
			super.onReceivedError(view, errorCode, description, failingUrl);		
			// Reports first, then closes the dialog.
			mListener.onError(description);
			TwDialog.this.dismiss();
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d("ME", "Loading URL: " + url);
			super.onPageStarted(view, url, favicon);
			// Closes the dialog before reporting, the reverse of the callback branch above.
			if (url.contains("access_token")) {
				TwDialog.this.dismiss();
				mListener.onComplete(url);
			} else	
			try {
				// Any exception from showing the spinner is ignored, so page loading goes on
				// without it.
				mSpinner.show();
			} catch (Exception e) {
				
			}
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			try {
				mSpinner.dismiss();
			} catch (Exception e) {
				
			}
		}
	}

}
