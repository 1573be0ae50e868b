/*
 * Shows the list of statuses written by one author, chosen by the index passed in the "mId" extra.
 * Loading runs in UserDataLoad: it POSTs the device language, the author index and a SHA digest of
 * the app signature to the server, parses the XML reply into statusList and the parallel
 * cArray/sArray lists, then binds the list with setUpList. Tapping a row opens RandomStatus, and a
 * long press offers copy, share, edit, photo and favourite actions. On back, an interstitial from
 * one of two ad networks may be shown first, gated by a timestamp stored in shared preferences
 * under "inter_ads_back".
 */
package com.garrenix;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.garrenix.effphoto.PhotoStatus;
import com.garrenix.effphoto.imageslider.AppConstant;
import com.garrenix.fivestarslibrary.FiveStarsDialog;
import com.garrenix.util.LocaleHelper;
import com.garrenix.util.XMLParserPost;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/***
 * Загрузка статусов выбранного автора
 */
public class UserStatuses extends FragmentActivity {
	//id для контекстного меню (изменить, скопировать и т.д.)
	public static final int IDM_COPY = 203;
	/**
	 * Menu item ids for the context menu; IDM_PH and IDM_EDIT_SEND are only offered for statuses
	 * shorter than 251 characters.
	 */
	public static final int IDM_SEND = 204;
	public static final int IDM_EDIT_SEND = 210;
	public static final int IDM_FVR = 211;
	public static final int IDM_PH = 212;
	// В XML-е значение этих полей следующие
	static final String KEY_ITEM = "item";
	/**
	 * Each parsed row map uses these keys. The values under KEY_CODE and KEY_CAT are later parsed
	 * with Integer.parseInt, so they must hold digits.
	 */
	static final String KEY_STATUS = "status";
	static final String KEY_CAT = "category";
	static final String KEY_CODE = "code";
	static final String KEY_ADDTIME="addtime";
	static final String KEY_RESULT = "result";
	static final String KEY_ANS = "answer";
	// имена таблицы и базы данных
	private static final String TABLE_STNEW="stnew";
	/**
	 * Database name given to ExternalDbOpenHelper when a status is saved to favourites.
	 */
	private static final String DB_MY = "mystatuses";
	/**
	 * Set in onCreate to the default locale's language code and sent to the server as the "table"
	 * parameter.
	 */
	String TABLE_LANG;
		// Адрес скрипта на сервере
	private static final String URL = "https://statuses.example/cgi-bin/apps/showstatus.cgi";
	/**
	 * Set to "Error" by the background load when no list can be shown, and to null on success;
	 * onPostExecute picks its branch from this value.
	 */
	String st1;
	private SQLiteDatabase database;
	private SimpleAdapter adapter;
	private ListView listView;
	/**
	 * Row map of the status last touched through the context menu; replaced on every menu open and
	 * item selection.
	 */
	private HashMap<String, String> statuses;
	ArrayList<HashMap<String, String>> statusList;
	private ArrayList<String> cArray;
	private ArrayList<String> sArray;
	/**
	 * Author index kept from the "mId" extra so list clicks can pass it on to RandomStatus.
	 */
	private int mId2;
	ProgressDialog pDialog;
	private SharedPreferences prefs;
	// What ad will we show
	private int adSource = 0;
	private AdRequest yaAdRequest;
	private com.yandex.mobile.ads.interstitial.InterstitialAd yaInterstitialAd;
	/**
	 * True only between a Yandex ad loading and being shown, so displayInterstitial never calls
	 * show on a null or used ad.
	 */
	private boolean yaLoad = false;
	private InterstitialAdLoader yaInterstitialAdLoader = null;

	/**
	 * Loaded AdMob ad, or null if none is loaded or after it was dismissed or failed to show.
	 */
	private InterstitialAd interstitial;

	@Override
	protected void attachBaseContext(Context newBase){
		super.attachBaseContext(LocaleHelper.onAttach(newBase));
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smslist);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		listView = (ListView) findViewById(R.id.statList);
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		// Chosen before the first ad request so that both the preload here and onBackPressed use
		// the same network.
		if (AppConstant.showYa || AppConstant.noAdmob) {
			adSource = 1;
		}
		requestNewInterstitial(adSource);

