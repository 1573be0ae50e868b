/*
 * Shows the status texts stored in the "mystatuses" SQLite database, filtered by the category code
 * held in the fragment's "position" argument, where -1 means all categories. The user can add,
 * edit, delete, copy, share or open these texts. StatusDataLoad reads rows through fillStatuses
 * into three parallel lists, and setUpList then binds them to the list. Writes go through the
 * context menu handlers or CustomDialog3. These first copy the chosen row into statuses1,
 * statuscode1 and statuscat1 and set flag to 1 for add or 2 for edit. Each write ends in setData,
 * which rebuilds the view so the lifecycle callbacks start a fresh load.
 */
package com.garrenix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.garrenix.effphoto.PhotoStatus;

import java.util.ArrayList;

public class FVRStatusFragment extends ListFragment {

    /**
     * Item ids for the context menu. onContextItemSelected switches on them, while the menu group
     * id carries the row index.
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

    /**
     * DB_MY is the database name handed to ExternalDbOpenHelper, and TABLE_MY and TABLE_CAT are
     * tables inside it.
     */
    private static final String DB_MY = "mystatuses";
    private static final String TABLE_MY = "mystatuses";
    private static final String TABLE_CAT = "mycategories";

    /**
     * STATUS_ID and CAT_ID both name the "code" column of their own table.
     */
    private static final String STATUS_ID = "code";
    private static final String STATUS_CATEGORY = "category";
    private static final String STATUS_TEXT = "statustext";
    private static final String CAT_ID = "code";
    private static final String CAT_NAME = "cat_name";

    /**
     * Parallel lists filled by fillStatuses: index i of statuscode, statuscat and statuses
     * describes the same row. Since the adapter shows statuses, a list position is also an index
     * into all three.
     */
    private ArrayList<String> statuscode;
    private ArrayList<String> statuscat;
    private ArrayList<String> statuses;
    /**
     * Filled side by side by fillCatData for the category spinner, so a spinner index maps to the
     * code at the same index.
     */
    private ArrayList<String> catcode;
    private ArrayList<String> catname;

    private ListView listView;

    private SQLiteDatabase database;

    ProgressDialog pDialog;

    /**
     * flag is 1 for add and 2 for edit and is read by CustomDialog3. catpos is the spinner index
     * chosen in that dialog. stsum is the row count from the last load, compared against the
     * database in setUserVisibleHint.
     */
    int flag;
    int catpos;
    int stsum;
    /**
     * Copies of the row picked from the context menu, read later by CustomDialog3 and the menu
     * handlers.
     */
    String statuscode1;
    String statuses1;
    String statuscat1;

    /**
     * Extra key under which the status text is passed to MyStatusActivity and PhotoStatus.
     */
    static final String KEY_STATUS = "status";

    /**
     * The position stored here is later used as the category code for every query, with -1 meaning
     * all categories.
     */
    public static FVRStatusFragment newInstance(int position) {
        FVRStatusFragment f = new FVRStatusFragment();
        Bundle b = new Bundle();
        b.putInt("position", position);
        f.setArguments(b);
        return f;
    }

    /**
     * Falls back to 0 when the key is absent, but getArguments() is only non-null when the
     * fragment was built through newInstance.
     */
    int getPosition() {
        return getArguments().getInt("position", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,

                             ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.tab_list_fragment, container, false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // On first display both this call and the one in onResume start a load, and each rebuilds
        // the adapter when it finishes.
        new StatusDataLoad().execute(getPosition());

    }

    @Override
    public void onResume() {

        super.onResume();

        new StatusDataLoad().execute(getPosition());

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);
        Log.i("ME", " selected: " + getPosition());

        // Reloads only when this page becomes visible while resumed and the database count differs
        // from stsum. For example, stsum 5 with 6 rows now stored triggers setData, and stsum then
        // becomes 6. Each CountStatuses call opens and closes the database.
        if(isVisibleToUser & isResumed()) {
            if(CountStatuses(getPosition()) != stsum) {
                Log.i("ME", " selected: " + CountStatuses(getPosition()) + " and " + stsum);
                setData();
                stsum = CountStatuses(getPosition());
            }
        }

    }

