/*
 * Shows the statuses of one category, or of every category when the category id is -1, one per
 * page in a swipeable pager, and lets the user browse, copy, share, add, edit and delete them.
 * onCreate loads the status rows into three parallel lists and the category rows into two more,
 * then builds the pager over them. The page listener and the next, prev and random buttons keep
 * sId equal to the page shown. Opening the context menu snapshots the current status into
 * statuses1, statuscode1, statuscat1 and Category, which the menu actions and the edit dialog then
 * read. After any change to the table the activity finishes and starts a fresh copy of itself at
 * the same position, so the lists are reloaded from the database.
 */
package com.garrenix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.garrenix.effphoto.PhotoStatus;

import java.util.ArrayList;
import java.util.Random;

public class FVRRandomStatus extends FragmentActivity {
	
	private static final String TABLE_MY = "mystatuses";
	private static final String TABLE_CAT = "mycategories";
	private static final String DB_MY = "mystatuses";
	/**
	 * Both tables key their rows by a column named code, so CAT_ID and STATUS_ID name the same
	 * column in SQL text, which the status delete relies on.
	 */
	private static final String CAT_ID = "code";
	private static final String CAT_NAME = "cat_name";	
	private static final String STATUS_ID = "code";
	private static final String STATUS_CATEGORY = "category";	
	private static final String STATUS_TEXT = "statustext";
	private SQLiteDatabase database;	
	
	/**
	 * Category code from the launching intent; -1 selects every status whatever its category.
	 */
	private int mId;
	/**
	 * Index of the page shown, kept in the range 0 to ST_COUNT-1 by the buttons and used to index
	 * the parallel status lists.
	 */
	private int sId = 0;
	/**
	 * Category of the status the context menu was last opened on; when adding, the dialog treats
	 * -1 or 0 as no usable category and preselects the first spinner entry.
	 */
	private int Category = 1;
	private String statuses1, statuscode1, statuscat1;	
	/**
	 * Parallel lists filled by fillStatuses: index n of each list describes the same row.
	 */
	private ArrayList<String> statuscode;
	private ArrayList<String> statuscat;
	private ArrayList<String> statuses;
	/**
	 * Parallel lists filled by fillCatData; a spinner position in the dialog is used directly as
	 * an index into both.
	 */
	private ArrayList<String> catcode;
	private ArrayList<String> catname;
	/**
	 * Mode of CustomDialog3: 1 adds a status and 2 edits the snapshotted one. It is set before the
	 * dialog is built because the constructor reads it.
	 */
	private int flag;
	/**
	 * Number of real status rows, used as the pager's page count and as the bound for next and
	 * random.
	 */
	int ST_COUNT = 0;
	static final String TAG = "myLogs";
	static final String KEY_STATUS = "status";	
	/**
	 * Context menu item ids; each item is added with the current page index as its group.
	 */
	public static final int IDM_COPY = 203;
	public static final int IDM_SEND = 204;
	public static final int IDM_VKs = 205;
	public static final int IDM_OKs = 206;
	public static final int IDM_FBs = 207;
	public static final int IDM_TWs = 208;
	public static final int IDM_MMs = 209;
	public static final int IDM_EDIT = 210;
	public static final int IDM_DEL = 211;
	public static final int IDM_DELALL = 212;
	public static final int IDM_PH = 214;
	public static final int IDM_ADD = 215;
	public static final int IDM_EDIT_SEND = 216;	

	ViewPager pager;
	PagerAdapter pagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceManager.getDefaultSharedPreferences(this);
		
		setContentView(R.layout.onestatus);		

	    ImageView back = (ImageView) findViewById(R.id.back);
	    back.setOnClickListener(new OnClickListener() {
	      public void onClick(View v) {
			finish();
		}
	    });	    
		pager = (ViewPager) findViewById(R.id.pager);	
		// getExtras() is read without a null check, so the launching intent must carry extras
		// including mId; sId falls back to page 0.
		mId = getIntent().getExtras().getInt("mId");
		sId = getIntent().getExtras().getInt("sId",0);
		final ImageView iconSmiley = (ImageView) findViewById(R.id.option_icon1);		
		
