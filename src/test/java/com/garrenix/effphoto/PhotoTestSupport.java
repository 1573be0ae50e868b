/*
 * Shared helpers for the Robolectric tests of the picture screens. They register crop activities
 * with the shadow package manager, draw and write a two-colour test picture, measure pixels, work
 * the dialog currently showing by searching its view tree, and read the app's statuslog database.
 * The media helpers need mediaStore() first: it registers MediaStoreStandIn under the MediaStore
 * authority, so addToAlbum and albumCount reach that provider's in-memory table and cache files
 * through the application's ContentResolver. The dialog helpers act on the latest dialog, then
 * idle the main looper so posted work runs before the test asserts.
 */
package com.garrenix.effphoto;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** What Android and the other apps give the picture screens here: signing, MediaStore, crop apps, pictures. */
final class PhotoTestSupport {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private PhotoTestSupport() {
    }

    /**
     * These are the colours of picture()'s two halves. Tests compare against them with off() and a
     * tolerance, because writing the picture as JPEG shifts colours slightly.
     */
    static final int RED = Color.rgb(255, 0, 0), BLUE = Color.rgb(0, 0, 255);

    /** Installs crop apps: activities answering com.android.camera.action.CROP for image/*. */
    static void installCropApps(int count) throws Exception {
        // Each i gets its own package and CropActivity, so count distinct crop apps are installed.
        // For example, count 2 gives org.example.crop0 and org.example.crop1, which is how the VK
        // strip test gets a crop-app chooser.
        for (int i = 0; i < count; i++) {
            ComponentName crop = new ComponentName("org.example.crop" + i, "org.example.crop" + i + ".CropActivity");
            // The component is registered first and only then given the CROP filter.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(crop);
            IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
            filter.addDataType("image/*");
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(crop, filter);
        }
    }

    /** A picture: left half red, right half blue. */
    static Bitmap picture(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        p.setColor(RED);
        // For example, with w = 400 the red rectangle covers x 0 to 200 and the blue one x 200 to
        // 400.
        c.drawRect(0, 0, w / 2f, h, p);
        p.setColor(BLUE);
        c.drawRect(w / 2f, 0, w, h, p);
        return b;
    }

    static void write(Bitmap b, File f) throws IOException {
        // Creates any missing folders, so a path such as DCIM/mine.jpg under external storage can
        // be written.
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            // Even at quality 100, JPEG does not keep exact colours, which is why callers check
            // pixels with off().
            b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    /** Distance of a pixel's colour from an expected one (sum over r, g, b). */
    static int off(int pixel, int expected) {
        // Alpha is ignored and the result runs from 0 to 765. For example, pixel (250, 5, 0)
        // against RED gives 5 + 5 + 0 = 10, under the tests' usual limit of 30.
        return Math.abs(Color.red(pixel) - Color.red(expected)) + Math.abs(Color.green(pixel) - Color.green(expected))
                + Math.abs(Color.blue(pixel) - Color.blue(expected));
    }

    /** Dark pixels (the black text) in the rows from y0 to y1. */
    static int darkPixels(Bitmap b, int y0, int y1) {
        int n = 0;
        // Rows run from y0 inclusive to y1 exclusive, across every column.
        for (int y = y0; y < y1; y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                int p = b.getPixel(x, y);
                // Dark means r + g + b below 150, whatever the alpha. A fully transparent pixel
                // reads as 0 and so counts as dark.
                if (Color.red(p) + Color.green(p) + Color.blue(p) < 150) n++;
            }
        }
        return n;
    }

