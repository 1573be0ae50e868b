/*
 * Lets the user replace the app's status database with one of several packs listed by a remote
 * server, or restore the built-in one. onCreate asks for storage permission on older Android,
 * starts loading an interstitial ad and runs UserDataLoad, which posts the language and app
 * signature, parses the XML reply into basesList and hands it to setUpList. Tapping a row runs
 * DownloadFileFromURL, which saves the zip and opens it through UpdateZipDb; the restore button
 * runs StatusDataLoad instead. The id of the installed pack is kept in the "stbase" preference,
 * which all three tasks read or write, and after a download the activity closes through
 * displayInterstitial.
 */
package com.garrenix;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.garrenix.effphoto.imageslider.AppConstant;
import com.garrenix.util.LocaleHelper;
import com.garrenix.util.PermissionUtils;
import com.garrenix.util.XMLParserPost;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Download extends FragmentActivity {

	/**
	 * Ids passed to showProgressDialog: 0 gives a horizontal percentage bar for downloads, 1 a
	 * spinning dialog for the list load and the restore.
	 */
	public static final int progress_bar_type = 0;
	public static final int progress_rolling = 1;
	/**
	 * Tag names read from each item element of the server XML, reused as the map keys of basesList
	 * rows.
	 */
	static final String KEY_BASENAME = "basename";
	static final String KEY_ITEM = "item"; // parent node
	static final String KEY_BASE = "base";
	static final String KEY_PATH = "path";
	private static final String DB = "statuses";
	static final String KEY_NUM = "num";
	static final String KEY_ADDTIME = "addtime";
	static final String KEY_LANG = "lang";
	/**
	 * The reply's answer element carries a result child; only the value "OK" lets the item list be
	 * read.
	 */
	static final String KEY_ANS = "answer";
	static final String KEY_RESULT = "result";
	private ProgressDialog pDialog;
	/**
	 * Id of the pack last tapped in the list; DownloadFileFromURL copies it when the task is
	 * created.
	 */
	private String base;
	/**
	 * Filled on the background thread by UserDataLoad and shown by setUpList; each row maps the
	 * KEY_ constants to text from one item element.
	 */
	ArrayList<HashMap<String, String>> basesList;
	private ListView listView;
	private SimpleAdapter adapter;
	/**
	 * Id of the installed pack from the "stbase" preference: "" when none is stored and "stbase0"
	 * after a restore. Tapped rows are compared against it.
	 */
	private String stbase;
	Button btnShowProgress;
	/**
	 * File stem for the downloaded zip and the name passed to UpdateZipDb, set in onCreate from
	 * the device language.
	 */
	String DB_NAME;
	TextView my_image;
	private SharedPreferences prefs;
	String result;
	private InterstitialAd interstitial;
	private String lang;
	/**
	 * 0 means the AdMob interstitial is used, 1 the Yandex one; an AdMob load failure switches it
	 * to 1.
	 */
	private int adSource = 0;
	/**
	 * True only between a Yandex ad load and its first show, so displayInterstitial does not show
	 * the same ad twice.
	 */
	private boolean yaLoad = false;
	private com.yandex.mobile.ads.interstitial.InterstitialAd yaInterstitialAd;
	private InterstitialAdLoader yaInterstitialAdLoader = null;
	private AdRequest yaAdRequest;
	private static final int REQUEST_WRITE_PERMISSION = 786;
	/**
	 * Status flag from UserDataLoad: "Error" when the reply is missing or not OK, null when the
	 * list was read.
	 */
	String st1;

	@Override
	protected void attachBaseContext(Context mContext) {
		// Wrapping the context before super means this activity's strings and resources resolve
		// through the locale that LocaleHelper applies.
		super.attachBaseContext(LocaleHelper.onAttach(mContext));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baselist);

		listView = (ListView) findViewById(R.id.downloadList);
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		boolean isReadWritePermissionProvided = ((PermissionUtils.hasPermission(Download.this, Manifest.permission
				.WRITE_EXTERNAL_STORAGE)));
		// From Android 10 (Q) on the request is skipped; below it the user is asked unless the
		// permission is already granted, and the answer arrives in onRequestPermissionsResult.
		if (!isReadWritePermissionProvided & Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			// Ask for the storage permission on older Android versions
			PermissionUtils.requestPermissions(this, new String[]{
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			}, Main.RC_WRITE_SD_PERM);
		}

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		stbase = prefs.getString("stbase", "");
		lang = Locale.getDefault().getLanguage();
		// For example a device language of "de" gives "statuses_de", so each language keeps its
		// own file.
		DB_NAME = "statuses_" + lang;
		// Either flag selects the Yandex source from the start instead of trying AdMob first.
		if (AppConstant.showYa | AppConstant.noAdmob) {
			adSource = 1;
		}
		requestNewInterstitial(adSource);
		TextView header = (TextView) findViewById(R.id.hello);
		header.setText(getString(R.string.update_db));
		Button mainBase = (Button) findViewById(R.id.mainBase);
		mainBase.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// "stbase0" is the value StatusDataLoad stores, so the built-in pack is already
				// active and there is nothing to restore.
				if (stbase.equals("stbase0")) {
					result = getString(R.string.set_db);
					Toast toaster = Toast.makeText(getApplicationContext(),
							result, Toast.LENGTH_LONG);
					toaster.show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							listView.getContext());
					builder.setMessage(getString(R.string.restore_defdb))
							.setCancelable(false)
							.setPositiveButton(
									R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											new StatusDataLoad(Download.this)
													.execute();
										}
									})
							.setNegativeButton(
									R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
										}
									});
					AlertDialog alert = builder.create();
					alert.setTitle(R.string.update_db);
					alert.show();
				}
			}
		});
		new ProgressDialog(Download.this).setMessage(getString(R.string.making));
		// The list comes from the network, so it is fetched off the main thread and setUpList runs
		// only once the reply is parsed.
		new UserDataLoad(Download.this).execute();

	}

	/**
	 * Binds basesList to the list view, showing each row's basename and num, and turns a tap on a
	 * row into a confirm dialog that starts the download.
	 */
	private void setUpList() {

		adapter = new SimpleAdapter(this.getApplicationContext(), basesList,
				R.layout.list_bases, new String[]{KEY_BASENAME, KEY_NUM},
				new int[]{R.id.title, R.id.num});
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
									int position, long id) {
				HashMap<String, String> map = basesList.get(position);
				// Stored in the activity field so the DownloadFileFromURL created below picks up
				// this row's id.
				base = map.get(KEY_BASE);
				String basename = map.get(KEY_BASENAME);
				String path = map.get(KEY_PATH);
				// The server gives a folder path and the file is named after the id, so path
				// "files/" with base "b2" yields "files/b2.zip".
				String url = path + base + ".zip";

				// Tapping the pack that is already installed only shows a toast; no download
				// starts.
				if (base.equals(stbase)) {
					result = getString(R.string.set_db);
					Toast toaster = Toast.makeText(getApplicationContext(),
							result, Toast.LENGTH_LONG);
					toaster.show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							listView.getContext());
					builder.setMessage(
							getString(R.string.download_db) + ": " + basename)
							.setCancelable(false)
							.setPositiveButton(
									R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											new DownloadFileFromURL(
													Download.this)
													.execute(url);
										}
									})
							.setNegativeButton(
									R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
										}
									});
					AlertDialog alert = builder.create();
					alert.setTitle(R.string.update_db);
					alert.show();
				}
			}
		});
	}

	/**
	 * Fetches the pack list for the current language and fills basesList; on failure it shows a
	 * dialog whose OK closes the activity.
	 */
	public class UserDataLoad extends AsyncTask<Void, Void, Void> {

		private String result;
		/**
		 * Held weakly so the task does not keep a closed activity alive; onPostExecute checks it
		 * before touching views.
		 */
		private final WeakReference<Download> mainActivityWeakRef;

		protected UserDataLoad(Download activity) {
			this.mainActivityWeakRef = new WeakReference<Download>(activity);
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(progress_rolling);
		}

		protected Void doInBackground(Void... unused) {
			// The app signature and language are sent as POST fields, so the server can pick the
			// packs for this build and locale.
			String appsign = UserStatuses.takeAppSign(getPackageManager(),
					getApplicationContext());

			List<NameValuePair> params = new ArrayList<>();
			params.add(new BasicNameValuePair(KEY_LANG, lang));
			params.add(new BasicNameValuePair("appsign", appsign));
			basesList = new ArrayList<>();
			XMLParserPost parser = new XMLParserPost();
			String xml = parser.getXmlFromUrlPost("https://statuses.example/cgi-bin/apps/update.cgi", params);
			// "non", a 404 page or an empty body all count as no source, and the message later
			// shown is no_source unless the device is offline.
			if (("non".equals(xml)) | (xml.contains("404 Not Found")) | ("".equals(xml))) {
				st1 = "Error";
				result = getString(R.string.no_source);
			} else {
				Document doc = parser.getDomElement(xml);
				NodeList nl = doc.getElementsByTagName(KEY_ANS);
				// Only the first answer element is read; its result decides whether the items are
				// parsed.
				Element answer = (Element) nl.item(0);
				result = parser.getValue(answer, KEY_RESULT);
				if ("OK".equals(result)) {
					st1 = null;
					nl = doc.getElementsByTagName(KEY_ITEM);

					// One map per item element, in document order, which is also the order the
					// rows appear in the list.
					for (int i = 0; i < nl.getLength(); i++) {
						HashMap<String, String> map = new HashMap<>();
						Element e = (Element) nl.item(i);
						map.put(KEY_BASE, parser.getValue(e, KEY_BASE));
						map.put(KEY_BASENAME, parser.getValue(e, KEY_BASENAME));
						map.put(KEY_LANG, parser.getValue(e, KEY_LANG));
						map.put(KEY_ADDTIME, parser.getValue(e, KEY_ADDTIME));
						map.put(KEY_NUM, parser.getValue(e, KEY_NUM));
						map.put(KEY_PATH, parser.getValue(e, KEY_PATH));
						basesList.add(map);
					}
				} else st1 = "Error";
			}
			return null;
		}

		protected void onPostExecute(Void unused) {
			// If the activity is gone or finishing, the method stops here without touching any
			// views.
			if (mainActivityWeakRef.get() == null || mainActivityWeakRef.get().isFinishing())
				return;
			if ("Error".equals(st1)) {
				String message;
				// An offline device gets the no-internet text instead of the server message, since
				// the failure then comes from the connection.
				if (Main.isOnline(getApplicationContext())) {
					message = result;
				} else message = getString(R.string.send_noinet);
				AlertDialog.Builder builder = new AlertDialog.Builder(listView.getContext());
				builder.setMessage(message)
						.setCancelable(false)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int id) {
										finish();
									}
								});
				AlertDialog alert = builder.create();
				alert.setTitle(R.string.update_db);
				alert.show();
			} else setUpList();
			dismissProgressDialog();
		}
	}

	/**
	 * Creates a new dialog on each call and keeps it in pDialog, so dismissProgressDialog closes
	 * only the most recent one; an unknown id returns null and shows nothing.
	 */
	protected Dialog showProgressDialog(int id) {
		switch (id) {
			case progress_rolling:
				pDialog = new ProgressDialog(Download.this);
				pDialog.setMessage(getString(R.string.making));
				pDialog.show();
				return pDialog;
			case progress_bar_type:
				pDialog = new ProgressDialog(Download.this);
				pDialog.setMessage(getString(R.string.downloading));
				pDialog.setIndeterminate(false);
				// A max of 100 matches the percentage values that DownloadFileFromURL publishes.
				pDialog.setMax(100);
				pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				pDialog.setCancelable(true);
				pDialog.show();
				return pDialog;
			default:
				return null;
		}
	}

	protected void dismissProgressDialog() {
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}

	/* Releases the Yandex interstitial ad. */
	private void destroyInterstitialAd() {
		// Clearing the listener and the flag means a later displayInterstitial call finishes the
		// activity instead of using this ad.
		if (yaInterstitialAd != null) {
			yaInterstitialAd.setAdEventListener(null);
			yaInterstitialAd = null;
			yaLoad = false;
		}
	}

	@Override
	protected void onDestroy() {
		// The progress dialog is dismissed here because a dialog still showing when its activity
		// is destroyed leaks its window.
		dismissProgressDialog();
		super.onDestroy();
		if (yaInterstitialAdLoader != null) {
			// Detaching the load listener stops a late load callback from storing an ad on a
			// destroyed activity.
			yaInterstitialAdLoader.setAdLoadListener(null);
			yaInterstitialAdLoader = null;
		}
		destroyInterstitialAd();
	}

	/**
	 * Source 1 builds a Yandex loader whose callbacks set yaInterstitialAd and yaLoad; any other
	 * value loads an AdMob ad through loadAd.
	 */
	private void requestNewInterstitial(int source) {
		if (source == 1) {

			yaInterstitialAdLoader = new InterstitialAdLoader(this);
			yaInterstitialAdLoader.setAdLoadListener(new InterstitialAdLoadListener() {
				@Override
				public void onAdLoaded(@NonNull com.yandex.mobile.ads.interstitial.InterstitialAd interstitialAd) {
					yaInterstitialAd = interstitialAd;
					yaLoad = true;
				}

				@Override
				public void onAdFailedToLoad(@NonNull AdRequestError adRequestError) {
					yaLoad = false;
				}
			});
			loadYaInterstitialAd();

		} else {
			loadAd();
		}
	}

	private void loadYaInterstitialAd() {
		// Does nothing when no loader exists, for example after onDestroy has cleared it.
		if (yaInterstitialAdLoader != null) {
			String adUnitId = getString(R.string.ya_inter_back);
			final AdRequestConfiguration interstitialAdRequestConfiguration =
					new AdRequestConfiguration.Builder(adUnitId).build();
			yaInterstitialAdLoader.loadAd(interstitialAdRequestConfiguration);
		}
	}

	/* event of the ad show */
	private InterstitialAdEventListener mInterstitialAdEventListener = new InterstitialAdEventListener() {


		@Override
		public void onAdShown() {
		}

		@Override
		public void onAdFailedToShow(@NonNull AdError adError) {
		}

		@Override
		public void onAdDismissed() {
			// Closing the activity once the Yandex ad is dismissed matches the finish that
			// displayInterstitial does when no ad is shown.
			finish();
		}

		@Override
		public void onAdImpression(@Nullable ImpressionData impressionData) {
		}

		@Override
		public void onAdClicked() {
		}
	};

	/**
	 * Called after a successful download: shows an interstitial if one is loaded and at least 300
	 * seconds have passed since the last one, otherwise finishes the activity at once.
	 */
	public void displayInterstitial(int source) {
		// Show ad displayInterstitial.
		long rateMili = prefs.getLong("inter_ads_time", 0);
		long currentTimeMili = System.currentTimeMillis();
		// For example a stored time of 1,000,000 ms and a current time of 1,250,000 ms give 250 s,
		// so no ad is shown; with no stored time the default 0 makes the gap large enough.
		long intDiff = (currentTimeMili - rateMili) / 1000; // in sec
		boolean showIAd = false;
		if (intDiff >= 300)
			showIAd = true;
		if (source == 1) {
			if (yaLoad & showIAd) {
				yaInterstitialAd.setAdEventListener(mInterstitialAdEventListener);
				yaInterstitialAd.show(this);
				// The timestamp is saved only when an ad is shown, so the 300 second window counts
				// from the last ad actually displayed.
				yaLoad = false;
				SharedPreferences.Editor edt = prefs.edit();
				edt.putLong("inter_ads_time", currentTimeMili);
				edt.commit();
			} else
				finish();
		} else {
			// For AdMob the activity stays open after the ad is shown; the callbacks set in loadAd
			// only clear the reference.
			if ((interstitial != null) & showIAd) {
				interstitial.show(Download.this);
				SharedPreferences.Editor edt = prefs.edit();
				edt.putLong("inter_ads_time", currentTimeMili);
				edt.commit();
			} else
				finish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// A nonzero request whose first result is granted returns quietly; request code 0, an
		// empty result or a denial falls through to the explanation dialog.
		if (requestCode != 0) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				return;
			}
		}
		// The message has its $Permission$ placeholder replaced with the system label for the
		// storage permission.
		new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setCancelable(false)
				.setMessage(getString(R.string.no_need_permission_F).replace("$Permission$", (PermissionUtils
						.getPermissionLabel(Manifest.permission.WRITE_EXTERNAL_STORAGE, getPackageManager()))))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						finish();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// When the system will no longer show a rationale, asking again would not
						// prompt the user, so the app settings screen is opened instead.
						if (!PermissionUtils.shouldShowRational(Download.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							PermissionUtils.goToAppSettings(Download.this);
							finish();
						} else {
							if (!(PermissionUtils.hasPermission(Download.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
								PermissionUtils.requestPermissions(Download.this, new String[]{
										Manifest.permission.WRITE_EXTERNAL_STORAGE}, Main.RC_WRITE_SD_PERM);
							}
						}
					}
				})
				.show();
	}

	/**
	 * Loads an AdMob interstitial into the interstitial field; on failure it switches adSource to
	 * 1 and requests a Yandex ad instead.
	 */
	public void loadAd() {
		com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
				.build();

		InterstitialAd.load(Download.this, getString(R.string.admob_publisher_id_inter), adRequest, new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(InterstitialAd interstitialAd) {
						// The interstitial reference stays null until an ad is loaded.
						interstitial = interstitialAd;
						Log.i("myLogs", "onAdLoaded");
						interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
							@Override
							public void onAdDismissedFullScreenContent() {
								// Called when ad is dismissed.
								interstitial = null;
								Log.d("TAG", "The ad was dismissed.");
							}

							@Override
							public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
								// Called when ad fails to show.
								interstitial = null;
								Log.d("TAG", "The ad failed to show.");
							}

							@Override
							public void onAdShowedFullScreenContent() {
								// Called when ad is shown.
								Log.d("TAG", "The ad was shown.");
							}
						});
					}

					@Override
					public void onAdFailedToLoad(LoadAdError adError) {
						Log.i("myLogs", adError.getMessage());
						// Handle the error and fall back to the other ad source
						interstitial = null;
						String error =
								String.format(
										"domain: %s, code: %d, message: %s",
										adError.getDomain(), adError.getCode(), adError.getMessage());
						Toast.makeText(
										Download.this, "onAdFailedToLoad() with error: " + error, Toast.LENGTH_SHORT)
								.show();
						// From here on the activity uses the Yandex path, including in
						// displayInterstitial.
						adSource = 1;
						requestNewInterstitial(adSource);
					}
				}
		);
	}

	/**
	 * Downloads the zip at the given URL into the app's external files folder as DB_NAME.zip,
	 * reporting percent progress, then opens it through UpdateZipDb and records the new pack id.
	 */
	class DownloadFileFromURL extends AsyncTask<String, String, String> {

		/**
		 * Stays null on success and becomes "non" when the download throws; the same value is
		 * returned, and onPostExecute checks this field.
		 */
		String xml = null;
		// The base tapped for this download; a later tap on another row must not rename it.
		private final String base = Download.this.base;
		private final WeakReference<Download> mainActivityWeakRef;

		public DownloadFileFromURL(Download activity) {
			this.mainActivityWeakRef = new WeakReference<Download>(activity);
		}

		/**
		 * Before starting background thread Show Progress Bar Dialog
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(progress_bar_type);
		}

		/**
		 * Downloading file in background thread
		 */
		@Override
		protected String doInBackground(String... f_url) {
			int count;
			try {
				// Only the first URL argument is used.
				URL url = new URL(f_url[0]);
				URLConnection conection = url.openConnection();
				conection.connect();
				// getting file length
				int lenghtOfFile = conection.getContentLength();

				// input stream to read file - with 8k buffer
				InputStream input = new BufferedInputStream(url.openStream(),
						8192);

				// The file goes into the app-specific external files directory, which is created
				// if missing.
				String path = getExternalFilesDir(null)
						.getAbsolutePath();
				File dir = new File(path);
				if (!dir.exists())
					dir.mkdir();

				// Output stream to write file
				OutputStream output = new FileOutputStream(path
						+ File.separator + DB_NAME + ".zip");

				// Each read of up to 1024 bytes is counted, reported and written before the next
				// read.
				byte data[] = new byte[1024];

				long total = 0;

				while ((count = input.read(data)) != -1) {
					// For example 512,000 bytes read of a 1,024,000 byte file publishes "50",
					// which onProgressUpdate parses into the bar.
					total += count;
					// publishing the progress....
					// After this onProgressUpdate will be called
					publishProgress("" + (int) ((total * 100) / lenghtOfFile));

					// writing data to file
					output.write(data, 0, count);
				}

				// flushing output
				output.flush();

				// closing streams
				output.close();
				input.close();

			} catch (Exception e) {
				// Any failure while connecting, reading or writing is reported to onPostExecute
				// only through the marker.
				Log.e("Error: ", e.getMessage());
				xml = "non";
			}

			return xml;
		}

		/**
		 * Updating progress bar
		 */
		protected void onProgressUpdate(String... progress) {
			// setting progress percentage
			pDialog.setProgress(Integer.parseInt(progress[0]));
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 *
		 * @param file_url
		 */
		@Override
		protected void onPostExecute(String file_url) {
			// On failure only a toast is shown and the stored pack id stays as it was.
			if ("non".equals(xml)) {
				result = getString(R.string.no_source);
				Toast toast = Toast.makeText(getApplicationContext(), result,
						Toast.LENGTH_LONG);
				toast.show();
				dismissProgressDialog();
			} else {
				UpdateZipDb myDbHelper;
				// Version 1 is passed here, while StatusDataLoad passes 0 for the restore.
				myDbHelper = new UpdateZipDb(Download.this.getApplicationContext(),
						DB_NAME, 1);
				myDbHelper.openDataBase();
				myDbHelper.close();
				dismissProgressDialog();
				SharedPreferences.Editor edt = prefs.edit();
				// Saving the id makes the pack count as installed for later taps; mId and pos are
				// reset to 0 as well.
				edt.putString("stbase", base);
				edt.putInt("mId", 0);
				edt.putInt("pos", 0);
				edt.commit();
				stbase = base;
				// The preference is saved before this check, so the pack is recorded even if the
				// activity is already closing.
				if (mainActivityWeakRef.get() == null || mainActivityWeakRef.get().isFinishing())
					return;
				AlertDialog.Builder builder = new AlertDialog.Builder(
						listView.getContext());
				builder.setMessage(getString(R.string.updated))
						.setCancelable(false)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int id) {
										// OK leads to displayInterstitial, which either shows an
										// ad or finishes the activity.
										displayInterstitial(adSource);
									}
								});
				AlertDialog alert = builder.create();
				alert.setTitle(R.string.update_db);
				alert.show();

			}
		}

	}

	/**
	 * Restores the built-in pack by opening UpdateZipDb with version 0 off the main thread, then
	 * marks "stbase0" as installed and closes the activity.
	 */
	class StatusDataLoad extends AsyncTask<Integer, Void, Void> {
		private boolean success;
		private final WeakReference<Download> mainActivityWeakRef;

		public StatusDataLoad(Download activity) {
			this.mainActivityWeakRef = new WeakReference<>(activity);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(progress_rolling);
		}

		@Override
		protected Void doInBackground(Integer... integers) {
			UpdateZipDb myDbHelper;
			myDbHelper = new UpdateZipDb(Download.this.getApplicationContext(),
					DB_NAME, 0);
			myDbHelper.openDataBase();
			myDbHelper.close();
			success = true;
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// Returning early here skips the preference update, so "stbase" keeps its old value if
			// the activity closed during the restore.
			if (mainActivityWeakRef.get() == null || mainActivityWeakRef.get().isFinishing())
				return;
			dismissProgressDialog();
			if (success) {
				SharedPreferences.Editor edt = prefs.edit();
				// This value makes the restore button report that the built-in pack is already
				// set.
				edt.putString("stbase", "stbase0");
				edt.putInt("mId", 0);
				edt.putInt("pos", 0);
				edt.commit();
				Toast toast = Toast.makeText(getApplicationContext(),
						getString(R.string.restored), Toast.LENGTH_LONG);
				toast.show();
				finish();
			} else {
				Toast toast = Toast.makeText(getApplicationContext(),
						"Error", Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}

}
