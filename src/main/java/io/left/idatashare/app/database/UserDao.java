/*
 * Moves account data between the user and signup tables and the UsageStats and ServerRequest
 * objects. The two save methods look up a row by user_account_id. If one exists, only the status
 * and usage fields are refreshed; if not, a full row with the account's address and device is
 * inserted. The other updates find signup rows by mac_address instead. The read methods run SQL
 * through helper.query and copy cursor rows into UsageStats objects, one per row for getAllUsers,
 * and otherwise a single object.
 */
package io.left.idatashare.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import io.base.lib.core.util.HandlerUtils;
import io.left.idatashare.app.model.ServerRequest;
import io.left.idatashare.model.UsageStats;
import io.left.idatashare.settings.SettingsStore;

import java.util.ArrayList;

public final class UserDao {
    private String tag;
    private SettingsStore settingsStore;
    public DataUseDatabaseHelper helper;

    public UserDao(final Context context) {
        this.tag = this.getClass().getSimpleName();
        this.settingsStore = SettingsStore.getInstance(context);
        this.helper = DataUseDatabaseHelper.getInstance(context);
    }

    /**
     * The return value differs by branch. An existing account gives the count of rows updated,
     * normally 1; a new one gives the inserted row id, or -1 if the insert failed.
     */
    public final long saveSignup(final ServerRequest user) {
        final String AccountId = user.userAccountId;
        String[] whereArgs = {AccountId};
        long rowId;
        if (this.helper.hasRows("signup", "user_account_id = ?", whereArgs)) {
            ContentValues values = new ContentValues();
            values.put("user_status", user.status);
            // time_stamp is stored in whole seconds and set only when a row is updated. A new
            // signup row keeps the column default of 0.
            values.put("time_stamp", System.currentTimeMillis() / 1000L);
            rowId = this.helper.updateSignup(values, "user_account_id = ?", whereArgs);
        } else {
            ContentValues values = new ContentValues();
            values.put("user_account_id", user.userAccountId);
            // user_name always starts empty in a new signup row, whatever the request holds.
            values.put("user_name", "");
            values.put("ip_address", user.ipAddress);
            values.put("mac_address", user.macAddress);
            values.put("user_status", user.status);
            rowId = this.helper.insertSignup(values);
        }
        return rowId;
    }

    public final long saveUser(final UsageStats user) {
        long rowId;
        // A null argument writes nothing and returns -1.
        if (user == null) {
            rowId = -1L;
        } else {
            // The account id is the key stored in user_account_id.
            String AccountId = user.userAccountId;

            String[] whereArgs = {AccountId};
            if (this.helper.hasRows("user", "user_account_id = ?", whereArgs)) {
                ContentValues values = new ContentValues();
                // An existing row gets only unsent_used_data, user_status and user_name;
                // used_data, ip_address and mac_address keep their stored values.
                values.put("unsent_used_data", Long.valueOf(user.unsentUsedData));
                values.put("user_status", user.state);
                values.put("user_name", user.userName);
                rowId = this.helper.updateUser(values, "user_account_id = ?", whereArgs);
            } else {
                ContentValues values = new ContentValues();
                values.put("user_account_id", user.userAccountId);
                // A new row starts with an empty name even when userName is set; the name is
                // written only by a later save of the same account.
                values.put("user_name", "");
                values.put("ip_address", user.ipAddress);
                values.put("unsent_used_data", Long.valueOf(user.unsentUsedData));
                // The device id is stored in the mac_address column, and queryUser reads it back
                // into deviceId.
                values.put("mac_address", user.deviceId);
                values.put("user_status", user.state);
                values.put("used_data", 0);
                values.put("sync_status", 1);
                rowId = this.helper.insertUser(values);
            }
        }
        return rowId;
    }

    /**
     * Writes the moved usage back to the row of the account id: used_data and what is still
     * unsent.
     */
    public final long updateUser(final UsageStats user) {
        ContentValues values = new ContentValues();
        values.put("used_data", user.dataUsed);
        values.put("unsent_used_data", user.unsentUsedData);
        // Returns 0 when no user row has this account id.
        return this.helper.updateUser(values, "user_account_id = ?", new String[]{user.userAccountId});
    }

    /**
     * Records the address and time (whole seconds) of the sign-up row of this mac address.
     */
    public final long updateTimeStamp(final String ipAddress, final long timeStamp, final String macAddress) {
        ContentValues values = new ContentValues();
        values.put("ip_address", ipAddress);
        values.put("time_stamp", timeStamp);
        return this.helper.updateSignup(values, "mac_address = ?", new String[]{macAddress});
    }

    /**
     * Marks the sign-up row of this mac address as done (status 0).
     */
    public final long setInactive(final String macAddress) {
        ContentValues values = new ContentValues();
        values.put("user_status", 0);
        return this.helper.updateSignup(values, "mac_address = ?", new String[]{macAddress});
    }

