/*
 * Shows a dialog whose WebView loads the authorize URL and watches each navigation. When a URL
 * carries a token or starts with CALLBACK_URL, it passes that URL to the listener and closes the
 * dialog. A spinner is shown when a page starts loading and hidden when it finishes, and the
 * dialog is sized to the screen minus fixed dp margins.
 */
package com.garrenix.facebook;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.garrenix.R;

public class FbDialog  extends Dialog{
	
	/**
	 * dp amounts {width, height} subtracted from the screen size, chosen by orientation.
	 */
	public static final float[] DIMENSIONS_LANDSCAPE = {20,60};
    public static final float[] DIMENSIONS_PORTRAIT = {40,60};
    static final int MARGIN = 4;
    static final int PADDING = 2;
    private String mUrl;
    private FbDialogListener mListener;
    private ProgressDialog mSpinner;
    private WebView mWebView;
    private LinearLayout mContent;
    
    static final FrameLayout.LayoutParams FILL =
        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
    
    public FbDialog(Context context, String url, FbDialogListener listener) {
        super(context);
        mUrl = url;
        mListener = listener;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        // Must run before any content is added to the dialog.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner = new ProgressDialog(getContext());
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage(getContext().getResources().getString(R.string.making));
        mContent = new LinearLayout(getContext());
        mContent.setOrientation(LinearLayout.VERTICAL);
        setUpWebView();
        
        float scale = getContext().getResources().getDisplayMetrics().density;
        
        DisplayMetrics displaysize = getContext().getResources().getDisplayMetrics();
        int Dwidth = displaysize.widthPixels;
        int Dheight = displaysize.heightPixels;
        
        float[] dimensions = (Dwidth < Dheight)? DIMENSIONS_PORTRAIT: DIMENSIONS_LANDSCAPE;
        // Example: density 2 on a 720x1280 portrait screen gives 720 − 80 = 640 by 1280 − 120 =
        // 1160 pixels.
        addContentView(mContent, new FrameLayout.LayoutParams(Dwidth - (int) (dimensions[0]*scale + 0.5f),
        		Dheight - (int) (dimensions[1]*scale + 0.5f)));	    	
        
        
    }
    
  @SuppressLint("SetJavaScriptEnabled") 
    private void setUpWebView() {
    	mWebView = new WebView(getContext());
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new FbWebViewClient());
        // JavaScript is enabled for the login page.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(mUrl);
        mWebView.setLayoutParams(FILL);
        mContent.addView(mWebView);
    }

    // Drops the URL fragment, which carries the access token, before logging
    private static String withoutFragment(String url) {
        if (url == null)
            return null;
        int hash = url.indexOf('#');
        return hash < 0 ? url : url.substring(0, hash);
    }
    
    private class FbWebViewClient extends WebViewClient {

        /**
         * There are three outcomes: a callback URL goes to the listener and is consumed, an
         * "r.php" URL closes the dialog, and any other URL is loaded in this same WebView.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("ME", "Redirecting URL " + withoutFragment(url));
            if (url.startsWith(Facebook.CALLBACK_URL)) {
                Log.d("ME", "url contains callback url");
                mListener.onComplete(url);
                FbDialog.this.dismiss();
                return true;
            }
            else if (url.contains("r.php")) {
                FbDialog.this.dismiss();
                return false;
            }
            Log.d("ME", "url not contains callback url");
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d("ME", "Page error: " + description);
            super.onReceivedError(view, errorCode, description, failingUrl);
            mListener.onError(description);
            FbDialog.this.dismiss();
            
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d("ME", "Loading URL: " + withoutFragment(url));
            super.onPageStarted(view, url, favicon);
            // Token detection here fires when the page starts loading: the dialog closes first,
            // then the listener receives the full URL.
            if (url.contains("access_token")) {
                FbDialog.this.dismiss();
                mListener.onComplete(url);
            } else {
            	// Any exception from showing or dismissing the spinner is ignored.
            	try{
                mSpinner.show();
            	}
            	catch (Exception e) { }
            	}
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            try{
            mSpinner.dismiss();
            }
            catch (Exception e) { }
        }}
    public interface FbDialogListener {
        /**
         * Called when redirect URL is encountered.
         */
        void onComplete(String url);        

        /**
         * Called when an error occurs.
         */
        void onError(String error);

    }
    
}
