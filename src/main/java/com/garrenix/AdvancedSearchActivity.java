/*
 * Searches saved status texts by substring and lets the user act on each match. Two persisted
 * toggles choose the sources: the locale's catalog database, its own database, or both. A
 * background task runs the search and fills four parallel lists, so one index describes one match:
 * its code, category, text and a source flag. The results list, the detail screen and the context
 * menu all read those same lists by index. The context menu also opens the user's own database to
 * add a favourite or delete an entry.
 */
package com.garrenix;

import android.app.AlertDialog;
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
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.garrenix.effphoto.PhotoStatus;
import com.garrenix.util.LocaleHelper;

import java.util.ArrayList;
import java.util.Locale;

public class AdvancedSearchActivity extends FragmentActivity {

  /**
   * The catalog file name is built from this base plus the device language; the user's own
   * database is opened by its fixed name.
   */
  private static final String DB = "statuses";
  private static final String DB_MY = "mystatuses";
  private static final String TABLE_NAME = "statuses";
  private static final String TABLE_MY = "mystatuses";

  private static final String STATUS_TEXT = "statustext";
  private static final String STATUS_CATEGORY = "category";
  private static final String STATUS_ID = "code";

  /**
   * These ids, with the row position as the menu group id, are how onContextItemSelected tells
   * which action was picked and for which row.
   */
  public static final int IDM_COPY = 203;
  public static final int IDM_SEND = 204;
  public static final int IDM_EDIT_SEND = 210;
  public static final int IDM_FVR = 211;
  public static final int IDM_PH = 212;
  public static final int IDM_DEL = 214;

   /**
    * Index 0 turns on the catalog source and index 1 the user's own source, matching the labels in
    * options and the keys search_cat and search_fvr.
    */
   protected boolean[] selections;
   protected String[] options;
   static final String KEY_STATUS = "status";

  private ListView listView;
  String DB_NAME;
  /**
   * Counts the matches from both sources; searchStatuses resets it to zero on each run and it is
   * shown in the result line.
   */
  private int col;
  /**
   * statuses, statuscode, statuscat and fvrFlag always grow together, one entry per match, so one
   * index describes the same row in each list.
   */
  private ArrayList<String> statuses;
  private ArrayList<String> statuscode;
  private ArrayList<Integer> statuscat;
  /**
   * 0 marks a match from the catalog and 1 a match from the user's own database; the context menu
   * uses it to offer either favourite or delete.
   */
  private ArrayList<Integer> fvrFlag;
  private SQLiteDatabase database;

  TextView tvResults;

  SharedPreferences sPref;

