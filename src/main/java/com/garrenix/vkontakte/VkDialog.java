/*
 * A dialog hosting a WebView for an OAuth login. onCreate builds a vertical layout sized to the
 * screen minus margins, and setUpWebView loads mUrl with VkWebViewClient attached. The client
 * checks each URL for the callback prefix, "error" or "access_token". A match dismisses the dialog
 * and, on success, hands the full URL to mListener; a load failure goes to onError. mSpinner shows
 * while a page starts and hides when it finishes.
 */
package com.garrenix.vkontakte;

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

/**
 * Dialog that shows the OAuth login page in a WebView and passes the callback URL to the listener.
 */
public class VkDialog extends Dialog {
	/**
	 * The address first loaded in the WebView, set once by the constructor.
	 */
	private String			mUrl;
	private VkDialogListener mListener;
	private ProgressDialog	mSpinner;
	private WebView			mWebView;
	private LinearLayout	mContent;

	/**
	 * Implemented by objects that start a dialog and wish to be notified of its result.
	 */
	public interface VkDialogListener {
		/**
		 * Called when the dialog reaches the callback URL; the token is in its fragment.
		 */
		void onComplete(String url);

		/**
		 * Called when the page could not be loaded.
		 */
		void onError(String error);
	}

	// margins subtracted from the screen size (dp)
	public static final float[]	DIMENSIONS_LANDSCAPE	= new float[] { 20.0f, 60.0f };
	/**
	 * Portrait takes 40 dp off the width and landscape 20 dp; both take 60 dp off the height.
	 */
	public static final float[]	DIMENSIONS_PORTRAIT		= new float[] { 40.0f, 60.0f };
	static final FrameLayout.LayoutParams	FILL				= new FrameLayout.LayoutParams(
																ViewGroup.LayoutParams.MATCH_PARENT,
																ViewGroup.LayoutParams.MATCH_PARENT);

	public VkDialog(Context context, String url, VkDialogListener listener) {
		super(context);
		mUrl		= url;
		mListener	= listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must come before any content is added, or requestWindowFeature throws;
		// addContentView comes later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mSpinner = new ProgressDialog(getContext());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage(getContext().getResources().getString(R.string.making));
		mContent = new LinearLayout(getContext());
		mContent.setOrientation(LinearLayout.VERTICAL);
		// setUpWebView adds the WebView to mContent, so mContent has to exist first.
		setUpWebView();

		final float scale = getContext().getResources().getDisplayMetrics().density;
		DisplayMetrics displaysize = getContext().getResources().getDisplayMetrics();
		int Dwidth = displaysize.widthPixels;
		int Dheight = displaysize.heightPixels;

		// Width below height means portrait; a square screen counts as landscape.
		float[] dimensions = (Dwidth < Dheight) ? DIMENSIONS_PORTRAIT : DIMENSIONS_LANDSCAPE;

		// Converts dp to pixels with rounding. At density 2.0 in portrait, 40 dp is (int)80.5 = 80
		// px and 60 dp is (int)120.5 = 120 px, so a 1080×1920 screen gives a 1000×1800 layout.
		addContentView(mContent, new FrameLayout.LayoutParams(Dwidth
				- (int) (dimensions[0] * scale + 0.5f),
				Dheight - (int) (dimensions[1] * scale + 0.5f)));
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView() {
		mWebView = new WebView(getContext());
		mWebView.setVerticalScrollBarEnabled(true);
		mWebView.setHorizontalScrollBarEnabled(true);
		mWebView.setWebViewClient(new VkWebViewClient());
		// The client is set before loadUrl so that the first page's navigation already passes
		// through VkWebViewClient.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(mUrl);
		mWebView.setLayoutParams(FILL);
		mContent.addView(mWebView);
	}

	private class VkWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("ME", "Redirecting URL " + url);
			// Success needs the callback prefix and no "error" anywhere in the URL. The listener
			// receives the whole URL.
			if (url.startsWith(Vkontakte.CALLBACK_URL) & !url.contains("error")) {
				Log.d("ME", "url contains callback url");
				mListener.onComplete(url);
				VkDialog.this.dismiss();
				return true;
			} else if (url.contains("error")) {
				Log.d("ME", "url error");
				VkDialog.this.dismiss();
				return false;
			}
			Log.d("ME", "url not contains callback url");
			// Any other URL is loaded into the same WebView, so the login flow stays inside the
			// dialog.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.d("ME", "Page error: " + description);
			super.onReceivedError(view, errorCode, description, failingUrl);
			// The listener receives only the description; errorCode and failingUrl are not passed
			// on.
			mListener.onError(description);
			VkDialog.this.dismiss();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d("ME", "Loading URL: " + url);
			super.onPageStarted(view, url, favicon);
			// This also sees the first page passed to loadUrl, which does not go through
			// shouldOverrideUrlLoading. An "error" URL closes the dialog with no listener call.
			if (url.contains("error")) {
				VkDialog.this.dismiss();
			} else if (url.contains("access_token")) {
				// Here the dialog is dismissed before the listener runs, the reverse of the order
				// in shouldOverrideUrlLoading.
				VkDialog.this.dismiss();
				mListener.onComplete(url);
			} else {
				try {
					// The spinner shows on each page start that carries neither an error nor a
					// token, and onPageFinished hides it. Exceptions from show or dismiss are
					// ignored.
					mSpinner.show();
				} catch (Exception e) {
				}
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