		Bundle extras = getIntent().getExtras();
		// The same index selects the author's name in senderMenu and icon in sender_icons;
		// getResourceId returns -1 if the index has no entry.
		int mId = extras.getInt("mId");
		mId2 = mId;
		//Имя и аватарка автора
		String title = getStringFromArray(R.array.senderMenu, mId);

		TypedArray sMenu =this.getResources().obtainTypedArray(R.array.sender_icons);
		ImageView senderimg = (ImageView) findViewById(R.id.option_icon1);
		TextView hello = (TextView) findViewById(R.id.hello);

		senderimg.setImageResource(sMenu.getResourceId(mId, -1));
		// A TypedArray must be recycled after use; the resource id has already been read, so this
		// is safe.
		sMenu.recycle();
		hello.setText(title);

		String language = Locale.getDefault().getLanguage();

		ImageButton btMore = findViewById(R.id.more);
		btMore.setVisibility(View.INVISIBLE);
		btMore.setClickable(false);


		/* оценка приложения */
		if (Main.isOnline(this)) {
			// The rating prompt is only built when the device is online.
			new FiveStarsDialog(this, "feedback@statuses.example")
					.setRateText(getString(R.string.rate1)+" "+getString(R.string.app_name)+getString(R.string.rate2))
					.setStarColor(Color.parseColor("#fed136"))
					.setForceMode(true)
					.setUpperBound(4)
					.setPositiveButtonText("OK")
					.setNegativeButtonText(getString(R.string.later))
					.setNeverButtonText(getString(R.string.updateNo))

					.showAfter();
		}


		TABLE_LANG = language;


