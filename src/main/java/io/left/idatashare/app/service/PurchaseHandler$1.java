package io.left.idatashare.app.service;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;

import io.left.idatashare.app.database.PurchaseDao;
import io.left.idatashare.app.model.PurchaseItem;

/**
 * Writes one purchase_history row built from the bundle.
 */
public final class PurchaseHandler$1 implements Runnable {

final PurchaseHandler handler;
final Bundle bundle;
final PurchaseHandler.PurchaseListener listener;

public PurchaseHandler$1(PurchaseHandler purchaseHandler, Bundle bundle) {
    handler = purchaseHandler;
    this.bundle = bundle;
    // No listener is ever set by this constructor.
    listener = null;
}

@Override
public final void run() {
    PurchaseItem itemEntity = null;
    String payload;
    // Only a non-empty "t" string produces an item. A null bundle or a missing value inserts
    // nothing.
    if (bundle != null && !TextUtils.isEmpty(payload = bundle.getString("t"))) {
        itemEntity = new PurchaseItem();
        itemEntity.payload = payload;
    }
    if (itemEntity != null) {
        PurchaseDao dao = new PurchaseDao(handler.context);
        ContentValues values = new ContentValues();
        // Of the item's fields, only payload was set above, and payload is not one of the stored
        // columns.
        values.put("item_id", itemEntity.itemId);
        values.put("item_name", itemEntity.itemName);
        values.put("item_date", itemEntity.itemDate);
        values.put("status", itemEntity.status);
        values.put("package_type", itemEntity.packageType);
        values.put("item_token", itemEntity.itemToken);
        dao.helper.insert("purchase_history", values);
    }
}
}
