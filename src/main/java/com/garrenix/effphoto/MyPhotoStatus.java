/*
 * Builds one picture from two image files named in the launching intent, a background and an
 * overlay stretched over it, on a background task, then lets the user save it to the public
 * Pictures folder or share it. While the watermark is on, the app name and icon are drawn in the
 * bottom-right corner. Watching a rewarded ad stores a "nowater" time in the default preferences,
 * hides the watermark for timeNoWater seconds and recomposes the picture. Interstitial ads after a
 * save are spaced by the "inter_ads_savePic" time. adSource picks Google (0) or Yandex (1), and a
 * failed Google load switches to Yandex.
 */
package com.garrenix.effphoto;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.garrenix.service.NotifyCatSelect.TAG;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.garrenix.Main;
import com.garrenix.R;
import com.garrenix.effphoto.imageslider.AppConstant;
import com.garrenix.util.LocaleHelper;
import com.garrenix.util.PermissionUtils;
import com.garrenix.util.Utils;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MyPhotoStatus extends Activity {

    private ImageView img;
    /**
     * The composed picture shown in img. It stays null until SetPicTask finishes, or when
     * composing fails, and the save and share buttons check for null before using it. onDestroy
     * recycles it.
     */
    private Bitmap phFinal;
    /**
     * One progress dialog, created on first use and shared by both background tasks and by
     * rewarded ad loading.
     */
    ProgressDialog pDialog;
    /**
     * True while the watermark must be drawn. onCreate sets it from the stored "nowater" time and
     * a rewarded ad clears it. drawTextToBitmap reads it, and displayInterstitial shows ads only
     * while it is true.
     */
    Boolean water = true;

    /**
     * Loaded Google interstitial. It is set by the load callback and cleared again when the ad is
     * dismissed or fails to show, so one ad is shown only once.
     */
    private InterstitialAd interstitial;

    /**
     * Paths of the background and overlay files, kept so the picture can be recomposed without the
     * watermark after a reward.
     */
    private String pathbg, pathst;

    private SharedPreferences prefs;

    private Button btnRemoveWater;

    /**
     * Interstitial network: 0 uses Google, 1 uses Yandex. onCreate sets it to 1 from the
     * AppConstant flags, and a failed Google load switches it to 1 as well.
     */
    private int adSource = 0;

    /**
     * True from a Yandex interstitial load until that ad is shown or destroyed.
     */
    private boolean yaLoad = false;

    private com.yandex.mobile.ads.interstitial.InterstitialAd yaInterstitialAd;
    private AdRequest yaAdRequest;
    /**
     * Created only when an interstitial is due, and released in onDestroy with its listener
     * detached.
     */
    private InterstitialAdLoader yaInterstitialAdLoader = null;
    /**
     * True from a Yandex rewarded load until the user confirms showing it, the load fails or the
     * ad is destroyed.
     */
    private boolean yaLoadRw = false;
    private com.yandex.mobile.ads.rewarded.RewardedAd yaRewardedAd;
    private boolean pback = false;
    /**
     * Cached Google rewarded ad, so a second tap can show it without loading again. The show
     * callbacks set it to null.
     */
    private RewardedAd mRewardedAd;
    /**
     * Rewarded flow state: 0 before the confirm dialog, 1 once the dialog has been offered or
     * confirmed, 10 once the reward is earned. The dismiss handlers remove the watermark only when
     * it is 10.
     */
    private int flagShow = 0;
    /**
     * Seconds used for both the watermark-free period after a reward and the minimum gap between
     * interstitials; 600 is ten minutes.
     */
    private int timeNoWater = 600;

    /**
     * Set to true while a rewarded ad is loading and back to false when a Google load callback
     * arrives.
     */
    boolean isLoading;

    @Override
    protected void attachBaseContext(Context base) {
        // The base context goes through LocaleHelper.onAttach before the activity uses it, so
        // resource strings resolve through the context it returns.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // lock screen orientation to portrait
        int screenSize = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        // Only small and normal screen layouts are locked to portrait; large and extra-large
        // screens may still rotate.
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL
                || screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.myphotostatus);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // A missing "nowater" key reads as 0, so the difference is huge and the watermark stays
        // on. Example: a reward 300 s ago gives 300 < 600, so water becomes false.
        long diff = System.currentTimeMillis() - prefs.getLong("nowater", 0);
        if (diff / 1000 >= timeNoWater){
            water = true;
        }else {
            water = false;
        }

        btnRemoveWater = findViewById(R.id.removeWater);
        // The button label is the remove text followed by the watch-an-ad text in parentheses.
        btnRemoveWater.setText(getString(R.string.remove_water) + " ("+getString(R.string.see_vads)+")");

        // During the watermark-free period there is nothing to remove, so the button is hidden.
        if (!water)
            btnRemoveWater.setVisibility(View.GONE);
        btnRemoveWater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap starts the rewarded flow again, and loadRewardedAd resets flagShow to
                // 0 first.
                loadRewardedAd();
            }
        });

        ImageView btnBack = findViewById(R.id.back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The storage permission is asked for only below Android 10. From Android 10 on, saves to
        // Pictures go through MediaStore instead.
        if (!PermissionUtils.hasPermission(MyPhotoStatus.this, WRITE_EXTERNAL_STORAGE)
                & Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            PermissionUtils.requestPermissions(MyPhotoStatus.this, new String[]{WRITE_EXTERNAL_STORAGE}, Main.RC_WRITE_SD_PERM);
        }

        Intent intent = getIntent();

        // Yandex is used when either AppConstant flag asks for it; otherwise Google is tried
        // first.
        if (AppConstant.showYa || AppConstant.noAdmob) adSource = 1;
        // This must come after prefs is set, because it reads and may write the last interstitial
        // time.
        requestNewInterstitial(adSource);

        img = findViewById(R.id.myimage);

        pathbg = intent.getStringExtra("imagebg");
        pathst = intent.getStringExtra("imagest");

        // Decoding and drawing run off the main thread. Until onPostExecute sets phFinal, the save
        // and share buttons show a toast instead.
        new SetPicTask().execute(pathbg, pathst);

        ImageButton btnSave = findViewById(R.id.savepic);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (phFinal == null)
                    Toast.makeText(view.getContext(), R.string.mystatus7, Toast.LENGTH_SHORT).show();
                else {
                    // Share code 0 saves a timestamped file to Pictures/Statusesinfo. miniProcess
                    // 1 then tries an interstitial without finishing the activity when none is
                    // shown.
                    SaveImage(MyPhotoStatus.this, phFinal, Bitmap.CompressFormat.JPEG, 0);
                    displayInterstitial(1, adSource);
                }
            }
        });

        ImageButton btnShare = findViewById(R.id.share);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (phFinal == null)
                    Toast.makeText(view.getContext(), R.string.mystatus7, Toast.LENGTH_SHORT).show();
                else {
                    // Sharing writes its own fixed-name copy rather than reusing the saved file.
                    new MakeShareTask().execute(phFinal);
                }
            }
        });

    }

    /**
     * Not cancelable, so the user cannot close it while a task or ad load is still running.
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

    /**
     * Safe to call more than once, or before the dialog exists, since task and ad callbacks can
     * both end the same wait.
     */
    private void dismissProgressDialog() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    /**
     * Detaching the listener and dropping the reference also clears yaLoad, so displayInterstitial
     * will not try to show this ad.
     */
    private void destroyInterstitialAd() {
        // Setting the event listener to null in order to stop processing events after the ad has been destroyed.
        if (yaInterstitialAd != null) {
            yaInterstitialAd.setAdEventListener(null);
            yaInterstitialAd = null;
            yaLoad = false;
        }
    }
    private void destroyRewardedAd() {
        // Setting the event listener to null in order to stop processing events after the ad has been destroyed.
        if (yaRewardedAd != null) {
            yaRewardedAd.setAdEventListener(null);
            yaRewardedAd = null;
            yaLoadRw = false;
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is closed first so its window does not outlive the activity.
        dismissProgressDialog();
        super.onDestroy();
        // Frees the picture's pixels; nothing may draw phFinal after this.
        if (phFinal != null)
            phFinal.recycle();
        // The listener is detached so a load result arriving late does not touch this finished
        // activity.
        if (yaInterstitialAdLoader != null) {
            yaInterstitialAdLoader.setAdLoadListener(null);
            yaInterstitialAdLoader = null;
        }
        destroyInterstitialAd();
        destroyRewardedAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // draw image
    public Bitmap drawTextToBitmap(Bitmap background, Bitmap foreground) {
        // Draws the background at its own size, stretches the overlay over it and, when water is
        // set, adds the watermark. Any exception gives null, including a null bitmap from a failed
        // decode, which fails at the first getWidth call.
        try {

            Bitmap contentPhoto = Bitmap.createBitmap(  background.getWidth(),
                    background.getHeight(),
                    Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(contentPhoto);
            canvas.drawBitmap(background, new Matrix(), null);
            // The overlay is stretched on each axis to cover the background exactly, and the
            // aspect ratio is not kept. Example: a 1080x1920 background with a 540x960 overlay
            // gives scaleX = 2 and scaleY = 2.
            float scaleX=(float)background.getWidth() / (float)foreground.getWidth();
            float scaleY=(float)background.getHeight() / (float)foreground.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(scaleX, scaleY);
            android.graphics.Paint paint = new android.graphics.Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            canvas.drawBitmap(foreground, matrix, paint);
            // The background is recycled as soon as it has been drawn; only contentPhoto holds the
            // result from here on.
            background.recycle();
            if (water) {
                // The watermark text is the app name in bold yellow at base size 16, which
                // drawWatermark scales up.
                String text = getString(R.string.app_name);
                Typeface tf = Typeface.DEFAULT_BOLD;
                Resources res = getResources();
                // The icon side depends on the screen width and the horizontal scale, not on the
                // bitmap size. Example: a 1080 px wide screen with scaleX = 2 gives 1080*2/500*35 =
                // 151.2, so the icon is 151x151.
                int iconSize = (int) (getApplicationContext().getResources().getDisplayMetrics().widthPixels * scaleX / 500.0F * 35.0F);
                Bitmap icon = convertToBitmap(res.getDrawable(R.drawable.icon), iconSize, iconSize);
                Bitmap waterBmp = drawWatermark(this, icon, text, Color.YELLOW, tf, 16, scaleX);
                canvas.drawBitmap(contentPhoto, new Matrix(), null);
                // Places the watermark at the right edge, 5 px above the bottom. Example: a
                // 1080x1920 background, a 1080 px screen and scaleX 2 give a 734x151 strip drawn
                // at left 346, top 1764. A null strip throws here, and the method then returns
                // null.
                canvas.drawBitmap(waterBmp, canvas.getWidth() - waterBmp.getWidth(), canvas.getHeight() - waterBmp.getHeight() - 5, null);
                return contentPhoto;
            } else {
                return contentPhoto;
            }
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Renders a transparent strip of 170x35 units, each unit zoom times the screen width over 500:
     * the icon at the top-left and the text wrapped beside it. Example: a 1080 px screen with zoom
     * 2 gives 4.32, a 734x151 strip and text size 69.12. Any exception returns null.
     */
    public Bitmap drawWatermark(Context context, Bitmap icon, String text, int color, Typeface tf, float textSize, float zoom) {
        try {
            float zoom2 = (zoom * (float)getApplicationContext().getResources().getDisplayMetrics().widthPixels) / 500f;
            int width = (int) (170 * zoom2);
            int height = (int) (35 * zoom2);
            Bitmap mutableBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mutableBitmap);

            Matrix matrix = new Matrix();
            canvas.drawBitmap(icon, matrix, null);

            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextSize(textSize * zoom2);
            textPaint.setTypeface(tf);
            textPaint.setColor(color);

            Rect bounds = new Rect(0, 0, canvas.getWidth() - icon.getWidth(), canvas.getHeight());

            textPaint.getTextBounds(text, 0, text.length(), bounds);
            // Text wraps into the width left after the icon and a 10 px gap; in the 734 px example
            // with a 151 px icon that is 573 px, with line spacing 1.05.
            StaticLayout textLayout = new StaticLayout(text, textPaint, canvas.getWidth() - icon.getWidth() - 10, Layout.Alignment.ALIGN_NORMAL, 1.05f, 1.f, false);

            int textHeight = textLayout.getHeight();
            // save and restore keep the translation to the text drawing alone.
            canvas.save();
            // Centres the text block against the icon height using integer division. For instance
            // a layout 85 px high beside a 151 px icon starts at y 33. Text taller than the icon
            // gets a negative offset and starts above the top edge.
            canvas.translate(icon.getWidth() + 10, (icon.getHeight() - textHeight) / 2);
            textLayout.draw(canvas);
            canvas.restore();
            return mutableBitmap;
        }catch (Exception e){
            return null;
        }
    }

    // save image to sdcard
    public static String SaveImage(Context context, Bitmap finalBitmap,
                                   Bitmap.CompressFormat fmt, int share) {

        // share picks name and place: 0, or any value other than 1 to 4, gives a timestamped JPG
        // in Pictures/Statusesinfo; 1 to 4 give fixed names in the app's external cache folder.
        // Returns the file's absolute path, or null after showing a failure toast.
        String path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).toString() + File.separator + "Statusesinfo";
        String fileName = "Image_status" + "-" + (int) System.currentTimeMillis() + ".jpg";
        if (share == 1)
            fileName = "tempFon.jpg";
        if (share == 2)
            fileName = "bkg_status.jpg";
        if (share == 3)
            fileName = "img_status.png";
        if (share == 4)
            fileName = "bkg_edittxt.png";
        File myDir;
        if (share == 1 || share == 2 || share == 3 || share == 4) {
            myDir = new File(context.getExternalCacheDir().getAbsolutePath());
        }else
            myDir = new File(path);
        myDir.mkdirs();
        File file = new File(myDir, fileName);
        // An older file with the same name is removed first through Utils, by display name, so a
        // fixed cache name is replaced on each call.
        if (file.exists())
            Utils.deleteFileUsingDisplayName(context, file.getName());
        try {
            OutputStream fOut = null;
            // Only user saves (share 0) on Android 10 and later go through a MediaStore entry
            // under the same relative path. Then the returned path is the computed one, not where
            // MediaStore placed the bytes.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) & share == 0) {
                ContentResolver resolver = context.getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "Statusesinfo");
                Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                fOut = resolver.openOutputStream(imageUri);
            } else
                fOut = new FileOutputStream(file);
            // Quality 100 is the highest JPEG setting; for PNG the value is ignored.
            finalBitmap.compress(fmt, 100, fOut);
            fOut.flush();
            fOut.close();
            // The media-scan broadcast asks the system to index the file path so galleries can see
            // it.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(new File(file.getAbsolutePath()));
            mediaScanIntent.setData(contentUri);
            context.sendBroadcast(mediaScanIntent);
            // The saved-to toast is shown only for user saves; cache files for the other codes are
            // written silently.
            if (share == 0) {
                Toast.makeText(context, context.getResources().getString(R.string.mystatus8) + " " + path + "/" + fileName, Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            // Any failure while opening, writing or closing ends here, and callers get null
            // instead of a path.
            e.printStackTrace();
            Toast.makeText(context, R.string.mystatus9, Toast.LENGTH_SHORT).show();
            return null;
        }
        return file.getAbsolutePath();
    }

    public static Bitmap convertToBitmap(Drawable drawable, int widthPixels, int heightPixels) {
        // Stretches the drawable to exactly the given size on a new ARGB bitmap. Both sizes must
        // be positive, or createBitmap throws.
        Bitmap mutableBitmap = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);
        drawable.setBounds(0, 0, widthPixels, heightPixels);
        drawable.draw(canvas);

        return mutableBitmap;
    }

    private void requestNewInterstitial(int adSource) {

        // On the first run the stored time is set to now, so no interstitial loads until
        // timeNoWater seconds later. Example: first open at T stores T, giving diff 0 and no load;
        // opening at T+700 s gives 700 ≥ 600, so an ad is loaded.
        long nowDate = System.currentTimeMillis();
        long lastDate = prefs.getLong("inter_ads_savePic", 0);
        if (lastDate == 0){
            lastDate = nowDate;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("inter_ads_savePic", lastDate);
            editor.commit();
        }

        long diff = nowDate - lastDate;
        if (diff / 1000 >= timeNoWater) {

            // Yandex needs a loader whose listener records the ad and sets yaLoad before loading;
            // Google goes through loadAd, whose callbacks set interstitial.
            if (adSource == 1) {

                yaInterstitialAdLoader = new InterstitialAdLoader(MyPhotoStatus.this);
                yaInterstitialAdLoader.setAdLoadListener(new InterstitialAdLoadListener() {
                    @Override
                    public void onAdLoaded(@NonNull final com.yandex.mobile.ads.interstitial.InterstitialAd interstitialAd) {
                        yaInterstitialAd = interstitialAd;
                        yaLoad = true;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull final AdRequestError adRequestError) {
                        yaLoad = false;
                    }
                });
                loadYaInterstitialAd();
            } else {
                loadAd();
            }
        }
    }

    /**
     * Does nothing unless requestNewInterstitial has created the loader; the unit id comes from
     * resources.
     */
    private void loadYaInterstitialAd() {
        if (yaInterstitialAdLoader != null) {
            final String adUnitId = getString(R.string.ya_inter_back);
            final AdRequestConfiguration adRequestConfiguration = new AdRequestConfiguration.Builder(adUnitId).build();
            yaInterstitialAdLoader.loadAd(adRequestConfiguration);
        }
    }

    /**
     * Writes the picture to Pictures/Statusesinfo under a fixed share name, builds a Uri that
     * another app can open and starts the system share chooser, all inside doInBackground. The
     * progress dialog covers the whole run.
     */
    private class MakeShareTask extends AsyncTask<Bitmap, Void, String> {

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected String doInBackground(Bitmap... params) {

            Bitmap bm = params[0];
            File file;
            String path;
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/jpeg");
            path = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES).toString() + File.separator + "Statusesinfo";
            File myDir = new File(path);
            myDir.mkdirs();
            String fname = "Image_status-share.jpg";
            File filePath = new File(myDir, fname);
            // The previous share copy is deleted first so the fixed name can be reused, and on
            // Android 10 and later the display-name lookup below finds the new entry.
            if (filePath.exists())
                Utils.deleteFileUsingDisplayName(MyPhotoStatus.this, filePath.getName());

            try {
                OutputStream fOut = null;
                // From Android 10 the file is written through a MediaStore entry; earlier versions
                // write straight to the path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver resolver = MyPhotoStatus.this.getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fname);
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "Statusesinfo");
                    Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    fOut = resolver.openOutputStream(imageUri);
                }else
                    fOut = new FileOutputStream(filePath);

                bm.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.flush();
                fOut.close();
                file = new File(filePath.getAbsolutePath());
                Uri photoUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    photoUri = Utils.getUriFromDisplayName(MyPhotoStatus.this, filePath.getName());
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    photoUri = FileProvider.getUriForFile(MyPhotoStatus.this,
                            "com.garrenix.fileprovider", file);
                } else {
                    photoUri = Uri.fromFile(file);
                }
                share.putExtra(Intent.EXTRA_STREAM, photoUri);
                startActivity(Intent.createChooser(share,
                        getResources().getText(R.string.send_share2)));
            } catch (IOException e) {
                // On an I/O failure no chooser appears and only a stack trace is logged, but
                // onPostExecute still closes the progress dialog.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            dismissProgressDialog();
        }
    }

    /**
     * Decodes both files, composes them with drawTextToBitmap and hands the result to the UI
     * thread. It runs once from onCreate and again after a reward, when water is false and the new
     * picture has no watermark.
     */
    private class SetPicTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bm1 = BitmapFactory.decodeFile(params[0]);
            Bitmap bm2 = BitmapFactory.decodeFile(params[1]);
            Bitmap picture = drawTextToBitmap(bm1, bm2);
            // A missing or unreadable file decodes to null; drawTextToBitmap then returns null.
            if (bm1 != null) bm1.recycle();
            if (bm2 != null) bm2.recycle();
            return picture;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // A rerun replaces the image on screen with the newly composed one.
            phFinal = result;
            img.setImageBitmap(phFinal);
            dismissProgressDialog();
        }
    }
    public void displayInterstitial(int miniProcess, int inSource) {
            // If Ads are loaded, show Interstitial else show nothing.
            long nowDate = System.currentTimeMillis();
            // Shows an interstitial only when timeNoWater seconds have passed since the last one,
            // the watermark is on and an ad is loaded; showing stores the new time. miniProcess 2
            // finishes the activity when no ad is shown, while 1 leaves it open. Example: last ad
            // at T and a save at T+300 s give aTime false, so nothing is shown.
            long lastDate = prefs.getLong("inter_ads_savePic", 0);
            long diff = nowDate - lastDate;
            boolean aTime = false;
            if (diff / 1000 >= timeNoWater)
                aTime = true;

            if (inSource == 1){

                // The & operators evaluate every operand, but yaInterstitialAd is used only
                // inside, where yaLoad is true.
                if (yaLoad & aTime & water) {

                    // Setting an event listener for the ad.
                    yaInterstitialAd.setAdEventListener(mInterstitialAdEventListener);
                    yaInterstitialAd.show(this);
                    // Clearing yaLoad stops the same Yandex ad from being shown twice; no new one
                    // is requested here.
                    yaLoad = false;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("inter_ads_savePic", nowDate);
                    editor.commit();

                } else {
                    if (miniProcess == 2) finish(); // if close then finished
                }

            } else {

                // The Google reference goes back to null in its dismiss and show-failure
                // callbacks, so this check also skips ads already shown.
                if (interstitial != null & aTime & water) {
                    interstitial.show(this);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("inter_ads_savePic", nowDate);
                    editor.commit();

                } else {
                    if (miniProcess == 2) finish(); // if close then finished
                }

            }

    }

    // finish by click on Back button device
    @Override
    public void onBackPressed() {
        // Back closes the activity directly, without trying an interstitial.
        finish();
    }

    // Create an ad request.
    public void loadAd() {
        // Loads a Google interstitial into the interstitial field. On a load error it shows the
        // domain, code and message in a toast, switches adSource to Yandex and requests again, so
        // later shows also use Yandex.
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();

        InterstitialAd.load(this,getString(R.string.admob_publisher_id_inter_ph),
                adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                interstitial = interstitialAd;
                Log.i(TAG, "onAdLoaded");
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        // Make sure to set your reference to null so you don't
                        // show it a second time.
                        interstitial = null;
                        Log.d("TAG", "The ad was dismissed.");
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                        // Called when fullscreen content failed to show.
                        // Make sure to set your reference to null so you don't
                        // show it a second time.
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
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Handle the error
                Log.i(TAG,loadAdError.getMessage());
                interstitial = null;

                String error =
                        String.format(
                                "domain: %s, code: %d, message: %s",
                                loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage());
                Toast.makeText(
                        MyPhotoStatus.this, "onAdFailedToLoad() with error: " + error, Toast.LENGTH_SHORT)
                        .show();
                adSource = 1;
                // requestNewInterstitial checks the time gap again, which still holds because this
                // load began only once the gap had passed.
                requestNewInterstitial(adSource);
            }
        });
    }

    /**
     * Yandex rewarded ad events: onRewarded marks the reward with flagShow 10, and onAdDismissed
     * then removes the watermark. Closing the ad without a reward leaves flagShow below 10, so
     * nothing changes.
     */
    private class RewardedAdListener implements RewardedAdEventListener {

        @Override
        public void onAdShown() {
        }

        @Override
        public void onAdDismissed() {
            // The isFinishing check keeps UI updates and a new task from running on an activity
            // that is closing.
            if (flagShow == 10 & !isFinishing()) {
                water = false;
                btnRemoveWater.setVisibility(View.GONE);
                long time = System.currentTimeMillis();
                SharedPreferences.Editor editor = prefs.edit();
                // This time starts the watermark-free period that onCreate compares against
                // timeNoWater on later opens.
                editor.putLong("nowater", time);
                editor.commit();
                // load image
                new MyPhotoStatus.SetPicTask().execute(pathbg, pathst);
            }
        }

        @Override
        public void onAdFailedToShow(@NonNull final AdError adError) {
        }

        @Override
        public void onAdClicked() {
        }

        @Override
        public void onAdImpression(@Nullable final ImpressionData impressionData) {
        }

        @Override
        public void onRewarded(@NonNull final Reward reward) {
            flagShow = 10;
        }

    }

    /**
     * Closing a Yandex interstitial always finishes the activity, whichever miniProcess led to
     * showing it.
     */
    private com.yandex.mobile.ads.interstitial.InterstitialAdEventListener mInterstitialAdEventListener = new InterstitialAdEventListener() {

        @Override
        public void onAdShown() {
        }

        @Override
        public void onAdDismissed() {
            finish();
        }

        @Override
        public void onAdClicked() {
        }

        @Override
        public void onAdImpression(@Nullable ImpressionData impressionData) {

        }

        @Override
        public void onAdFailedToShow(@NonNull AdError adError) {

        }

    };
    private void loadRewardedAd() {
        // Resets the flow so the next load shows its confirm dialog. A cached Google ad is offered
        // at once. Otherwise the progress dialog is shown and Yandex is loaded when either
        // AppConstant flag is set; any other case tries Google, and a Google failure falls back to
        // Yandex.
        flagShow = 0;
        if (mRewardedAd == null) {
            showProgressDialog();
            isLoading = true;
            if (AppConstant.showYa | AppConstant.noAdmob) {

                yaRewardedAdLoad();
            } else {
                com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();

                RewardedAd.load(
                        MyPhotoStatus.this,
                        getString(R.string.ad_rew_sign_remove),
                        adRequest,
                        new RewardedAdLoadCallback() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                Log.d(TAG, loadAdError.getMessage());
                                mRewardedAd = null;
                                isLoading = false;
                                flagShow = 0;
                                // Fallback to Yandex: the progress dialog stays up until the
                                // Yandex load succeeds or fails.
                                yaRewardedAdLoad();
                            }

                            @Override
                            public void onAdLoaded(RewardedAd rewardedAd) {
                                dialogReward(rewardedAd);
                            }

                        });
            }
        }else{
            dialogReward(mRewardedAd);
        }
    }

    private void dialogReward(RewardedAd rewardedAd) {
        // Caches the ad, closes the progress dialog and offers the confirm dialog only when
        // flagShow is 0. Example: a new tap sets 0, the dialog appears and the increment makes it
        // 1; OK shows the video and keeps 1; the reward sets 10; dismissal removes the watermark.
        // Cancel leaves 1 until the next tap.
        mRewardedAd = rewardedAd;
                        Log.d(TAG, "onAdLoaded");
                        isLoading = false;
                        dismissProgressDialog();
        if (flagShow == 0 & !isFinishing())
        new android.app.AlertDialog.Builder(MyPhotoStatus.this)
                .setMessage(getString(R.string.rewarded_loaded).replace("$reward$", getString(R.string.remove_water)))
                .setPositiveButton(android.R.string.ok,
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                showRewardedVideo();
                                flagShow = 1;
                            }
                        }).setNegativeButton(android.R.string.cancel, null).create().show();
        // Incrementing after the check means a second load callback for the same tap finds a value
        // other than 0 and offers no second dialog.
        flagShow++;
    }

    private void showRewardedVideo() {
        // Registers the full-screen callback before showing. The watermark is removed on dismissal
        // only if the reward listener has already set flagShow to 10.
        if (mRewardedAd == null) {
            Log.d("TAG", "The rewarded ad wasn't ready yet.");
        } else {
            mRewardedAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when ad is shown.
                            Log.d(TAG, "onAdShowedFullScreenContent");
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                            // Called when ad fails to show.
                            Log.d(TAG, "onAdFailedToShowFullScreenContent");
                            // Don't forget to set the ad reference to null so you
                            // don't show the ad a second time.
                            mRewardedAd = null;
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Don't forget to set the ad reference to null so you
                            // don't show the ad a second time.
                            mRewardedAd = null;
                            Log.d(TAG, "onAdDismissedFullScreenContent");
                            if (flagShow == 10 & !isFinishing()) {
                                water = false;
                                btnRemoveWater.setVisibility(View.GONE);
                                long time = System.currentTimeMillis();
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putLong("nowater", time);
                                editor.commit();
                                // load image
                                new MyPhotoStatus.SetPicTask().execute(pathbg, pathst);
                            }
                        }
                    });

            mRewardedAd.show(
                    this,
                    new OnUserEarnedRewardListener() {
                        @Override
                        public void onUserEarnedReward(RewardItem rewardItem) {
                            // Handle the reward.
                            Log.d("TAG", "The user earned the reward.");
                            flagShow = 10;
                        }
                    });
        }
    }
    private void yaRewardedAdLoad() {
        // Each call makes a new loader. On success it offers the same confirm dialog as
        // dialogReward, with the same flagShow check and increment; OK attaches RewardedAdListener
        // and shows the ad. A failed load only clears yaLoadRw and closes the progress dialog,
        // without telling the user.
        final RewardedAdLoader rewardedAdLoader = new RewardedAdLoader(this);
        rewardedAdLoader.setAdLoadListener(new RewardedAdLoadListener() {

            @Override
            public void onAdLoaded(@NonNull final com.yandex.mobile.ads.rewarded.RewardedAd rewardedAd) {

                yaRewardedAd = rewardedAd;
                yaLoadRw = true;

                dismissProgressDialog();
                if (yaRewardedAd != null) {
                    if (flagShow == 0 & !isFinishing())
                        new android.app.AlertDialog.Builder(MyPhotoStatus.this)
                                .setMessage(getString(R.string.rewarded_loaded).replace("$reward$", getString(R.string.remove_water)))
                                .setPositiveButton(android.R.string.ok,
                                        new android.content.DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                yaRewardedAd.setAdEventListener(new RewardedAdListener());
                                                yaRewardedAd.show(MyPhotoStatus.this);
                                                flagShow = 1;
                                                // Clearing yaLoadRw once the ad is shown marks that
                                                // this loaded ad has been used.
                                                yaLoadRw = false;
                                            }
                                        }).setNegativeButton(android.R.string.cancel, null).create().show();
                    flagShow++;
                }
            }
            @Override
            public void onAdFailedToLoad(@NonNull final AdRequestError adRequestError) {
                yaLoadRw = false;
                dismissProgressDialog();
            }
        });
        // The unit id comes from resources and goes to the loader as a one-shot request
        // configuration.
        final String adUnitId = getString(R.string.ya_rew_sign_remove);
        final AdRequestConfiguration adRequestConfiguration = new AdRequestConfiguration.Builder(adUnitId).build();
        rewardedAdLoader.loadAd(adRequestConfiguration);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // For any request code other than 0, a grant in the first result just logs and returns.
        // Code 0, an empty result array or a denial falls through to the dialog below.
        if (requestCode != 0) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            if (grantResults.length != 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // If request is cancelled, the result arrays are empty.
                Log.v(TAG, "Permission: " + permissions[0] + "was " + grantResults[0]);
                return;
            }
        }
        // else exit
        new android.app.AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setCancelable(false)
                .setMessage(getString(R.string.no_need_permission_F).replace("$Permission$", PermissionUtils.getPermissionLabel(WRITE_EXTERNAL_STORAGE, getPackageManager())))
                .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        if (!PermissionUtils.shouldShowRational(MyPhotoStatus.this, WRITE_EXTERNAL_STORAGE)) {
                            // User checked Don't ask again
                            PermissionUtils.goToAppSettings(MyPhotoStatus.this);
                            finish();
                        } else {
                            if (!PermissionUtils.hasPermission(MyPhotoStatus.this, WRITE_EXTERNAL_STORAGE)) {
                                PermissionUtils.requestPermissions(MyPhotoStatus.this, new String[]{WRITE_EXTERNAL_STORAGE}, Main.RC_WRITE_SD_PERM);
                            }
                        }
                    }
                }).show();

    }

}
