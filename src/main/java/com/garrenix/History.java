/*
 * Lists saved statuses from a local SQLite table, ordered by code descending, and offers actions
 * for each row. onCreate starts StatusDataLoad, which opens the database on a background thread
 * and fills eight parallel lists, one entry per row at the same index in each. Back on the UI
 * thread it binds the text list to the ListView. A tap shows which networks a status went to and
 * when. A long press builds a context menu whose group id carries the row index, and
 * onContextItemSelected uses that index to pass the text to a posting, photo, edit, share, copy or
 * delete-all action.
 */
package com.garrenix;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.garrenix.effphoto.PhotoStatus;
import com.garrenix.facebook.FacebookActivity;
import com.garrenix.moimir.MMActivity;
import com.garrenix.odnoklassniki.OKActivity;
import com.garrenix.twitter.TwitterActivity;
import com.garrenix.vkontakte.VkontakteActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class History extends ListActivity {

	/**
	 * Opened by the loader and by the delete-all confirmation, each time through a fresh helper
	 * that is closed right after use.
	 */
	private SQLiteDatabase database;
	private static final String DB = "mystatuses";
	private static final String TABLE_LOG = "statuslog";
	private static final String STATUS_TEXT = "statustext";
	private static final String STATUS_ID = "code";
	private static final String STATUS_TIME = "data";
	/**
	 * The lists below are parallel: index i in each describes the same database row, in query
	 * order, and the tap and menu handlers read them by list position.
	 */
	private ArrayList<String> statuses;
	private ArrayList<Long> times;
	private ArrayList<String> statuscode;
	/**
	 * Each flag is the integer column value; the tap handler treats 1 as published to that
	 * network.
	 */
	private ArrayList<Integer> vkFlags;
	private ArrayList<Integer> okFlags;
	private ArrayList<Integer> mmFlags;
	private ArrayList<Integer> fbFlags;
	private ArrayList<Integer> twFlags;
	private ListView listView;

	/**
	 * These keys name both the table's per-network columns and the boolean preferences that decide
	 * which network items appear in the context menu.
	 */
	private static final String NET_VK = "vk";
	private static final String NET_OK = "ok";
	private static final String NET_MM = "mm";
	private static final String NET_FB = "fb";
	private static final String NET_TW = "tw";

	static final String KEY_STATUS = "status";
	public static final int IDM_VK = 201;
	public static final int IDM_MAILRU = 202;
	public static final int IDM_COPY = 203;
	public static final int IDM_SEND = 204;
	public static final int IDM_VKs = 205;
	public static final int IDM_OKs = 206;
	public static final int IDM_FBs = 207;
	public static final int IDM_TWs = 208;
	public static final int IDM_MMs = 209;
	public static final int IDM_EDIT = 210;
	public static final int IDM_DELALL = 212;
	public static final int IDM_PH = 214;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smslist);
		String title = getString(R.string.history);

		ImageView img = (ImageView) findViewById(R.id.option_icon1);
		TextView mTextView = (TextView) findViewById(R.id.hello);
		img.setImageResource(R.drawable.history);
		mTextView.setText(title);
		// The header's extra button is hidden and made unclickable on this screen.
		ImageButton more = (ImageButton) findViewById(R.id.more);
		more.setVisibility(View.INVISIBLE);
		more.setClickable(false);
		
		ProgressDialog progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.making));
		// The dialog is handed to the task, which shows it before loading and dismisses it
		// afterwards.
		new StatusDataLoad(progress).execute();

	}

	// Класс загрузки даннных о статусах из БД
	public class StatusDataLoad extends AsyncTask<Void, Void, Void> {
		/**
		 * Loads rows on a background thread and binds them to the list on the UI thread.
		 */
		private ProgressDialog progress;
		private boolean success;
		private String result;

		public StatusDataLoad(ProgressDialog progress) {
			this.progress = progress;
		}

		@Override
		public void onPreExecute() {
			progress.show();
		}

		@Override
		public Void doInBackground(Void... unused) {
			// The database field set here is read by fillStatuses, so the open must come first,
			// and the close only after every row has been copied into the lists.
			ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(getApplicationContext(), DB);
			database = dbOpenHelper.openDataBase();

			fillStatuses();

			dbOpenHelper.close();
			success = true;

			return null;
		}

		@Override
		public void onPostExecute(Void unused) {
			if (success) {
				// setUpList touches views, so it runs here on the UI thread once the lists are
				// filled.
				setUpList();
			} else {
				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
			}

			progress.dismiss();
		}
	}

	// Заполнение адаптера
	private void setUpList() {
		// The adapter shows only the text list; the other lists stay aligned with it by position.
		setListAdapter(new ArrayAdapter<String>(this, R.layout.my_list_row2, statuses));
		listView = getListView();
		registerForContextMenu(getListView());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// Builds the tap message from the row's flags, each set network adding its name
				// and " -- ". For a row with vk and fb flags of 1, the toast reads the vk name,
				// the fb name, the date, then the hint text, separated by dashes.
				String nets = "";
				final int vk = vkFlags.get(position);
				final int ok = okFlags.get(position);
				final int mm = mmFlags.get(position);
				final int fb = fbFlags.get(position);
				final int tw = twFlags.get(position);
				if (vk == 1) {
					nets += getString(R.string.vk) + " -- ";
				}
				if (ok == 1) {
					nets += getString(R.string.ok) + " -- ";
				}
				if (mm == 1) {
					nets += getString(R.string.mm) + " -- ";
				}
				if (fb == 1) {
					nets += getString(R.string.fb) + " -- ";
				}
				if (tw == 1) {
					nets += getString(R.string.tw) + " -- ";
				}
				// With no network flag set, a fallback label takes the place of the network names.
				if (nets == "") {
					nets += getString(R.string.fvr) + " -- ";
				}

				// Stored times are in seconds; getFormattedDate converts them.
				String pubdata = getFormattedDate(times.get(position));
				Toast.makeText(getApplicationContext(), nets + pubdata + " -- -- " + getString(R.string.adv_context), Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	// Заполняем хранилище даннных о статусах из БД
	private void fillStatuses() {
		// Fresh lists on each load, so a reload never appends to older rows.
		statuscode = new ArrayList<String>();
		statuses = new ArrayList<String>();
		vkFlags = new ArrayList<Integer>();
		okFlags = new ArrayList<Integer>();
		mmFlags = new ArrayList<Integer>();
		fbFlags = new ArrayList<Integer>();
		twFlags = new ArrayList<Integer>();
		times = new ArrayList<Long>();
		// The column order here fixes the indexes read below: 0 code, 1 text, 2 to 6 the flags in
		// vk, ok, mm, fb, tw order, and 7 the time.
		Cursor cursor = database.query(TABLE_LOG, new String[] { STATUS_ID, STATUS_TEXT, NET_VK, NET_OK, NET_MM, NET_FB, NET_TW,
				STATUS_TIME }, null, null, null, null, STATUS_ID + " DESC");
		cursor.moveToFirst();
		// An empty table leaves the cursor after the last row, so every list stays empty and the
		// list shows nothing.
		if (!cursor.isAfterLast()) {
			do {
				String code = cursor.getString(0);
				statuscode.add(code);
				String text = cursor.getString(1);
				statuses.add(text);
				Integer vk = cursor.getInt(2);
				vkFlags.add(vk);
				Integer ok = cursor.getInt(3);
				okFlags.add(ok);
				Integer mm = cursor.getInt(4);
				mmFlags.add(mm);
				Integer fb = cursor.getInt(5);
				fbFlags.add(fb);
				Integer tw = cursor.getInt(6);
				twFlags.add(tw);
				long data = cursor.getInt(7);
				times.add(data);
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Adapter listAdapter = getListAdapter();
		// For an ArrayAdapter the item id equals the position, so item is the row index into the
		// parallel lists.
		int item = (int) listAdapter.getItemId((int) adapterContextMenuInfo.id);
		String statuses1 = statuses.get(item);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A network missing from preferences counts as enabled.
		Boolean vk = prefs.getBoolean(NET_VK, true);
		Boolean ok = prefs.getBoolean(NET_OK, true);
		Boolean mm = prefs.getBoolean(NET_MM, true);
		Boolean fb = prefs.getBoolean(NET_FB, true);
		Boolean tw = prefs.getBoolean(NET_TW, true);
		if (vk) {
			// The row index goes in as the group id so onContextItemSelected can find the same
			// status again.
			menu.add(item, IDM_VKs, 0, R.string.menu_vkcoms);
		}
		if (ok) {
			menu.add(item, IDM_OKs, 0, R.string.menu_okrus);
		}
		if (mm) {
			menu.add(item, IDM_MMs, 0, R.string.menu_mmrus);
		}
		if (fb) {
			menu.add(item, IDM_FBs, 0, R.string.menu_fbcoms);
		}
		// The Twitter item appears only for texts of at most 140 characters. A 200-character
		// status skips it but still gets edit, and the photo item if vk or fb is enabled, since
		// both of those allow up to 250.
		if (statuses1.length() < 141) {
			if (tw) {
				menu.add(item, IDM_TWs, 0, R.string.menu_twcoms);
			}
		}
		if (statuses1.length() < 251) {
			if (vk | fb) {
				menu.add(item, IDM_PH, 0, R.string.menu_photos);
			}
			menu.add(item, IDM_EDIT, 0, R.string.menu_edit);
		}
		// Copy, delete-all and share are offered for every row regardless of length or
		// preferences.
		menu.add(item, IDM_COPY, 0, R.string.menu_copy);
		menu.add(item, IDM_DELALL, 0, R.string.menu_delall);
		menu.add(item, IDM_SEND, 0, R.string.menu_send);

	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The group id set in onCreateContextMenu, that is, the row index.
		int item = menuItem.getGroupId();
		String statuses1 = statuses.get(item);
		// Each branch sets the toast text; the default branch leaves it empty, and a toast is
		// shown after every selection.
		CharSequence t = "";
		Intent intent;
		switch (menuItem.getItemId()) {

			case IDM_VKs:
				// The posting, photo and edit screens open only with a network connection;
				// otherwise only the no-internet toast is shown.
				if (isOnline()) {
					t = getString(R.string.send_vk);
					intent = new Intent(History.this, VkontakteActivity.class);
					intent.putExtra(KEY_STATUS, statuses1);
					startActivity(intent);
				} else {
					t = getString(R.string.send_noinet);
				}
				break;
			case IDM_OKs:
				if (isOnline()) {
					t = getString(R.string.send_ok);
					intent = new Intent(History.this, OKActivity.class);
					intent.putExtra(KEY_STATUS, statuses1);
					startActivity(intent);
				} else {
					t = getString(R.string.send_noinet);
				}
				break;
			case IDM_FBs:
				if (isOnline()) {
					t = getString(R.string.send_fb);
					intent = new Intent(History.this, FacebookActivity.class);
					intent.putExtra(KEY_STATUS, statuses1);
					startActivity(intent);
				} else {
					t = getString(R.string.send_noinet);
				}
				break;
			case IDM_TWs:
				if (isOnline()) {
					t = getString(R.string.send_tw);
					intent = new Intent(History.this, TwitterActivity.class);
					intent.putExtra(KEY_STATUS, statuses1);
					startActivity(intent);
				} else {
					t = getString(R.string.send_noinet);
				}
				break;
			case IDM_MMs:
				if (isOnline()) {
					t = getString(R.string.send_mailru);
					intent = new Intent(History.this, MMActivity.class);
					intent.putExtra(KEY_STATUS, statuses1);
					startActivity(intent);
				} else {
					t = getString(R.string.send_noinet);
				}
				break;
			case IDM_PH:
				if (isOnline()) {
					t = getString(R.string.send_ph);
					intent = new Intent(History.this, PhotoStatus.class);
					intent.putExtra(KEY_STATUS, statuses1);
					startActivity(intent); // Выбор фото к статусу
				} else {
					t = getString(R.string.send_noinet);
				}
				break;
			case IDM_EDIT:
				if (isOnline()) {
					t = getString(R.string.send_edit);
					intent = new Intent(History.this, MyStatusActivity.class);
					intent.putExtra(KEY_STATUS, statuses1);
					startActivity(intent); // Переход на страничку для ввода
					// текста статуса
				} else {
					t = getString(R.string.send_noinet);
				}
				break;
			case IDM_SEND:
				t = getString(R.string.send_share);
				// Plain-text share sent through the system chooser, so the user picks the
				// receiving app.
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, statuses1);
				startActivity(Intent.createChooser(shareIntent, getString(R.string.send_share2)));
				break;
			case IDM_COPY:
				t = getString(R.string.send_copy);
				// Below Honeycomb only the text clipboard class exists; from Honeycomb on, the
				// content clipboard takes a ClipData with a label.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					ClipboardManager clippy = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					clippy.setText(statuses1);
				} else {
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("simple text", statuses1);
					clipboard.setPrimaryClip(clip);
				}
				break;

			case IDM_DELALL:
				// This toast text is shown as soon as the dialog opens, before the user confirms.
				t = getString(R.string.send_del);
				AlertDialog.Builder added_bld = new AlertDialog.Builder(this);
				added_bld.setMessage(R.string.delall).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Deletes every row of the log table, then finishes and restarts this
						// activity so the list reloads from the now empty table.
						ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(History.this, DB);
						database = dbOpenHelper.openDataBase();
						database.delete(TABLE_LOG, null, null);
						dbOpenHelper.close();
						finish();
						Intent intent = new Intent(History.this, History.class);
						startActivity(intent);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				AlertDialog alert = added_bld.create();
				alert.setTitle(R.string.menu_delall);
				alert.show();
				break;
			default:
				super.onContextItemSelected(menuItem);
		}
		Toast toast = Toast.makeText(this, t, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		return true;
	}

	// Проверка доступности интернета
	public boolean isOnline() {
		// True when an active network exists and is connected or connecting; with no active
		// network, getActiveNetworkInfo gives null and the result is false.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	// Перевод даты из unixtime в привычный вид
	@SuppressLint("SimpleDateFormat")
	public static String getFormattedDate(long unixtime) {
		// The stored value is in seconds, so it is multiplied by 1000 for Date; for example, 60
		// becomes 60000 milliseconds. The pattern uses kk, the 1-to-24 hour field, so midnight
		// prints as 24.
		java.util.Date myDate = new java.util.Date(unixtime * 1000);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d MMM yyyy kk:mm:ss");
		return simpleDateFormat.format(myDate);
	}

	/**
	 * Reports this screen's start and stop to the analytics tracker.
	 */
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

}
