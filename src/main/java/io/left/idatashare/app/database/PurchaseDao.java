/*
 * Reads and writes purchase records in purchase_history through the shared helper. getPurchases
 * turns each row into a PurchaseItem, and insert saves each item by item_id, rewriting an existing
 * row or adding a new one.
 */
package io.left.idatashare.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import io.base.lib.core.util.HandlerUtils;
import io.left.idatashare.app.model.PurchaseItem;

import java.util.ArrayList;
import java.util.List;

public final class PurchaseDao {
    private String tag;
    public DataUseDatabaseHelper helper;

    public PurchaseDao(final Context context) {
        this.tag = this.getClass().getSimpleName();
        this.helper = DataUseDatabaseHelper.getInstance(context);
    }

    /**
     * Returns an empty list when the table is empty or the query failed and gave a null cursor.
     */
    public final List<PurchaseItem> getPurchases() {
        final Cursor cursor = this.helper.query("SELECT * FROM purchase_history", null);
        final List<PurchaseItem> result = new ArrayList<PurchaseItem>();
        if (cursor != null && cursor.moveToFirst()) {
            // Column positions are looked up once, before the loop, and reused for every row.
            final int idIndex = cursor.getColumnIndex("item_id");
            final int nameIndex = cursor.getColumnIndex("item_name");
            final int dateIndex = cursor.getColumnIndex("item_date");
            final int statusIndex = cursor.getColumnIndex("status");
            final int packageIndex = cursor.getColumnIndex("package_type");
            final int tokenIndex = cursor.getColumnIndex("item_token");
            do {
                final PurchaseItem item = new PurchaseItem();
                // Columns map to fields as item_id→sku, item_name→title, item_date→timestamp,
                // status→status, package_type→type, item_token→purchaseToken.
                item.sku = cursor.getString(idIndex);
                item.title = cursor.getString(nameIndex);
                item.timestamp = cursor.getString(dateIndex);
                item.status = cursor.getString(statusIndex);
                item.type = cursor.getString(packageIndex);
                item.purchaseToken = cursor.getString(tokenIndex);
                result.add(item);
            } while (cursor.moveToNext());
        }
        HandlerUtils.closeCursor(cursor);
        return result;
    }

    /**
     * Keeps the given purchases: a row with the same item_id is rewritten, any other is added.
     */
    public final void insert(final List<PurchaseItem> items) {
        // Each item costs one count query and then one write. For example, if "a" is already
        // stored and "b" is not, the list [a, b] rewrites the row for a and adds a row for b.
        for (PurchaseItem item : items) {
            final ContentValues values = new ContentValues();
            values.put("item_id", item.sku);
            values.put("item_name", item.title);
            values.put("item_date", item.timestamp);
            values.put("status", item.status);
            values.put("package_type", item.type);
            values.put("item_token", item.purchaseToken);
            final String[] whereArgs = {item.sku};
            if (this.helper.hasRows("purchase_history", "item_id = ?", whereArgs)) {
                // This writes through the helper's public database field, so it is not wrapped in
                // the helper's transaction and catch. All six columns are rewritten, item_id with
                // the same value.
                this.helper.database.update("purchase_history", values, "item_id = ?", whereArgs);
            } else {
                this.helper.insert("purchase_history", values);
            }
        }
    }
}
