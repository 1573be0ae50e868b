/*
 * Builds a status picture: the user takes or picks a picture cropped to 397 by 97, or fills that
 * area with a plain color, applies an effect, and styles the status text passed in the intent. The
 * picture goes through onActivityResult and doCrop into photo. Each style change (mFace, mSize,
 * textcolor, bordcolor, textplace) redraws a transparent text layer with drawText, shown over the
 * unchanged photo. drawTextToBitmap merges the text into a copy of photo for the merged preview,
 * for saving as JPEG and for posting to whichever networks are authorized and checked. Effects and
 * posting run on worker threads; Handlers built on the UI thread close the progress dialog and
 * refresh the views, and addMyStatus logs each submit that reached a network and drops old log
 * rows.
 */
package com.garrenix.effphoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.garrenix.ExternalDbOpenHelper;
import com.garrenix.R;
import com.garrenix.facebook.Facebook;
import com.garrenix.vkontakte.Vkontakte;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Also receives color picker results through colorChanged, keyed by KEY_FILL, KEY_TEXT or
 * KEY_BORDER.
 */
public class PhotoStatusVK extends Activity implements ColorPickerDialog.OnColorChangedListener{
	
    /**
     * Request codes matched in onActivityResult; CROP_FROM_CAMERA is used for every crop, whether
     * the source was the camera or a picked file.
     */
    private static final int PICK_FROM_CAMERA = 1;
    private static final int CROP_FROM_CAMERA = 2;
    private static final int PICK_FROM_FILE = 3;
    /**
     * Crop source: either the camera's output file or the Uri returned by the picker.
     */
    private Uri mImageCaptureUri;
    private ImageView mImageView;
    private static final String DB_MY = "mystatuses";
	private static final String TABLE_LOG = "statuslog";
	/**
	 * Progress dialogs and Handlers are static fields, so every instance of this activity shares
	 * them; the effect thread and the submit thread each have their own pair.
	 */
	private static ProgressDialog pdialog;
	private static Handler handler;
    private static ProgressDialog pdialog1;
	private static Handler handler1;
    TableLayout table;
    CheckBox chkvk2, chkfb;
    private Vkontakte vk = null;
    private Facebook fb = null;
    /**
     * st1 holds one network call's result (null means success), st2 the report built over a
     * submit, and status the text from the launching intent.
     */
    String st1, status, network, st2 = "";
    /**
     * Per-network success flags written to the log table; in this class only vk1 and fb1 are ever
     * assigned, so ok1, mm1 and tw1 stay 0.
     */
    int vk1 = 0, ok1 = 0, mm1 = 0, fb1 = 0, tw1 = 0;
    static final String KEY_FILL = "fill";
    static final String KEY_TEXT = "text";
    static final String KEY_BORDER = "border";
    static final String KEY_STATUS = "status";
    private Bitmap[] bitmapsArray;
    private final int MENU_FONT = 1;
    private final int MENU_SIZE = 2;
    /**
     * photo is the working picture that effects replace, photo1 the last cropped picture kept so
     * effect choice 0 can restore it, and photo2 the merged picture with text used for preview,
     * saving and posting.
     */
    private Bitmap photo, photo2, photo1;
    private IconContextMenu iconContextMenu = null;
    private IconContextMenu iconContextMenu2 = null;
    private ImageView mTextView;
    private Bitmap stext;
	/**
	 * cropX by cropY (397 by 97) is the crop output size and also the size of the text layer and
	 * of a plain fill; textplace 0 means top, 2 bottom, and any other value centered.
	 */
	private int cropX = 397, cropY = 97, textcolor = Color.BLACK, bordcolor = Color.TRANSPARENT, textplace = 1;
    private Typeface mFace = Typeface.DEFAULT_BOLD;
    private float mSize = 14;
	