    public final UsageStats findLatestByIp(final String ipAddress) {
        // Picks the row with the highest user_id for this address. A null ipAddress becomes the
        // text "null" through String.valueOf.
        return this.queryUser("SELECT * FROM user WHERE ip_address = ? ORDER BY user_id DESC LIMIT 1", new String[] { String.valueOf(ipAddress) });
    }

    /**
     * Returns null when the query gives no rows. Otherwise every column named below must be in the
     * result, or getColumnIndexOrThrow throws IllegalArgumentException. Each row overwrites the
     * same object, so with several rows the last one's values are returned.
     */
    public final UsageStats queryUser(final String query, final String[] selectionArgs) {
        final Cursor cursor = this.helper.query(query, selectionArgs);
        UsageStats user = null;
        if (HandlerUtils.hasRows(cursor)) {
            try {
                user = new UsageStats();
                final int idIndex = cursor.getColumnIndexOrThrow("user_account_id");
                final int nameIndex = cursor.getColumnIndexOrThrow("user_name");
                final int ipIndex = cursor.getColumnIndexOrThrow("ip_address");
                final int macIndex = cursor.getColumnIndexOrThrow("mac_address");
                final int statusIndex = cursor.getColumnIndexOrThrow("user_status");
                final int unsentIndex = cursor.getColumnIndexOrThrow("unsent_used_data");
                final int usedIndex = cursor.getColumnIndexOrThrow("used_data");
                // Only the presence of sync_status is checked; its value is not copied.
                cursor.getColumnIndexOrThrow("sync_status");
                if (cursor.moveToFirst()) {
                    do {
                        user.userAccountId = cursor.getString(idIndex);
                        user.userName = cursor.getString(nameIndex);
                        user.ipAddress = cursor.getString(ipIndex);
                        // used_data and unsent_used_data are read with getInt, so they come back
                        // as int values.
                        user.dataUsed = cursor.getInt(usedIndex);
                        user.unsentUsedData = cursor.getInt(unsentIndex);
                        user.state = cursor.getInt(statusIndex);
                        user.deviceId = cursor.getString(macIndex);
                    } while (cursor.moveToNext());
                }
            }
            finally {
                HandlerUtils.closeCursor(cursor);
            }
        }
        return user;
    }

    /**
     * Returns one UsageStats per user row, or an empty list when there are none. deviceId is not
     * filled here, though mac_address must be present.
     */
    public final ArrayList<UsageStats> getAllUsers() {
        final Cursor cursor = helper.query("SELECT * FROM user", null);
        final ArrayList<UsageStats> users = new ArrayList<UsageStats>();
        if (HandlerUtils.hasRows(cursor)) {
            try {
                final int idIndex = cursor.getColumnIndexOrThrow("user_account_id");
                final int nameIndex = cursor.getColumnIndexOrThrow("user_name");
                final int ipIndex = cursor.getColumnIndexOrThrow("ip_address");
                cursor.getColumnIndexOrThrow("mac_address");
                final int statusIndex = cursor.getColumnIndexOrThrow("user_status");
                final int unsentIndex = cursor.getColumnIndexOrThrow("unsent_used_data");
                final int usedIndex = cursor.getColumnIndexOrThrow("used_data");
                cursor.getColumnIndexOrThrow("sync_status");
                if (cursor.moveToFirst()) {
                    do {
                        final UsageStats user = new UsageStats();
                        user.userAccountId = cursor.getString(idIndex);
                        user.userName = cursor.getString(nameIndex);
                        user.ipAddress = cursor.getString(ipIndex);
                        user.dataUsed = cursor.getInt(usedIndex);
                        user.state = cursor.getInt(statusIndex);
                        user.unsentUsedData = cursor.getInt(unsentIndex);
                        users.add(user);
                    } while (cursor.moveToNext());
                }
            }
            finally {
                HandlerUtils.closeCursor(cursor);
            }
        }
        return users;
    }

    /**
     * Needs only user_account_id, user_name, ip_address, mac_address and user_status, all of which
     * both the signup and user tables have, so a query on either table works. Only the account id,
     * name, status and deviceId are copied, and with several rows the last row's values remain.
     */
    public final UsageStats queryFirstUser(final String query, final String[] selectionArgs) {
        final Cursor cursor = helper.query(query, selectionArgs);
        UsageStats user = null;
        if (HandlerUtils.hasRows(cursor)) {
            try {
                user = new UsageStats();
                final int idIndex = cursor.getColumnIndexOrThrow("user_account_id");
                final int nameIndex = cursor.getColumnIndexOrThrow("user_name");
                cursor.getColumnIndexOrThrow("ip_address");
                final int macIndex = cursor.getColumnIndexOrThrow("mac_address");
                final int statusIndex = cursor.getColumnIndexOrThrow("user_status");
                if (cursor.moveToFirst()) {
                    do {
                        user.userAccountId = cursor.getString(idIndex);
                        user.userName = cursor.getString(nameIndex);
                        user.state = cursor.getInt(statusIndex);
                        user.deviceId = cursor.getString(macIndex);
                    } while (cursor.moveToNext());
                }
            }
            finally {
                HandlerUtils.closeCursor(cursor);
            }
        }
        return user;
    }
}
