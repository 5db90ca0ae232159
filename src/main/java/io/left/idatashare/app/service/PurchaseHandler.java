package io.left.idatashare.app.service;

import android.content.Context;

/**
 * Holds the context that PurchaseHandler$1 uses to open the purchase database.
 */
public final class PurchaseHandler {

    Context context;

    public PurchaseHandler(Context context) {
        this.context = context;
    }

    public interface PurchaseListener {

    }
}