    /** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Small and normal screens are locked to portrait; the two size tests are joined with a
        // non-short-circuit OR, which gives the same result as || here.
        if ((((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) |
        		((getResources ().getConfiguration ().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)))
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Log lifetime in seconds, stored as a string preference; the default 604800 is seven days
        // (7 × 86400). Integer.parseInt throws if the stored text is not a number, and a value of
        // 0 or less turns off logging on submit.
        final String htime1 = prefs.getString("htime", "604800");
        final int htime = Integer.parseInt(htime1);
        setContentView(R.layout.photostatusvk);
        final Intent intent = getIntent();
        status = intent.getStringExtra("status");
        final Resources res = getResources();
        final String[] items = {getString(R.string.picfromcam), getString(R.string.picfromsd)};
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, items);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.selectimg));
        // Item 0 opens the camera and any other item opens a gallery chooser; both results come
        // back through onActivityResult.
        builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
            @Override
			public void onClick( DialogInterface dialog, int item ) {
                    if (item == 0) {
                    	final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    	// The camera writes to a timestamped file under the external storage root;
                    	// the tmp_avatar_ prefix is what the later deletion checks before removing
                    	// it.
                    	mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                                "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
                 		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                        try {
                        	intent.putExtra("return-data", true);
                        	startActivityForResult(intent, PICK_FROM_CAMERA);
                        } catch (final ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        final Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intent, getString(R.string.action_using)), PICK_FROM_FILE);
                    }
            }
        });
        final ImageButton fillColor = (ImageButton) findViewById(R.id.fillcolor);
        fillColor.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		ColorDialog(KEY_FILL);
        	}
        });
        final ImageButton seeResult = (ImageButton) findViewById(R.id.seeresult);
        seeResult.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		// Merging needs a picture; without one only a toast is shown. Clearing mTextView
        		// hides the separate text layer so the text does not appear twice over the merged
        		// bitmap.
        		if (photo == null) Toast.makeText(v.getContext(), R.string.mystatus7, Toast.LENGTH_SHORT).show();
        		else {
        			mTextView.setImageBitmap(null);
        			photo2 = drawTextToBitmap(v.getContext(), photo, status, textcolor, bordcolor, textplace, mFace, mSize);
        			mImageView.setImageBitmap(photo2);
        		}
        	}
        });
        final ImageButton savePic = (ImageButton) findViewById(R.id.savepic);
        savePic.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		if (photo == null) Toast.makeText(v.getContext(), R.string.mystatus7, Toast.LENGTH_SHORT).show();
        		else {
        			mTextView.setImageBitmap(null);
        			photo2 = drawTextToBitmap(v.getContext(), photo, status, textcolor, bordcolor, textplace, mFace, mSize);
        			mImageView.setImageBitmap(photo2);
        			// Saves the same merged bitmap that was just displayed.
        			SaveImage(photo2);
        		}
        	}
        });
        final AlertDialog dialog = builder.create();
        final Button backButton = (Button) findViewById(R.id.backlist);
        final ImageButton cropButton = (ImageButton) findViewById(R.id.btn_crop);
        mImageView = (ImageView) findViewById(R.id.iv_photo);
        mTextView = (ImageView) findViewById(R.id.myText);
        // The first text layer is drawn before any picture exists, so the text can be styled
        // before a picture is chosen.
        stext = drawText(getApplicationContext(), status, textcolor, bordcolor, textplace, mFace, mSize);
        mTextView.setImageBitmap(stext);
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
                dialog.show();
            }
        });
        // Asset font paths; menu id n from 2 to 12 loads fonts[n-2], and id 1 keeps the default
        // bold face.
        final String[] fonts = {"fonts/Molot.otf", "fonts/London.otf", "fonts/Days.otf", "fonts/20db.otf",
        		"fonts/Dited.otf", "fonts/mini_sch_dance.otf", "fonts/neucha.otf", "fonts/puzzle.otf",
        		"fonts/suwikisu.otf", "fonts/Unimportant.otf", "fonts/zopa.otf"};
        iconContextMenu = new IconContextMenu(this, MENU_FONT);
        // Choose Font
        iconContextMenu.addItem(res, getString(R.string.text_font) + " 1", -1, null, 18, 1);
        iconContextMenu.addItem(res, getString(R.string.text_font) + " 2", -1, fonts[0], 18, 2);
        iconContextMenu.addItem(res, getString(R.string.text_font) + " 3", -1, fonts[1], 18, 3);
        iconContextMenu.addItem(res, getString(R.string.text_font) + " 4", -1, fonts[2], 18, 4);
        iconContextMenu.addItem(res, getString(R.string.text_font) + " 5", -1, fonts[3], 18, 5);
        iconContextMenu.addItem(res, getString(R.string.text_font) + " 6", -1, fonts[4], 18, 6);
        iconContextMenu.addItem(res, getString(R.string.text_font) + " 7", -1, fonts[5], 18, 7);
        iconContextMenu.addItem(res, getString(R.string.text_font) + " 8", -1, fonts[6], 18, 8);
        iconContextMenu.addItem(res, getString(R.string.text_font) + " 9", -1, fonts[7], 18, 9);
        iconContextMenu.addItem(res, getString(R.string.text_font) + " 10", -1, fonts[8], 18, 10);
        iconContextMenu.addItem(res, getString(R.string.text_font) + " 11", -1, fonts[9], 18, 11);
        iconContextMenu.addItem(res, getString(R.string.text_font) + " 12", -1, fonts[10], 18, 12);
        final ImageButton textType = (ImageButton) findViewById(R.id.typefont);
        textType.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
                showDialog(MENU_FONT);
            }
        });
        iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener(){        
			@Override
			public void onClick(int menuId){
				// For example, id 5 loads fonts[3], "fonts/20db.otf"; each choice creates a new
				// Typeface from the assets rather than reusing one.
				switch(menuId){
				case 1:
					mFace = Typeface.DEFAULT_BOLD;
					break;
				case 2:
					mFace = Typeface.createFromAsset(getApplicationContext().getAssets(), fonts[0]);
					break;
				case 3:
					mFace = Typeface.createFromAsset(getApplicationContext().getAssets(), fonts[1]);
					break;
				case 4:
					mFace = Typeface.createFromAsset(getApplicationContext().getAssets(), fonts[2]);
					break;
				case 5:
					mFace = Typeface.createFromAsset(getApplicationContext().getAssets(), fonts[3]);
					break;
				case 6:
					mFace = Typeface.createFromAsset(getApplicationContext().getAssets(), fonts[4]);
					break;
				case 7:
					mFace = Typeface.createFromAsset(getApplicationContext().getAssets(), fonts[5]);
					break;
				case 8:
					mFace = Typeface.createFromAsset(getApplicationContext().getAssets(), fonts[6]);
					break;
				case 9:
					mFace = Typeface.createFromAsset(getApplicationContext().getAssets(), fonts[7]);
					break;
				case 10:
					mFace = Typeface.createFromAsset(getApplicationContext().getAssets(), fonts[8]);
					break;
				case 11:
					mFace = Typeface.createFromAsset(getApplicationContext().getAssets(), fonts[9]);
					break;
				case 12:
					mFace = Typeface.createFromAsset(getApplicationContext().getAssets(), fonts[10]);
					break;
				}
				// Puts the unmerged photo back in the main view, dropping any merged preview from
				// seeResult, and redraws the text layer with the new face.
				mImageView.setImageBitmap(photo);
    			stext = drawText(getApplicationContext(), status, textcolor, bordcolor, textplace, mFace, mSize);
    	        mTextView.setImageBitmap(stext);
			}
        });
        iconContextMenu2 = new IconContextMenu(this, MENU_SIZE);
        // Choose size
        iconContextMenu2.addItem(res, getString(R.string.text_size) + " 12", -1, null, 12, 1);
        iconContextMenu2.addItem(res, getString(R.string.text_size) + " 14", -1, null, 14, 2);
        iconContextMenu2.addItem(res, getString(R.string.text_size) + " 18", -1, null, 18, 3);
        iconContextMenu2.addItem(res, getString(R.string.text_size) + " 22", -1, null, 22, 4);
        iconContextMenu2.addItem(res, getString(R.string.text_size) + " 28", -1, null, 28, 5);
        iconContextMenu2.addItem(res, getString(R.string.text_size) + " 36", -1, null, 36, 6);
        iconContextMenu2.addItem(res, getString(R.string.text_size) + " 48", -1, null, 48, 7);
        final ImageButton textSize = (ImageButton) findViewById(R.id.sizefont);
        textSize.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
                showDialog(MENU_SIZE);
            }
        });
        iconContextMenu2.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener(){        
			@Override
			public void onClick(int menuId){
				// Ids 1 to 7 give sizes 12 to 48; drawText and drawTextToBitmap multiply the size
				// by screen density, so these are density-independent units.
				switch(menuId){
				case 1:
					mSize = 12;
					break;
				case 2:
					mSize = 14;
					break;
				case 3:
					mSize = 18;
					break;
				case 4:
					mSize = 22;
					break;
				case 5:
					mSize = 28;
					break;
				case 6:
					mSize = 36;
					break;
				case 7:
					mSize = 48;
					break;
				}
				mImageView.setImageBitmap(photo);
    			stext = drawText(getApplicationContext(), status, textcolor, bordcolor, textplace, mFace, mSize);
    	        mTextView.setImageBitmap(stext);
			}
        });
        final String[] items1 = getResources().getStringArray(R.array.photoeffect);
        final ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, items1);
        final AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle(getString(R.string.select_photoeff));
        builder1.setAdapter( adapter1, new DialogInterface.OnClickListener() {
            @Override
			public void onClick( DialogInterface dialog, final int pos ) {
            		// The dialog is shown before the thread starts and dismissed in handleMessage.
            		// The Handler is created here on the UI thread, so handleMessage runs there
            		// and may update views.
            		pdialog = ProgressDialog.show(PhotoStatusVK.this, "", getString(R.string.making));
            		handler = new Handler(){
        			@Override
    				public void handleMessage(Message msg){
        				// An exception while dismissing is swallowed so the views are still
        				// refreshed.
        				try{
        					pdialog.dismiss();
        					pdialog = null;
        				}catch(Exception e){}
        				mImageView.setImageBitmap(photo);
        	        	stext = drawText(getApplicationContext(), status, textcolor, bordcolor, textplace, mFace, mSize);
        	        	mTextView.setImageBitmap(stext);
        			}
        		};
        		new Thread(){
        			public void run(){
        				try{ 
        					// pos 1 is tested on its own, but it matches none of the else-if
        					// branches that follow, so each pos runs at most one effect; pos 0
        					// restores photo1. If an effect throws, the error is logged and photo
        					// keeps its earlier value.
        					if (pos == 1) photo = ImageProcessor.createSepiaToningEffect(photo, 35, 1.5, 0.6, 0.12);
        					if (pos == 2) photo = ImageProcessor.applyGaussianBlur(photo);
        					else if (pos == 3) photo = ImageProcessor.emboss(photo);
        					else if (pos == 4) photo = ImageProcessor.smooth(photo, 2);
        					else if (pos == 5) photo = ImageProcessor.roundCorner(photo, 25);
        					else if (pos == 6) photo = ImageProcessor.flip(photo, 1);
        					else if (pos == 7) photo = ImageProcessor.flip(photo, 2);
        					else if (pos == 8) photo = ImageProcessor.applyReflection(photo);
        					else if (pos == 9) photo = ImageProcessor.tintImage(photo, 25);
        					else if (pos == 10) photo = ImageProcessor.doInvert(photo);
        					else if (pos == 0) photo = photo1;
        				}catch(Exception e){Log.e("tag", String.valueOf(e.getMessage()));}
        				// Sent after the try/catch, so the progress dialog closes even when the
        				// effect failed.
        				handler.sendEmptyMessage(0);
        			}
        		}.start();
            }
        });
        final AlertDialog dialog1 = builder1.create();
        final ImageButton photoEffectButton = (ImageButton) findViewById(R.id.photoeff2);
        photoEffectButton.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
            	// Effects need a picture to work on, so without one the dialog is not shown.
            	if (photo == null) Toast.makeText(PhotoStatusVK.this, R.string.mystatus7, Toast.LENGTH_SHORT).show();
            	else dialog1.show();
            }
        });
       	final ImageButton textColor = (ImageButton) findViewById(R.id.textcolor);
        textColor.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		ColorDialog(KEY_TEXT);
        	}
        });
       	final ImageButton borderColor = (ImageButton) findViewById(R.id.textborder);
        borderColor.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		ColorDialog(KEY_BORDER);
        	}
        });
       	final String[] items2 = getResources().getStringArray(R.array.textplace);
       	final ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, items2);
        final AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
        builder2.setTitle(getString(R.string.text_place));
        builder2.setAdapter( adapter2, new DialogInterface.OnClickListener() {
            @Override
			public void onClick( DialogInterface dialog, final int pos ) {
            		// pos indexes the textplace array and is read by drawText and
            		// drawTextToBitmap: 0 top, 2 bottom, any other value centered.
            		textplace = pos;
            		mImageView.setImageBitmap(photo);
                	stext = drawText(getApplicationContext(), status, textcolor, bordcolor, textplace, mFace, mSize);
                	mTextView.setImageBitmap(stext);
            }
        });
        final AlertDialog dialog2 = builder2.create();
        final ImageButton textPlace = (ImageButton) findViewById(R.id.textplace);
        textPlace.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
                dialog2.show();
            }
        });
        final Button notifySubmitButton = (Button) findViewById(R.id.myButton);
        table = (TableLayout)findViewById(R.id.myTable);
            // A checkbox is created for each network, but it is added to the table only when that
            // network is authorized; a box that is never shown stays unchecked, so that network is
            // skipped on submit.
            vk = Vkontakte.getInstanceOut(this);
            chkvk2 = new CheckBox(this);
        	if ( vk.isAuthorized() ) {
            	final TableRow row = new TableRow(this);
        		chkvk2.setText(getString(R.string.vkw));
            	chkvk2.setTextColor(Color.BLACK);
            	row.addView(chkvk2);
            	table.addView(row);
            }else chkvk2.setChecked(false);
            fb = Facebook.getInstanceOut(this);
            chkfb = new CheckBox(this);
        	if ( fb.isAuthorized() ) {
            	final TableRow row = new TableRow(this);
        		chkfb.setText(getString(R.string.fbw));
            	chkfb.setTextColor(Color.BLACK);
            	row.addView(chkfb);
            	table.addView(row);
            }else chkfb.setChecked(false);
           	notifySubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
            	// Status text shorter than two characters is rejected, and a picture is required
            	// before anything is posted.
            	if (status.length() < 2) Toast.makeText(v.getContext(), R.string.mystatus5, Toast.LENGTH_SHORT).show();
            	else if (photo == null) Toast.makeText(v.getContext(), R.string.mystatus7, Toast.LENGTH_SHORT).show();
            	else {pdialog1 = ProgressDialog.show(v.getContext(), "", getString(R.string.making));
        		// Created on the UI thread; its handleMessage shows the merged photo2 and a dialog
        		// with st2, the report for each network.
        		handler1 = new Handler(){
    			@Override
				public void handleMessage(final Message msg){
    				try{
    					pdialog1.dismiss();
    					pdialog1 = null;
    				}catch(final Exception e){}
    				mImageView.setImageBitmap(photo2);
            		final AlertDialog.Builder builder2 = new AlertDialog.Builder(v.getContext());
                	builder2.setMessage(st2)
                	       .setCancelable(true)
                	       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                	           @Override
            				public void onClick(final DialogInterface dialog, final int id) {
                	                dialog.cancel();
                	           }
                	       });
                	final AlertDialog alert = builder2.create();
                	alert.setTitle(R.string.mystatus2);
                	alert.show();
    			}
        	};		
        	new Thread(){
        		@Override
				public void run(){
        			try{
        				// st2 and the success flags are cleared before each submit; st2 collects
        				// one result line per checked network.
        				st2 = ""; 
        				vk1 = 0;
        				fb1 = 0;
        				// The merge is redone here with the current style. If it fails and returns
        				// null, both networks fall back to a text-only wall post.
        				photo2 = drawTextToBitmap(v.getContext(), photo, status, textcolor, bordcolor, textplace, mFace, mSize);
            			if(chkvk2.isChecked()) {
            				if(photo2 != null) {
            					// VK tiles: the merged picture is scaled to 397 by 97 and cut into
            					// four 97-pixel squares at x = 0, 100, 200 and 300, leaving
            					// 3-pixel strips between them; the tiles go to photoStatus in
            					// right-to-left order.
            					final Bitmap bMapScaled = Bitmap.createScaledBitmap(photo2, 397, 97, true);
            					final Bitmap[] bitmapsArray = {Bitmap.createBitmap(bMapScaled, 0, 0, 97, 97),
        		            			Bitmap.createBitmap(bMapScaled, 100, 0, 97, 97), Bitmap.createBitmap(bMapScaled, 200, 0, 97, 97),
        		            			Bitmap.createBitmap(bMapScaled, 300, 0, 97, 97)};
                	            st1 = vk.photoStatus("", bitmapsArray[3], bitmapsArray[2], bitmapsArray[1], bitmapsArray[0]);
            				}
            				else st1 = vk.postToWall(status);
    		            	// A null result counts as success. Any other string is taken as error
    		            	// text and copied into the report.
    		            	if(st1 == null) {
    		            		st2 += getString(R.string.vk) + ": " + getString(R.string.successwall) + "\n";
    		            		vk1 = 1;
    		            	}
    		            	else {
    		            		st2 += getString(R.string.vk) + ": " + st1 + "\n";
    		            		vk1 = 0;
    		            	}
            			}
                        if(chkfb.isChecked()) {
    		            	// Facebook gets the whole merged bitmap rather than tiles.
    		            	if(photo2 != null) st1 = fb.postWithBitmap("", photo2);
    		                else st1 = fb.postToWall(status);
    		            	if(st1 == null) {
    		            		st2 += getString(R.string.fb) + ": " + getString(R.string.successwall) + "\n";
    		            		fb1 = 1;
    		            	}
    		            	else {
    		            		st2 += getString(R.string.fb) + ": " + st1 + "\n";
    		            		fb1 = 0;
    		            	}
                         }
            			// An empty st2 means no box was checked, so the report becomes a fixed
            			// message and nothing is logged. Otherwise one row is logged when htime is
            			// above 0, even if every post failed.
            			if ("".equals(st2)) st2 = getString(R.string.mystatus3);
            			else if (htime > 0)
    	            		addMyStatus(DB_MY, TABLE_LOG, vk1, ok1, mm1, fb1, tw1, status, htime);
        			}catch(Exception e){Log.e("tag", String.valueOf(e.getMessage()));}
        			// Sent after the catch, so the progress dialog is dismissed even when an
        			// exception stops posting partway.
        			handler1.sendEmptyMessage(0);
        		}
        	}.start();
            	}
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(final View v) {
        		finish();
        	}
        });
    }

    @Override
	protected void  onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, and mImageCaptureUri and photo keep their
        // earlier values.
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
        case CROP_FROM_CAMERA:
            if (data != null) {
            final Bundle extras = data.getExtras();
            if (extras != null) {
                // The crop app returns the bitmap in the "data" extra because doCrop asked for
                // return-data. photo1 receives it too, so the first effect item can restore the
                // unedited crop.
                photo = (Bitmap) extras.get("data");
                photo1 = (Bitmap) extras.get("data");
                mImageView.setImageBitmap(photo);
                stext = drawText(getApplicationContext(), status, textcolor, bordcolor, textplace, mFace, mSize);
                mTextView.setImageBitmap(stext);
                }
                // The temporary camera file is only needed as crop input, so it is deleted once
                // the cropped bitmap has arrived. A picked picture, even as a file Uri, stays.
                if (mImageCaptureUri != null) {
                    final File f = new File(mImageCaptureUri.getPath());
                    if (f.exists() && f.getName().startsWith("tmp_avatar_")) f.delete();
                }
            }
            break;
        case PICK_FROM_CAMERA:
            // The camera wrote to mImageCaptureUri, which was set before launch, so the crop reads
            // that file and data is not used.
            doCrop();
            break;
        case PICK_FROM_FILE:
            if (data != null) {
            // The picker's Uri replaces the crop source.
            mImageCaptureUri = data.getData();
            doCrop();
            }
            break;
    }
    }

    /**
     * Sends mImageCaptureUri to an app that handles the com.android.camera.action.CROP action and
     * asks for a scaled cropX by cropY result at 4:1 aspect, returned inline. With no such app
     * only a toast is shown, with exactly one it is started directly, and with several the user
     * picks one from a list of CropOption entries. Each crop that is started returns through
     * onActivityResult with CROP_FROM_CAMERA.
     */
    private void doCrop() {
    	final ArrayList<CropOption> cropOptions = new ArrayList<CropOption>();
    	final Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");
        final List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
        final int size = list.size();
        if (size == 0) Toast.makeText(this, "Can not find image crop app", Toast.LENGTH_SHORT).show();
        else {
        		// Extras are set on the base intent before it is copied, so every per-app copy
        		// carries them.
        		intent.setData(mImageCaptureUri);
                intent.putExtra("outputX", cropX);
                intent.putExtra("outputY", cropY);
                intent.putExtra("aspectX", 4);
                intent.putExtra("aspectY", 1);
                intent.putExtra("scale", true);
                intent.putExtra("return-data", true);
            if (size == 1) {
                    final Intent i = new Intent(intent);
                    final ResolveInfo res = list.get(0);         
                    i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                    startActivityForResult(i, CROP_FROM_CAMERA);
            } else {
                for (final ResolveInfo res : list) {
                    final CropOption co = new CropOption();
                    co.title = getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo);
                    co.icon =  getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);
                    co.appIntent= new Intent(intent);
                    co.appIntent.setComponent( new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                    cropOptions.add(co);
                }
        		final CropOptionAdapter adapter = new CropOptionAdapter(getApplicationContext(), cropOptions);
        		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.crop_app));
                builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
                    @Override
					public void onClick( DialogInterface dialog, int item ) {
                    	startActivityForResult( cropOptions.get(item).appIntent, CROP_FROM_CAMERA);
                    }
                });
                // Cancelling the chooser deletes the camera's temporary file (never a picked
                // picture, which is the user's) and clears the URI, so a later crop cannot reuse it.
                builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
					public void onCancel( DialogInterface dialog ) {
                        if (mImageCaptureUri != null ) {
                            final File f = new File(mImageCaptureUri.getPath());
                            if (f.getName().startsWith("tmp_avatar_")) f.delete();
                            mImageCaptureUri = null;
                        }
                    }
                } );
                final AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }
    /**
     * Draws status into a mutable copy of bitmap and returns a new ARGB_8888 image of the same
     * size with a white background; bitmap itself is never drawn on. Any exception, such as a null
     * bitmap or null status, makes it return null.
     */
    public Bitmap drawTextToBitmap(final Context context, final Bitmap bitmap, final String status, final int textcolor, final int bordcolor, final int textplace, final Typeface fontType, final float fontSize){
    	Bitmap result;
    	try{
    			final Resources resources = context.getResources();
    			final float scale = resources.getDisplayMetrics().density;
    			// getConfig can return null for some bitmap formats, so ARGB_8888 is used instead
    			// to give copy a valid config.
    			Bitmap.Config bitmapConfig = bitmap.getConfig();
    			if(bitmapConfig == null) {
    					bitmapConfig = Bitmap.Config.ARGB_8888;
    			}
    			final Bitmap bitmapCopy = bitmap.copy(bitmapConfig, true);
    			final Canvas canvas = new Canvas(bitmapCopy);
    			final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    			// Pixel size is fontSize times density, truncated: 14 at density 1.5 gives 21 px.
    			mTextPaint.setTextSize((int) (fontSize * scale));
    			mTextPaint.setTypeface(fontType);
    			mTextPaint.setColor(textcolor);
    			// A shadow of radius 3 with no offset draws a halo of bordcolor around the glyphs;
    			// with the default transparent bordcolor no outline shows.
    			mTextPaint.setShadowLayer(3f, 0, 0, bordcolor);
    			final Rect bounds = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
    			mTextPaint.getTextBounds(status, 0, status.length(), bounds);
    			// Lines wrap at width minus 20, and the translate by 10 below leaves a 10-pixel
    			// margin on each side, with each line centered.
    			final StaticLayout mTextLayout = new StaticLayout(status, mTextPaint, canvas.getWidth()-20, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
    			final int txtHeight = mTextLayout.getHeight();
    			canvas.save();
    			final int y;
    			// Example with image height 97 and text height 40: top gives y = 10, bottom 97 -
    			// 40 - 10 = 47, and centered (97 - 40) / 2 = 28. Text taller than the image gives
    			// a negative y and is cut off.
    			if (textplace == 0) y = 10;
    			else if (textplace == 2) y = bitmapCopy.getHeight() - txtHeight - 10;
    			else  y = (bitmapCopy.getHeight() - txtHeight) / 2;
    			canvas.translate(10, y);
    			canvas.clipRect(new Rect(0, 0, canvas.getWidth(), canvas.getHeight()));
    			mTextLayout.draw(canvas);
    			canvas.restore();
	        	// The text copy is drawn over white, so transparent pixels, for instance corners
	        	// left by effects, end up white and the saved or posted image has no transparency.
	        	final Bitmap blank  = Bitmap.createBitmap(bitmapCopy.getWidth(), bitmapCopy.getHeight(), Bitmap.Config.ARGB_8888);
	        	result  = Bitmap.createBitmap(bitmapCopy.getWidth(), bitmapCopy.getHeight(), Bitmap.Config.ARGB_8888);
	        	new Canvas(blank).drawColor(Color.WHITE);
	        	final Canvas resultCanvas = new Canvas(result);
	        	resultCanvas.drawBitmap(blank, new Matrix(), null);
	        	resultCanvas.drawBitmap(bitmapCopy, new Matrix(), null);
    		}catch (final Exception e){result = null;}
    		return result;
    }
    /**
     * Lays out the text the same way as drawTextToBitmap, but on a transparent cropX by cropY
     * bitmap used as the text layer. Its placement matches the merged result only when photo is
     * also 397 by 97. Returns null on any exception.
     */
    public Bitmap drawText(final Context context, final String status, final int textcolor, final int bordcolor, final int textplace, final Typeface fontType, final float fontSize){
    	Bitmap result;
    	try{
			final Resources resources = context.getResources();
			final float scale = resources.getDisplayMetrics().density;
			result = Bitmap.createBitmap(cropX, cropY, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(result);
			final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			mTextPaint.setTextSize((int) (fontSize * scale));
			mTextPaint.setTypeface(fontType);
			mTextPaint.setColor(textcolor);
			mTextPaint.setShadowLayer(3f, 0, 0, bordcolor);
			final Rect bounds = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
			mTextPaint.getTextBounds(status, 0, status.length(), bounds);
			final StaticLayout mTextLayout = new StaticLayout(status, mTextPaint, canvas.getWidth()-20, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
			final int txtHeight = mTextLayout.getHeight();
			canvas.save();
			final int y;
			if (textplace == 0) y = 10;
			else if (textplace == 2) y = result.getHeight() - txtHeight - 10;
			else  y = (result.getHeight() - txtHeight) / 2;
			canvas.translate(10, y);
			canvas.clipRect(new Rect(0, 0, canvas.getWidth(), canvas.getHeight()));
			mTextLayout.draw(canvas);
			canvas.restore();
		}catch (final Exception e){result = null;}
    	return result;
    }
    /**
     * Scales photo to 388 by 97 and cuts four touching 97-pixel squares at x = 0, 97, 194 and 291
     * into the bitmapsArray field, which must already have four slots; unlike the submit path,
     * these tiles have no gaps.
     */
    public void createImageArrays(){
    	final Bitmap bMapScaled = Bitmap.createScaledBitmap(photo, 388, 97, true);
    	bitmapsArray[0] = Bitmap.createBitmap(bMapScaled, 0, 0, 97, 97);
    	bitmapsArray[1] = Bitmap.createBitmap(bMapScaled, 97, 0, 97, 97);
    	bitmapsArray[2] = Bitmap.createBitmap(bMapScaled, 194, 0, 97, 97);
    	bitmapsArray[3] = Bitmap.createBitmap(bMapScaled, 291, 0, 97, 97);
    }
	/**
	 * Inserts one row with the status, the network flags and the current time in seconds, then
	 * deletes rows older than htime. For example, with now at 1,000,000 and htime 604800, rows
	 * with data below 395,200 are removed; the new row is never removed.
	 */
	public void addMyStatus(final String db, final String table, final int vk, final int ok, final int mm, final int fb, final int tw, final String status, final int htime){
		final ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(getApplicationContext(), db);
		final SQLiteDatabase database = dbOpenHelper.openDataBase();
		ContentValues values;
		values = new ContentValues();
		final long currentTimeSeconds = System.currentTimeMillis()/1000;
		// Seconds since the epoch, narrowed to int for the data column.
		final int currentTime = (int)currentTimeSeconds;
		values.put("statustext", status);
		values.put("vk", vk);
		values.put("ok", ok);
		values.put("mm", mm);
		values.put("fb", fb);
		values.put("tw", tw);
		values.put("data", currentTime);
		database.insert(table, null, values);
		final int expireTime = currentTime - htime;
		// The cutoff is an int, so the condition is built directly without arguments.
		final String where = "data" + " < " + expireTime;
		database.delete(table, where, null);
		dbOpenHelper.close();
	}
	@Override
	public void colorChanged(final String key, final int color) {
		// Fill replaces photo with a solid-color cropX by cropY bitmap, so text can sit on a plain
		// background; photo1 is left alone. Keys are compared by reference, so callers must pass
		// the same KEY_ constants given to ColorDialog.
		if(key == KEY_FILL) {
			photo = Bitmap.createBitmap(cropX, cropY, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(photo);
			canvas.drawColor(color); 
		}
		else {
			if(key == KEY_BORDER) bordcolor = color;
			else textcolor = color;
		}
		// Each color change puts the unmerged photo back and redraws the text layer with the new
		// colors.
		mImageView.setImageBitmap(photo);
        stext = drawText(getApplicationContext(), status, textcolor, bordcolor, textplace, mFace, mSize);
        mTextView.setImageBitmap(stext);
	}
	/**
	 * Opens a picker whose choice returns through colorChanged with the same key; it always
	 * returns true.
	 */
	private boolean ColorDialog(final String key){
		new ColorPickerDialog(this, this, key, 0, 0).show();
		return true;
	}
	@Override
	protected  Dialog onCreateDialog (int id) {
		// Managed dialogs: showDialog calls this once per id, and MENU_FONT and MENU_SIZE get the
		// font and size icon menus; any other id goes to the default.
		return id == MENU_FONT ? iconContextMenu.createMenu(getString(R.string.select_font)) : id == MENU_SIZE ? iconContextMenu2.createMenu(getString(R.string.select_size)) : super.onCreateDialog(id);
	}
	private void SaveImage(Bitmap finalBitmap) {
    	String root = Environment.getExternalStorageDirectory().toString();
        // The Statusesinfo folder sits at the external storage root; mkdirs does nothing if it
        // already exists.
        File myDir = new File(root + "/Statusesinfo");    
        myDir.mkdirs();
        // The cast keeps only the low 32 bits of the millisecond clock, so n can be negative,
        // which gives names like Image_status--12345.jpg.
        int n = (int) System.currentTimeMillis();
        String fname = "Image_status-"+ n+".jpg";
        File file = new File (myDir, fname);
        if (file.exists ()) file.delete (); 
       try {
            FileOutputStream out = new FileOutputStream(file);
            // Full-quality JPEG; the bitmap from drawTextToBitmap has no transparency left.
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
    	   	// The media scanner broadcast lets gallery apps list the new file. Any exception on
    	   	// this path shows the mystatus9 toast instead.
    	   	Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    		String mCurrentPhotoPath = file.getAbsolutePath();
    	   	File f = new File(mCurrentPhotoPath);
    	   	Uri contentUri = Uri.fromFile(f);
    	   	mediaScanIntent.setData(contentUri);
    	   	this.sendBroadcast(mediaScanIntent);
            Toast.makeText(this, getString(R.string.mystatus8) + " /mnt/sdcard/Statusesinfo/" + fname , Toast.LENGTH_SHORT).show();
       } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.mystatus9, Toast.LENGTH_SHORT).show();
       }   
    }
    @Override
	public void onStart()
    {
        super.onStart();
        // Analytics tracking starts here and stops in onStop, so each visible period of the
        // activity is counted.
        EasyTracker.getInstance().activityStart(this);
    }
    @Override
	public void onStop()
    {
        super.onStop();
        EasyTracker.getInstance().activityStop(this); 
    }
}
