/*
 * Lists the status texts of one category from a per-language SQLite database and offers actions on
 * them, with an interstitial ad on back. onCreate resolves the category index, draws the header,
 * requests an ad and starts StatusDataLoad. That task reads the rows off the main thread into the
 * parallel lists statuses and statuscode, then setUpList binds them to the ListView and may
 * restore a bookmark. A long press opens a context menu whose actions are handled in
 * onContextItemSelected, while the popup menu offers search and bookmarking. Back goes through
 * displayInterstitial, and both ad networks share the "inter_ads_back" timestamp in preferences so
 * ads are spaced at least AppConstant.iTime seconds apart.
 */
package com.garrenix;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.garrenix.effphoto.PhotoStatus;
import com.garrenix.effphoto.imageslider.AppConstant;
import com.garrenix.fivestarslibrary.FiveStarsDialog;
import com.garrenix.fivestarslibrary.NegativeReviewListener;
import com.garrenix.fivestarslibrary.ReviewListener;
import com.garrenix.newpopupmenu.PopupMenu;
import com.garrenix.util.LocaleHelper;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;

import java.util.ArrayList;
import java.util.Locale;

public class IdevOwnSqliteDbActivity extends FragmentActivity implements PopupMenu.OnItemSelectedListener,
		NegativeReviewListener, ReviewListener {
	/**
	 * Set in onCreate to "statuses_" plus the device language code, for example "statuses_en", and
	 * read by StatusDataLoad, so it must be assigned before the task is executed.
	 */
	String DB_NAME;
	// имя таблицы БД
	private static final String TABLE_NAME = "statuses";
	private static final String DB = "statuses";
	/**
	 * Item ids of the long-press context menu, matched against the switch in
	 * onContextItemSelected.
	 */
	public static final int IDM_PH = 212;
	public static final int IDM_EDIT_SEND = 210;
	public static final int IDM_FVR = 211;
	public static final int IDM_COPY = 203;
	public static final int IDM_SEND = 204;
	// имена полей в БД
	private static final String STATUS_ID = "code";
	private static final String STATUS_CATEGORY = "category";
	private static final String STATUS_TEXT = "statustext";
	/**
	 * Intent extra key under which the chosen status text is handed to PhotoStatus and
	 * MyStatusActivity.
	 */
	static final String KEY_STATUS = "status";

	/**
	 * Opened by StatusDataLoad for the status database and reassigned to the "mystatuses" database
	 * by the favourite action.
	 */
	private SQLiteDatabase database;
	/**
	 * Copy of the category index for the click listeners, which pass it on to RandomStatus.
	 */
	private int mId2;
	/**
	 * 0 selects AdMob and 1 selects Yandex; it switches to 1 when an AdMob load fails.
	 */
	private int adSource = 0;
	/**
	 * True only between a Yandex onAdLoaded and the ad being shown, failing to load or being
	 * destroyed; displayInterstitial shows the ad only while it is true.
	 */
	private boolean yaLoad = false;
	private InterstitialAdLoader yaInterstitialAdLoader = null;
	private static final String DB_MY = "mystatuses";
	private ListView listView;
	/**
	 * Category index of the loaded list, reused when bookmarking and when saving favourites.
	 */
	private int Category = 1;
	/**
	 * statuses holds the texts and statuscode the matching codes, at the same index for the same
	 * row.
	 */
	private ArrayList<String> statuses;
	private ArrayList<String> statuscode;
	private SharedPreferences prefs;
	private String lang;
	private AdRequest yaAdRequest;
	ProgressDialog pDialog;
	private com.yandex.mobile.ads.interstitial.InterstitialAd yaInterstitialAd;
	private ImageButton ibOperationMore;

	private InterstitialAd interstitial;
	/**
	 * Item ids of the popup menu, handled in onItemSelected.
	 */
	private static final int SEARCH = 0, BOOKMARK = 1;

	/**
	 * Set to 1 when the activity is opened through the bookmark, so that setUpList scrolls to the
	 * saved row.
	 */
	private int mark = 0;

	PopupMenu menu;

	@Override
	protected void attachBaseContext(Context base) {
		// Wraps the base context through LocaleHelper so that resources resolve in the locale it
		// selects.
		super.attachBaseContext(LocaleHelper.onAttach(base));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.smslist);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		listView = (ListView) findViewById(R.id.statList);
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Either flag routes ads to Yandex instead of AdMob.
		if (AppConstant.showYa || AppConstant.noAdmob) {
			adSource = 1;
		}
		// Requested at creation so that an ad may already be loaded when back is pressed.
		requestNewInterstitial(adSource);
		lang = Locale.getDefault().getLanguage();

		int mId = 0;
		Bundle extras = getIntent().getExtras();
			mId = extras.getInt("mId");
		// 1000 means "open the bookmark". For example, if a bookmark saved mId 3 and pos 40,
		// category 3 is loaded and the list scrolls to row 40.
		if(mId==1000){
			mark = 1;
		  mId = prefs.getInt("mId", 0);}
		// getStringFromArray returns "" for an out-of-range index, so the header is then empty
		// instead of throwing.
		String mCat = getStringFromArray(R.array.senderMenu, mId);
		// Icons are indexed in parallel with senderMenu by the same category index, and the typed
		// array is recycled once the one resource id has been read.
		TypedArray images = getResources().obtainTypedArray(R.array.sender_icons);

		ImageView image = (ImageView) findViewById(R.id.option_icon1);
		TextView hello = (TextView) findViewById(R.id.hello);
		image.setImageResource(images.getResourceId(mId, -1));
		images.recycle();
		hello.setText(mCat);
		menu = new PopupMenu(IdevOwnSqliteDbActivity.this);
		menu.setHeaderTitle("Menu");
		menu.setOnItemSelectedListener(IdevOwnSqliteDbActivity.this);
		menu.add(SEARCH, R.string.search).setIcon(this.getResources().getDrawable(R.drawable.search32));
		menu.add(BOOKMARK, R.string.bookmark).setIcon(this.getResources().getDrawable(R.drawable.bookmark));

		ibOperationMore = (ImageButton) findViewById(R.id.more);
		ibOperationMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				menu.show(view);
			}
		});

		// The rating dialog is only built when Main.isOnline reports a connection, and its review
		// callbacks go to onNegativeReview and onReview.
		if (Main.isOnline(this)) {

			new FiveStarsDialog(this, "feedback@mail.example").
					setRateText(getString(R.string.rate1) + " " + getString(R.string.app_name) + getString(R.string.rate2)).
					setStarColor(Color.parseColor("#fed136")).setForceMode(true).
					setUpperBound(4).
					setNegativeReviewListener(this).
					setReviewListener(this)
					.setPositiveButtonText("OK").setNegativeButtonText(getString(R.string.later)).setNeverButtonText(getString(R.string.updateNo)).showAfter();
		}


		// This button is hidden. Its listener opens RandomStatus with sId 0 and then finishes this
		// activity.
		ImageView rand = (ImageView) findViewById(R.id.sms_sender2);
		rand.setImageResource(R.drawable.oneline);
		rand.setVisibility(View.GONE);
		mId2 = mId;
		rand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOneStatus(mId2, 0);
				finish();


			}
		});
		DB_NAME = DB + "_" + lang;

		StatusDataLoad myLoad = new StatusDataLoad();
		// The category index is passed to the task as its single parameter.
		myLoad.execute(mId);

	}

	/**
	 * Creates the dialog once and reuses it. It is not cancelable, so the user waits until
	 * onPostExecute dismisses it.
	 */
	private void showProgressDialog() {
		if (pDialog == null) {
			pDialog = new ProgressDialog(this);
			pDialog.setMessage(getString(R.string.making));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
		}
		pDialog.show();
	}

	private void dismissProgressDialog() {
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}

	/**
	 * Detaches the listener so a released ad cannot call finish, and clears yaLoad so
	 * displayInterstitial will not try to show it.
	 */
	private void destroyInterstitialAd() {
		if (yaInterstitialAd != null) {
			yaInterstitialAd.setAdEventListener(null);
			yaInterstitialAd = null;
			yaLoad = false;
		}
	}

	@Override
	protected void onDestroy() {
		// Dismisses a showing progress dialog before the window goes away.
		dismissProgressDialog();
		super.onDestroy();
		if (yaInterstitialAdLoader != null) {
			yaInterstitialAdLoader.setAdLoadListener(null);
			yaInterstitialAdLoader = null;
		}
		destroyInterstitialAd();
	}

	/**
	 * Passes the category index and the clicked row id to RandomStatus as ints under "mId" and
	 * "sId". With an ArrayAdapter the row id equals the row position.
	 */
	private void showOneStatus(long mId, long id) {
		Bundle bundle = new Bundle();
		bundle.putInt("mId", (int) mId);
		bundle.putInt("sId", (int) id);

		Intent i = new Intent(IdevOwnSqliteDbActivity.this, RandomStatus.class);

		// Add the bundle to the intent.
		i.putExtras(bundle);

		// Start the RandomStatus activity.
		startActivityForResult(i, 1);

	}

	private void setUpList() {

		// The adapter is backed directly by the statuses list filled in fillStatuses.
		listView.setAdapter(new ArrayAdapter<String>(
				this, R.layout.my_list_row2, statuses));

		// Bookmark restore: "pos" holds the first visible row saved by the bookmark menu item.
		if(mark == 1){
			int firstVisibleRow;
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);

			firstVisibleRow = prefs.getInt("pos", 0);

			listView.setSelection(firstVisibleRow);
			Context context=getApplicationContext();
			CharSequence text=getString(R.string.your_bookmark);
			int duration=Toast.LENGTH_SHORT;

			Toast toast=Toast.makeText(context, text, duration);
			toast.show();

		}
		registerForContextMenu(listView);
		// A tap opens that row in RandomStatus, using its position as sId.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				showOneStatus(mId2, id);
			}
		});
	}

	// загрузить статусы категории из БД в списки
	private void fillStatuses(int mId) {
		Category = mId;
		// The "sortst" preference is passed straight through as the ORDER BY clause. When it is
		// null, SQLite returns rows in its default order.
		String sortOrder = PreferenceManager.getDefaultSharedPreferences(this).getString("sortst", null);
		statuscode = new ArrayList<String>();
		statuses = new ArrayList<String>();

		String[] columns = new String[]{STATUS_ID, STATUS_CATEGORY, STATUS_TEXT};
		// Matches rows whose category equals the index as text, for example category like '3',
		// since the pattern has no wildcards.
		String selection = STATUS_CATEGORY + " like '" + Category + "'";
		final Cursor cursor = database.query(TABLE_NAME, columns, selection, null, null,
				null, sortOrder);
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and both lists stay empty.
		cursor.moveToFirst();
		// проверка на наличие данных в таблице
		if (!cursor.isAfterLast()) {
			do {
				// Columns 0 and 2 follow the columns array (code and text); the category column at
				// index 1 is not read.
				final String code = cursor.getString(0);
				statuscode.add(code);
				final String text = cursor.getString(2);
				statuses.add(text);
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo aMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.my_list_row2, statuses);
		// ArrayAdapter.getItemId returns the position, so the group id on every item is the
		// long-pressed row index, for example 5 for the sixth row.
		int id = (int) adapter.getItemId((int) aMenuInfo.id);
        menu.add(id, IDM_PH, 0, R.string.menu_photos);
		menu.add(id, IDM_EDIT_SEND, 0, R.string.menu_edit_send);
		menu.add(id, IDM_COPY, 0, R.string.menu_copy);
		menu.add(id, IDM_FVR, 0, R.string.menu_fvr);
		menu.add(id, IDM_SEND, 0, R.string.menu_send);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The group id is the row position. statuses and statuscode are filled in the same order
		// by fillStatuses, so one index serves both lists.
		int id = item.getGroupId();
		final String status = statuses.get(id);
		Integer.parseInt(statuscode.get(id));
		String text = "";
		switch (item.getItemId()) {
			case IDM_SEND:
				text = getString(R.string.send_share);
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, status);
				sendIntent.setType("text/plain");
				startActivity(Intent.createChooser(sendIntent, getString(R.string.send_share2)));
				break;
            case IDM_PH:
                text = getString(R.string.imgstatus);
                Intent intent4 = new Intent(this, PhotoStatus.class);
                intent4.putExtra(KEY_STATUS, status);
				startActivity(intent4);
                break;
			case IDM_EDIT_SEND:
				text = getString(R.string.send_edit);
				Intent intent = new Intent(this, MyStatusActivity.class);
				intent.putExtra(KEY_STATUS, status);
				startActivity(intent);
				break;
			case IDM_FVR:
				text = getString(R.string.send_fvr);
				// Opens the "mystatuses" database, stores the status under the current Category
				// through addFVR, then closes the helper.
				ExternalDbOpenHelper dbs = new ExternalDbOpenHelper(this, DB_MY);
				database = dbs.openDataBase();
				ExternalDbOpenHelper.addFVR(this, database, status, Category);
				dbs.close();
				break;
			case IDM_COPY:
				text = getString(R.string.send_copy);
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("simple text", status);
				clipboard.setPrimaryClip(clip);
				break;
			default:
				super.onContextItemSelected(item);
		}
		// Each handled action shows its confirmation text centred on screen.
		Toast toast = Toast.makeText(IdevOwnSqliteDbActivity.this, text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		return true;

	}

	/**
	 * Any exception, such as an index past the array length, falls through to the empty-string
	 * return.
	 */
	private String getStringFromArray(int array, int index) {
		try {
			Resources res = getResources();
			String items[] = res.getStringArray(array);
			return items[index];
		} catch (Exception e) {
		}
		return "";
	}

	private void showActivity(Class<?> cls) {
		startActivity(new Intent(this, cls));
	}

	private void requestNewInterstitial(int ad) {
		// Throttle: on the very first call the stored time is set to now, so seconds is 0. For
		// example, with iTime 60 and a last ad shown 90 s ago, 90 ≥ 60 and an ad is loaded.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		long now = System.currentTimeMillis();
		long lastPress = prefs.getLong("inter_ads_back", 0);
		if (lastPress == 0) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putLong("inter_ads_back", now);
			edit.commit();
			lastPress = now;
		}

		long seconds = (now - lastPress) / 1000;

		if (seconds >= AppConstant.iTime) {

			if (ad == 1) {
				// The Yandex loader's listener keeps the loaded ad and sets yaLoad, which
				// displayInterstitial checks before showing.
				yaInterstitialAdLoader = new InterstitialAdLoader(this);
				yaInterstitialAdLoader.setAdLoadListener(new InterstitialAdLoadListener() {
					@Override
					public void onAdLoaded(com.yandex.mobile.ads.interstitial.InterstitialAd interstitialAd) {
						yaInterstitialAd = interstitialAd;
						yaLoad = true;


					}

					@Override
					public void onAdFailedToLoad(AdRequestError adRequestError) {
						yaLoad = false;

					}
				});
				loadYaInterstitialAd();
			} else {
				loadAd();
			}
		}
	}

	private void loadYaInterstitialAd() {
		if (yaInterstitialAdLoader != null) {
			// The ad unit id comes from the ya_inter_back string resource.
			final AdRequestConfiguration adRequestConfiguration = new AdRequestConfiguration.Builder(getString(R.string.ya_inter_back)).build();
			yaInterstitialAdLoader.loadAd(adRequestConfiguration);
		}
	}

	/**
	 * Attached just before show. Only onAdDismissed acts: it finishes the activity to complete the
	 * back navigation, so if the ad fails to show the activity stays open.
	 */
	private InterstitialAdEventListener mInterstitialAdEventListener = new InterstitialAdEventListener() {
		public void onAdClicked() {


		}

		public void onAdDismissed() {

			finish();

		}

		@Override
		public void onAdFailedToShow(AdError adError) {

		}

		@Override
		public void onAdImpression(ImpressionData data) {

		}

		@Override
		public void onAdShown() {

		}

	};

	public void displayInterstitial(int source) {
		long now = System.currentTimeMillis();
		long lastPress = prefs.getLong("inter_ads_back", 0);
		// Seconds since the last ad was shown, compared with the same AppConstant.iTime bound as
		// requestNewInterstitial.
		long seconds = (now - lastPress) / 1000;
		// Back either shows a ready ad or finishes at once. After a Yandex ad the activity
		// finishes in onAdDismissed, after an AdMob ad in onAdDismissedFullScreenContent.
		if (source == 1) {
			if (yaLoad == true&seconds >= AppConstant.iTime ) {
				yaInterstitialAd.setAdEventListener(mInterstitialAdEventListener);
				yaInterstitialAd.show(this);
				yaLoad = false;
				// Recording the show time restarts the spacing window for the next request and
				// display.
				SharedPreferences.Editor edit = prefs.edit();
				edit.putLong("inter_ads_back", now);
				edit.commit();

			} else {
				finish();
			}
		} else {
			// interstitial is non-null only from AdMob onAdLoaded until the ad is dismissed or
			// fails to show.
			if (interstitial != null&seconds >= AppConstant.iTime) {
				interstitial.show(this);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putLong("inter_ads_back", now);
				edit.commit();

			} else {
				finish();
			}

		}

	}

	@Override
	public void onBackPressed() {
		// Back never calls super. Finishing happens in displayInterstitial or in the ad's
		// dismissal callback.
		displayInterstitial(adSource);

	}

	/**
	 * Reads the category's rows on a background thread, then binds the list and dismisses the
	 * progress dialog on the UI thread.
	 */
	public class StatusDataLoad extends AsyncTask<Integer, Void, Void> {
		private String result;
		private boolean loaded;

		@Override
		protected void onPreExecute() {


			showProgressDialog();
		}

		@Override
		protected Void doInBackground(Integer... params) {

			// fillStatuses fills the statuses and statuscode fields here. setUpList reads them
			// only in onPostExecute, after this method returns.
			ExternalDbOpenHelper dbHelper =new  ExternalDbOpenHelper(getApplicationContext(), DB_NAME);
			database = dbHelper.openDataBase();
			fillStatuses(params[0]);
            dbHelper.close();
				loaded = true;


			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// When the activity is already finishing, the list is not bound; onDestroy then
			// dismisses the dialog.
			if (isFinishing()) {
				return;
			}
			if (loaded) {
				setUpList();
			} else {
				Toast.makeText(getApplicationContext(), this.result, Toast.LENGTH_LONG).show();
			}
			dismissProgressDialog();
		}
	}

	@Override
	public void onItemSelected(com.garrenix.newpopupmenu.MenuItem item) {
		menu.dismiss();
		switch (item.getItemId()){
			case SEARCH:
				showActivity(AdvancedSearchActivity.class);
				break;
			case BOOKMARK:
				int firstVisibleRow;
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(this);
				// Saves the category and first visible row, which onCreate and setUpList read back
				// when the activity is opened with mId 1000.
				firstVisibleRow = listView.getFirstVisiblePosition();
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt("mId", Category);
				edit.putInt("pos", firstVisibleRow);
				edit.commit();
				Context context=getApplicationContext();
				CharSequence text=getString(R.string.set_bookmark);
				int duration=Toast.LENGTH_SHORT;

				Toast toast=Toast.makeText(context, text, duration);
				toast.show();
				break;
			default:
				break;
		}


	}

	@Override
	public boolean onContextItemSelected(com.garrenix.newpopupmenu.MenuItem item) {
		// Returning false leaves popup-menu context selections unhandled.
		return false;
	}

	@Override
	public void onNegativeReview(int stars) {
		// Both review callbacks only write to the log.
		Log.d("myLogs", "Negative review " + stars);
	}

	@Override
	public void onReview(int stars) {
		Log.d("myLogs", "Review " + stars);
	}
	public void loadAd() {

		com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();

		// The ad unit id comes from the admob_publisher_id_inter_back string resource.
		InterstitialAd.load(this, getString(R.string.admob_publisher_id_inter_back), adRequest,
				new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(InterstitialAd interstitialAd) {
						// The interstitial reference will be null until
						// an ad is loaded.
						interstitial = interstitialAd;
						Log.i("myLogs", "onAdLoaded");
						// Dismissal clears the reference and finishes the activity. A failure to
						// show only clears it, so back then finishes directly.
						interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
							@Override
							public void onAdDismissedFullScreenContent() {
								interstitial = null;
								Log.d("TAG", "The ad was dismissed.");
								finish();
							}

							@Override
							public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
								interstitial = null;
								Log.d("TAG", "The ad failed to show.");
							}

							@Override
							public void onAdShowedFullScreenContent() {

								Log.d("TAG", "The ad was shown.");
							}
						});
					}

					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						// Handle the error
						Log.i("myLogs", loadAdError.getMessage());
						interstitial = null;
						// Falls back to Yandex: later back presses take the Yandex path, and the
						// request repeats the same time check before loading.
						adSource = 1;
						requestNewInterstitial(adSource);
					}
				});

	}
}
