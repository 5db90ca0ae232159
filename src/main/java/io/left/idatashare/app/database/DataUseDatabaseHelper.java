/*
 * Keeps one shared helper for a SQLite file with four tables (user, signup, purchase_history,
 * data_usages), created the first time the file is opened. The writable handle is opened in the
 * constructor and also exposed as a public field, so the data access classes can use it directly.
 * Each insert, update and raw-query method here runs in its own transaction and prints failures
 * rather than throwing. Failures come back as a sentinel value instead: -1 for inserts and counts,
 * 0 for updates, null for a query. Callers pair hasRows with an insert or update to save a row
 * whether or not it already exists.
 */
package io.left.idatashare.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public final class DataUseDatabaseHelper extends SQLiteOpenHelper {
    private final String tag;
    /**
     * Lazily created by getInstance and then kept for the life of the process.
     */
    private static DataUseDatabaseHelper instance;
    /**
     * Opened once in the constructor; PurchaseDao writes through it directly as well as through
     * the methods below.
     */
    public SQLiteDatabase database;
    private Context appContext;

    private DataUseDatabaseHelper(Context context) {
        super(context, "data_use.nosql", null, 100);
        this.tag = this.getClass().getSimpleName();
        // The application context is kept, not the one passed in, so the long-lived singleton does
        // not hold on to a shorter-lived context such as an Activity.
        this.appContext = context.getApplicationContext();
        // Opening the writable database here runs onCreate on first use, so the tables exist
        // before any caller reaches them.
        this.database = super.getWritableDatabase();
    }

    /**
     * Being synchronized, this lets only one instance be built even when called from several
     * threads; the context of the first caller is the one used.
     */
    public final static synchronized DataUseDatabaseHelper getInstance(final Context context) {
        if (DataUseDatabaseHelper.instance == null) {
            DataUseDatabaseHelper.instance = new DataUseDatabaseHelper(context);
        }
        return DataUseDatabaseHelper.instance;
    }

    @Override
    public final void onCreate(final SQLiteDatabase db) {
        db.execSQL("PRAGMA foreign_keys=ON;");
        // user_account_id is UNIQUE, so inserting a second row with the same account id fails, and
        // insertUser then returns -1.
        db.execSQL("CREATE TABLE IF NOT EXISTS user(user_id INTEGER PRIMARY KEY, user_account_id TEXT NOT NULL UNIQUE, user_name TEXT NULL, ip_address TEXT NOT NULL, mac_address TEXT NOT NULL, unsent_used_data INTEGER DEFAULT 0, used_data INTEGER DEFAULT 0, user_status TEXT NOT NULL, sync_status INTEGER DEFAULT 0, time_stamp INTEGER DEFAULT 0 )");
        db.execSQL("CREATE TABLE IF NOT EXISTS signup(user_id INTEGER PRIMARY KEY, user_account_id TEXT NOT NULL UNIQUE, user_name TEXT NULL, ip_address TEXT NOT NULL, mac_address TEXT NOT NULL, user_status INTEGER DEFAULT 0, time_stamp INTEGER DEFAULT 0 )");
        // No key or unique constraint here, so at most one row per item_id depends on the check
        // PurchaseDao.insert makes before writing.
        db.execSQL("CREATE TABLE IF NOT EXISTS purchase_history(item_id TEXT NOT NULL, item_name TEXT NOT NULL, item_date TEXT NOT NULL, item_token TEXT NOT NULL, package_type TEXT NOT NULL, status TEXT NOT NULL )");
        db.execSQL("CREATE TABLE IF NOT EXISTS data_usages(du_id TEXT PRIMARY KEY NOT NULL, consumed_data INTEGER NOT NULL, user_account_id TEXT NOT NULL)");
    }

    @Override
    public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }

    /**
     * Returns the number of rows in tableName matching selection, or -1 if the count throws
     * IllegalArgumentException. selectionArgs must not be null, because its length is read. For
     * example, two signup rows with a given account id give 2.
     */
    private long countRows(final String tableName, final String selection, final String[] selectionArgs) {
        long count = -1;
        final SQLiteDatabase database = this.getReadableDatabase();
        database.beginTransaction();
        try {
            new StringBuilder("getEntryCount()::").append(tableName).append("::").append(selection).append("::").append(selectionArgs.length);
            count = DatabaseUtils.queryNumEntries(database, tableName, selection, selectionArgs);
            database.setTransactionSuccessful();
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        finally {
            database.endTransaction();
        }
        return count;
    }

    public final boolean hasRows(final String tableName, final String whereClause, final String[] whereArgs) {
        // A failed count (-1) reads as false here, so callers that use this as an existence check
        // go on to insert.
        return this.countRows(tableName, whereClause, whereArgs) > 0L;
    }

    /**
     * Returns the new row id, or -1 on failure. SQLiteDatabase.insert itself reports most SQL
     * errors as -1, and the transaction is still committed in that case.
     */
    public final long insert(final String tableName, final ContentValues values) {
        long result = -1;
        this.database.beginTransaction();
        try {
            result = this.database.insert(tableName, null, values);
            this.database.setTransactionSuccessful();
        }
        catch (SQLiteException e) {
            e.printStackTrace();
        }
        finally {
            this.database.endTransaction();
        }
        return result;
    }

    public final long insertSignup(final ContentValues values) {
        long result = -1;
        this.database.beginTransaction();
        try {
            result = this.database.insert("signup", null, values);
            this.database.setTransactionSuccessful();
        }
        catch (SQLiteException e) {
            e.printStackTrace();
        }
        finally {
            this.database.endTransaction();
        }
        return result;
    }

    /**
     * Returns -1 when the account id already exists, because of the UNIQUE constraint on user.
     */
    public final long insertUser(final ContentValues values) {
        long result = -1;
        this.database.beginTransaction();
        try {
            result = this.database.insert("user", null, values);
            this.database.setTransactionSuccessful();
        }
        catch (SQLiteException e) {
            e.printStackTrace();
        }
        finally {
            this.database.endTransaction();
        }
        return result;
    }

    /**
     * Returns the number of rows changed, widened to long; 0 means nothing matched or the update
     * threw.
     */
    public final long updateSignup(final ContentValues values, final String whereClause, final String[] whereArgs) {
        long result = 0L;
        this.database.beginTransaction();
        try {
            result = this.database.update("signup", values, whereClause, whereArgs);
            this.database.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            this.database.endTransaction();
        }
        return result;
    }

    public final long updateUser(final ContentValues values, final String whereClause, final String[] whereArgs) {
        long result = 0L;
        this.database.beginTransaction();
        try {
            result = this.database.update("user", values, whereClause, whereArgs);
            this.database.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            this.database.endTransaction();
        }
        return result;
    }

    /**
     * Returns null if rawQuery throws; otherwise the caller owns the cursor and must close it.
     */
    public final Cursor query(String query, String[] selectionArgs) {
        Cursor cursor = null;
        this.database.beginTransaction();
        try {
            cursor = this.database.rawQuery(query, selectionArgs);
            this.database.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            this.database.endTransaction();
        }
        return cursor;
    }
}
