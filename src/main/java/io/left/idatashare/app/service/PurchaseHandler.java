package io.left.idatashare.app.service;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import io.left.idatashare.app.database.PurchaseDao;
import io.left.idatashare.app.model.PurchaseItem;

/**
 * Stores the purchase that a launch intent carries under "tph".
 */
public final class PurchaseHandler {

    Context context;

    public PurchaseHandler(Context context) {
        this.context = context;
    }

    /**
     * Writes one purchase_history row built from the bundle, on a worker thread. The "tph" value
     * is one purchase in the form the purchases response lists it (_id, date, package_name,
     * status, token, package_type).
     */
    public void handleTphData(final Bundle bundle) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                PurchaseItem itemEntity = null;
                String payload;
                // Only a non-empty "tph" string produces an item. A null bundle, a missing value or
                // a payload missing a field inserts nothing.
                if (bundle != null && !TextUtils.isEmpty(payload = bundle.getString("tph"))) {
                    try {
                        JSONObject item = new JSONObject(payload);
                        itemEntity = new PurchaseItem();
                        itemEntity.sku = item.getString("_id");
                        itemEntity.title = item.getString("package_name");
                        itemEntity.timestamp = item.getString("date");
                        itemEntity.status = item.getString("status");
                        itemEntity.type = item.getString("package_type");
                        itemEntity.purchaseToken = item.getString("token");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        itemEntity = null;
                    }
                }
                if (itemEntity != null) {
                    PurchaseDao dao = new PurchaseDao(context);
                    ContentValues values = new ContentValues();
                    values.put("item_id", itemEntity.sku);
                    values.put("item_name", itemEntity.title);
                    values.put("item_date", itemEntity.timestamp);
                    values.put("status", itemEntity.status);
                    values.put("package_type", itemEntity.type);
                    values.put("item_token", itemEntity.purchaseToken);
                    dao.helper.insert("purchase_history", values);
                }
            }
        }).start();
    }

    public interface PurchaseListener {

    }
}