    /**
     * The network's sign-in page, now showing in the app's WebView dialog: the user agrees, and the page goes on to the
     * callback URL the networks' stand-in gives.
     */
    static void agreeInSignInPage() {
        List<WebView> views = new ArrayList<>();
        // Collects every WebView in the latest dialog's view tree and uses the first one found.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class, views);
        WebView web = views.get(0);
        // NetworksSite.signIn takes the URL the WebView last loaded and returns the callback URL.
        String callback = standin.NetworksSite.signIn(shadowOf(web).getLastLoadedUrl());
        // The shadow WebView does not navigate by itself, so the app's WebViewClient is told
        // directly that the callback page has started.
        shadowOf(web).getWebViewClient().onPageStarted(web, callback, null);
        // Runs whatever the client posted to the main thread before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** In the colour dialog now showing: hue, full saturation and brightness, then OK. */
    static void pickColour(int hue) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<SeekBar> bars = new ArrayList<>();
        // The dialog's SeekBars are expected in tree order: hue, saturation, brightness.
        find(dialog.getWindow().getDecorView(), SeekBar.class, bars);
        bars.get(0).setProgress(hue);
        // 100 is full saturation, and the next line sets full brightness. So, for example, hue 120
        // gives pure green and hue 0 gives pure red.
        bars.get(1).setProgress(100);
        bars.get(2).setProgress(100);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends View> void find(View v, Class<T> type, List<T> out) {
        // Searches depth first with a view added before its children, so matches come in layout
        // order. A matching ViewGroup is added and also searched, and out is appended to, not
        // cleared.
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    /** Rows of the statuslog (posted statuses), as "text vk fb tw". */
    static List<String> statusLog() {
        List<String> rows = new ArrayList<>();
        // Opens the app's "mystatuses" database through its own helper.
        SQLiteDatabase db = new com.garrenix.ExternalDbOpenHelper(RuntimeEnvironment.getApplication(), "mystatuses").openDataBase();
        try (Cursor c = db.rawQuery("SELECT statustext, vk, fb, tw FROM statuslog", null)) {
            while (c.moveToNext()) rows.add(c.getString(0) + " " + c.getInt(1) + " " + c.getInt(2) + " " + c.getInt(3));
        }
        return rows;
    }

    /** Registers the MediaStore stand-in and puts the pictures into the app's album, as saved pictures. */
    static void mediaStore() {
        // Robolectric builds the provider, calls its onCreate and serves it under
        // MediaStore.AUTHORITY. Each call therefore starts from an empty table.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    static Uri addToAlbum(String name, Bitmap b) throws IOException {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // The provider stores this as "Pictures/Statusesinfo/" with a trailing slash.
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/Statusesinfo");
        // Returns EXTERNAL_CONTENT_URI with the new row's id appended.
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        // The stream is opened through the provider's openFile, which writes to the _data path it
        // assigned during insert.
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(uri)) {
            b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return uri;
    }

    static int albumCount() {
        // Counts every row, whatever its folder or type.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** Android's media store, as far as the app uses it: rows with name, type, folder; one file per row. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * An in-memory database from create(null), so rows last only as long as this provider
         * instance.
         */
        private SQLiteDatabase db;
        /**
         * Holds one file per row, named by the row id under the cache folder's media directory.
         */
        private File dir;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, mime_type TEXT,"
                    + " relative_path TEXT, _data TEXT)");
            dir = new File(getContext().getCacheDir(), "media");
            dir.mkdirs();
            return true;
        }

        private static String where(Uri uri, String selection) {
            String last = uri.getLastPathSegment();
            // Only an all-digit last segment is treated as a row id. EXTERNAL_CONTENT_URI ends in
            // "media", so for it the caller's selection passes through unchanged, and a null
            // selection means all rows.
            if (last == null || !last.matches("\\d+")) return selection;
            // For example, .../media/7 with selection "mime_type = ?" gives "_id = 7 AND
            // (mime_type = ?)". The parentheses keep an OR inside the caller's selection from
            // escaping the id condition.
            return "_id = " + last + (selection == null ? "" : " AND (" + selection + ")");
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every URI is answered from the single files table.
            return db.query("files", projection, where(uri, selection), args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            String folder = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
            if (folder != null && !folder.endsWith("/")) values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder + "/");  // as Android keeps it
            // The row id is only known after the insert, so _data is filled in by a second update.
            // For example, id 1 gets the path media/1.jpg.
            long id = db.insert("files", null, values);
            ContentValues data = new ContentValues();
            data.put("_data", new File(dir, id + ".jpg").getAbsolutePath());
            db.update("files", data, "_id = " + id, null);
            // The URI is always built under the images external content URI, whatever URI was
            // passed in.
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Removes rows only; the files under dir are left on disk.
            return db.delete("files", where(uri, selection), args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update("files", values, where(uri, selection), args);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // With a numeric id the URI selects that one row. Without one it matches every row,
            // and the first row's file is opened.
            try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
                if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
                // parseMode turns "w" into write, create and truncate, so the first write to a new
                // row creates its file.
                return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
            }
        }
    }
}