  @Override
  protected void attachBaseContext(Context base) {
      // Wraps the base context before any resource is read, so strings and layouts resolve in the
      // locale LocaleHelper sets.
      super.attachBaseContext(LocaleHelper.onAttach(base));
  }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search);

        listView = findViewById(R.id.searchList);

        final ImageView back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        options = new String[] { getString(R.string.search_op1), getString(R.string.search_op2)};
        sPref = getSharedPreferences("searchPREF", MODE_PRIVATE);
        // Defaults give a first-time user a catalog-only search.
        selections = new boolean[] {sPref.getBoolean("search_cat", true),
                sPref.getBoolean("search_fvr", false)};

        String upsearch = getString(R.string.upsearch);
        ((TextView)findViewById(R.id.hello)).setText(upsearch);

        final ImageButton startBtn = findViewById(R.id.search_option);
        startBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AdvancedSearchActivity.this);

                // The dialog is built anew on each click from the current selections array, and it
                // writes each check change back into that array. saveSelections relies on that,
                // since the selection handler only logs.
                builder.setMultiChoiceItems(options, selections, new DialogSelectionClickHandler())
                        .setPositiveButton("OK", new DialogButtonClickHandler());

                AlertDialog dialog = builder.create();
                dialog.setTitle(R.string.search);

                dialog.show();
            }
        });

        final Button search = findViewById(R.id.btnSearch);
        final EditText etSearch = findViewById(R.id.etSearch);

        tvResults = findViewById(R.id.search_result);

        etSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {
                    // Perform action on key press
                    final InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);

                    String s = etSearch.getText().toString();
                    // Queries shorter than two characters are rejected. For example, "a" only sets
                    // the search_result0 message and starts no task.
                    if (s.length() < 2) {
                        tvResults.setText(getString(R.string.search_result0));
                    }
                    else {
                        final ProgressDialog progress = new ProgressDialog(view.getContext());
                        progress.setMessage(getString(R.string.making));
                        // The search runs off the UI thread. The progress dialog is shown in
                        // onPreExecute and dismissed in onPostExecute.
                        new StatusDataLoad(progress).execute(s);
                    }

                    return true;
                }
                return false;
            }
        });


        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final InputMethodManager imm = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);

                String s = etSearch.getText().toString();
                // Same two-character minimum and the same task path as the Enter key handler
                // above, so both triggers behave alike.
                if (s.length() < 2) {
                    tvResults.setText(getString(R.string.search_result0));
                }
                else {
                    final ProgressDialog progress = new ProgressDialog(v.getContext());
                    progress.setMessage(getString(R.string.making));
                    new StatusDataLoad(progress).execute(s);
                }

            }
        });

    }

    /**
     * Hands all four parallel lists to RandomStatus together with the clicked row id, so that
     * screen can use the whole result set rather than one text.
     */
    private void showOneStatus(long mId, long sId){
        final Bundle bundle = new Bundle();
        bundle.putInt("mId", (int)mId);
        bundle.putInt("sId", (int)sId);
        bundle.putStringArrayList("idArray", statuscode);
        bundle.putIntegerArrayList("cArray", statuscat);
        bundle.putStringArrayList("sArray", statuses);
        bundle.putIntegerArrayList("fArray", fvrFlag);
        final Intent i = new Intent(this, RandomStatus.class);
        i.putExtras(bundle);
        startActivityForResult(i, 1);
    }

    private void setUpList() {
        listView.setAdapter(new ArrayAdapter<String>(this,
                R.layout.my_list_row2, statuses));
        // Registering the list makes a long press call onCreateContextMenu for the pressed row.
        registerForContextMenu(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes 2000 as mId, as given, and the adapter row id as sId; for an ArrayAdapter
                // that id is the row position.
                showOneStatus(2000, id);
            }
        });
    }

    /**
     * The lists and col are filled in doInBackground and read in onPostExecute, which runs on the
     * UI thread after the search ends, so the views are changed only there.
     */
    public class StatusDataLoad extends AsyncTask<String, Void, Void> {
        private boolean st;
        private String result;
        private ProgressDialog progress;

        protected StatusDataLoad(ProgressDialog progress) {
            this.progress=progress;
        }

        @Override
        protected void onPreExecute() {
            progress.show();
        }
        @Override
        protected Void doInBackground(String... params) {
            searchStatuses(params[0]);
            // st is set only after searchStatuses returns, so onPostExecute takes the result
            // branch only when the search has finished.
            st = true;
            return null;
        }
        @Override
        protected void onPostExecute(Void unused) {
                if (!st) {
                    Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG)
                        .show();
            } else {
                    // Shows the combined count from both sources, then binds the new statuses list
                    // to the list view.
                    tvResults.setText(getString(R.string.search_result1) + ": " + col);
                    setUpList();
                }
            progress.dismiss();
        } // onPostExecute
    }


    /**
     * Replaces the four lists with new ones on each call, so results never add up across searches.
     * Catalog matches come first, then the user's own matches.
     */
    private void searchStatuses(String query) {
        // Escape "'" symbols for the SQL literal
        final String escapedQuery = query.replaceAll("'","''");

        final Locale locale = Locale.getDefault();
        // With an English default locale this gives "statuses_en", so the catalog searched follows
        // the device language.
        DB_NAME = DB+"_"+locale.getLanguage();
        String key;
        int category;
        col=0;

        statuscode = new ArrayList<String>();
        statuscat = new ArrayList<Integer>();
        statuses = new ArrayList<String>();
        fvrFlag = new ArrayList<Integer>();

        if (selections[0]) {

            final ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(getApplicationContext(), DB_NAME);
            // The search opens its own handle; the field is left to the menu (favourite, delete).
            final SQLiteDatabase database = dbOpenHelper.openDataBase();

            // The text is matched anywhere by surrounding it with % wildcards. For the query it's,
            // the clause becomes statustext like '%it''s%'.
            final Cursor cursor = database.query(TABLE_NAME,
                    new String[] { STATUS_ID, STATUS_CATEGORY, STATUS_TEXT}, STATUS_TEXT + " like '%"+escapedQuery+"%'", null,
                    null, null, null);

            // moveToFirst on an empty result leaves the cursor after the last row, so the
            // isAfterLast check skips the loop when nothing matches.
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                do {
                    key = cursor.getString(0);
                    statuscode.add(key);
                    category = cursor.getInt(1);
                    statuscat.add(category);
                    String text = cursor.getString(2);
                    statuses.add(text);
                    // Catalog rows get flag 0, so the context menu offers add-to-favourites for
                    // them.
                    fvrFlag.add(0);
                    col++;
                } while (cursor.moveToNext());
            }
            cursor.close();
            dbOpenHelper.close();

        }

        // Each source opens and closes its own helper, so with both toggles on, two databases are
        // read one after the other.
        if (selections[1]) {
            final ExternalDbOpenHelper dbOpenHelperMy = new ExternalDbOpenHelper(getApplicationContext(), DB_MY);
            final SQLiteDatabase database = dbOpenHelperMy.openDataBase();

            final Cursor cursorMy = database.query(TABLE_MY,
                    new String[] { STATUS_ID, STATUS_CATEGORY, STATUS_TEXT}, STATUS_TEXT + " like '%"+escapedQuery+"%'", null,
                    null, null, null);

            cursorMy.moveToFirst();
            if (!cursorMy.isAfterLast()) {
                do {
                    key = cursorMy.getString(0);
                    statuscode.add(key);
                    category = cursorMy.getInt(1);
                    statuscat.add(category);
                    String text = cursorMy.getString(2);
                    statuses.add(text);
                    // Rows from the user's own database get flag 1, so the context menu offers
                    // delete for them.
                    fvrFlag.add(1);
                    col++;
                } while (cursorMy.moveToNext());
            }
            cursorMy.close();
            dbOpenHelperMy.close();
        }
    }

    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        int position=0;

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<String>(this, R.layout.my_list_row2, statuses);
            // ArrayAdapter.getItemId returns the position it is given, so position ends up equal
            // to the pressed row's id, which is its index in the parallel lists.
            position=(int)adapter.getItemId((int)info.id);

        int show = fvrFlag.get(position);
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

                // The row position is stored as the group id of every item, so
                // onContextItemSelected can find the row again without the menu info.
                menu.add(position, IDM_PH, 0, R.string.menu_photos);
                menu.add(position, IDM_EDIT_SEND, 0, R.string.menu_edit_send);
                menu.add(position, IDM_COPY, 0, R.string.menu_copy);
                // Exactly one of delete or favourite is added, depending on which source the row
                // came from.
                if (show ==1) {
                menu.add(position, IDM_DEL, 0, R.string.menu_del);
                }
                if (show ==0) {
                menu.add(position, IDM_FVR, 0, R.string.menu_fvr);
                }
                menu.add(position, IDM_SEND, 0, R.string.menu_send);
    }

    public boolean onContextItemSelected(MenuItem item) {
        String result = "";
        int index = item.getGroupId();
        // The group id set in onCreateContextMenu is the row index, so these reads pick the same
        // match from each parallel list.
        String message = statuses.get(index);
        int fvrcat = statuscat.get(index);
        // The code string must parse as an integer; it is used only by the delete case, but it is
        // parsed for every action.
        int fvridx = Integer.parseInt(statuscode.get(index));

        switch (item.getItemId()) {
        case IDM_PH:
            result = getString(R.string.imgstatus);

            final Intent intentphoto = new Intent(this, PhotoStatus.class);
            intentphoto.putExtra(KEY_STATUS, message);
            startActivity(intentphoto);
            break;

        case IDM_COPY:
            result = getString(R.string.send_copy);
            final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            final ClipData clip = ClipData.newPlainText("simple text", message);
            clipboard.setPrimaryClip(clip);

            break;

        case IDM_SEND:
            result = getString(R.string.send_share);
            final Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(Intent.createChooser(sendIntent, getString(R.string.send_share2)));
            break;

        case IDM_EDIT_SEND:
            result = getString(R.string.send_edit);

            final Intent inStatusScreen = new Intent(this, MyStatusActivity.class);
            inStatusScreen.putExtra(KEY_STATUS, message);
            startActivity(inStatusScreen);
            break;

        case IDM_FVR:
            result = getString(R.string.send_fvr);
            final ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this, DB_MY);
            database = dbOpenHelper.openDataBase();

            // Opens the user's own database here, not the catalog, and hands the text and category
            // to addFVR.
            ExternalDbOpenHelper.addFVR(this, database, message, fvrcat);
            dbOpenHelper.close();
            break;

        case IDM_DEL:
            result = getString(R.string.send_del);
            final ExternalDbOpenHelper dbOpenHelperDel = new ExternalDbOpenHelper(this, DB_MY);
            database = dbOpenHelperDel.openDataBase();
            // Deletes by numeric code from the user's own table, then closes the helper before
            // leaving.
            database.delete(TABLE_MY, STATUS_ID + " = " + fvridx, null);

            dbOpenHelperDel.close();

            // The current results still list the deleted row, so the activity finishes and starts
            // a new instance with empty results instead of updating the lists.
            finish();

            final Intent intentfvr = new Intent(this, AdvancedSearchActivity.class);
            intentfvr.putExtra("mId", 0);
            startActivity(intentfvr);
            break;

       default:
            super.onContextItemSelected(item);
            // Unhandled items still reach the toast below with empty text, and the method returns
            // true for every item.
            result = "";
            break;
        }

        final Toast appear = Toast.makeText(this, result, Toast.LENGTH_SHORT);
        appear.setGravity(Gravity.CENTER, 0, 0);
        appear.show();

        return true;
    }


    /**
     * Only logs each toggle; the dialog itself updates the selections array.
     */
    public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener
    {
       @Override
       public void onClick(DialogInterface dialog, int which, boolean isChecked)
       {
          Log.i("ME", options[which] + " selected: " + isChecked);
       }
    }

    public class DialogButtonClickHandler implements DialogInterface.OnClickListener
    {
       @Override
       public void onClick(DialogInterface dialog, int clicked)
       {
          switch(clicked)
          {
             case DialogInterface.BUTTON_POSITIVE:
                // Only the OK button saves, so closing the dialog another way persists nothing.
                // The in-memory selections array may still hold the new checks for the next
                // search.
                saveSelections();
                break;
          }
       }
     }

    protected void saveSelections()
    {
       for(int i=0; i < options.length; i++)
       {
          Log.i("ME", options[i] + " selected: " + selections[i]);
       }

       // A search with both sources off would find nothing, so this falls back to catalog only.
       // For example, both unchecked gives {true, false}, and that is what is saved.
       if (!selections[0] & !selections[1] ) {
           selections = new boolean[] {true, false};
       }

       sPref = getSharedPreferences("searchPREF", MODE_PRIVATE);
       SharedPreferences.Editor ed = sPref.edit();
       ed.putBoolean("search_cat", selections[0]);
       ed.putBoolean("search_fvr", selections[1]);
       // commit writes synchronously, so the saved toggles match the selections this activity will
       // use on its next search.
       ed.commit();

    }


}
