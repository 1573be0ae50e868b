package com.garrenix;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Replaces a database file where ExternalDbOpenHelper opens it, then opens it through that helper.
 * Mode 1 installs the downloaded <externalFilesDir>/<dbName>.zip (its first file), mode 0 goes back
 * to the catalogue shipped in assets, mode 2 installs the restored <externalFilesDir>/myStatuses/<dbName>.
 */
public class UpdateZipDb {

    private static final String TAG = "UpdateZipDb";
    private static final String BACKUP_DIR = "myStatuses";

    private final Context context;
    private final String dbName;
    private final int mode;
    private ExternalDbOpenHelper dbHelper;

    public UpdateZipDb(Context context, String dbName, int mode) {
        this.context = context;
        this.dbName = dbName;
        this.mode = mode;
    }

    public SQLiteDatabase openDataBase() {
        File dbFile = context.getDatabasePath(dbName);
        File ext = context.getExternalFilesDir(null);
        File newFile = new File(dbFile.getPath() + ".new");
        try {
            if (mode == 1) {
                File zip = new File(ext, dbName + ".zip");
                if (zip.exists()) {
                    if (extractFirst(zip, newFile)) install(newFile, dbFile);
                    zip.delete();
                }
            } else if (mode == 2) {
                File restored = new File(ext, BACKUP_DIR + File.separator + dbName);
                if (restored.exists()) {
                    InputStream in = new FileInputStream(restored);
                    try {
                        copy(in, newFile);
                    } finally {
                        in.close();
                    }
                    install(newFile, dbFile);
                    restored.delete();
                }
            } else {
                // ExternalDbOpenHelper builds the shipped catalogue again when the file is gone.
                SQLiteDatabase.deleteDatabase(dbFile);
            }
        } catch (IOException e) {
            Log.e(TAG, "Database " + dbName + " not replaced", e);
            newFile.delete();
        }
        dbHelper = new ExternalDbOpenHelper(context, dbName);
        return dbHelper.openDataBase();
    }

    public void close() {
        if (dbHelper != null) dbHelper.close();
    }

    private static void install(File newFile, File dbFile) throws IOException {
        dbFile.getParentFile().mkdirs();
        SQLiteDatabase.deleteDatabase(dbFile);
        if (!newFile.renameTo(dbFile)) throw new IOException("Cannot rename " + newFile);
    }

    /** Writes the first file entry of the zip to out; false if the zip holds no file. */
    private static boolean extractFirst(File zip, File out) throws IOException {
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zip));
        try {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    copy(zis, out);
                    return true;
                }
            }
            return false;
        } finally {
            zis.close();
        }
    }

    /** Writes in to the file (making its folder); in stays open. */
    private static void copy(InputStream in, File out) throws IOException {
        out.getParentFile().mkdirs();
        OutputStream os = new FileOutputStream(out);
        try {
            copy(in, os);
        } finally {
            os.close();
        }
    }

    private static void copy(InputStream in, OutputStream os) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) os.write(buffer, 0, n);
    }

    /**
     * Writes the favourites database to out as a zip with the one entry myStatuses/mystatuses, the
     * backup that mode 2 installs once RestoreFilesSD has unzipped it; out stays open.
     */
    public static void zipMyStatuses(Context ctx, OutputStream out) throws IOException {
        ExternalDbOpenHelper dbHelper = new ExternalDbOpenHelper(ctx, "mystatuses");
        String dbPath = dbHelper.openDataBase().getPath();
        dbHelper.close();
        ZipOutputStream zip = new ZipOutputStream(out);
        InputStream in = new FileInputStream(dbPath);
        try {
            zip.putNextEntry(new ZipEntry(BACKUP_DIR + "/mystatuses"));
            copy(in, zip);
            zip.closeEntry();
            zip.finish();
        } finally {
            in.close();
        }
    }

    /** Copies the document at uri to destPath; false if it cannot be read or written. */
    public static boolean copyfile(Context ctx, Uri uri, String destPath) {
        try {
            InputStream in = ctx.getContentResolver().openInputStream(uri);
            if (in == null) return false;
            try {
                copy(in, new File(destPath));
            } finally {
                in.close();
            }
            return true;
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "copyfile " + uri, e);
            return false;
        }
    }

    /** Extracts every entry of dir/zipFileName under dir, keeping the entries' folders. */
    public static boolean unzip(String dirPath, String zipFileName) {
        File dir = new File(dirPath);
        try {
            ZipInputStream zis = new ZipInputStream(new FileInputStream(new File(dir, zipFileName)));
            try {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    File out = new File(dir, entry.getName());
                    if (entry.isDirectory()) out.mkdirs();
                    else copy(zis, out);
                }
            } finally {
                zis.close();
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "unzip " + zipFileName, e);
            return false;
        }
    }

    /**
     * Scoped storage: copies the files of the old public folder <external storage>/myStatuses into
     * the app's own <externalFilesDir>/myStatuses, leaving files already there.
     */
    public static void updateDirsAndroid11(Context ctx) {
        File[] files = new File(Environment.getExternalStorageDirectory(), BACKUP_DIR).listFiles();
        if (files == null) return;
        File dir = new File(ctx.getExternalFilesDir(null), BACKUP_DIR);
        for (File file : files) {
            File out = new File(dir, file.getName());
            if (!file.isFile() || out.exists()) continue;
            try {
                InputStream in = new FileInputStream(file);
                try {
                    copy(in, out);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "updateDirsAndroid11 " + file, e);
            }
        }
    }
}
