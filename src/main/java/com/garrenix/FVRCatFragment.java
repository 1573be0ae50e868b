/*
 * Shows the categories stored in a local SQLite status database as a list and lets the user add,
 * rename and delete them. A background task opens the database and reads each category's code,
 * name and count into three lists. Back on the UI thread, it binds the names and counts to the
 * list. The load runs when the host activity is created and again on each resume. Tapping a row
 * opens the status screen for that category's code and finishes the host activity. The context
 * menu stores the chosen row in fields that the edit dialog and the delete confirmation read
 * later, and each write ends with setData so the view is rebuilt.
 */
package com.garrenix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class FVRCatFragment extends ListFragment {

	private static final String TABLE_MY = "mystatuses";
	private static final String TABLE_CAT = "mycategories";
	private static final String CAT_ID = "code";
	private static final String CAT_NAME = "cat_name";
	private static final String CAT_NUMS = "nums";
	private static final String STATUS_CATEGORY = "category";
	static final String KEY_STATUS = "status";
	
	private SQLiteDatabase database;
	private ListView listView;
	private ArrayList<String> catnames;
	private ArrayList<String> catnums;
	private ArrayList<String> catcode;
	/**
	 * Name of the database file that every helper in this class opens.
	 */
	private static final String DB_MY = "mystatuses"; //my status db
	ProgressDialog pDialog;
	/**
	 * Item ids for the context menu entries, matched in onContextItemSelected.
	 */
	public static final int IDM_ADD = 204;
	public static final int IDM_EDIT = 210;
	public static final int IDM_DEL = 211;
	/**
	 * Name and code of the row picked from the context menu, read later by the dialog and by the
	 * delete confirmation.
	 */
	String catname;
	String catcode1;
	/**
	 * 1 makes the dialog add a category and 2 makes it rename catcode1. It is set before the
	 * dialog is built because both its constructor and its OK handler branch on it.
	 */
	int flag;
	
	public static FVRCatFragment newInstance(String s) {
        FVRCatFragment f = new FVRCatFragment();
        Bundle b = new Bundle();
        // Arguments set this way survive recreation of the fragment by the framework.
        b.putString("bString", s);

        f.setArguments(b);
        return f;
    }


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tab_list_fragment, container, false);
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Loads the categories off the UI thread so the database query does not block the screen.
		new StatusDataLoad().execute();
			
	}

	/**
	 * Each run replaces the database field and the three category lists, then builds the list
	 * adapter in onPostExecute.
	 */
	public class StatusDataLoad extends AsyncTask<Void, Void, Void> {
		private String result;
		private boolean st;
		
		@Override
		protected void onPreExecute() {
			// Showing progress dialog while loading the categories
			showProgressDialog();
		}
		
		
		@Override
		protected Void doInBackground(Void... params) {
			// Opens a new helper on each run and closes it after the lists are filled, so the
			// lists keep the data after the database is closed.
			ExternalDbOpenHelper dataHelper = new ExternalDbOpenHelper (getActivity(), DB_MY);
			database = dataHelper.openDataBase();
			fillCategories();
			dataHelper.close();
			// st only becomes true here, after fillCategories returns, so setUpList runs only when
			// the lists have been replaced.
			st = true;
			return null;
			
		}
		@Override
		protected void onPostExecute(Void unused) {
			if(getActivity() == null || getActivity().isFinishing()){
				return;// the activity is gone or finishing
				}
			// On this path the result text is shown as a toast instead of the list.
			if(st){
				setUpList();
			} else {
				Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
			}
			// Dismissing the progress dialog
			dismissProgressDialog();
		}
		
	}
	
	
	
	 /**
	  * A single dialog instance is kept and shown again on later loads instead of being rebuilt.
	  */
	 private void showProgressDialog() {
	        if (pDialog == null) {
	            // we need to create a new one
	            pDialog = new ProgressDialog(getActivity());
	            pDialog.setMessage(getString(R.string.making));
	            pDialog.setIndeterminate(false);
	            pDialog.setCancelable(false);
	        }
	        pDialog.show();
	    }
	 

	    private void dismissProgressDialog() {
	        // The isShowing check lets this run safely both after a load and from onDestroy,
	        // whether or not a load is pending.
	        if (pDialog != null && pDialog.isShowing()) {
	            pDialog.dismiss();
	        }
	    }
	    
	    @Override
		public void onDestroy() {
		dismissProgressDialog();
		super.onDestroy();
		} 
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Starts a fresh load each time the fragment resumes, in addition to the load started in
		// onActivityCreated.
		new StatusDataLoad().execute();
		
	}
	
	@Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.i("ME", " selected: ");
        // Both conditions are evaluated with the non-short-circuit operator. This work runs on the
        // calling thread, and the view is rebuilt only when updateTableCat returns true.
        if (isVisibleToUser & this.isResumed()) { // only refresh once the fragment is resumed
            ExternalDbOpenHelper dataHelper = new ExternalDbOpenHelper (getActivity(), DB_MY);
        	SQLiteDatabase database = dataHelper.openDataBase();
			boolean st = ExternalDbOpenHelper.updateTableCat(getActivity(), database);
			dataHelper.close();
			if (st) setData();
        }
    }

	private void setUpList() {
		
		HashMap<String, String> item;
    	ArrayList<HashMap<String, String>> itemList = new ArrayList<HashMap<String, String>>(catnames.size());
    	// Stops at the shorter of the two lists, so a row is never built without both its name and
    	// its count.
    	for (int i=0; (i < catnames.size()) & (i < catnums.size()); i++) {
    		item = new HashMap<String, String>();
    		item.put(CAT_NAME, catnames.get(i));
    		item.put(CAT_NUMS, catnums.get(i));
    		itemList.add(item);
    	}

    	String[] from = new String[]{CAT_NAME,
    			CAT_NUMS};
    	final SimpleAdapter adapter = new SimpleAdapter(getActivity(), itemList,
    			R.layout.my_list_row1, from, new int[]{R.id.option_text1, R.id.option_text2});
		setListAdapter(adapter);
		
		listView = getListView();//defining list view
		registerForContextMenu(getListView()); // adding context menu
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		    	
		    	// The list position indexes the code list, so for example a code of "3" at
		    	// position 2 sends mId1 = 3 to the status screen.
		    	int code = new Integer(catcode.get(position));
				
				Bundle bundle = new Bundle();
				bundle.putInt("mId1",code);
				Intent intent = new Intent(getActivity(),FVRStatuses.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, 1);
				// The host activity is finished right after the status screen is started.
				getActivity().finish();
		    }
		});
		
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // SimpleAdapter returns the position as the item id, so groupId is the row index and
        // indexes the shared lists directly.
        int groupId = (int) getListAdapter().getItemId((int) info.id);
        menu.add(groupId, IDM_ADD, 0, R.string.menu_add);
        // The special codes -1 and 0 get no edit entry, so only ordinary categories can be
        // renamed.
        if(!catcode.get(groupId).equals("-1") && !catcode.get(groupId).equals("0")){
        menu.add(groupId, IDM_EDIT, 0, R.string.menu_edit);
        }
        menu.add(groupId, IDM_DEL, 0, R.string.menu_del);  
	
	}
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
    	// Several fragments can receive the same context item, so only the visible one handles it
    	// and the others return false.
    	if (getUserVisibleHint()) { // only handle the menu of the visible fragment
                int groupId = item.getGroupId();
                catname = catnames.get(groupId);
                catcode1 = catcode.get(groupId);
                switch (item.getItemId()) {
                case IDM_ADD:
                	flag = 1;
        			new CustomDialog3(getActivity()).show();
    		   	
                	break;
                	
                case IDM_EDIT:
                   	flag = 2;
        			new CustomDialog3(getActivity()).show();
                	break;
                	
                case IDM_DEL:
                	
                	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.delall)
                           .setCancelable(false)
                           .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id) {                           	   
                           	
                            		 ExternalDbOpenHelper dataHelper = new ExternalDbOpenHelper (getActivity(), DB_MY);
                          
                          			database = dataHelper.openDataBase();
                          			
                       				// The category row is removed only for ordinary codes, while
                       				// -1 and 0 keep their rows in the category table.
                       				if(!catcode1.equals("-1") && !catcode1.equals("0")){
                       				String orderDel = CAT_ID + " = " + catcode1;
                       				database.delete(TABLE_CAT, orderDel, null);
                       				} 
                       				String orderDel = null;
                       				// For code -1 the where clause stays null, which deletes every
                       				// row of the status table. Any other code deletes only the
                       				// statuses whose category equals that code.
                       				if(!catcode1.equals("-1")){
                       				 orderDel = STATUS_CATEGORY + " = " + catcode1;
                       				}
                       				database.delete(TABLE_MY, orderDel, null);
                       				// Called after the deletes and before the helper is closed,
                       				// while the database is still open.
                       				ExternalDbOpenHelper.updateTableCat(getActivity(), database);		
                       				dataHelper.close();
                       				setData();		  	  
                               }
                           })
                           .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id) {
                               }
                           });
                    
                    AlertDialog alert = builder.create();
                    alert.setTitle(R.string.menu_delall); 
                    alert.show();
               
                	break;
                default:
                	// The result of the superclass call is ignored, and true is returned anyway.
                	super.onContextItemSelected(item);
                	
                }
                return true;
        }
        return false;
        }
	
	public boolean isOnline() {
	    // Returns true while an active network is connected or connecting, and false when there is
	    // none.
	    ConnectivityManager cm =
	        (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}
	
	 class CustomDialog3 extends Dialog implements View.OnClickListener {
	        Button okButton;
	        Button cancelButton;
	        EditText name;
	        EditText number;
	        Context mContext;

	        public CustomDialog3(Context context) {
	                super(context);
	                mContext = context;
	                requestWindowFeature(Window.FEATURE_NO_TITLE);
	                setContentView(R.layout.custom_dialog2);

	                name = (EditText) findViewById(R.id.dlgDisplayName);
	                okButton = (Button) findViewById(R.id.button1);
	                cancelButton = (Button) findViewById(R.id.button2);
	                // In edit mode the field starts with the current name, while add mode starts
	                // empty.
	                if(flag == 2)
	                name.setText(catname);
	                okButton.setOnClickListener(this);
	                cancelButton.setOnClickListener(this);
	        }

	        @Override
	        public void onClick(View v) {
	        	
	               
	        		if (v == okButton ) {
	        			 // An empty name shows a toast and keeps the dialog open.
	        			 if(TextUtils.isEmpty(name.getText()) ){
	        					Toast.makeText(v.getContext(), R.string.sendstatus4, Toast.LENGTH_SHORT).show();
	        					return;   
	        				 }
			        	  // The write is chosen by the flag set from the context menu, and setData
			        	  // then rebuilds the list either way.
			        	  if (flag == 1) 
			        		  addFVRCat(name.getText().toString());
			        	  
			        	  if (flag == 2) 
			        		  updateFVRCat(catcode1, name.getText().toString());
			        	  
			        	  setData();
			        	  
			        	  dismiss();
	        			
	        			} else if (v == cancelButton) {
	                            
	        				dismiss();
	                        }
	        
	        }
	
	 }
	 
	 public void setData() {
		 
		 // The commit calls are asynchronous, so the detach and the attach run later on the main
		 // thread in the order they were committed.
		 FragmentManager fm = getFragmentManager();
		 FragmentTransaction ft = fm.beginTransaction();
		 // Detaching and reattaching recreates the fragment's view, which is how the list shows
		 // database changes made from the menu and dialog.
		 // AndroidX runs a detach and an attach in one transaction as nothing; in two, the view is rebuilt.
		 ft.detach(this).commit();
		 fm.beginTransaction().attach(this).commit();
		 
	 }
	 
	 private void fillCategories (){
			
			 
				ArrayList<String> catcode = new ArrayList<String>();
				ArrayList<String> catnames = new ArrayList<String>();
				ArrayList<String> catnums = new ArrayList<String>();
				// The rows come ordered by code ascending. The three lists stay index-aligned:
				// entry i of each belongs to the same category. They replace the shown ones only
				// once filled, so the row handlers never read a list half filled.
				Cursor cursor = database.query(TABLE_CAT, new String[]{CAT_ID, CAT_NAME, CAT_NUMS},
						 null, null, null, null, CAT_ID + " ASC");
			        // An empty table leaves the cursor after the last row, so the loop is skipped
			        // and the three lists stay empty.
			        cursor.moveToFirst();
		        
		        if (cursor.isAfterLast()==false){
		                do{
		        	String name = cursor.getString(0);
		                catcode.add(name);
		                name = cursor.getString(1);
		                catnames.add(name);
		                name = cursor.getString(2);
		                catnums.add(name);
		                } while (cursor.moveToNext());
		               
		                 
		                }             
		        cursor.close();
		        this.catcode = catcode; this.catnames = catnames; this.catnums = catnums;}
			   
	 
			
		
		 int getPosition() {
			// the "position" argument, 0 when not supplied
			return getArguments().getInt("position", 0);
		}

         
     	 /**
     	  * Only the name column is set, so the code and count columns take whatever the table
     	  * defines for a new row.
     	  */
     	 public void addFVRCat(String name){
     		ExternalDbOpenHelper dataHelper = new ExternalDbOpenHelper (getActivity(), DB_MY);
    		SQLiteDatabase myWritableDb = dataHelper.openDataBase();
    		ContentValues newValues = new ContentValues();
    		
    		// Assign values for each row.
    		newValues.put(CAT_NAME, name);
    		myWritableDb.insert(TABLE_CAT, null, newValues);
             dataHelper.close();           
     	
     	}
     	
     	public void updateFVRCat(String code,String name){
     		ExternalDbOpenHelper dataHelper = new ExternalDbOpenHelper (getActivity(), DB_MY);
    		SQLiteDatabase myWritableDb = dataHelper.openDataBase();
    		 		
    	// The new name is bound as a parameter, while the code is placed into the statement text.
    	// For example, code "5" gives WHERE code = 5.
    	myWritableDb.execSQL("UPDATE "+ TABLE_CAT+ " SET " + CAT_NAME + " = ? WHERE " + CAT_ID + " = " +code, new Object[]{name});
    		
    		dataHelper.close();           
     	
     	}
	 
	 

}