    /**
     * Opens FVRRandomStatus with the category code as "mId" and the row position as "sId", both
     * narrowed to int.
     */
    private void showOneStatus(long id, long itemid) {
        Bundle bundle = new Bundle();
        bundle.putInt("mId", (int)id);
        bundle.putInt("sId", (int)itemid);
        Intent intent = new Intent(getActivity(), FVRRandomStatus.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);

    }

    /**
     * ArrayAdapter reports an item's position as its id, so the id passed on to showOneStatus is
     * the row index.
     */
    private void setUpList() {

        setListAdapter(new ArrayAdapter<String>(getActivity(),
                R.layout.my_list_row2, statuses));

        listView = getListView();

        // Long-pressing a row then reaches onCreateContextMenu.
        registerForContextMenu(getListView());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Only the placeholder row matches here. Its code is the same "-1" literal added
                // in fillStatuses, while codes read from the cursor are separate String objects.
                if(statuscode.get(position) == "-1") {
                // Tapping the placeholder opens the dialog in add mode, with its category taken
                // from the placeholder row.
                flag = 1;
                statuscat1 = statuscat.get(position);
                new FVRStatusFragment.CustomDialog3(getActivity()).show();
                } else
                    showOneStatus(getPosition(), id);

            }
        });

    }

    /**
     * Needs the database field to be open, which doInBackground does before calling. It replaces
     * the three row lists and returns the number of real rows, which is 0 when only the
     * placeholder was added.
     */
    private int fillStatuses(int catCode) {

        String selection;
        if(catCode == -1) {
            selection = null;
        } else {
            // For catCode 3 this gives "category like '3'", which without wildcards only matches a
            // category equal to 3.
            selection = STATUS_CATEGORY + " like '" + catCode + "'";
        }

        String sortOrder;

        int counter = 0;

        SharedPreferences mPrefs;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The "sortst" preference is used directly as the ORDER BY clause. When it is absent, null
        // leaves the order to SQLite.
        sortOrder = mPrefs.getString("sortst", null);

        // Filled apart and put in place at the end, so the row handlers never read a list half filled.
        ArrayList<String> statuscode = new ArrayList<String>();
        ArrayList<String> statuscat = new ArrayList<String>();
        ArrayList<String> statuses = new ArrayList<String>();


        Cursor cursor = database.query(TABLE_MY, new String[] {
                        STATUS_ID, STATUS_CATEGORY, STATUS_TEXT},
                selection, null, null, null, sortOrder);

        // moveToFirst on an empty cursor leaves it after the last row, so the loop below is
        // skipped.
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            do {
                counter++;
                String id = cursor.getString(0);
                statuscode.add(id);

                String category = cursor.getString(1);
                statuscat.add(category);
                String text = cursor.getString(2);
                statuses.add(text);

            } while (cursor.moveToNext());
        }
        cursor.close();

        // Empty category: show a single "add" placeholder row
        if(counter == 0) {
            // In the all-categories view (catCode -1), the placeholder's category is "-1".
            statuscode.add("-1");
            statuscat.add(String.valueOf(catCode));
            statuses.add(getString(R.string.menu_add));

        }
        this.statuscode = statuscode; this.statuscat = statuscat; this.statuses = statuses;

        return counter;

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // info.id is the adapter id, which for ArrayAdapter equals the position, so id below
        // indexes the row lists.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;


        int id = (int) getListAdapter().getItemId((int) info.id);


        String sts = statuses.get(id);

        // Add is offered for every row, including the placeholder.
        menu.add(id, IDM_ADD, 0, R.string.menu_add);

        // The placeholder row gets only the Add item, because its code is the "-1" literal.
        if(statuscode.get(id) != "-1") {
            // Only texts of at most 250 characters can be edited, turned into a photo or edited
            // before sending.
            if(sts.length() < 251) menu.add(id, IDM_EDIT, 0, R.string.menu_edit);
            menu.add(id, IDM_DEL, 0, R.string.menu_del);
            menu.add(id, IDM_DELALL, 0, R.string.menu_delall);
            if(sts.length() < 251) {
            menu.add(id, IDM_PH, 0, R.string.menu_photos);
            menu.add(id, IDM_EDIT_SEND, 0, R.string.menu_edit_send);
            }
            menu.add(id, IDM_COPY, 0, R.string.menu_copy);
            menu.add(id, IDM_SEND, 0, R.string.menu_send);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // Context item selections are offered to the activity's fragments in turn until one
        // returns true. Answering only while this page is visible leaves the event to another
        // fragment otherwise.
        if(getUserVisibleHint()){

            int menuItemIndex = menuItem.getGroupId();

            // The group id set in onCreateContextMenu is the row index, so the same index reads
            // all three parallel lists.
            statuses1 = statuses.get(menuItemIndex);

            statuscode1 = statuscode.get(menuItemIndex);

            statuscat1 = statuscat.get(menuItemIndex);

            Intent i;

            // Only cases that set a message show a toast at the end. Edit, add and delete-all
            // leave it empty.
            String stext = "";

            switch (menuItem.getItemId()) {

                case IDM_COPY:
                    stext = getString(R.string.send_copy);
                    ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(ClipData.newPlainText("simple text", statuses1));
                    break;

                case IDM_EDIT_SEND:
                    stext = getString(R.string.send_edit);
                    i = new Intent(getActivity(), MyStatusActivity.class);
                    i.putExtra(KEY_STATUS, statuses1);
                    startActivity(i);
                    break;

                case IDM_SEND:
                    stext = getString(R.string.send_share);
                    // Plain-text ACTION_SEND wrapped in a chooser, so the user picks the receiving
                    // app.
                    i = new Intent(android.content.Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(android.content.Intent.EXTRA_TEXT, statuses1);
                    startActivity(Intent.createChooser(i, getString(R.string.send_share2)));
                    break;

                case IDM_EDIT:
                    // Edit mode: the dialog is prefilled from statuses1 and saves under
                    // statuscode1.
                    flag = 2;
                    new FVRStatusFragment.CustomDialog3(getActivity()).show();
                 break;

                case IDM_PH:
                    stext = getString(R.string.imgstatus);
                    i = new Intent(getActivity(), PhotoStatus.class);
                    i.putExtra(KEY_STATUS, statuses1);
                    startActivity(i);
                    break;

                case IDM_ADD:
                    flag = 1;
                    new FVRStatusFragment.CustomDialog3(getActivity()).show();
                    break;

                case IDM_DEL:
                    stext = getString(R.string.send_del);
                    // Opens its own helper and replaces the database field, deletes the one row,
                    // closes, and then rebuilds the view.
                    ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this.getActivity(), DB_MY);

                    database = dbOpenHelper.openDataBase();
                    // The code is placed into the clause as it is, e.g. "code = 17".
                    String selection = "code = " + statuscode1;

                    database.delete(TABLE_MY, selection, null);
                    dbOpenHelper.close();

                    setData();

                    break;

                case IDM_DELALL:

                    AlertDialog.Builder ad;

                    ad = new AlertDialog.Builder(getActivity());
                    ad.setMessage(R.string.delall).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(FVRStatusFragment.this.getActivity(), DB_MY);

                                    database = dbOpenHelper.openDataBase();

                                    String selection = null;

                                    // With position -1 the selection stays null and every status
                                    // is deleted. Otherwise only the current category goes, e.g.
                                    // position 4 gives "category = 4".
                                    if(getPosition() != -1) selection = "category = " + getPosition();

                                    database.delete(TABLE_MY, selection, null);
                                    dbOpenHelper.close();

                                    setData();

                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }
                            );

                        // The dialog is not cancelable, so it only closes through Yes or Cancel.
                        AlertDialog alert = ad.create();
                        alert.setTitle(R.string.menu_delall);
                        alert.show();
                    break;

                default:
                    super.onContextItemSelected(menuItem);
                    break;

            }

            if (stext != "") {

                // Toast centred on the screen.
                Toast toast = Toast.makeText(getActivity(),
                        stext, Toast.LENGTH_SHORT);

                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

            return true;

        }
        else {
            return false;
        }
    }

    /**
     * getFragmentManager() must be non-null, so this only works while the fragment is attached.
     */
    public void setData(){
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // AndroidX runs a detach and an attach in one transaction as nothing; in two, the view is rebuilt.
        ft.detach(this).commit();
        getFragmentManager().beginTransaction().attach(this).commit();
    }

    /**
     * Reads categories ordered by code ascending and skips the first row, so catcode index 0 holds
     * the second-lowest code. It replaces the database field and closes its helper afterwards.
     */
    private void fillCatData() {

        ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this.getActivity(), DB_MY);

        database = dbOpenHelper.openDataBase();

        catcode = new ArrayList<String>();
        catname = new ArrayList<String>();

        Cursor cursor = database.query(TABLE_CAT, new String[] {
                CAT_ID, CAT_NAME}, null, null, null, null, CAT_ID + " ASC");

        int counter = 0;

        // The first category row is skipped
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            do {
                counter++;
                if(counter > 1) {
                    String id = cursor.getString(0);
                    catcode.add(id);
                    String name = cursor.getString(1);
                    catname.add(name);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        dbOpenHelper.close();
    }

    private int CountStatuses(int statcat)
    {

        // TABLE_MY and DB_MY hold the same name, so this opens the same database as the other
        // methods.
        ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this.getActivity(), TABLE_MY);

        SQLiteDatabase database = dbOpenHelper.openDataBase();

        String sql;
        if(statcat == -1) {
            sql = "";
        } else {
            // For statcat 3 the query becomes "select count(*) from mystatuses where
            // category='3'". With -1 it counts every row.
            sql = " where " + STATUS_CATEGORY + "='" + statcat + "'";
        }

        String selectCount = "select count(*) from "+ TABLE_MY + sql;

        Cursor cursor = database.rawQuery(selectCount, null);

        // count(*) always returns exactly one row, so reading column 0 after moveToFirst is valid
        // even for an empty table.
        cursor.moveToFirst();

        int count = cursor.getInt(0);

        cursor.close();

        dbOpenHelper.close();

        return count;
    }

    private void UpdateStatusFVR(String dbname, String tabname, String id, String selcat, String selstat) {
        ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this.getActivity(), dbname);

        // Only the status text is bound through "?", so quotes in it are stored as typed. id and
        // category go into the statement text and so must be numeric strings such as cursor codes
        // and catcode entries.
        String updateSQL = "UPDATE " + tabname +
                " SET " + STATUS_CATEGORY + " = " + selcat  +
                ", " + STATUS_TEXT + " = ?" +
                " WHERE " + STATUS_ID + " = " + id;

        dbOpenHelper.openDataBase().execSQL(updateSQL, new Object[] {selstat});

        dbOpenHelper.close();

    }

    public void addFVR(String dbname, String tabname, String selcat, String selstat){

        ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this.getActivity(), dbname);

        SQLiteDatabase database = dbOpenHelper.openDataBase();

        // The category must parse as an integer; otherwise Integer.parseInt throws
        // NumberFormatException before anything is written.
        int category = Integer.parseInt(selcat);

        ExternalDbOpenHelper.addFVR(this.getActivity(), database, selstat, category);

        dbOpenHelper.close();

    }

    /**
     * Serves both add and edit. It reads flag, statuscat1, statuses1 and statuscode1, which
     * callers set before show().
     */
    class CustomDialog3 extends Dialog implements View.OnClickListener {

        Context mContext;
        EditText etStatus;
        EditText number;

        Button okButton;
        Button cancelButton;

        public CustomDialog3(Context context) {
            super(context);
            mContext = context;
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_status_edit);

            // Must run before the adapter is built, because the adapter shows the catname list
            // that this call fills.
            fillCatData();

            final Spinner groupSpin = (Spinner) findViewById(R.id.catspin);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, catname);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            groupSpin.setAdapter(adapter);

            boolean novo = true;

            // A new status starts at spinner index 0 only in add mode on page -1 or 0. In every
            // other case the spinner starts at the index of statuscat1 in catcode.
            if(getPosition() == -1 | getPosition() == 0) novo = true; else novo = false;

            if(flag != 1) novo = false;

            int spinspos;

            if(novo) spinspos = 0;
            else spinspos = catcode.indexOf(statuscat1);

            catpos = spinspos;

            groupSpin.setSelection(spinspos);
            groupSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    // catpos follows every later spinner pick and is what onClick saves with.
                    catpos = position;
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }

            });

            cancelButton = (Button) findViewById(R.id.backlist);

            etStatus = (EditText) findViewById(R.id.statusSend);
            okButton = (Button) findViewById(R.id.myButton);

            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);

            // Keeps the soft keyboard closed when the dialog opens.
            imm.hideSoftInputFromWindow(etStatus.getWindowToken(), 0);

            // Lets the text field scroll inside a scrolling parent
            etStatus.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (v.getId()) {
                        case R.id.statusSend:
                            // While a finger is down, the parent may not steal the gesture;
                            // ACTION_UP hands it back. Returning false lets the EditText still
                            // handle the touch itself.
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            switch (event.getAction()&MotionEvent.ACTION_MASK){
                                case MotionEvent.ACTION_UP:
                                    v.getParent().requestDisallowInterceptTouchEvent(false);
                                    break;
                            }
                    }
                    return false;
                }
            });

            // Edit mode starts from the current text, while add mode starts empty.
            if(flag == 2) { etStatus.setText(statuses1); }

            okButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {

            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden before either button closes the dialog.
            imm.hideSoftInputFromWindow(etStatus.getWindowToken(), 0);

            if(v == okButton) {

                String status = etStatus.getText().toString();

                // Spinner index 0 is refused, so a category other than the first listed one must
                // be selected before saving.
                if (catpos<1) {
                    Toast.makeText(v.getContext(), R.string.sendstatus4, Toast.LENGTH_SHORT).show();
                }
                else {
                    // Texts shorter than 2 characters are refused.
                    if(status.length()<2){
                        Toast.makeText(v.getContext(), R.string.mystatus5, Toast.LENGTH_SHORT).show();
                    }
                    else {

                        // The spinner index maps to a category code through catcode. After the
                        // write, setData rebuilds the list, which then loads again.
                        if(flag == 1) addFVR(DB_MY, TABLE_MY, catcode.get(catpos), status);
                        if(flag == 2) UpdateStatusFVR(DB_MY, TABLE_MY, statuscode1, catcode.get(catpos), status);
                        setData();
                        dismiss();

                    }
                }

            } else if (v == cancelButton) {
                dismiss();
            }

        }
    }

    /**
     * Takes the category code as its only argument. The background step reads the rows and sets
     * stsum, and onPostExecute builds the list on the UI thread.
     */
    public class StatusDataLoad extends AsyncTask<Integer, Void, Void> {

        /**
         * st becomes true at the end of doInBackground and selects the list branch in
         * onPostExecute.
         */
        private boolean st;
        private String result;

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected Void doInBackground(Integer... position) {

            // Replaces the outer fragment's database field, which fillStatuses reads.
            ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(FVRStatusFragment.this.getActivity(), DB_MY);

            database = dbOpenHelper.openDataBase();

            stsum = fillStatuses(position[0]);

            dbOpenHelper.close();

            st = true;

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {

            // When the fragment is no longer added or the activity is finishing, the list is not
            // built and the progress dialog is left for onDestroy to dismiss.
            if (!isAdded() || getActivity().isFinishing()) return;

            if (st) {

                setUpList();

            } else {

                Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
            }

            dismissProgressDialog();
        }
    }

    /**
     * One ProgressDialog is created on first use and reused by later loads. It cannot be cancelled
     * by the user and stays until dismissProgressDialog.
     */
    private void showProgressDialog() {

        if (pDialog == null) {
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage(getString(R.string.making));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
        }

        pDialog.show();
    }

    private void dismissProgressDialog() {
        // Does nothing when the dialog was never created or is already hidden.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // Closes a dialog still showing because a load finished after the fragment left.
        dismissProgressDialog();
        super.onDestroy();
    }

}
