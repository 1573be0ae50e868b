package com.garrenix.moimir;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.garrenix.R;

/**
 * Dialog that shows the OAuth login page in a WebView and passes the callback URL to the listener.
 */
@SuppressLint("SetJavaScriptEnabled")
public class MMDialog extends Dialog {
	private String			mUrl;
	private MMDialogListener mListener;
	private ProgressDialog	mSpinner;
	private WebView			mWebView;
	private LinearLayout	mContent;

	/**
	 * Implemented by objects that start a dialog and wish to be notified of its result.
	 */
	public interface MMDialogListener {
		/**
		 * Called when the dialog reaches the authorization callback URL.
		 * 
		 * @param values
		 *            the URL returned by the dialog
		 */
		void onComplete(String values);

		/**
		 * Called when the dialog has resulted in an error.
		 * 
		 * @param e
		 *            the error
		 */
		void onError(String e);

	}

	static final int		MARGIN							= 4;
	static final int		PADDING							= 2;
	// margins subtracted from the screen size (dp)
	public static final float[]	DIMENSIONS_LANDSCAPE	= new float[] { 20.0f, 60.0f };
	public static final float[]	DIMENSIONS_PORTRAIT		= new float[] { 40.0f, 60.0f };
	static final FrameLayout.LayoutParams	FILL				= new FrameLayout.LayoutParams(
																ViewGroup.LayoutParams.MATCH_PARENT,
																ViewGroup.LayoutParams.MATCH_PARENT);

	/**
	 * Create a dialog to ask permissions
	 */
	public MMDialog(Context context, String url, MMDialogListener listener) {
		super(context);
		mUrl		= url;
		mListener	= listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mSpinner = new ProgressDialog(getContext());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage(getContext().getResources().getString(R.string.making));
		mContent = new LinearLayout(getContext());
		mContent.setOrientation(LinearLayout.VERTICAL);
		setUpWebView();

		// resolve sizes (pix from dp)
		final float scale = getContext().getResources().getDisplayMetrics().density;

		// MAKE DIALOG RESOLUTIONS!!!

		int Dwidth, Dheight;
		DisplayMetrics displaysize = getContext().getResources().getDisplayMetrics();
		Dwidth = displaysize.widthPixels;
		Dheight = displaysize.heightPixels;

		// check orientation

		float[] dimensions;

		// A square screen counts as landscape.
		if (Dwidth < Dheight) {
			dimensions = DIMENSIONS_PORTRAIT;
		} else {
			dimensions = DIMENSIONS_LANDSCAPE;
		}

		addContentView(mContent, new FrameLayout.LayoutParams(Dwidth
				- (int) (dimensions[0] * scale + 0.5f),
				Dheight - (int) (dimensions[1] * scale + 0.5f)));

	}

	private void setUpWebView() {
		mWebView = new WebView(getContext());

		mWebView.setVerticalScrollBarEnabled(true);
		mWebView.setHorizontalScrollBarEnabled(true);
		mWebView.setWebViewClient(new MMWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(mUrl);
		mWebView.setLayoutParams(FILL);
		mContent.addView(mWebView);
	}

	private class MMWebViewClient extends WebViewClient {

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Any SSL error stops the load without calling the listener.
			handler.cancel();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			boolean Ok;
			Log.d("ME", "Redirecting URL " + url);
			// Success needs the callback prefix and no "error" anywhere in the URL. The listener
			// receives the whole URL.
			if (url.startsWith(MoiMir.CALLBACK_URL) & !url.contains("error")) {
				Log.d("ME", "url contains callback url");
				mListener.onComplete(url);
				MMDialog.this.dismiss();
				Ok = true;
			} else if (url.contains("error")) {
				Log.d("ME", "url error");
				mListener.onError(url);
				MMDialog.this.dismiss();
				Ok = false;
			} else {
				Log.d("ME", "url not contains callback url");
				// Every other URL is loaded in this same WebView.
				view.loadUrl(url);
				Ok = true;
			}

			return Ok;
		}

		/**
		 * Report an error to the host application. These errors are unrecoverable
		 * (i.e. the main resource is unavailable). The errorCode parameter
		 * corresponds to one of the ERROR_* constants.
		 * 
		 * @param view
		 *            The WebView that is initiating the callback.
		 * @param errorCode
		 *            The error code corresponding to an ERROR_* value.
		 * @param description
		 *            A String describing the error.
		 * @param failingUrl
		 *            The url that failed to load.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			Log.d("ME", "Page error: " + description);

			super.onReceivedError(view, errorCode, description, failingUrl);
			mListener.onError(description);
			MMDialog.this.dismiss();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d("ME", "Loading URL: " + url);
			super.onPageStarted(view, url, favicon);
			String authorizationError = "error";
			// "error" is checked first, so a URL that also holds access_token counts as a failure.
			if (url.contains(authorizationError)) {
				MMDialog.this.dismiss();
			} else if (url.contains("access_token")) {
				MMDialog.this.dismiss();
				mListener.onComplete(url);
			} else {
				// Failures to show or dismiss the spinner are ignored.
				try {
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
