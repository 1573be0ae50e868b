package com.garrenix;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Opens the app's databases by name, in the app's database folder (Context.getDatabasePath):
 * the catalogue "statuses_<lang>", built on first use from the SQL text assets/statuses_<lang>.sql
 * (assets/statuses_en.sql for a language without one), and the user's "mystatuses", whose tables
 * mystatuses and statuslog are made when missing. Each instance is opened once and closed once;
 * instances of the same file share one connection, which closes when the last one is closed.
 */
public class ExternalDbOpenHelper {

    private static final String TABLE_ST = "statuses";
    private static final String DB_MY = "mystatuses";
    private static final String DEFAULT_DB = "statuses_en";
    private static final int PHOTO_CATEGORY = 12;

    private static final Map<String, SQLiteDatabase> openBases = new HashMap<String, SQLiteDatabase>();

    private final Context context;
    private final String dbName;
    private SQLiteDatabase database;

    public ExternalDbOpenHelper(Context context, String dbName) {
        this.context = context.getApplicationContext();
        this.dbName = dbName;
    }

    public SQLiteDatabase openDataBase() {
        File file = context.getDatabasePath(dbName);
        synchronized (openBases) {
            SQLiteDatabase db = openBases.get(file.getPath());
            if (db != null && db.isOpen()) {
                db.acquireReference();
            } else {
                file.getParentFile().mkdirs();
                db = SQLiteDatabase.openOrCreateDatabase(file, null);
                prepare(db);
                openBases.put(file.getPath(), db);
            }
            database = db;
            return db;
        }
    }

    public void close() {
        synchronized (openBases) {
            if (database != null) {
                database.close();
                database = null;
            }
        }
    }

    private void prepare(SQLiteDatabase db) {
        if (DB_MY.equals(dbName)) {
            db.execSQL("CREATE TABLE IF NOT EXISTS mystatuses (code INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "category INTEGER NOT NULL DEFAULT 0, statustext TEXT NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS statuslog (code INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "statustext TEXT, vk INTEGER DEFAULT 0, ok INTEGER DEFAULT 0, mm INTEGER DEFAULT 0, "
                    + "fb INTEGER DEFAULT 0, tw INTEGER DEFAULT 0, data INTEGER)");
        } else if (!isTableExists(TABLE_ST, db)) {
            try {
                InputStream in;
                try {
                    in = context.getAssets().open(dbName + ".sql");
                } catch (FileNotFoundException e) {
                    in = context.getAssets().open(DEFAULT_DB + ".sql");
                }
                runScript(db, in);
            } catch (IOException e) {
                throw new IllegalStateException("No catalogue for " + dbName, e);
            }
        }
    }

    /** Runs the script one line per statement in one transaction; "--" lines are comments. */
    private static void runScript(SQLiteDatabase db, InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        db.beginTransaction();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("--")) db.execSQL(line);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            reader.close();
        }
    }

    /** Adds a status to "my statuses" under the category (folder) code. */
    public static void addFVR(Context ctx, SQLiteDatabase db, String statusText, int category) {
        ContentValues values = new ContentValues();
        values.put("category", category);
        values.put("statustext", statusText);
        db.insert(DB_MY, null, values);
    }

    public static boolean isTableExists(String table, SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{table});
        try {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Makes the folder table: -1 all statuses, 0 the "choose" entry the edit dialogs refuse, then
     * one folder per catalogue category of senderMenu (not 12, the pictures). Folders the user
     * adds get the next codes.
     */
    public static void createTableCat(Context ctx, SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS mycategories (code INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "cat_name TEXT, nums INTEGER DEFAULT 0)");
        Resources res = ctx.getResources();
        String[] names = res.getStringArray(R.array.senderMenu);
        addCat(db, -1, res.getString(R.string.all_st));
        addCat(db, 0, res.getStringArray(R.array.sendMenu)[0]);
        for (int i = 1; i < names.length; i++) {
            if (i != PHOTO_CATEGORY) addCat(db, i, names[i]);
        }
        updateTableCat(ctx, db);
    }

    private static void addCat(SQLiteDatabase db, int code, String name) {
        ContentValues values = new ContentValues();
        values.put("code", code);
        values.put("cat_name", name);
        db.insertWithOnConflict("mycategories", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** Recounts the statuses of every folder (-1: all of them); true if a count changed. */
    public static boolean updateTableCat(Context ctx, SQLiteDatabase db) {
        String count = "(SELECT count(*) FROM mystatuses WHERE mycategories.code = -1 "
                + "OR mystatuses.category = mycategories.code)";
        SQLiteStatement update = db.compileStatement(
                "UPDATE mycategories SET nums = " + count + " WHERE nums IS NOT " + count);
        try {
            return update.executeUpdateDelete() > 0;
        } finally {
            update.close();
        }
    }
}
