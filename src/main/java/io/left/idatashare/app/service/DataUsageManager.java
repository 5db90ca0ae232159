/*
 * Counts data consumed per account. Whenever an account's running byte total passes a threshold,
 * it splits off whole megabytes as a usage record, stores that record in the data_usages table and
 * sends it through the shared socket client. The server's answer comes back through onDataUsage,
 * which deletes the row with the acknowledged du_id, so rows stay stored until acknowledged. At
 * construction the manager registers itself as the socket client's data usage listener and starts
 * a thread that resends every stored row. The user id is read once at construction, while the data
 * share id is read at each send.
 */
package io.left.idatashare.app.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import io.left.idatashare.app.database.UserDao;
import io.left.idatashare.app.model.UsageRecord;
import io.left.idatashare.app.model.UserCredentials;
import io.left.idatashare.app.service.socket.SocketClient;
import io.left.idatashare.net.message.MessageBuilder;
import io.left.idatashare.net.message.MessageParser;
import io.left.idatashare.settings.SettingsStore;
import io.left.idatashare.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class DataUsageManager implements SocketClient.DataUsageListener {

    private final String tag = getClass().getSimpleName();
    /**
     * A running total must exceed this many bytes before a record is split off; totals at or below
     * it only accumulate in the cache.
     */
    private final int threshold = 1048575;
    private Context context;
    private String userId;
    /**
     * Running byte totals keyed by account id; each value keeps only the remainder not yet written
     * to a record.
     */
    private volatile ConcurrentMap<String, UsageRecord> usageCache;

    UserDao storage;

    public DataUsageManager(Context context) {
        this.context = context;
        usageCache = new ConcurrentHashMap<>();
        // The socket client holds one data usage listener, so a manager built later takes over the
        // answers from this one.
        SocketClient.getInstance(this.context).dataUsageListener = this;
        // The returned instance is not kept; the call comes before the static getter reads the
        // user id.
        SettingsStore.getInstance(this.context);
        userId = SettingsStore.getUserId();
        storage = new UserDao(this.context);
        // Re-sends the usage records that are still stored locally
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<UsageRecord> records = null;
                // This query runs on the worker thread, and column indexes are looked up once
                // before the loop reads each row.
                final Cursor cursor = storage.helper.query("SELECT * FROM data_usages", null);
                if ( cursor != null ) {
                    if ( cursor.moveToFirst() ) {
                        records = new ArrayList<>(cursor.getCount());
                        final int idIndex = cursor.getColumnIndex("du_id");
                        final int accountIndex = cursor.getColumnIndex("user_account_id");
                        final int consumedIndex = cursor.getColumnIndex("consumed_data");
                        do {
                            final UsageRecord record = new UsageRecord();
                            record.duId = cursor.getLong(idIndex);
                            record.consumedData = cursor.getLong(consumedIndex);
                            record.userAccountId = cursor.getString(accountIndex);
                            records.add(record);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
                if ( records != null ) {
                    for (UsageRecord record : records) {
                        // Stored rows hold bytes while the message carries the converted megabyte
                        // count, the same form addUsage sends.
                        int consumed = AppUtils.bytesToMb( record.consumedData );
                        flushUsage(record, consumed);
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * The send result is ignored. If the socket is not connected the message is dropped, but the
     * row stays stored and is sent again the next time a manager is built. The data share id is
     * read at sending, as the session's one arrives (initialData) after the manager is built.
     */
    final void flushUsage( final UsageRecord usage, final int consumedData ) {
        final String message = MessageBuilder.buildDataShareMessage(
                userId, usage.duId, consumedData, SettingsStore.getDataUsageId(), usage.userAccountId);
        SocketClient.getInstance(context).sendDataUsage( message );
    }

    /**
     * Called when the server answers a data usage message; removes the
     * acknowledged record from the local storage.
     * @param message
     */
    @Override
    public final void onDataUsage(final String message) {

        UserCredentials userCredentials = MessageParser.parseDataShare(message);
        if ( userCredentials != null ) {
            // The id goes in as a string bind argument for the du_id match.
            final String[] args = { "" + userCredentials.duId };
            // An answer for an id that was already removed or never stored deletes nothing and has
            // no other effect.
            boolean isRemoved = storage.helper.database.delete("data_usages", "du_id = ?", args) > 0;
            new StringBuilder()
            .append( "Response arrived for::" ).append(userCredentials.duId).append( "::isRemoved::" ).append(isRemoved);
        }

    }

    /**
     * Synchronized so that two calls for one account cannot both read the same cached record and
     * lose an added value; the concurrent map alone does not make the read, add and put one step.
     */
    public final synchronized void addUsage(final String accountId, final long value ) {

        // A null or empty account id is ignored.
        if ( !TextUtils.isEmpty( accountId ) ) {
            UsageRecord usage = usageCache.get(accountId);
            if (null == usage) {
                usage = new UsageRecord();
                usage.userAccountId = accountId;
            }
            usage.consumedData += value;
            usageCache.put(accountId, usage);
            // Past the threshold, the total is converted to whole megabytes and back to bytes;
            // those bytes leave the cached total and go into a new record, while the remainder
            // keeps counting toward the next one.
            if (usage.consumedData > threshold) {
                final long timestampHash = AppUtils.generateTimestampedHash(accountId);
                int consumedMb = AppUtils.bytesToMb(usage.consumedData);
                final long bytes = AppUtils.mbToBytes(consumedMb);
                usage.consumedData -= bytes;

                // The new record carries only the split-off bytes and a fresh du_id from the
                // timestamped hash, the key by which the server's answer later deletes the row.
                UsageRecord record = new UsageRecord(usage);
                record.consumedData = bytes;
                record.duId = timestampHash;
                final ContentValues values = new ContentValues();
                values.put("du_id", Long.valueOf(record.duId));
                values.put("consumed_data", Long.valueOf(record.consumedData));
                values.put("user_account_id", record.userAccountId);
                // The row is written before the send, so a message dropped while disconnected is
                // sent again by the startup thread of the next manager.
                storage.helper.insert("data_usages", values);

                flushUsage( record, consumedMb);
            }
        }

    }

}
