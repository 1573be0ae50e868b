/*
 * Shows a one-at-a-time carousel of promoted apps whose contents depend on the device language,
 * and opens the store page of the shown app when its body is tapped. onCreate builds mItems, picks
 * the start index from an optional ADID extra, then wires the left and right areas to move the
 * shared position index with wraparound and redraw through setAdBody. The body click maps the
 * current item id to a package name and opens a market: or https address from
 * getGooglePlayStoreUrl. The base context is passed through LocaleHelper.onAttach before the
 * activity is created.
 */
package com.garrenix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrenix.newpopupmenu.AdsMyItem;
import com.garrenix.util.LocaleHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AdsMyApps extends Activity {

	/**
	 * Filled once in onCreate; its order defines what position indexes and what the left and right
	 * areas cycle through.
	 */
	private List<AdsMyItem> mItems;
	private static final int PICK_FROM_MIC = 3;
	private static final int REQUEST_CODE_INTERACTIVE_POST = 4;

	static final String KEY_STATUS = "status";
	static final String KEY_ACT = "act";
	static final String KEY_PATH = "img_path";
	static final String KEY_PHFLAG = "phflag";

	private static final String DB_MY = "mystatuses";
	private static final String TABLE_MY = "mystatuses";
	private static final String TABLE_LOG = "statuslog";
	private static final int maxlength = 250;

	
	
	private EditText etStatus;
	/**
	 * Index into mItems of the app on screen; the arrow handlers keep it between 0 and size minus
	 * 1.
	 */
	private int position=0;
	
	TableLayout table;	
    private TextView appTitle;
    private TextView appDesc;
    private ImageView appIcon;
	
	ProgressDialog pdialog;
	private String TAG;

	String status, st1;
	String st2 = "";

	Handler handler;

	/**
	 * Language code captured in onCreate and read again by the body click handler to pick
	 * language-specific packages.
	 */
	private String lang;
	
	/**
	 * Package name of the last tapped app; it keeps its previous value when the switch assigns
	 * nothing.
	 */
	private String mApp;
	
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleHelper.onAttach(newBase));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		// The returned preferences are not kept.
		PreferenceManager.getDefaultSharedPreferences(this);
		
		setContentView(R.layout.adsmyapps);
		
		//setup close button
	    ImageView close=(ImageView)findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();			 
			}
		});
		
		// Only the language part of the default locale is used, so every regional variant of a
		// language gets the same list.
		lang = Locale.getDefault().getLanguage();
		
        mItems=new ArrayList<AdsMyItem>();	
		// Ids are added under language conditions and need not be in order: a ru device gets ten
		// items (1, 2, 3, 4, 6, 7, 10, 11, 8, 9), while fr gets only 6, 7, 10 and 11.
		if ("ru".equals(lang) || "en".equals(lang) || "es".equals(lang) || "de".equals(lang) || "pt".equals(lang)) {
	        mItems.add(new AdsMyItem(1, getString(R.string.app_everifit), R.drawable.everifit, getString(R.string.app_everifit_desc)));
		}
		if ("ru".equals(lang) || "en".equals(lang)) {
	        mItems.add(new AdsMyItem(2, getString(R.string.app_quotes), R.drawable.quotes, getString(R.string.app_quotes_desc)));
		}
		if ("ru".equals(lang)) {
	        mItems.add(new AdsMyItem(3, getString(R.string.app_proverbs), R.drawable.proverbs, getString(R.string.app_proverbs_desc)));
		}
		if ("ru".equals(lang) || "de".equals(lang)) {
	        mItems.add(new AdsMyItem(4, getString(R.string.app_lovesms), R.drawable.lovesms, getString(R.string.app_lovesms_desc)));
		}

        // These four ids are added for every language, so the list is never empty and
        // setAdBody(position) below always finds an item.
        mItems.add(new AdsMyItem(6, getString(R.string.app_qrscan), R.drawable.qrscan, getString(R.string.app_qrscan_desc)));
        mItems.add(new AdsMyItem(7, getString(R.string.app_bdreminder), R.drawable.bdrem, getString(R.string.app_bdreminder_desc)));
		mItems.add(new AdsMyItem(10, getString(R.string.app_textonpic), R.drawable.text_on_pic, getString(R.string.app_textonpic_desc)));
        mItems.add(new AdsMyItem(11, getString(R.string.app_yourflight), R.drawable.yourflight, getString(R.string.app_yourflight_desc)));

		if ("ru".equals(lang) || "en".equals(lang) || "es".equals(lang) || "de".equals(lang) || "pt".equals(lang)) {
	        mItems.add(new AdsMyItem(8, getString(R.string.app_fff), R.drawable.fff, getString(R.string.app_fff_desc)));
		}
		if ("ru".equals(lang)) {
	        mItems.add(new AdsMyItem(9, getString(R.string.app_onfish), R.drawable.online_fish, getString(R.string.app_onfish_desc)));
		}

        // Finds the position of the item whose id equals the "ADID" extra; with the "fr" list,
        // ADID 10 gives position 2. An absent extra, 0, or an id not in the filtered list leaves the
        // first item selected.
        if (getIntent().getIntExtra("ADID", 0)!=0){
        	int itemId = getIntent().getIntExtra("ADID", 0);
        	int pos = 0;
        	for (AdsMyItem i :mItems) {
        		if (i.getItemId()==itemId)
        			position = pos;
        		pos +=1;
        	}
            if (mItems.size()<position+1) position=0;
        } 
        
        appTitle=(TextView)findViewById(R.id.appName);
        appDesc=(TextView)findViewById(R.id.appDescr);
        appIcon=(ImageView)findViewById(R.id.appIcon);
        // Must come after the three findViewById calls, whose views setAdBody writes into.
        setAdBody(position);
        
        
        
        RelativeLayout body=(RelativeLayout)findViewById(R.id.appbody);
        body.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    // Maps the shown item's id to a package; ids 2 and 4 choose by language, and each
			    // language under which item 2 or item 4 is added has its own branch here.
			    switch (mItems.get(position).getItemId()) {
	            case 1:
	                mApp = "com.everifit.demo";
	                break;
	            case 2:
	            	if ("en".equals(lang))
	            		mApp = "com.wordshow.en";
	            	if ("ru".equals(lang))
	                mApp = "com.wordshow";
	                break;
	            case 3:
	                mApp = "com.proverbs.all";
	                break;
	            case 4:
	            	if ("de".equals(lang))
	            		mApp = "com.lovesmslist.de";
	            	if ("ru".equals(lang))
	                mApp = "com.lovesmslist";
	                break;
	            case 5:
	                mApp = "app.znakosha.ru";
	                break;
	            case 6:
	                mApp = "com.meeks4.qrscanner";
	                break;
	            case 7:
	                mApp = "my.birthdayreminder";
	                break;
	            case 8:
	                mApp = "com.evados.fishing";
	                break;
	            case 9:
	                mApp = "com.fish.online";
	                break;
	            case 10:
	                mApp = "app.text.on.pic";
	                break;
	            case 11:
	                mApp = "app.cheap.flights.booking";
	                break;
		        }
			    // The store address is built from mApp and opened by whatever activity handles
			    // ACTION_VIEW for it.
			    String urlMarket=getGooglePlayStoreUrl(mApp);
			    Intent rateIntent = new Intent(Intent.ACTION_VIEW);
			    rateIntent.setData(Uri.parse(urlMarket));
			    startActivity(rateIntent);

			}
		});
        
        
        
        RelativeLayout l=(RelativeLayout)findViewById(R.id.left);
        l.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Moving left from the first item wraps to the last: with four items, position
				// goes from 0 to -1 and is reset to 3.
				position--;
				if (position<0) position=mItems.size()-1;
				setAdBody(position);
			}
		})	;
        
        RelativeLayout r=(RelativeLayout)findViewById(R.id.right);
        r.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Moving right past the end wraps to the start: with four items, 3 becomes 4,
				// equal to size, and is reset to 0.
				position++;
				if (mItems.size()==position) position=0;
				setAdBody(position);
			}
		})	;
	}

	/**
	 * The index must lie within mItems; the arrow handlers and the ADID lookup keep it there.
	 */
	private void setAdBody(int index){
		appTitle.setText(mItems.get(index).getTitle());
		appDesc.setText(mItems.get(index).getDesc());
		appIcon.setImageResource(mItems.get(index).getIcon());
	}
	
	private void createToast(CharSequence s) {
		Toast toast = Toast.makeText(this, s, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	private void showActivity(Class<?> cls) {
		Intent i = new Intent(this, cls);
		startActivity(i);
	}
	
	/**
	 * Same resolution as in the about dialog but through the application context: a market: link
	 * if some activity can open it, otherwise the https store page.
	 */
	public String getGooglePlayStoreUrl(String packageName) {
        PackageManager manager = getApplicationContext().getPackageManager();
        Uri marketUri = Uri.parse("market://details?id=" + packageName);
        Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(marketUri);
        boolean marketResolved = marketIntent.resolveActivity(manager) != null;
        if (marketResolved) return marketUri.toString();
        else
            return "https://play.google.com/store/apps/details?id=" + packageName;
    }
	
}