		ImageButton more = (ImageButton) findViewById(R.id.more);
		more.setImageResource(R.drawable.search32);
		more.setOnClickListener(new OnClickListener() {
		      public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), AdvancedSearchActivity.class);
				startActivity(intent);
		    	finish();  
		    	}
		    });	
		
		ImageView sms_sender2 = (ImageView) findViewById(R.id.sms_sender2);
		final int currentId = mId;
		sms_sender2.setImageResource(R.drawable.lists);
		sms_sender2.setOnClickListener(new OnClickListener() {
		      public void onClick(View v) {
		    	  showListStatus(currentId);
		    	finish();  
		    	}
		    });		
		
		final TextView Count = (TextView) findViewById(R.id.count);
		Count.setVisibility(View.GONE);
		pager.setOnPageChangeListener(new OnPageChangeListener() {

			public void onPageScrollStateChanged(int state) {	   
			    }

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			    }

			// Keeps sId in step with swipes so the buttons and the menu act on the page actually
			// shown.
			public void onPageSelected(int pos) {
				Log.d(TAG, "onPageSelected, position = " + pos);
				sId = pos;				
			    }
			    });
		sms_sender2.setVisibility(View.GONE);
		// A count of zero ends the activity, but finish() only schedules that, so the setup below
		// still runs.
		ST_COUNT = fillStatuses(mId);
		if (ST_COUNT<=0){finish();} 
		TextView helloText = (TextView) findViewById(R.id.hello); 
		fillCatData();
		iconSmiley.setImageResource(R.drawable.sm0);			
		if (mId == -1) helloText.setText(getString(R.string.all_st));					
		else{
			// catcode holds codes as strings, so mId is converted before the lookup, and the found
			// index picks the matching name from the parallel catname list.
			int ci = catcode.indexOf(Integer.toString(mId));
			helloText.setText(catname.get(ci));			
		}		
		pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		pager.setCurrentItem(sId);	
		final ImageView mystatus = (ImageView) findViewById(R.id.edit_menu);
		final ImageView imgstatus = (ImageView) findViewById(R.id.img_status);		
		final ImageView imageMenu = (ImageView) findViewById(R.id.context_menu);
		// Registering lets the click below open the menu with openContextMenu, which builds it
		// through onCreateContextMenu.
		registerForContextMenu(imageMenu);
		mystatus.setOnClickListener(new OnClickListener () {
			@Override
			public void onClick(View v) {
		    	showSendActivity(MyStatusActivity.class);
			}
		});		
		imgstatus.setOnClickListener(new OnClickListener () {
			@Override
			public void onClick(View v) {
		    	showSendActivity(PhotoStatus.class);
			}
		});	
		imageMenu.setOnClickListener(new OnClickListener () {
			@Override
			public void onClick(View v) {
				openContextMenu(v);	
			}
		});		

		ImageView next = (ImageView) findViewById(R.id.next);
		next.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) 
		      {
			    // At the last page sId stays put; with ST_COUNT 5 and sId 4 a tap keeps page 4,
			    // while sId 2 moves to page 3.
			    if (sId==ST_COUNT-1) {sId = ST_COUNT - 1;}
			    else sId = sId + 1;
			    pager.setCurrentItem(sId);
			  }
		    });
		ImageView prev = (ImageView) findViewById(R.id.prev);
		prev.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) 
		      {
			    if (sId==0){sId=0;}
			    else sId = sId - 1;
			    pager.setCurrentItem(sId);
			  }
		    });		
		ImageView random = (ImageView) findViewById(R.id.random);
		random.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) 
		      {
		    	  Random rand = new Random();
		    	  // nextInt(ST_COUNT) yields 0 to ST_COUNT-1, so with 5 statuses any of pages 0 to
		    	  // 4 can be chosen.
		    	  sId = rand.nextInt(ST_COUNT);
			    pager.setCurrentItem(sId);
			  }
		    });			
	}
	/**
	 * Opens the list screen for a category passed as mId; onCreate hides the button that calls
	 * this.
	 */
	private void showListStatus(long id) {
	    Bundle extras = new Bundle();
	    extras.putInt("mId", (int)id);
	    Intent intent = new Intent(this, UserStatuses.class);
	    intent.putExtras(extras);
	    startActivityForResult(intent, 1);
	  }		
	  /**
	   * Rebuilds the three status lists from the status table for category Index, or for all rows
	   * when Index is -1, and returns how many rows were read.
	   */
	  private int fillStatuses(int Index) {
		  int i = 0;
		  String sortString = null;
		  String selection;
		  if (Index == -1) {
			    selection = null;
			} else {
			    // Matches the category column against the code as text, e.g. Index 3 gives
			    // category like '3'.
			    selection = STATUS_CATEGORY + " like '" + Index+"'";
			} 
		    SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this);
		    // Row order comes from the sortst preference, passed as the ORDER BY clause; when
		    // unset it stays null and the query sets no order.
		    sortString = sPref.getString("sortst",sortString);
			statuscode = new ArrayList<String>();
			statuscat = new ArrayList<String>();
			statuses = new ArrayList<String>();				
			ExternalDbOpenHelper edoh = new ExternalDbOpenHelper(this,DB_MY);
			database = edoh.openDataBase();
			String[] columns = { STATUS_ID,STATUS_CATEGORY, STATUS_TEXT };
			String[] selectionArgs = null;
			String groupBy = null;
		    Cursor cursor = database.query(TABLE_MY, columns, selection, selectionArgs, groupBy, null,sortString);
			// On an empty result moveToFirst leaves the cursor after the last row, so the loop
			// body is skipped.
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				do {
					String code = cursor.getString(0);
					statuscode.add(code);
					String cat = cursor.getString(1);
					statuscat.add(cat);
					String text = cursor.getString(2);
					statuses.add(text);
					i++;
				} while (cursor.moveToNext());
			}
			cursor.close();
			edoh.close();
			// placeholder entry so the pager has something to show for an empty category
			if (i==0){
				statuscode.add("-1");
				statuscat.add(String.valueOf(Index));
				statuses.add(getString(R.string.menu_add));
				}
			// The count excludes the placeholder: for an empty category the lists hold one entry
			// but 0 is returned.
			return (i);
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
	   super.onCreateContextMenu(menu, v, menuInfo);	    
	    // Snapshots the row of the current page so the chosen action and the dialog work on the
	    // status that was shown when the menu opened.
	    statuses1 = statuses.get(sId);
	    statuscode1 = statuscode.get(sId);
	    statuscat1 = statuscat.get(sId);
	    // The category is stored as text and parsed here; the placeholder row carries the
	    // requested category, such as -1 for all statuses.
	    Category = Integer.parseInt(statuscat1);
	    PreferenceManager.getDefaultSharedPreferences(this);
	    
	   // Add is offered on every page, including the placeholder; the other items only for real
	   // rows.
	   menu.add(sId, IDM_ADD, 0, R.string.menu_add);	    			
	   if (statuscode.get(sId) != "-1"){   
	     // Edit, photo and edit-and-send are offered only for texts of at most 250 characters.
	     if (statuses1.length()<251) menu.add(sId, IDM_EDIT, 0, R.string.menu_edit);
	     menu.add(sId, IDM_DEL, 0, R.string.menu_del);
	     menu.add(sId, IDM_DELALL, 0, R.string.menu_delall);
	     if (statuses1.length()<251){
	   	  menu.add(sId, IDM_PH, 0, R.string.menu_photos);		     
	    	 menu.add(sId, IDM_EDIT_SEND, 0, R.string.menu_edit_send);
	    	 }		   
	    	 menu.add(sId, IDM_COPY, 0, R.string.menu_copy);
	    	 menu.add(sId, IDM_SEND, 0, R.string.menu_send);
	    	 }}
	  @Override
	  public boolean onContextItemSelected(MenuItem item) {
	    int menuItemIndex = item.getItemId();
	    String mes = "";    
	    switch (menuItemIndex) {
	    case IDM_EDIT:
	      flag = 2;
	      new CustomDialog3(FVRRandomStatus.this).show();    	   
	    	break;
	    case IDM_DEL:
	        mes = getString(R.string.send_del);
	        ExternalDbOpenHelper edoh = new ExternalDbOpenHelper(FVRRandomStatus.this,DB_MY); 
        	database = edoh.openDataBase();
	        // Deletes the snapshotted row by its code.
	        String selection = CAT_ID + " = " + statuscode1;
	        String[] selectionArgs = null;		        
	        database.delete(TABLE_MY, selection, selectionArgs);
	        edoh.close();
	        // Moves one page back, clamped at 0, so the restarted screen shows a neighbour:
	        // deleting page 3 reopens on page 2, deleting page 0 stays on 0.
	        sId=sId-1;
	        if (sId<0)sId=0;
	    	// If that was the only row, with ST_COUNT 1, the screen closes; otherwise setData
	    	// restarts it so the lists are reloaded.
	    	if (ST_COUNT-1<=0) {finish();}
	    	else setData(); 
	    	break;
	    case IDM_DELALL:
	        // Nothing is deleted until the user confirms; the negative button only closes the
	        // dialog.
	        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	        dialog.setMessage(R.string.delall).setCancelable(false)
	            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	                public void onClick(final DialogInterface dialog, final int id) {
	                	ExternalDbOpenHelper edoh = new ExternalDbOpenHelper(getApplicationContext(),DB_MY); 
	                	database = edoh.openDataBase();
	                    String selection = null;
	                    // mId -1 means all statuses are shown, so every row in the table is
	                    // deleted. Otherwise only rows of the shown category are deleted.
	                    if(mId==-1)selection = null;
	                    else selection = STATUS_CATEGORY + " = " + mId;
	    	            String[] selectionArgs = null;		        
	    	            database.delete(TABLE_MY, selection, selectionArgs);
	    	            edoh.close();
	                    // The screen closes after a delete all instead of reloading, since the
	                    // shown category is now empty.
	                    finish();
	                    }
	                })
	            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	                public void onClick(final DialogInterface dialog, final int id) {
	                }
	            });
	        final AlertDialog alert = dialog.create();
	        alert.setTitle(R.string.menu_delall);
	        alert.show();		
            break;
	    case IDM_ADD:
		      // Set before the dialog is constructed, because the constructor reads flag to choose
		      // its mode.
		      flag = 1;
		      new CustomDialog3(FVRRandomStatus.this).show();			
	    	break;
	    case IDM_EDIT_SEND:
	        mes = getString(R.string.send_edit);
	        showSendActivity(MyStatusActivity.class);
	    	break;	    	
	    case IDM_PH:
	        mes = getString(R.string.imgstatus);
	        showSendActivity(PhotoStatus.class);
	    	break;
	    case IDM_COPY:
	          mes = getString(R.string.send_copy);
	          // Copies the snapshotted text as plain text to the system clipboard.
	          ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
	          ClipData clip = ClipData.newPlainText("simple text", statuses1);
	          clipboard.setPrimaryClip(clip);
	      break;
	    case IDM_SEND:
	          mes = getString(R.string.send_share);
	          Intent sendIntent = new Intent();
	          sendIntent.setAction(Intent.ACTION_SEND);
	          sendIntent.putExtra(Intent.EXTRA_TEXT, statuses1);
	          sendIntent.setType("text/plain");
	          startActivity(Intent.createChooser(sendIntent,getString(R.string.send_share2)));
				break;
	    default:
	      super.onContextItemSelected(item);
	      break;    	      
	    }
	    // Edit, delete all, add and unknown ids leave mes empty, so only the other actions show a
	    // centred toast.
	    if (mes != "") { 
	    	Toast toast = Toast.makeText(FVRRandomStatus.this, mes, Toast.LENGTH_SHORT);
	    	toast.setGravity(Gravity.CENTER, 0, 0);
	    	toast.show();		        		      
	    	}	
	    // Reports the item as handled for every id, including ids passed on to the superclass.
	    return true;
	  }	
	/**
	 * Starts a new instance of this activity for category id at page pos; setData pairs it with
	 * finish to reload.
	 */
	private void showOneStatus(long id, long pos) {
	    Bundle extras = new Bundle();
	    extras.putInt("mId", (int)id);
	    extras.putInt("sId", (int)pos);
	    Intent intent = new Intent(FVRRandomStatus.this, FVRRandomStatus.class);
	    intent.putExtras(extras);
	    startActivityForResult(intent, 1);		
	}
	/**
	 * Builds page fragments on demand from the statuses list at the page's index, so that list
	 * must hold at least getCount() entries.
	 */
	private class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {
		public MyFragmentPagerAdapter(FragmentManager fragmentManager) {
		    super(fragmentManager);
		    }
		@Override
		public Fragment getItem(int position) {
		    return PageFragment.newInstance(statuses.get(position));
		    }
		@Override
		public int getCount() {
		    return ST_COUNT;
		    }
		}	
	  /**
	   * Passes the text of the page shown to the given activity under the status key.
	   */
	  private  void showSendActivity(Class<?> cls) { 
		  String status = statuses.get(sId);
		  Intent intent = new Intent(FVRRandomStatus.this, cls);
		  intent.putExtra(KEY_STATUS,status);
		  startActivity(intent);
	  }
	/**
	 * Closes this screen and opens a fresh one for the same category and page, so the lists and
	 * pager are rebuilt from the table after a change.
	 */
	public void setData() {
		finish();
		showOneStatus(mId, sId);			
	}	
	/**
	 * Dialog for adding or editing a status: a category spinner, a text field and OK and cancel
	 * buttons. It reads flag, Category, statuscat1 and statuses1 from the activity.
	 */
	class CustomDialog3 extends Dialog implements OnClickListener {
		EditText number;
		Context mContext;
	    EditText etStatus;
	    Button okButton, cancelButton;		
		protected int catpos;
	  public CustomDialog3(Context c) {
	    super(c);	
	    mContext = c;

	    // The no-title feature must be requested before setContentView, or Android throws.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.dialog_status_edit);  
	    // Reloads the category lists so the spinner entries and catcode indexes match.
	    fillCatData();
		Spinner catspin = (Spinner) findViewById(R.id.catspin);
	    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mContext,  android.R.layout.simple_spinner_item, catname);
	    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    catspin.setAdapter(spinnerArrayAdapter);
	    boolean ma = false;
	    if ((Category==-1 || Category==0)) ma=true;
	    boolean add = false;
	    if (flag==1) add=true;
		if (ma & add)catpos = 0;
		else catpos = catcode.indexOf(statuscat1);
		catspin.setSelection(catpos);
		catspin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected (AdapterView<?> parent, View view, int position, long id) {
				// catpos follows the spinner so OK saves the category the user picked.
				catpos = position;					}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}});
	    cancelButton = (Button) findViewById(R.id.backlist);
	    etStatus = (EditText) findViewById(R.id.statusSend);
	    okButton = (Button) findViewById(R.id.myButton);
	    ((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(etStatus.getWindowToken(), 0);	    
	    // let the text field scroll inside its parent while it is touched
	    etStatus.setOnTouchListener(new View.OnTouchListener() {
	          @Override
	          public boolean onTouch(View v, MotionEvent ev) {
	              if (v.getId() == R.id.statusSend) {
	                  v.getParent().requestDisallowInterceptTouchEvent(true);
	                  int action = ev.getAction();
	                    switch (action & MotionEvent.ACTION_MASK) {
	                    case MotionEvent.ACTION_UP:
	                    	// Releasing on finger up hands scrolling back to the parent.
	                    	v.getParent().requestDisallowInterceptTouchEvent(false);  
	                    }
	              }
	              // Returning false lets the EditText still handle the touch itself.
	              return false;
	          }
	        });	    
	    // In edit mode the field starts with the snapshotted text.
	    if(flag==2)etStatus.setText(statuses1);  

	    okButton.setOnClickListener(this);
	    cancelButton.setOnClickListener(this);			 	  
	  }
	  /**
	   * Hides the keyboard, then validates; invalid input only shows a toast and leaves the dialog
	   * open, while valid input is saved and the screen restarted.
	   */
	  public void onClick(View v) {
		  ((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(etStatus.getWindowToken(), 0);
	    if (v == okButton) {
	    	String status = etStatus.getText().toString();
	        // Spinner position 0, or -1 from a failed lookup, is refused; e.g. catpos 0 shows the
	        // sendstatus4 message and saves nothing.
	        if (catpos < 1){
				CharSequence text = getString(R.string.sendstatus4);
				Toast toast = Toast.makeText(v.getContext(), text, Toast.LENGTH_SHORT);
				toast.show();}
			else if (status.length() < 2) {
				CharSequence text = getString(R.string.mystatus5);
				Toast toast = Toast.makeText(v.getContext(), text, Toast.LENGTH_SHORT);
				toast.show();
			} else {
				// The spinner position is turned into the category code through the parallel
				// catcode list.
				if (flag==1)addFVR(DB_MY,TABLE_MY,catcode.get(catpos),status);
				if (flag==2)UpdateStatusFVR(DB_MY,TABLE_MY,statuscode1,catcode.get(catpos),status);	
				// setData restarts the activity with the new data before the dialog is dismissed.
				setData(); dismiss();
			}}
		else if (v == cancelButton) {
			dismiss();
		}
	  }
	}
	/**
	 * Rebuilds catcode and catname from the category table, ordered by code ascending and without
	 * the first row.
	 */
	private void fillCatData() {		
			ExternalDbOpenHelper edoh = new ExternalDbOpenHelper(FVRRandomStatus.this,DB_MY); 
        	database = edoh.openDataBase();
			catcode = new ArrayList<String>();
			catname = new ArrayList<String>();				
			String[] columns = { CAT_ID,CAT_NAME};
			String selection = null;
			String[] selectionArgs = null;
			String groupBy = null;
			// Ascending order by code makes the skipped first row the one with the lowest code.
			String order = CAT_ID + " ASC";
		    Cursor cursor = database.query(TABLE_CAT, columns, selection, selectionArgs, groupBy, null,order);
			cursor.moveToFirst();
			int i = 0;
			// the first category row is skipped
			if (!cursor.isAfterLast()) {
				do {
					// i counts every row read, so only the row at index 0 is left out.
					if (i>0){
					String code = cursor.getString(0);
					catcode.add(code);
					String name = cursor.getString(1);
					catname.add(name);}
					i++;
				} while (cursor.moveToNext());
			}
			cursor.close();
			edoh.close();
	}
	/**
	 * Rewrites category and text of the status with code uId. The category code and id are placed
	 * in the SQL text, while the status text is bound through the ? argument.
	 */
	private void UpdateStatusFVR(String dbName,String tableName,String uId,String catCode,String statusText){
		ExternalDbOpenHelper edoh = new ExternalDbOpenHelper(this, dbName);  
    	SQLiteDatabase database = edoh.openDataBase();
    	String query = "UPDATE " + tableName + " SET category = " +catCode+ ", statustext = ? WHERE code = "+uId;
	    database.execSQL(query, new Object[] { statusText });
	    edoh.close();
	}
	/**
	 * Opens the named database, hands the text and category to the helper's static addFVR, then
	 * closes the helper.
	 */
	public void addFVR(String dbName,String tableName,String catCode,String statusText){
	    ExternalDbOpenHelper edoh = new ExternalDbOpenHelper(this,dbName); 
    	SQLiteDatabase db = edoh.openDataBase();
        // catCode must hold an integer category code, or parseInt throws NumberFormatException.
        ExternalDbOpenHelper.addFVR(this,db,statusText,Integer.parseInt(catCode));
        edoh.close();		
	}

}
