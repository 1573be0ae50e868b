/*
 * Builds a picture status. The user picks a camera shot or a gallery image, and an external crop
 * activity cuts it to cropX × cropY. Optional photo effects run on a worker thread, and the status
 * text is rendered into its own transparent bitmap that is dragged over the photo. The fields
 * photo (current image), photo1 (unedited crop) and stext (rendered text) are rewritten by the
 * pick, effect, color and style handlers, each of which ends by redrawing both image views.
 * drawTextToBitmap merges photo and stext into one bitmap, which is saved, shared, or posted by a
 * background task to the checked networks and then logged to SQLite.
 */
package com.garrenix.effphoto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.garrenix.ExternalDbOpenHelper;
import com.garrenix.R;
import com.garrenix.effphoto.pickcolor.ColorPickerDialog;
import com.garrenix.facebook.Facebook;
import com.garrenix.newpopupmenu.GoogleAdListener;
import com.garrenix.twitter.Twitter;
import com.garrenix.vkontakte.Vkontakte;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own listener for color picks, for clicks, long clicks and touches on the
 * text view, and for both seek bars. onProgressChanged and onStopTrackingTouch tell the seek bars
 * apart by comparing the SeekBar against the stored fields.
 */
public class PhotoStatus extends Activity implements ColorPickerDialog.OnColorChangedListener,
		View.OnLongClickListener, OnClickListener, View.OnTouchListener, OnSeekBarChangeListener {
	
	/**
	 * An explicit reference to the activity, used by getTempFile for its failure toast.
	 */
	protected PhotoStatus thiz = this;
	
	/**
	 * trace logs only when this is true. As a constant false, every trace call does nothing.
	 */
	public static final boolean Debugging = false;
	
	/**
	 * Used both as the IconContextMenu id and as the menu id of the first font item, which selects
	 * the default bold typeface.
	 */
	private final int MENU_FONT = 1;
	private IconContextMenu iconContextMenu = null;
    
    /**
     * Passed as the log tag to Log.v in trace.
     */
    private static final String TAG = null;
    
    private ColorPickerDialog mDialog;
    
    /**
     * Social network clients fetched in onCreate through getInstanceOut. The send tasks use them
     * to post.
     */
    private Vkontakte vk = null;
    private Facebook fb = null;
    private Twitter tw = null;
    /**
     * All three checkboxes are always created, but each is added to the table only when its
     * network reports isAuthorized. A checkbox that is never shown stays unchecked, so the send
     * tasks skip that network.
     */
    CheckBox chkvk2, chkfb, chktw;
    /**
     * Shows photo, the background picture.
     */
    private ImageView mImageView;
    /**
     * Shows stext despite being an ImageView. It is the view that is dragged to place the text.
     */
    private ImageView mTextView;
    private SeekBar sizeSBar;
    private SeekBar wideSBar; 
    /**
     * Either the camera's output file or the Uri returned by the gallery picker. doCrop passes it
     * to the crop activity as its input data.
     */
    private Uri mImageCaptureUri;

    /**
     * status is the text being published. st1 holds the last network's result (null on success)
     * and st2 collects the per-network report shown when a send finishes.
     */
    String status, st1;
    String st2 = "";
    /**
     * A transparent cropX × cropY bitmap holding only the rendered text. It is rebuilt by drawText
     * after any style change.
     */
    private Bitmap stext;
    /**
     * photo is the current, possibly edited, picture. photo1 is the unedited crop. photo2 is the
     * last merged bitmap built for saving, sharing or sending.
     */
    private Bitmap photo, photo1, photo2;
    /**
     * Seconds for which log rows are kept. It comes from the "htime" preference, default 604800 (7
     * × 86400, one week). Zero or less turns logging off.
     */
    int htime;
    /**
     * Pixel size of the crop output and of every bitmap built here. onCreate lowers cropY to 134
     * for phflag 1.
     */
    private int cropX = 700;
    private int cropY = 420;
    /**
     * These are static and shared by all instances, so onCreate sets them on every opening: 4:1
     * for phflag 1, else 5:3.
     */
    static int aspectX = 5;
    static int aspectY = 3;
    /**
     * Factor from on-screen layout pixels to bitmap pixels. onCreate changes it only when the
     * screen is narrower than cropX, otherwise it stays 1.
     */
    private float mc = 1;
    TableLayout table;
    
    /**
     * Database name and table that addMyStatus writes the send log to.
     */
    private static final String DB_MY = "mystatuses";
    private static final String TABLE_LOG = "statuslog";
    /**
     * Per-network success flags written into the log row, 1 for success and 0 otherwise. ok1 and
     * mm1 are only initialised in this class, so they are logged as 0.
     */
    int vk1 = 0;
    int ok1 = 0;
    int mm1 = 0;
    int fb1 = 0;
    int tw1 = 0;
    
    /**
     * Name of the file in the external storage root where the crop activity writes its output.
     */
    private static final String TEMP_PHOTO_FILE = "tempPhoto.jpg";
    /**
     * Request code of the crop activity's result, handled in onActivityResult.
     */
    private static final int CROP_FROM_CAMERA = 2;
    /**
     * Progress dialog shared by both send tasks. It is created lazily once and then reused.
     */
    ProgressDialog pDialog;
    
    /**
     * Text style state read by drawText. The colors and sizes are reloaded from preferences in
     * onCreate and onResume.
     */
    private int textcolor = Color.BLACK; 
    private int bordcolor = Color.TRANSPARENT;
    private static int borderSize = 0;
    private int shadowcolor = Color.BLACK; 
    private static int shadowSize = 0;
    private static int shadowH = 0;
    private static int shadowV = 0;
    private int backcolor = Color.WHITE;
    private int linespace = 0;
	/**
	 * Paragraph alignment for the StaticLayout in drawText. It is set from the alignment dialog.
	 */
	private Layout.Alignment text_align = Layout.Alignment.ALIGN_CENTER;
    private Typeface mFace = Typeface.DEFAULT_BOLD; 
    /**
     * Menu id of the chosen font. 1 is the default bold face, and 2–12 map to fonts[mFaceID - 2].
     */
    private int mFaceID = 1;
    /**
     * Text size before scaling by screen density in drawText. It becomes 12 + progress × 2 when
     * the size bar moves.
     */
    private float mSize = 18;
    /**
     * Total horizontal padding in bitmap pixels. drawText subtracts it from the layout width and
     * shifts the text right by half of it. The wide bar sets it to 20 + progress.
     */
    private int mWide = 20;

    /**
     * Intent extra keys. KEY_STATUS and KEY_PHFLAG are read from the starting intent, and several
     * of them are passed on to TextEditor.
     */
    static final String KEY_STATUS = "status";
    static final String KEY_TEXT   = "text";
    static final String KEY_FILL   = "fill";
    static final String KEY_BORDER = "border";
    static final String KEY_PHFLAG = "phflag";
    static final String KEY_mFACE  = "font";
    static final String KEY_mSIZE  = "font_size";

    /**
     * Request codes for the camera capture and the gallery pick, handled in onActivityResult.
     */
    private static final int PICK_FROM_CAMERA = 1;
    private static final int PICK_FROM_FILE = 3;
    
    /**
     * Progress dialog and handler for the photo effect thread. A new handler is created for each
     * effect run.
     */
    private static ProgressDialog pdialog; 
    private static Handler handler;
    
    
    /**
     * Builds every view and listener in one pass and reads the starting intent. The content view
     * must be set before any findViewById call below.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
	    // Small and normal screen layouts are locked to portrait.
	    final boolean smallScreen = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL);
	    final boolean normalScreen = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL);
        if (smallScreen | normalScreen) {
        	setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        }
        SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(PhotoStatus.this);
        // Stored as a string, so a value that is not an integer makes parseInt throw and onCreate
        // fail.
        String htime1 = prefs1.getString("htime", "604800");
        htime = Integer.parseInt(htime1);
        // onResume reads these same keys again, with defaults of 2 for border and shadow size. It
        // runs after onCreate, so its values are the ones drawn.
        textcolor = prefs1.getInt("text_color", Color.BLACK); 
        bordcolor = prefs1.getInt("border_color", Color.BLACK);
        shadowcolor = prefs1.getInt("shadow_color", Color.BLACK); 
        borderSize =  prefs1.getInt("border_size", 0);
        shadowSize =  prefs1.getInt("shadow_size", 0);
        shadowH =  prefs1.getInt("shadowH", 0);
        shadowV =  prefs1.getInt("shadowV", 0);
        setContentView(R.layout.photostatus);
        
        // Look up the AdView as a resource and load a request.
        AdView adView = (AdView)this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdListener(new GoogleAdListener(this, adView));
        adView.loadAd(adRequest);
        Intent in = getIntent();
        // status is never null: it falls back to "" so that drawText and the length check in the
        // submit handler can use it directly.
        status = in.getStringExtra(KEY_STATUS) != null ? in.getStringExtra(KEY_STATUS) : "";
        // phflag 1 switches to a wide strip: crop 700 × 134 with a 4:1 aspect and text size 14.
        // Any other value uses 700 × 420 at 5:3.
        final int phflag = in.getIntExtra(KEY_PHFLAG, 0);
        if (phflag == 1){
        	mSize = 14; 
        	cropY = 134;
        	aspectX = 4;
        	aspectY = 1;
         } else {
        	aspectX = 5;
        	aspectY = 3;
         }
 
        Resources res = getResources();
        // Item 0 of the source dialog is the camera and item 1 the gallery. The click handler
        // tests only for index 0.
        final String[] gal = {getString(R.string.picfromcam), getString(R.string.picfromsd)};
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,  android.R.layout.select_dialog_item, gal);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.selectimg));
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int item ) {
                if (item == 0){
                	// The camera is asked to write to a new timestamped file on external storage.
                	// Its Uri is kept so that the crop step and the later cleanup can find it.
                	Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                	mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "tmp_avatar_"+ String.valueOf(System.currentTimeMillis()) + ".jpg"));

					intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);

					try {
						intent.putExtra("return-data", true);
						
						// If no app handles the capture action, the exception is printed and
						// nothing else happens.
						startActivityForResult(intent, PICK_FROM_CAMERA);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}                       	
                }else {
                	// The gallery pick returns a content Uri in the result data. onActivityResult
                	// stores it in mImageCaptureUri before cropping.
                	Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

					intent.setType("image/*");

					startActivityForResult(Intent.createChooser(intent, getString(R.string.action_using)), PICK_FROM_FILE);
                }
            }
        });
        
        ImageButton fillColor = (ImageButton) findViewById(R.id.fillcolor);
        fillColor.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ColorDialog("fill");
			}
		});
        
        ImageButton shareButton = (ImageButton) findViewById(R.id.share);
        shareButton.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
				// Saving and sharing need a picture, because drawTextToBitmap draws photo and
				// returns null without one.
				if (photo == null){
					Toast.makeText(v.getContext(), R.string.mystatus7, Toast.LENGTH_SHORT).show();
				} else {
					// The merged image of photo and text at its current position.
					photo2 = drawTextToBitmap();
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("image/jpeg");
					
					// The file name is fixed, so each share overwrites the previous share file.
					String root = Environment.getExternalStorageDirectory().toString();
					File myDir = new File(root + "/Statusesinfo");	    
					myDir.mkdirs();
					String fname = "Image_status-share.jpg";
					File file = new File (myDir, fname);
					
					try {
						FileOutputStream out = new FileOutputStream(file);
						photo2.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.flush();
						out.close();
						
						Uri uri = Uri.fromFile(file);
						
						share.putExtra(Intent.EXTRA_STREAM, uri);
						// Shown through a chooser so the user picks the receiving app.
						startActivity(Intent.createChooser(share, getResources().getText(R.string.send_share2)));						
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});
        
        ImageButton savePic = (ImageButton) findViewById(R.id.savepic);
        savePic.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
				if (photo == null){
					Toast.makeText(v.getContext(), R.string.mystatus7, Toast.LENGTH_SHORT).show();
				} else {
					photo2 = drawTextToBitmap();
					// Flag 0 makes SaveImage show a toast with the saved path.
					SaveImage(photo2, 0);
				}    
			}
        });
         
        //--------------------------
        
        DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        LinearLayout rl = (LinearLayout) this.findViewById(R.id.phstatus);
        // The preview box is the crop size scaled down to the screen width. For example, width 480
        // < 700 gives height 420 / 700 × 480 = 288 and mc = 700 / 480 ≈ 1.458, which maps screen
        // offsets back to bitmap pixels.
        float widthDisplay = displayMetrics.widthPixels;
        if (widthDisplay < cropX){
            float h = ((float) cropY / cropX) * widthDisplay;
            LinearLayout.LayoutParams rel_btn = new LinearLayout.LayoutParams((int) widthDisplay,(int) h);
            rl.setLayoutParams(rel_btn);
            mc = (float) cropX/widthDisplay;
        }
        // On screens at least cropX wide the box is exactly cropX × cropY and centered, and mc
        // stays 1.
        if (widthDisplay >= cropX){
            LinearLayout.LayoutParams rel_btn = new LinearLayout.LayoutParams(cropX,cropY);
            rel_btn.gravity = Gravity.CENTER;
            rl.setLayoutParams(rel_btn);
        }
        //-----------------------------
        AlertDialog dialog = builder.create();
        Button backButton = (Button)findViewById(R.id.backlist);
	      
        
        //DRAG AND DROP ////////////////////////////////////////////////
        // Create the DragController
        mDragController = new DragController(this);
        
        // Get a reference to the DragLayer
        mDragLayer = (DragLayer) this.findViewById(R.id.drag_layer);
    
        // Initialize the DragLayer
        mDragLayer.setDragController(mDragController);
        // The drag layer is the only drop target registered here, so the text view can only be
        // dropped inside it.
        mDragController.addDropTarget(mDragLayer);
        
        // Seeds the stored text position with the drag layer's screen location, so
        // drawTextToBitmap has a value under "left_text" and "top_text" before any drag.
        int[] loc = mCoordinatesTemp;
		mDragLayer.getLocationOnScreen(loc);
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		android.content.SharedPreferences.Editor prefEditor = prefs1.edit();
		prefEditor.putInt("left_text", loc[0]);
		prefEditor.putInt("top_text", loc[1]);
		prefEditor.commit(); // commit changes
    
        ImageButton cropBtn = (ImageButton) findViewById(R.id.btn_crop);
        cropBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.show();
			}
		});  	

        mImageView = (ImageView) findViewById(R.id.iv_photo);
        
        //DRAG AND DROP
        mTextView = (ImageView) findViewById(R.id.myText); 
		 // First render of the status text with the style just read from preferences.
		 stext = drawText(getApplicationContext(), status, textcolor, bordcolor, linespace, mFace ,mSize);
    	mTextView.setImageBitmap(stext);
        // The activity handles these events. With mLongClickStartsDrag false, a touch-down on the
        // text starts a drag.
        mTextView.setOnClickListener(PhotoStatus.this);
        mTextView.setOnLongClickListener(PhotoStatus.this);
        mTextView.setOnTouchListener(PhotoStatus.this);
        
        LinearLayout texteditMenu = (LinearLayout) findViewById(R.id.texteditMenu);
        wideSBar = (SeekBar) findViewById(R.id.wide_seek);
        // Progress 0 matches the default mWide of 20, because onProgressChanged maps progress p to
        // 20 + p.
        wideSBar.setProgress(0);  
        wideSBar.setOnSeekBarChangeListener(PhotoStatus.this);
        
        LinearLayout wideText = (LinearLayout) findViewById(R.id.widetext);
        ImageButton backSeek = (ImageButton) findViewById(R.id.backseek);
        backSeek.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				wideText.setVisibility(View.GONE);
				texteditMenu.setVisibility(View.VISIBLE);
			}
		});
        //---------------------------FONTS ------------------------------
        String[] fonts = {"fonts/Molot.otf", "fonts/London.otf", "fonts/Days.otf", "fonts/20db.otf", "fonts/Dited.otf", "fonts/mini_sch_dance.otf", "fonts/neucha.otf", "fonts/puzzle.otf", "fonts/suwikisu.otf", "fonts/Unimportant.otf", "fonts/zopa.otf"};
        // Font menu items: id 1 is the default bold face, and ids 2–12 load fonts[0]–fonts[10]
        // from assets.
        iconContextMenu = new IconContextMenu(this, MENU_FONT);
        iconContextMenu.addItem(res, getString(R.string.text_font)+" 1", -1, null , 18, MENU_FONT);
        iconContextMenu.addItem(res, getString(R.string.text_font)+" 2", -1, fonts[0], 18, 2);
        iconContextMenu.addItem(res, getString(R.string.text_font)+" 3", -1, fonts[1] , 18, 3);
        iconContextMenu.addItem(res, getString(R.string.text_font)+" 4", -1, fonts[2] , 18, 4);
        iconContextMenu.addItem(res, getString(R.string.text_font)+" 5", -1, fonts[3] , 18, 5);
        iconContextMenu.addItem(res, getString(R.string.text_font)+" 6", -1, fonts[4] , 18, 6);
        iconContextMenu.addItem(res, getString(R.string.text_font)+" 7", -1, fonts[5] , 18, 7);
        iconContextMenu.addItem(res, getString(R.string.text_font)+" 8", -1, fonts[6] , 18, 8);
        iconContextMenu.addItem(res, getString(R.string.text_font)+" 9", -1, fonts[7] , 18, 9);
        iconContextMenu.addItem(res, getString(R.string.text_font)+" 10", -1, fonts[8] , 18, 10);
        iconContextMenu.addItem(res, getString(R.string.text_font)+" 11", -1, fonts[9] , 18, 11);
        iconContextMenu.addItem(res, getString(R.string.text_font)+" 12", -1, fonts[10] , 18, 12);
        
        ImageButton textType = (ImageButton) findViewById(R.id.typefont);
        textType.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				iconContextMenu.createMenu(getString(R.string.select_font)).show();
			}
		});
        
        iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {

            public void onClick( int menuId ) {
                switch (menuId) {
                // The menu id selects fonts[id - 2]. For example, id 5 loads fonts[3],
                // "fonts/20db.otf".
                case MENU_FONT : mFace = Typeface.DEFAULT_BOLD; break;
                case 2 :  mFace = Typeface.createFromAsset(getApplicationContext().getAssets(), fonts[0]);  break;
                case 3 :  mFace = Typeface.createFromAsset(getApplicationContext().getAssets(), fonts[1]);  break;
                case 4 :  mFace = Typeface.createFromAsset(getApplicationContext().getAssets(), fonts[2]);  break;
                case 5 :  mFace = Typeface.createFromAsset(getApplicationContext().getAssets(), fonts[3]);  break;
                case 6 :  mFace = Typeface.createFromAsset(getApplicationContext().getAssets(), fonts[4]);  break;
                case 7 :  mFace = Typeface.createFromAsset(getApplicationContext().getAssets(), fonts[5]);  break;
                case 8 :  mFace = Typeface.createFromAsset(getApplicationContext().getAssets(), fonts[6]);  break;
                case 9 :  mFace = Typeface.createFromAsset(getApplicationContext().getAssets(), fonts[7]);  break;
                case 10 :  mFace = Typeface.createFromAsset(getApplicationContext().getAssets(), fonts[8]);  break;
                case 11 :  mFace = Typeface.createFromAsset(getApplicationContext().getAssets(), fonts[9]);  break;
                case 12 :  mFace = Typeface.createFromAsset(getApplicationContext().getAssets(), fonts[10]);  break;
                    
                }
                // Redraws the picture and re-renders the text with the new typeface.
                mImageView.setImageBitmap(photo);
               	stext = drawText(getApplicationContext(), status, textcolor, bordcolor, linespace, mFace, mSize);
            	mTextView.setImageBitmap(stext);
            	// The menu id, not the typeface, is stored, because it picks the font name passed
            	// to TextEditor as KEY_mFACE.
            	mFaceID = menuId;
                
            } // onClick()
            
        });
        //-----------------------------------------------------------------------------------
        sizeSBar = (SeekBar) findViewById(R.id.size_seek);
        // Progress 3 corresponds to 12 + 3 × 2 = 18, the default size. The listener is attached on
        // the next line, so this call does not re-render, and mSize stays 14 for phflag 1.
        sizeSBar.setProgress(3);  
        sizeSBar.setOnSeekBarChangeListener(PhotoStatus.this);
        
        LinearLayout sizeText = (LinearLayout) findViewById(R.id.sizetext);
        ImageButton backSeek2 = (ImageButton) findViewById(R.id.backseek2);
        backSeek2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Closing a seek bar panel brings the main text menu back.
				sizeText.setVisibility(View.GONE);
				texteditMenu.setVisibility(View.VISIBLE);
			}
		});
        
        ImageButton textSize = (ImageButton) findViewById(R.id.sizefont);
        textSize.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Opening the size panel hides the main text menu. Only one of the two is visible
				// at a time.
				sizeText.setVisibility(View.VISIBLE);
				texteditMenu.setVisibility(View.GONE);
			}
		});
        
       
       //--------------------------------БЛОК ЭФФЕКТОВ ФОТО ---------------------------------
      final String[] photoeff2 = getResources().getStringArray(R.array.photoeffect);
      
        // List positions match the effect branches below: 0 restores the unedited crop and 1–10
        // apply an effect.
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,  android.R.layout.select_dialog_item, photoeff2);
        AlertDialog.Builder builder11 = new AlertDialog.Builder(this);
        builder11.setTitle(getString(R.string.select_photoeff));
        builder11.setAdapter(adapter1, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, final int pos ) {
            	// The dialog is shown on the UI thread before the worker starts, and the handler
            	// dismisses it.
            	pdialog = ProgressDialog.show(PhotoStatus.this, "", getString(R.string.making));
    			// Created inside the click callback on the UI thread, so handleMessage runs there
    			// and may touch the views.
    			handler = new Handler() {
    				@Override
    				public void handleMessage(Message msg) {
    					try {
    						// Dismiss errors are swallowed so that the views are still refreshed.
    						pdialog.dismiss();
    						pdialog = null;
    					} catch (Exception e) {}
    					mImageView.setImageBitmap(photo);
    	                stext = drawText(getApplicationContext(), status, textcolor, bordcolor, linespace, mFace, mSize);
    	            	mTextView.setImageBitmap(stext);
    				}
    			};
    			// Apply the selected effect on a worker thread, then refresh the views through the handler
    			new Thread() {
    				@Override
    				public void run() {
    					
    					try {
    						// Effects are applied to the current photo, so they add up. pos 1 is
    						// tested apart from the else chain, but no other branch matches 1.
    						if (pos == 1){
                    	photo = ImageProcessor.createSepiaToningEffect(photo, 35, 1.500, .600, .120);
    					} 
                    	//  Вызываем размытие по Гауссу
    					if (pos == 2){  
    						photo = ImageProcessor.applyGaussianBlur(photo);
                    } else 
                    if (pos == 3) {
                    	//  Вызываем эффект Emboss
                    	photo = ImageProcessor.emboss(photo);
                    } else 
                    if (pos == 4) {
                    	//  Вызываем смягчение краев
                    	photo = ImageProcessor.smooth(photo, 2);
                    	} else
                    if (pos == 5) {
                    	//  Вызываем закругление краев
                    	photo = ImageProcessor.roundCorner(photo, 25);
                    	} else
                    if (pos == 6) {
                        //  Вызываем отзеркаливание
                        photo = ImageProcessor.flip(photo, 1);
                       } else
                   if (pos == 7) {
                        //  Вызываем отзеркаливание
                        photo = ImageProcessor.flip(photo, 2);
                   } else
                   if (pos == 8) {
                       //  Вызываем отражение
                       photo = ImageProcessor.applyReflection(photo);
                   } else
                   if (pos == 9) {
                       //  Вызываем эффект тонировки
                       photo = ImageProcessor.tintImage(photo, 25);
                      } else
                   if (pos == 10) {
                      photo = ImageProcessor.doInvert(photo);
                   } else
                   if (pos == 0) {
                	   // pos 0 sets photo back to photo1, the crop that processPhotoUpdate stored.
                	   photo = photo1;
                	   }
    					} catch (Exception e) {Log.e("tag", String.valueOf(e.getMessage()));}
    					// Sent after the try/catch, so the progress dialog is dismissed even when
    					// an effect throws.
    					handler.sendEmptyMessage(0);
    				}
    			}.start();
            	
            }
        });
        AlertDialog dialog1 = builder11.create();
        // The effect dialog is offered only once a picture exists, since every effect takes photo
        // as input.
        ImageButton photoEffectButton = (ImageButton) findViewById(R.id.photoeff2);
        photoEffectButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (photo == null){
					Toast.makeText(PhotoStatus.this, R.string.mystatus7, Toast.LENGTH_SHORT).show();
				} else {
					dialog1.show();
				}
			}
		});
        
       
        ImageButton textWide = (ImageButton) findViewById(R.id.textwide);
        textWide.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {				
				wideText.setVisibility(View.VISIBLE);
				texteditMenu.setVisibility(View.GONE);
			}
		});
        
        final ImageButton borderC = (ImageButton) findViewById(R.id.textborder);
        borderC.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (photo == null){
					// Without a picture, a white cropX × cropY canvas is created, so TextEditor
					// always receives an image. The image travels as a PNG file in the cache,
					// its path in the intent extra.
					photo = Bitmap.createBitmap(cropX, cropY, Bitmap.Config.ARGB_8888);
					Canvas canv = new Canvas(photo);
					canv.drawColor(Color.WHITE);
				}
			   // TextEditor gets the text, font, size and mode, and the plain photo without the
			   // text overlay.
			   Intent intent = new Intent(PhotoStatus.this, TextEditor.class);
			    intent.putExtra(KEY_STATUS, status);
			    if (mFaceID > 1) try { // TextEditor takes a FontProvider name: text_font + the font's 1-based place in assets/fonts
			    	// For example, mFaceID 4 gives fonts[2], and substring(6) drops the "fonts/"
			    	// prefix to leave "Days.otf". If that is the third asset listed, n = 3 and the
			    	// extra is text_font + " 03". A name not found gives indexOf -1, so n = 0 and
			    	// " 00".
			    	int n = java.util.Arrays.asList(getAssets().list("fonts")).indexOf(fonts[mFaceID - 2].substring(6)) + 1;
			    	intent.putExtra(KEY_mFACE, getString(R.string.text_font) + (n < 10 ? " 0" : " ") + n);
			    } catch (IOException e) { e.printStackTrace(); }
			    // The size is passed as an int, so a fraction is dropped.
			    intent.putExtra(KEY_mSIZE, (int) mSize);
			    intent.putExtra(KEY_PHFLAG, phflag);
			    intent.putExtra("image", MyPhotoStatus.SaveImage(PhotoStatus.this, photo, Bitmap.CompressFormat.PNG, 4));
			    startActivity(intent);
			} // onclick
		});
        //------------------------TEXT PLACE ----(ALIGN)----------------------
        final String[] textplaces = getResources().getStringArray(R.array.aligntext);
        
          ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,  android.R.layout.select_dialog_item, textplaces);
          AlertDialog.Builder builder21 = new AlertDialog.Builder(this);
          builder21.setTitle(getString(R.string.text_align));
          builder21.setAdapter(adapter2, new DialogInterface.OnClickListener() {
              public void onClick( DialogInterface dialog, int pos ) {
            		// Position 0 aligns to the start and 2 to the opposite side. Every other
            		// position, including 1, centers the text.
            		if (pos == 0){
            			text_align = Layout.Alignment.ALIGN_NORMAL;
            		} else if (pos == 2){
            			text_align = Layout.Alignment.ALIGN_OPPOSITE;
            		} else {
            			text_align = Layout.Alignment.ALIGN_CENTER;
            		}
                  
                    // Re-renders the text so the new alignment is visible at once.
                    mImageView.setImageBitmap(photo);
                    stext = drawText(getApplicationContext(), status, textcolor, bordcolor, linespace, mFace ,mSize);
                    mTextView.setImageBitmap(stext);
              }
          });
          AlertDialog dialog2 = builder21.create();
          ImageButton textPlace = (ImageButton) findViewById(R.id.textplace);
          textPlace.setOnClickListener(new OnClickListener() {
  			public void onClick(View v) {
  				dialog2.show();
  			}
  		});
     
        //-----------------------------
        
        Button notifySubmitButton = (Button) findViewById(R.id.myButton);
       
        // Holds one row per authorized network checkbox.
        table = (TableLayout) findViewById(R.id.myTable);   
        //——————————————————————————————————vkontakte———————————————————————————————————
        vk = Vkontakte.getInstanceOut(PhotoStatus.this);
        chkvk2 = new CheckBox(this);
        // The checkbox gets a row in the table only for an authorized network.
        if (vk.isAuthorized()){
             
             TableRow row = new TableRow(this);
             
             chkvk2.setText(getString(R.string.vkw));
             chkvk2.setTextColor(Color.BLACK);
             row.addView(chkvk2);
             table.addView(row);  
            } else {
              chkvk2.setChecked(false);
            }
        //——————————————————————————————————facebook—————————————————————————————————————
           FacebookSdk.sdkInitialize(PhotoStatus.this);
           fb = Facebook.getInstanceOut(PhotoStatus.this);
          
          chkfb = new CheckBox(this);
          if (fb.isAuthorized()){
           
           TableRow row = new TableRow(this);
           
           chkfb.setText(getString(R.string.fbw));
           chkfb.setTextColor(Color.BLACK);
           
           row.addView(chkfb);
           table.addView(row);  
          } else {
           chkfb.setChecked(false);
          }
         //——————————————————————————————————twitter———————————————————————————————————
           tw = Twitter.getInstanceOut(PhotoStatus.this);
          
           chktw = new CheckBox(this);
          if (tw.isAuthorized()){
           
           TableRow row = new TableRow(this);
           
           chktw.setText(getString(R.string.tww));
           chktw.setTextColor(Color.BLACK);
           
           row.addView(chktw);
           table.addView(row);  
          } else {
           chktw.setChecked(false);
          }
          
          //----------- SUBMIT NEW STATUS ----------------------------------
        notifySubmitButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	// Checks run in order: network connection, status of at least two characters, then
            	// a picture. The first failure shows its toast and nothing is sent.
            	if ( !isOnline() ){
            		String t = getString(R.string.send_noinet);
            		Toast toast= Toast.makeText(getApplicationContext(), t, Toast.LENGTH_SHORT);
            		toast.setGravity(Gravity.CENTER, 0, 0);
            		toast.show();
            	} else if (status.length() < 2){
            		Toast.makeText(v.getContext(), R.string.mystatus5, Toast.LENGTH_SHORT).show();
            	} else if (photo == null) {
            		Toast.makeText(v.getContext(), R.string.mystatus7, Toast.LENGTH_SHORT).show();
            	} else {
            			
            			// phflag 1 uses the task that posts the strip as four tiles to VK. Any
            			// other value posts the whole image.
            			if (phflag == 1){
            				new SendMultiPostVK(PhotoStatus.this).execute();
            			} else {
            				new SendMultiPost(PhotoStatus.this).execute();
            			}  				
            			
              }	    	 
            }
          });
        //----------------------------------------------------------------
        backButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Closes the activity and returns to the previous screen.
                finish();
            }
        }); 
    }
    
    /**
     * Creates the dialog on first use and reuses it afterwards. It cannot be cancelled, so it
     * stays up until dismissProgressDialog runs.
     */
    private void showProgressDialog() {
		if (pDialog == null) {
			pDialog = new ProgressDialog(PhotoStatus.this);
			pDialog.setMessage(getString(R.string.making));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
		}
		pDialog.show();
	} 
    /**
     * Safe to call when no dialog was ever created or it is already hidden.
     */
    private void dismissProgressDialog() {
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}
    
    @Override
	protected void onDestroy() {
		// Dismissing before destruction keeps a showing dialog from outliving its window.
		dismissProgressDialog();
		super.onDestroy();
	}
    
	/**
	 * Posts the merged image to each checked network on a background thread, builds a text report
	 * in st2 and logs the outcome. The progress dialog is shown before the work and replaced by a
	 * report dialog after it.
	 */
	public class SendMultiPost extends AsyncTask<Integer, Void, Void> {
		/**
		 * The weak reference lets onPostExecute skip the UI work when the activity has been
		 * collected or is finishing.
		 */
		private final WeakReference<PhotoStatus> mainActivityWeakRef;

		protected SendMultiPost(PhotoStatus mainActivity) {
			this.mainActivityWeakRef = new WeakReference<PhotoStatus>(mainActivity);
		}

		@Override
		protected void onPreExecute() {
			// show dialog in UI thread
			showProgressDialog();
		}
		@Override
		protected Void doInBackground(Integer... mId) {
			// new thread
			try {
				// The shared report and flags are cleared so results from an earlier send don't
				// carry over.
				st2 = "";
				vk1 = 0;
				fb1 = 0;
				tw1 = 0;
				// drawTextToBitmap runs off the UI thread here. It returns null on failure, which
				// switches the branches below to text-only posts.
				photo2 = drawTextToBitmap();
			// Flag 1 saves without a toast. The path is needed by the Twitter upload and deleted
			// at the end.
			String path = SaveImage(photo2, 1);
			//--------> сохранение битмапа ------------------------
	
			   if (chkvk2.isChecked()){
		        	if (photo2 != null){
		        		st1 = vk.postWithBitmap("", photo2);
		        	} else {
		        		st1 = vk.postToWall(status);
		        	}
		        	 // The network wrappers return null on success and a message otherwise. The
		        	 // message is put into the report as given.
		        	 if (st1 == null) {
		        		 st2 = st2 + getString(R.string.vk)+": "+ getString(R.string.successwall) + "\n";
		        		 // vk1, fb1 and tw1 are cleared at the start of each send, so an
		        		 // unchecked network is logged as 0.
		        		 vk1 = 1;
		        	 } else {
		        		 st2 = st2 + getString(R.string.vk)+": "+ st1 + "\n";
		        		 vk1 = 0;
		        	 }
				} 
				if (chkfb.isChecked()){
		        	if (photo2 != null){
		        		st1 = fb.postWithBitmap("", photo2);
		        	} else {
		        		st1 = fb.postToWall(status);
		        	}
		        	 if (st1 == null) {
		        		 st2 = st2 + getString(R.string.fb)+": "+ getString(R.string.successwall) + "\n";
		        		 fb1 = 1;
		        	 } else {
		        		 st2 = st2 + getString(R.string.fb)+": "+ st1 + "\n";
		        		 fb1 = 0;
		        	 }
				}
				
		        // Twitter uploads the saved file by path, not the bitmap, so it depends on
		        // SaveImage having succeeded.
		        if (chktw.isChecked()){
		        	 if (path != null){
		        		 st1 = tw.postWithPhoto(status, path);
				        } else {
				       		st1 = tw.postToWall(status);
				       }
		        	 if (st1 == null) {
		        		 st2 = st2 + getString(R.string.tw)+": "+ getString(R.string.successwall) + "\n";
		        		 tw1 = 1;
		        	 } else {
		        		 st2 = st2 + getString(R.string.tw)+": "+ st1 + "\n";
		        		 tw1 = 0;
		        	 }
		        }
		        
		        
			// An empty report means no network was checked. The user gets a message and nothing is
			// logged.
			if ("".equals(st2)){
		        	st2 = getString(R.string.mystatus3);
		        } else {
		        	//---update log---------------
		        	if ( htime > 0 ){
		        	addMyStatus(DB_MY, TABLE_LOG, vk1, ok1, mm1, fb1, tw1, status, htime );
		        }
		        }
				//------------
				if (path != null){
					File file = new File(path); 
					file.delete(); 
				}

			} catch (Exception e) {
				Log.e("tag", String.valueOf(e.getMessage()) );
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Showing a dialog for an activity that is finishing or gone would fail, so the UI
			// update is skipped.
			if (mainActivityWeakRef.get() == null
					|| mainActivityWeakRef.get().isFinishing()) {
				return;
			}
			// dismiss progress dialog and update ui
			dismissProgressDialog();
			// Shows the collected per-network results in one dialog, which OK closes.
			AlertDialog.Builder added_bld = new AlertDialog.Builder(mainActivityWeakRef.get());
	        added_bld.setMessage(st2)
	              .setCancelable(true)
	              .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                  public void onClick(DialogInterface dialog, int id) {
	                                          dialog.cancel();
	                  }
	              });
	        AlertDialog alert = added_bld.create();
	        alert.setTitle(R.string.mystatus2);
	        alert.show();
		}
	}
	
	/**
	 * Same flow as SendMultiPost, except the VK branch scales the strip and posts it as four
	 * square tiles. The Facebook and Twitter branches post the whole image unchanged.
	 */
	public class SendMultiPostVK extends AsyncTask<Integer, Void, Void> {
		private final WeakReference<PhotoStatus> mainActivityWeakRef;

		protected SendMultiPostVK(PhotoStatus mainActivity) {
			this.mainActivityWeakRef = new WeakReference<PhotoStatus>(mainActivity);
		}

		@Override
		protected void onPreExecute() {
			// show dialog in UI thread
			showProgressDialog();
		}
		@Override
		protected Void doInBackground(Integer... mId) {
			// new thread
			try {
				st2 = "";
				vk1 = 0;
				fb1 = 0;
				tw1 = 0;
				photo2 = drawTextToBitmap();
			String path = SaveImage(photo2, 1);
			//--------> сохранение битмапа ------------------------
	
			   if (chkvk2.isChecked()){
		        	if (photo2 != null){
		        		// split the scaled image into four square tiles
		        		Bitmap bMapScaled = Bitmap.createScaledBitmap(photo2, 397,  97, true);
		        		Bitmap[] bitmapsArray = new Bitmap[4];
		        		        bitmapsArray[0] = Bitmap.createBitmap(bMapScaled,0, 0, 97, 97);
		        		        bitmapsArray[1] = Bitmap.createBitmap(bMapScaled,100,0, 97, 97);
		        		        bitmapsArray[2] = Bitmap.createBitmap(bMapScaled,200,0, 97, 97);
		        		        bitmapsArray[3] = Bitmap.createBitmap(bMapScaled,300,0, 97, 97);
		        		        // The tiles are passed in reverse order: rightmost first, leftmost
		        		        // last.
		        		        st1 = vk.photoStatus("", bitmapsArray[3], bitmapsArray[2], bitmapsArray[1], bitmapsArray[0]); 
				} else {
					st1 = vk.postToWall(status);
				}
	        	if (st1 == null) {
	        		 st2 = st2 + getString(R.string.vk)+": "+ getString(R.string.successwall) + "\n";
	        		 vk1 = 1;
	        	 } else {
	        		 st2 = st2 + getString(R.string.vk)+": "+ st1 + "\n";
	        		 vk1 = 0;
	        	 }
			}
				if (chkfb.isChecked()){
		        	if (photo2 != null){
		        		st1 = fb.postWithBitmap("", photo2);
		        	} else {
		        		st1 = fb.postToWall(status);
		        	}
		        	 if (st1 == null) {
		        		 st2 = st2 + getString(R.string.fb)+": "+ getString(R.string.successwall) + "\n";
		        		 fb1 = 1;
		        	 } else {
		        		 st2 = st2 + getString(R.string.fb)+": "+ st1 + "\n";
		        		 fb1 = 0;
		        	 }
				}
				
		        if (chktw.isChecked()){
		        	 if (path != null){
		        		 st1 = tw.postWithPhoto(status, path);
				        } else {
				       		st1 = tw.postToWall(status);
				       }
		        	 if (st1 == null) {
		        		 st2 = st2 + getString(R.string.tw)+": "+ getString(R.string.successwall) + "\n";
		        		 tw1 = 1;
		        	 } else {
		        		 st2 = st2 + getString(R.string.tw)+": "+ st1 + "\n";
		        		 tw1 = 0;
		        	 }
		        }
		        
		        
			if ("".equals(st2)){
		        	st2 = getString(R.string.mystatus3);
		        } else {
		        	//---update log---------------
		        	if ( htime > 0 ){
		        	addMyStatus(DB_MY, TABLE_LOG, vk1, ok1, mm1, fb1, tw1, status, htime );
		        }
		        }
				//------------
				if (path != null){
					File file = new File(path); 
					file.delete(); 
				}

			} catch (Exception e) {
				Log.e("tag", String.valueOf(e.getMessage()) );
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mainActivityWeakRef.get() == null
					|| mainActivityWeakRef.get().isFinishing()) {
				return;
			}
			// dismiss progress dialog and update ui
			dismissProgressDialog();
			AlertDialog.Builder added_bld = new AlertDialog.Builder(mainActivityWeakRef.get());
	        added_bld.setMessage(st2)
	              .setCancelable(true)
	              .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                  public void onClick(DialogInterface dialog, int id) {
	                                          dialog.cancel();
	                  }
	              });
	        AlertDialog alert = added_bld.create();
	        alert.setTitle(R.string.mystatus2);
	        alert.show();
		}
	}

	/**
	 * True while a network is connected or still connecting. False when there is no active
	 * network.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return netInfo != null && netInfo.isConnectedOrConnecting();
	}
    
    /**
     * Drives the pick chain: a camera shot or gallery image goes to doCrop, and the crop result is
     * loaded into photo. A cancelled or failed step leaves all state unchanged.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (resultCode != RESULT_OK) return;

		switch (requestCode)	{
			// The camera wrote to mImageCaptureUri, which was set before launch, so it is cropped
			// directly.
			case PICK_FROM_CAMERA:
				doCrop();
				break;
				
			case CROP_FROM_CAMERA:
				
				// The crop output is read from the temp file given as EXTRA_OUTPUT, not from the
				// intent. A null intent skips loading.
				if (data != null) {
                    File f = getTempFile();
					processPhotoUpdate(f);
				// This removes the camera's intermediate file. A picked image, even one given as a
				// file Uri, is the user's own picture and is never deleted.
				if (mImageCaptureUri != null){
	                    File f2 = new File(mImageCaptureUri.getPath());
	                    if(f2.exists() && f2.getName().startsWith("tmp_avatar_")) f2.delete();
					}
				}

				break;
	       case PICK_FROM_FILE:
               
				// The chosen image's Uri replaces mImageCaptureUri and becomes the crop input.
				if (data != null) {
					mImageCaptureUri = data.getData();
	                doCrop();
				}
				break;  

		}
	}

	/**
	 * Finds activities for the crop action. With none it shows a toast, with one it launches it
	 * directly, and with several it lets the user pick from a list. Each path requests
	 * CROP_FROM_CAMERA with the same extras.
	 */
	private void doCrop() {
		final ArrayList<CropOption> cropOptions = new ArrayList<CropOption>();

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setType("image/*");

		List<ResolveInfo> list = getPackageManager().queryIntentActivities( intent, 0 );

		int size = list.size();
		
		if (size == 0) {
			
			Toast.makeText(this, "Can not find image crop app", Toast.LENGTH_SHORT).show();
			
			return;
		} else {
			// The source image, set only once a crop app is known to exist.
			intent.setData(mImageCaptureUri);

			intent.putExtra("crop", "true");
			// The output size and aspect follow the mode. The default is 700 × 420 at 5:3, where
			// 700 / 5 = 420 / 3 = 140.
			intent.putExtra("outputX", cropX);
			intent.putExtra("outputY", cropY);
			intent.putExtra("aspectX", aspectX);
			intent.putExtra("aspectY", aspectY);
			intent.putExtra("scale", true);
			// The result is written to the temp file instead of being returned in the intent, so
			// onActivityResult reads it from getTempFile.
			intent.putExtra("return-data", false);
           intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
           intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
           intent.putExtra("outputFormat", CompressFormat.JPEG.toString());

			if (size == 1) {
				// A copy aimed at the single crop app, so the shared intent is left unchanged.
				Intent i 		= new Intent(intent);
				ResolveInfo res	= list.get(0);

				i.setComponent( new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
				
				startActivityForResult(i, CROP_FROM_CAMERA);
			} else {
				for (ResolveInfo res : list) {
					final CropOption co = new CropOption();
					
					co.title 	= getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo);
					co.icon		= getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);
					// Each option gets its own copy of the intent, aimed at that app's component.
					co.appIntent= new Intent(intent);
					
					co.appIntent.setComponent( new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
				
					cropOptions.add(co);
				}

				CropOptionAdapter adapter = new CropOptionAdapter(getApplicationContext(), cropOptions);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.crop_app));
				builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int item ) {
						// Launches the chosen app's intent with the same request code, so its
						// result follows the same path.
						startActivityForResult( cropOptions.get(item).appIntent, CROP_FROM_CAMERA);
					}
				});
				
				builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog ) {
						
						// Cancelling the app chooser forgets the source Uri, so the camera-file
						// cleanup in onActivityResult has nothing to act on.
						if (mImageCaptureUri != null) {
							mImageCaptureUri = null;
						}
					}
				} );

				AlertDialog alert = builder.create();
				
				alert.show();
			}
		}
	}
    
	//DRAG AND DROP ////////////////////////////////////////////////////

    private DragController mDragController;   // Object that sends out drag-drop events while a view is being moved.
	private DragLayer mDragLayer;             // The ViewGroup that supports drag-drop.

    /**
     * Reused buffer for getLocationOnScreen, holding x at index 0 and y at index 1.
     */
    private final int[] mCoordinatesTemp = new int[2];

	/**
	 * Snapshot of the drag layer as drawn on screen, laid over white at the layer's own on-screen
	 * size. Returns null on any exception.
	 */
	public Bitmap drawTextToBitmap_old() {
	    try {	
	      Bitmap photo3 = Bitmap.createBitmap(mDragLayer.getWidth(), mDragLayer.getHeight(), Bitmap.Config.ARGB_8888);
	        Canvas canv1 = new Canvas(photo3);
	        canv1.drawColor(Color.WHITE);
	        Bitmap back = Bitmap.createBitmap(mDragLayer.getWidth(), mDragLayer.getHeight(), Bitmap.Config.ARGB_8888);
	        Canvas canv = new Canvas(back);
	        mDragLayer.draw(canv);
	        
	        android.graphics.Bitmap rollBitmap = Bitmap.createBitmap(mDragLayer.getWidth(), mDragLayer.getHeight(), Bitmap.Config.ARGB_8888);
		    Canvas canv2 = new Canvas(rollBitmap);       
			
			Matrix mx = new Matrix();
			Matrix mx2 = new Matrix();
			canv2.drawBitmap(photo3, mx, null);
			canv2.drawBitmap(back, mx2, null);
	        return rollBitmap;
	    } catch (Exception e) {
	        return null;
	    }
	}
	/**
	 * Builds the final image at crop size: photo at the origin, then stext offset by the stored
	 * text position times mc, all laid over white. For example, left_text 100 with mc 1.458 draws
	 * the text at x ≈ 145.8. Any exception, such as a null photo, gives null.
	 */
	public Bitmap drawTextToBitmap() {
	    try {	
	    	SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(PhotoStatus.this);
	    	// Preference values win. The temp coordinates are used only when the keys were never
	    	// stored.
	    	int left_text = prefs2.getInt("left_text", mCoordinatesTemp[0]);
			int top_text = prefs2.getInt("top_text", mCoordinatesTemp[1]);
			
	      Bitmap photo3 = Bitmap.createBitmap(cropX, cropY, Bitmap.Config.ARGB_8888);
	        Canvas canv1 = new Canvas(photo3);
	        canv1.drawColor(Color.WHITE);
	        
	        Bitmap rollBitmap = Bitmap.createBitmap(cropX, cropY, Bitmap.Config.ARGB_8888);
		    Canvas canv2 = new Canvas(rollBitmap);       
			
			Matrix mx = new Matrix();
			canv2.drawBitmap(photo, mx, null);
			canv2.drawBitmap(stext, left_text*mc, top_text*mc, null);
		
			// The second layer puts the merged picture on white, so transparent areas such as
			// rounded corners come out white.
			Bitmap rollBitmap2 = Bitmap.createBitmap(cropX, cropY, Bitmap.Config.ARGB_8888);
		    Canvas canv3 = new Canvas(rollBitmap2);
			Matrix mx2 = new Matrix();
			canv3.drawBitmap(photo3, mx2, null);
			canv3.drawBitmap(rollBitmap, mx2, null);
		
	        return rollBitmap2;
	    } catch (Exception e) {
	        return null;
	    }
	}
	
	/**
	 * Renders the text into a transparent cropX × cropY bitmap, wrapped to the width minus mWide
	 * and centered vertically. The text position parameter is not read; line spacing comes from
	 * the linespace field. Any exception returns null.
	 */
	public Bitmap drawText(Context context, String text, int textcolor, int bordcolor, int textplace, Typeface face, float size) {
		
		try {
			Resources resources = context.getResources();
			// Text size is scaled by screen density: size 18 at density 2 becomes 36 pixels.
			float scale = resources.getDisplayMetrics().density;
				Bitmap bitmap = Bitmap.createBitmap(cropX, cropY, Bitmap.Config.ARGB_8888); 
			    Canvas canvas = new Canvas(bitmap);
			    
				TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
				mTextPaint.setTextSize((int) (size * scale) );
				mTextPaint.setTypeface(face);
				mTextPaint.setColor(textcolor);
				// A shadow radius of 0 leaves the text without a shadow. shadowH and shadowV shift
				// the shadow in pixels.
				mTextPaint.setShadowLayer(shadowSize, shadowH, shadowV, shadowcolor);
				Rect bounds = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
		        mTextPaint.getTextBounds(text, 0, text.length(), bounds);
		        // painting
		        TextPaint strokePaint = new TextPaint();
		        // The stroke paint is only configured when a border is wanted. The outline layout
		        // below is built under the same condition.
		        if (borderSize > 0){
				strokePaint.setAntiAlias(true);
				strokePaint.setColor(bordcolor);
				strokePaint.setTextSize(size * scale);
				strokePaint.setTypeface(face);
				strokePaint.setStyle(Paint.Style.STROKE);
				strokePaint.setStrokeWidth(borderSize);
				Rect bounds2 = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
		        strokePaint.getTextBounds(text, 0, text.length(), bounds2);
		        }
		        // The wrap width is the bitmap width minus mWide, for example 700 − 20 = 680. The
		        // spacing multiplier is 1 + linespace.
		        StaticLayout mTextLayout = new StaticLayout(text, mTextPaint, canvas.getWidth() - mWide, text_align, 
		        		1.0f + linespace, 1.0f, false);
		        int txtHeight = mTextLayout.getHeight();
		        
		        canvas.save();
		       
		        // x = mWide / 2 gives equal margins on both sides. y centers the block: a height
		        // of 420 with 100-pixel text gives y = 160. Taller text gives a negative y, and
		        // its top is cut off.
		        int x = mWide / 2;
		        int y = ( bitmap.getHeight() - txtHeight)/2 ;
		        canvas.translate(x,y);
		        canvas.clipRect(new Rect(0, 0, canvas.getWidth() , canvas.getHeight()));
		        mTextLayout.draw(canvas);
		        // The outline is drawn after the fill with the same width, alignment and spacing,
		        // so it lines up over the glyphs.
		        if (borderSize > 0){
		        StaticLayout mTextLayout2 = new StaticLayout(text, strokePaint, canvas.getWidth()- mWide, text_align, 
		        		linespace + 1.0f, 1.0f, false);
		      
			       mTextLayout2.draw(canvas);
		        } 
		        canvas.restore(); 
		    
		    return bitmap;
		}catch (Exception e) {
	        return null;
	    }
	}  	
	
	
	/**
	 * This opens the database, inserts one row stamped with the current time in seconds, deletes
	 * rows older than keepSeconds seconds, and closes it again.
	 */
	public void addMyStatus(String db, String table, int vk, int ok, int mm, int fb, int tw, String status, int keepSeconds){
        
    	// Opens the database by name through ExternalDbOpenHelper on every call.
    	ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(getApplicationContext(), db);
    	
    	SQLiteDatabase database = dbOpenHelper.openDataBase();
		ContentValues values = new ContentValues();
		// Seconds since the epoch, narrowed to int. This is the unit that the "data" column and
		// the prune below compare against.
		Long currentTime1 = System.currentTimeMillis() / 1000;
    	int currentTime = currentTime1.intValue();
    	values.put("statustext", status);
    	values.put("vk", vk);
        values.put("ok", ok);
        values.put("mm", mm);
        values.put("fb", fb);
        values.put("tw", tw);
    	values.put("data", currentTime);
    	database.insert(table, null, values);
        // Rows with a data value below now − keepSeconds are deleted. With now = 1000000 and
        // 604800, rows below 395200 go. The new row was inserted first with data = now, so it is
        // kept whenever keepSeconds > 0.
        int expireTime = currentTime - keepSeconds;
        String where = "data" + " < " + expireTime;
        database.delete(table, where, null);
        dbOpenHelper.close();
       
	 }
	
    /**
     * Called by the color dialog. A fill color replaces photo with a solid crop-size bitmap and
     * leaves photo1 unchanged. A border key sets the outline color, and any other key sets the
     * text color. Both views are redrawn.
     */
    public void onColorChanged(String key, int color) {
    	
        if (key == "fill") {
        	photo = Bitmap.createBitmap(cropX, cropY, Bitmap.Config.ARGB_8888);
        	Canvas canv = new Canvas(photo);
        	canv.drawColor(color);
        	backcolor = color;
        }else if (key == "border"){
        	bordcolor = color;
        }else {
        	textcolor = color;
        }
        mImageView.setImageBitmap(photo);
        stext = drawText(getApplicationContext(), status, textcolor, bordcolor, linespace, mFace, mSize);
    	mTextView.setImageBitmap(stext);
    }
    
    /**
     * Opens the color picker seeded with the current color for the key, with the alpha slider on
     * and hex entry off. Always returns false.
     */
    private boolean ColorDialog(String key) {
    	int color;
    	if (key == "fill"){
    	  color = backcolor;
    	}else if (key == "border"){
      	  color = bordcolor;
      	}else {
      	  color = textcolor;
      	}
    	mDialog = new ColorPickerDialog(this, key, color);
    	mDialog.setOnColorChangedListener(this, key);

    		boolean mAlphaSliderEnabled = true;
    		boolean mHexValueEnabled = false;

    	    if(mAlphaSliderEnabled) {
    	    	mDialog.setAlphaSliderVisible(true);
    	    }
    	    if(mHexValueEnabled) {
    	    	mDialog.setHexValueEnabled(true);
    	    }
    	    mDialog.show();
    	return false;
    }
    
    /**
     * Each return to the foreground reloads the style preferences and redraws both views with
     * them.
     */
    @Override
   	protected void onResume() {
   		super.onResume();
   		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PhotoStatus.this);
        textcolor = prefs.getInt("text_color", Color.BLACK); 
        bordcolor = prefs.getInt("border_color", Color.BLACK);
        shadowcolor = prefs.getInt("shadow_color", Color.BLACK); 
        borderSize =  prefs.getInt("border_size", 2);
        shadowSize =  prefs.getInt("shadow_size", 2);
        shadowH =  prefs.getInt("shadowH", 0);
        shadowV =  prefs.getInt("shadowV", 0);
        mImageView.setImageBitmap(photo);
        stext = drawText(getApplicationContext(), status, textcolor, bordcolor, linespace, mFace, mSize);
    	mTextView.setImageBitmap(stext);     
   	}
	
	
	/**
	 * Writes the bitmap as a JPEG under "Statusesinfo" on external storage and broadcasts a media
	 * scan so the file shows in the gallery. Flag 0 adds a toast with the path. Returns the
	 * absolute path, or null on failure.
	 */
	private String SaveImage(Bitmap finalBitmap, int flag) {
		
		 String root = Environment.getExternalStorageDirectory().toString();
		 File myDir = new File(root + "/Statusesinfo");	    
	     myDir.mkdirs();
	 	 // The millisecond clock is cut to int, so the name can hold a negative number, for
	 	 // example "Image_status--12345.jpg".
	 	 int n = (int) System.currentTimeMillis();
	 	   String fname = "Image_status-" + n + ".jpg";
	 	   File file = new File (myDir, fname);
	 	   if (file.exists ()) file.delete (); 
		    
	 		
		   try {
		   FileOutputStream out = new FileOutputStream(file);
		   finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		   
		   out.flush();
		   out.close();
		    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		    final String path1 = file.getAbsolutePath();
		    File f = new File(path1);
		    Uri contentUri = Uri.fromFile(f);
		    mediaScanIntent.setData(contentUri);
		    this.sendBroadcast(mediaScanIntent);
		   // Only flag 0 shows the toast. The send tasks pass 1 because they run off the UI
		   // thread.
		   if (flag == 0){
		    Toast.makeText(this, getString(R.string.mystatus8)+" "+root+"/Statusesinfo/"+fname, Toast.LENGTH_SHORT).show();
		   }
		   return path1;
		  } catch (Exception e) {
		      e.printStackTrace();
		      // The send tasks call this off the UI thread, so the toast is posted to it.
		      runOnUiThread(new Runnable() {
		    	  public void run() {
		    		  Toast.makeText(PhotoStatus.this, R.string.mystatus9, Toast.LENGTH_SHORT).show();
		    	  }
		      });
		  }
		   return null;
	}
	
	private Uri getTempUri() {
		return Uri.fromFile(getTempFile());
	}
	
	/**
	 * Returns the temp file in the external storage root, or null when storage is not mounted.
	 * createNewFile leaves an existing file in place, and a failure shows a toast but still
	 * returns the file.
	 */
	private File getTempFile() {
		if (isSDCARDMounted()) {
			
			File f = new File(Environment.getExternalStorageDirectory(), TEMP_PHOTO_FILE);
			
			try {
				f.createNewFile();
			} catch (IOException e) {
				
				Toast.makeText(thiz, R.string.set_db, Toast.LENGTH_LONG).show();
			}
			
			return f;
		} else {
			return null;
		}
	}
	
	/**
	 * Only the exact MEDIA_MOUNTED state counts. Read-only and other states return false.
	 */
	private boolean isSDCARDMounted(){
		String status = Environment.getExternalStorageState();
		
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		
		return false;
	}
		/**
		 * Passes the cropped file to ProcessProfilePhotoTask. Its result bitmap arrives in
		 * onPostExecute on the UI thread, where the views may be updated.
		 */
		private void processPhotoUpdate(File f){
	        ProcessProfilePhotoTask task = new ProcessProfilePhotoTask() {
	            @Override
	            protected void onPostExecute(Bitmap result) {
	                    photo = result;
	                    // photo1 keeps the unedited crop, so effect 0 can restore it.
	                    // Every other effect is applied to the current photo, so effects stack
	                    // until 0 is chosen.
	                    photo1 = result;
	        			mImageView.setImageBitmap(photo);
	        			stext = drawText(getApplicationContext(), status, textcolor, bordcolor, linespace, mFace ,mSize);
	        	    	mTextView.setImageBitmap(stext);
					}
	            };
	        task.execute(new File[] {f});
	}
	
	
    
	/**
	 * Looks up the file path in the media store's DATA column for a content Uri. It uses
	 * managedQuery before Honeycomb and a closed ContentResolver query after it. Returns null when
	 * no row is found.
	 */
	public String getRealPathFromURI(Uri contentUri) {
	    String res = null;
	    String[] proj = { MediaStore.Images.Media.DATA };
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	    	@SuppressWarnings("deprecation")
			Cursor cursor = managedQuery(contentUri, proj, null, null, null);
	        if (cursor != null) {
	        	int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        	cursor.moveToFirst();
	        	res = cursor.getString(column_index);
	        }
	    } else {
	    	Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
	        if (cursor.moveToFirst()){
	        	int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		        res = cursor.getString(column_index);
	        }
	        cursor.close();
	    }
	    return res;
	}
    //--------------------------DRAG AND DROP-------------------------------
	
    private boolean mLongClickStartsDrag = false;       // If true, it takes a long click to start the drag operation.
    
    public void toast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Shows the hint only in long-click mode.
     */
    public void onClick(View v) {
        if (mLongClickStartsDrag) {
            toast("Press and hold to drag an image.");
        }
    }
        
    /**
     * Long click handler that initiates a drag if a drag controller is
     * configured.
     */
    
    public boolean onLongClick(View v) {
        // Only in long-click mode, and only in touch mode, is the press turned into a drag.
        if (mLongClickStartsDrag) {
            if (!v.isInTouchMode()) {
                toast("isInTouchMode returned false. Try touching the view again.");
                return false;
            }
            return startDrag(v);
        }
        
        // If we get here, return false to indicate that we have not
        // taken care of the long press.
        return false;
    }
        
    /**
     * Returns true only for the down event that starts a drag, which claims the gesture for the
     * drag.
     */
    @SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent ev) {
        // If we are configured to start only on a long click, we are not going
        // to handle any events here.
        if (mLongClickStartsDrag) return false;

        boolean handledHere = false;

        final int action = ev.getAction();

        // In the situation where a long click is not needed to initiate a drag,
        // simply start on the down event.
        if (action == MotionEvent.ACTION_DOWN) {
            handledHere = startDrag(v);
        }

        return handledHere;

    }
    
    /**
     * Makes the text view both the drag source and the drag info, with a move action. Always
     * reports the event as handled.
     */
    public boolean startDrag (View v){
    	
        // Let the DragController initiate a drag-drop sequence.
        // This View is the drag source. The drag controller will
        // create a drag image that can be dragged around the screen.
    	
        mDragController.startDrag(v, mDragLayer, v, DragController.DRAG_ACTION_MOVE);
        return true;
    }
    
    /**
     * Logs at verbose level only when Debugging is true.
     */
    public void trace(String msg) {
    	if (Debugging) {
    		Log.v(TAG, msg);
    	}
    }

    /**
     * Maps progress to style values and re-renders the text on every step. For the wide bar,
     * progress 30 gives mWide 50, a wrap width of 650 and an x offset of 25. For the size bar,
     * progress 5 gives 12 + 5 × 2 = 22.
     */
    @Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		
		if (seekBar == wideSBar) {
			mWide = 20 + progress;
			stext = drawText(getApplicationContext(), status, textcolor, bordcolor, linespace, mFace, mSize);
	        mTextView.setImageBitmap(stext);
		}
		if (seekBar == sizeSBar) {
			mSize = 12 + progress * 2; 
			stext = drawText(getApplicationContext(), status, textcolor, bordcolor, linespace, mFace, mSize);
	        mTextView.setImageBitmap(stext);
		}	
		
	  }

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	/**
	 * Saves the value once when the user lets go of the bar, instead of on every step. This class
	 * writes "wide_text" and "text_size" but does not read them back.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PhotoStatus.this);
		if (seekBar == wideSBar) {
			android.content.SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.putInt("wide_text", mWide);
			prefEditor.commit(); // commit changes
		}
		if (seekBar == sizeSBar) {
			android.content.SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.putFloat("text_size", mSize);
			prefEditor.commit(); // commit changes
		}
	  }
} // class