			// Starts the background load; the list stays empty until onPostExecute calls
			// setUpList.
			new UserDataLoad().execute(String.valueOf(mId));



	}
	/***-- Progress Dialog --**/
	private void showProgressDialog() {
		// The dialog is created once and reused. Because it cannot be cancelled, it stays up until
		// dismissProgressDialog runs after loading or in onDestroy.
		if (pDialog == null) {
			pDialog = new ProgressDialog(this);
			pDialog.setMessage(getString(R.string.making));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
		}
		pDialog.show();
	}

	private void dismissProgressDialog() {
		if (pDialog != null && pDialog.isShowing())
			pDialog.dismiss();
	}



	private void destroyInterstitialAd() {
		// Detaching the event listener stops an ad dismissal from calling finish on this activity
		// after it is gone.
		if (yaInterstitialAd != null) {
			yaInterstitialAd.setAdEventListener(null);
			yaInterstitialAd = null;

			// Clean up the reference, indicating the ad is no longer ready
			yaLoad = false;
		}
	}


	@Override
	protected void onDestroy() {
		// Dismissed here because onPostExecute returns early without dismissing when the activity
		// is already finishing.
		dismissProgressDialog();
		super.onDestroy();
		if (yaInterstitialAdLoader != null) {
			yaInterstitialAdLoader.setAdLoadListener(null);
			yaInterstitialAdLoader = null;
		}
		destroyInterstitialAd();


	}

	//While status selected
	private void showOneStatus(long mId, long sId) {
		Bundle extras = new Bundle();
		// The long ids are narrowed to int. sId is the clicked list position, which indexes cArray
		// and sArray in RandomStatus.
		extras.putInt("mId", (int) mId);
		extras.putInt("sId", (int) sId);
		extras.putStringArrayList("cArray", cArray);
		extras.putStringArrayList("sArray", sArray);
		Intent intent = new Intent(UserStatuses.this, RandomStatus.class);
		intent.putExtras(extras);
		startActivityForResult(intent, 1);
	}

	/**
	 * - Обновление ListView с помощью SimpleAdapter-------/****
	 */
	private void setUpList() {
		// Row layout my_list_row2 shows only the status text (KEY_STATUS into R.id.status).
		adapter = new SimpleAdapter(
				getApplicationContext(),
				statusList, R.layout.my_list_row2, new String[]{KEY_STATUS}, new int[]{
				R.id.status});

		// Отображение списка
		listView.setAdapter(adapter);

		//контекстное меню
		registerForContextMenu(listView);

		// Клик по ListItem
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


				// For SimpleAdapter, id equals the row position, so mId2 and the position are
				// passed on.
				showOneStatus(mId2, id);

			}
		});

	}
	private String resultFrom;
	/**
	 * Создание контекстного меню
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		SimpleAdapter mAdapter = new SimpleAdapter(
				getApplicationContext(),
				statusList, R.layout.my_list_row2, new String[]{KEY_STATUS}, new int[]{
				R.id.status});

		// SimpleAdapter.getItemId returns its argument, so postPosition equals the long-pressed
		// row's position in statusList.
		int postPosition = (int) mAdapter.getItemId((int) info.id);
		statuses = new HashMap<String, String>();
		statuses = statusList.get(postPosition);

		// The row position is stored as the menu group id so onContextItemSelected can find the
		// same row again.
		int menuItemIndex = postPosition;
		String postString = statuses.get(KEY_STATUS);
		// Example: a 300-character status gets only copy, favourite and share; a 100-character one
		// gets all five items.
		if (postString.length()<251) {
			menu.add(menuItemIndex, IDM_PH, Menu.NONE, R.string.menu_photos);
			menu.add(menuItemIndex, IDM_EDIT_SEND, Menu.NONE, R.string.menu_edit_send);
		}
		menu.add(menuItemIndex, IDM_COPY, Menu.NONE, R.string.menu_copy);
		menu.add(menuItemIndex, IDM_FVR, Menu.NONE, R.string.menu_fvr);
		menu.add(menuItemIndex, IDM_SEND, Menu.NONE, R.string.menu_send);


	}

	/**
	 * Обработка выбора позиции контекстного меню
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The group id holds the statusList index set in onCreateContextMenu.
		int menuItemIndex = item.getGroupId();
		// The group id was set from statusList in onCreateContextMenu, so this fetches the same
		// row map.
		statuses = statusList.get(menuItemIndex);
		final String statusText = statuses.get(KEY_STATUS);
		// Integer.parseInt throws NumberFormatException if the code is missing or not numeric,
		// which would stop the menu action.
		final int code = Integer.parseInt(statuses.get(KEY_CODE));

		switch(item.getItemId()){
			case IDM_COPY:
				// Each case sets resultFrom, which is shown as a centred toast after the switch.
				resultFrom = getString(R.string.send_copy);
				ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("simple text",statusText);
				clipboard.setPrimaryClip(clip);
				break;
			case IDM_SEND:
				resultFrom = getString(R.string.send_share);
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, statusText);
				startActivity(Intent.createChooser(sendIntent, getString(R.string.send_share2)));
				break;
			case IDM_EDIT_SEND:
				resultFrom = getString(R.string.send_edit);
				Intent editIntent = new Intent(UserStatuses.this, MyStatusActivity.class);
				editIntent.putExtra("status",statusText);
				startActivity(editIntent);
				break;
			case IDM_PH:
				resultFrom = getString(R.string.imgstatus);
				Intent phIntent = new Intent(UserStatuses.this, PhotoStatus.class);
				phIntent.putExtra("status",statusText);
				startActivity(phIntent);
				break;
			case IDM_FVR:
				resultFrom = getString(R.string.send_fvr);
				// The database is opened for this one insert and closed right after; the category
				// text must parse as an int.
				ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this, DB_MY);
				database = dbOpenHelper.openDataBase(); //Opening the DB
				String cat1 = statuses.get(KEY_CAT);
				ExternalDbOpenHelper.addFVR(this,database,statusText,Integer.parseInt(cat1));
				dbOpenHelper.close(); //Closing the DB
				break;
			default:
				super.onContextItemSelected(item);
				// Unknown items still reach the toast below, with empty text.
				resultFrom = "";
				break;
		}
		Toast msg = Toast.makeText(this, resultFrom, Toast.LENGTH_SHORT);
		msg.setGravity(Gravity.CENTER, 0, 0);
		msg.show();

		return true;
	}

	/* Чтение getResources().getStringArray без падения приложения */
	private String getStringFromArray(int pole, int idx){
		String retstring;
		// Any failure, such as a missing array or an index past its end, yields an empty string
		// instead of a crash.
		try {
			Resources res = getResources();
			String[] strArray = res.getStringArray(pole);
			retstring = strArray[idx];
		} catch (Exception e){
			retstring = "";
		}
		return retstring;

	}

	/* Паралельный способ загрузки СПИСКА статусов отдельного АВТОРА*/
	public class UserDataLoad extends AsyncTask<String, Void, Void> {
		private String result;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(); //показываем крутилку с сообщением
		}

		@Override
		protected Void doInBackground(String... params) {
			// The signature digest is sent as "sign" together with the table and the author index
			// (params[0]).
			String packageSign = takeAppSign(getPackageManager(), getApplicationContext());
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("table", TABLE_LANG));
			nameValuePairs.add(new BasicNameValuePair("category", params[0]));
			nameValuePairs.add(new BasicNameValuePair("sign", packageSign));

			// statusList is replaced on the background thread. The UI thread reads it only after
			// onPostExecute.
			statusList = new ArrayList<HashMap<String, String>>();
			XMLParserPost parser = new XMLParserPost();
			String xml = parser.getXmlFromUrlPost(URL,nameValuePairs);

			// An empty reply, a literal "non", or a page containing "404 Not Found" is treated as
			// no source. The | operators evaluate all three tests, so xml.contains runs even when
			// xml is "non" or empty.
			if ("non".equals(xml) | (xml.contains("404 Not Found"))| ("".equals(xml))){
				st1 = "Error";
				result = getString(R.string.no_source);
				return null;
			}
			// If parsing fails, result becomes the no_source text, which is not "OK", so doc is
			// not used below.
			Document doc = parser.getDomElement(xml);
			if (doc!=null) {

				NodeList nl = doc.getElementsByTagName(KEY_ANS);
					Element ans = (Element) nl.item(0);
					// The server's result text inside its answer element decides success; anything
					// other than "OK" is shown to the user as the error toast.
					result = (parser.getValue(ans, KEY_RESULT));
			}
			else result = getString(R.string.no_source);
			if ("OK".equals(result)) {
					st1 = null;
					NodeList nl = doc.getElementsByTagName(KEY_ITEM);

					// cArray and sArray run parallel to statusList, one entry per item at the same
					// index. RandomStatus receives them together with sId as an index into them.
					cArray = new ArrayList<>();
					sArray = new ArrayList<>();
					// A reply with zero items still counts as success and shows an empty list.
					for (int i = 0; i < nl.getLength(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						Element e = (Element) nl.item(i);
						map.put(KEY_CODE, parser.getValue(e, KEY_CODE));
						map.put(KEY_CAT, parser.getValue(e, KEY_CAT));
						map.put(KEY_STATUS, parser.getValue(e, KEY_STATUS));
						map.put(KEY_ADDTIME, parser.getValue(e,KEY_ADDTIME));
						statusList.add(map);

						cArray.add(parser.getValue(e, KEY_CAT));
						sArray.add(parser.getValue(e, KEY_STATUS));

					}


			} else {
					st1 = "Error";
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// Skips UI work when the activity is closing; onDestroy dismisses the dialog in that
			// case.
			if (isFinishing()) {
				return;
			}
			if("Error".equals(st1)){
				android.widget.Toast.makeText(getApplicationContext(),
						result, android.widget.Toast.LENGTH_LONG).show();
			} else 	setUpList();
			dismissProgressDialog();
		}

	}

	/**
	 * Hashes each signing certificate with SHA and Base64-encodes it without line breaks. With
	 * several signatures only the last digest is returned; with none the result is "No sign".
	 * Lookup or digest failures return the exception's name instead of throwing.
	 */
	public static String takeAppSign(PackageManager pm, Context ctx) {
		try {
			PackageInfo packageInfo = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
			String sign1 = "No sign";
			for (Signature signature : packageInfo.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				sign1 = Base64.encodeToString(md.digest(),Base64.NO_WRAP);
			}
			return sign1;
		} catch (PackageManager.NameNotFoundException e) {
			return "NameNotFoundException";
		} catch (NoSuchAlgorithmException ignored) {
			return "NoSuchAlgorithmException";
		}
	}

	private void requestNewInterstitial(int adSr) {

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		long currentTime = System.currentTimeMillis();
		// The stored value is the time of the last shown interstitial, in milliseconds.
		long startTime = prefs.getLong("inter_ads_back", 0);
		// if first use
		if (startTime == 0) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("inter_ads_back", currentTime);
			editor.commit();

			startTime = currentTime;

		}

		// Example: stored 1,000,000 ms and now 1,090,000 ms give 90 seconds; an ad is requested
		// only if iTime is 90 or less.
		long seconds = (currentTime - startTime) / 1000;

		if (seconds >= AppConstant.iTime) {
			if (adSr==1) {
				yaInterstitialAdLoader=new InterstitialAdLoader(this);
				// The loader keeps this listener until onDestroy detaches it; a successful load
				// sets yaLoad for displayInterstitial.
				yaInterstitialAdLoader.setAdLoadListener(new InterstitialAdLoadListener() {
					@Override
					public void onAdLoaded(@NonNull com.yandex.mobile.ads.interstitial.InterstitialAd interstitialAd) {
						yaInterstitialAd=interstitialAd;
						yaLoad = true;
					}

					@Override
					public void onAdFailedToLoad(@NonNull AdRequestError adRequestError) {
						yaLoad = false;
					}
				});
				loadYaInterstitialAd();

			} else
				loadAd();

		}
	}

	private void loadYaInterstitialAd(){
		// Does nothing unless requestNewInterstitial has created the loader.
		if (yaInterstitialAdLoader != null){

			AdRequestConfiguration interstitialAdRequestConfiguration =
					new AdRequestConfiguration.Builder(getString(R.string.ya_inter_back)).build();
			// Now load the ad by passing the Ad Request
			yaInterstitialAdLoader.loadAd(interstitialAdRequestConfiguration);

		}
	}

	/**
	 * Shows the loaded ad for the chosen network if the interval since the last shown ad has
	 * passed, then stores the current time. Otherwise it finishes at once, so back works as usual.
	 * When an ad is shown, finishing waits for the ad's dismiss callback.
	 */
	public void displayInterstitial(int adSr) {

		long currentTime = System.currentTimeMillis();
		// last Ad open time
		long startTime = prefs.getLong("inter_ads_back", 0);
		long seconds = (currentTime - startTime) / 1000;

		if (adSr==1) {
			// The & evaluates both sides; yaLoad being true ensures yaInterstitialAd was set by
			// onAdLoaded.
			if ((yaLoad) & (seconds >= AppConstant.iTime)) {
				yaInterstitialAd.setAdEventListener(mInterstitialAdEventListener);
				yaInterstitialAd.show(UserStatuses.this);
				yaLoad = false;
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("inter_ads_back", currentTime);
				editor.commit();

			} else finish();

		} else {
			if (interstitial != null && (seconds >= AppConstant.iTime)){
				interstitial.show(UserStatuses.this);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("inter_ads_back", currentTime);
				editor.commit();
			} else finish();


		}
	}

	@Override
	public void onBackPressed() {
		// Replaces the default back action; the activity closes either directly or after the ad is
		// dismissed.
		displayInterstitial(adSource);
	}


	private InterstitialAdEventListener mInterstitialAdEventListener = new InterstitialAdEventListener() {
		@Override
		public void onAdShown() {

		}

		@Override
		public void onAdFailedToShow(@NonNull AdError adError) {

		}

		@Override
		public void onAdDismissed() {
			// Closing happens here because displayInterstitial does not finish when a Yandex ad is
			// shown.
			finish();

		}

		@Override
		public void onAdClicked() {

		}

		@Override
		public void onAdImpression(@NonNull ImpressionData impressionData) {

		}
	};

	public void loadAd() {
		com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
		InterstitialAd.load(this, this.getString(R.string.admob_publisher_id_inter_back), adRequest,
				new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(@NonNull InterstitialAd ad) {
						interstitial = ad;
						Log.i("myLogs", "onAdLoaded");
						ad.setFullScreenContentCallback(new FullScreenContentCallback() {
							@Override
							public void onAdDismissedFullScreenContent() {
								// Called when fullscreen content is dismissed.
								interstitial = null;
								Log.d("TAG", "The ad was dismissed.");
								// Ends the activity once the AdMob ad is closed, which completes
								// the back action.
								finish();
							}

							@Override
							public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
								// Called when fullscreen content failed to show.
								interstitial = null;
								Log.d("TAG", "The ad failed to show.");
							}

							@Override
							public void onAdShowedFullScreenContent() {
								// Called when fullscreen content is shown.
								Log.d("TAG", "The ad was shown.");
							}
						});
					}

					@Override
					public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
						Log.i("myLogs", loadAdError.getMessage());
						interstitial = null;

						String error =
								String.format(
										"domain: %s, code: %d, message: %s",
										loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage());
						Toast.makeText(
								UserStatuses.this, "onAdFailedToLoad() with error: " + error, Toast.LENGTH_SHORT)
								.show();

						// Falls back to the Yandex network. Changing adSource makes later back
						// presses take the Yandex branch, and the new request goes through the
						// same time check.
						adSource=1; //Yandex Ad
						requestNewInterstitial(adSource);
					}
				});

	}


	}
