/*
 * Dialog hosting a WebView that loads the authorization page and watches each navigation for the
 * redirect to the callback address. A URL starting with Odnoklass.CALLBACK_URL and free of the
 * word error, or a page start with code=, hands the full URL to the listener's onComplete and
 * closes the dialog; URLs with error and load failures go to onError. A spinner shows while pages
 * load. The dialog is sized to the screen minus an orientation-dependent margin in dp.
 */
package com.garrenix.odnoklassniki;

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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.garrenix.R;

public class OKDialog extends Dialog {
private OKDialogListener mListener;
private ProgressDialog mSpinner;
private WebView mWebView;
private LinearLayout mContent;
private String mUrl;

/**
 * Margins in dp subtracted from the screen in onCreate: index 0 from width, index 1 from height.
 */
public static final float[] DIMENSIONS_LANDSCAPE = {20, 60};
public static final float[] DIMENSIONS_PORTRAIT = {40, 60};
static final FrameLayout.LayoutParams FILL = 
  new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
    ViewGroup.LayoutParams.FILL_PARENT);
static final int MARGIN = 4;
static final int PADDING = 2;

public OKDialog(Context context, String url, OKDialogListener listener) {
  super(context);
  mUrl = url;
  mListener = listener;
}

@Override
protected void onCreate(final Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);

  // Must come before any content is added to the window.
  requestWindowFeature(Window.FEATURE_NO_TITLE);

  mSpinner = new ProgressDialog(getContext());
  mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
  mSpinner.setMessage(getContext().getResources().getString(R.string.making));
  
  mContent = new LinearLayout(getContext());
  mContent.setOrientation(LinearLayout.VERTICAL);
  
  setUpWebView();

  // Example: a 720x1280 portrait screen at density 2 uses {40, 60}, giving 640 by 1160 pixels;
  // adding 0.5f rounds to the nearest pixel.
  final float scale = getContext().getResources().getDisplayMetrics().density;
  DisplayMetrics displaysize = getContext().getResources().getDisplayMetrics();

  final int Dwidth = displaysize.widthPixels;
  final int Dheight = displaysize.heightPixels;

  // A square screen counts as landscape.
  float[] dimensions = (Dwidth < Dheight) ? DIMENSIONS_PORTRAIT : DIMENSIONS_LANDSCAPE;

  addContentView(mContent, new FrameLayout.LayoutParams(Dwidth - 
                ((int) (dimensions[0] * scale + 0.5f)), Dheight - ((int) (dimensions[1] * scale + 0.5f))));
}

@SuppressLint("SetJavaScriptEnabled")
private void setUpWebView() {
  mWebView = new WebView(getContext());
  mWebView.setVerticalScrollBarEnabled(true);
  mWebView.setHorizontalScrollBarEnabled(true);
  
  // The custom client keeps navigation inside this WebView so each redirect can be inspected.
  mWebView.setWebViewClient(new OKWebViewClient());

  WebSettings webSettings = mWebView.getSettings();
  webSettings.setJavaScriptEnabled(true);

  mWebView.loadUrl(mUrl);
  mWebView.setLayoutParams(FILL);

  mContent.addView(mWebView);
}


private class OKWebViewClient extends WebViewClient {
  @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      
      Log.d("ME", "Redirecting URL " + url);
      
      boolean isCallback = url.startsWith(Odnoklass.CALLBACK_URL);
      boolean noError = !url.contains("error");

      // Returning true stops the WebView from loading the callback page itself.
      if (noError & isCallback) {
        Log.d("ME", "url contains callback url");
        mListener.onComplete(url);
        OKDialog.this.dismiss();
        return true;
      } else if (url.contains("error")) {
        Log.d("ME", "url error");
        mListener.onError(url);
        OKDialog.this.dismiss();
        return false;
      } else {
        Log.d("ME", "url not contains callback url");
        // Loads it here and returns true, keeping the navigation in this WebView.
        view.loadUrl(url);
        return true;
      }
    }
  
  @Override
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    Log.d("ME", "Page error: " + description);

    super.onReceivedError(view, errorCode, description, failingUrl);
    // The listener gets the description text here, not a URL.
    mListener.onError(description);
    OKDialog.this.dismiss();
  }

  @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      Log.d("ME", "Loading URL: " + url);
      super.onPageStarted(view, url, favicon);
      
      // Checked again on page start, since pages loaded through loadUrl do not pass through
      // shouldOverrideUrlLoading.
      if (url.contains("error")) {
        OKDialog.this.dismiss();
      } else if (url.contains("code=")) {
        OKDialog.this.dismiss();
        mListener.onComplete(url);
      } else {
        // Any exception from showing the spinner is ignored so loading goes on.
        try {
          mSpinner.show();
        } catch (Exception e) {}
      }
    }

  @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      try {
        mSpinner.dismiss();
      } catch (Exception e) {}
    }
}

/**
 * Implemented by Odnoklass, which receives the callback URL or error text.
 */
public static interface OKDialogListener {
  void onComplete(String url);
  void onError(String error);
}
}
