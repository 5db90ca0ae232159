/*
 * Holds an in-memory, lazily created singleton map from UsageStats to View. On construction it
 * registers itself as the sharing controller in ApiCallbacks. addUser adds a key only for an IP
 * address not yet present, reset empties the map and passes the code on, and refresh announces
 * each tracked user again to the share event listener if one is set.
 */
package io.left.idatashare.app.database;

import android.view.View;

import io.left.idatashare.api.ApiCallbacks;
import io.left.idatashare.model.UsageStats;

import java.util.HashMap;

public final class UserViewRegistry implements ApiCallbacks.SharingController {
    private static UserViewRegistry instance = null;
    public HashMap<UsageStats, View> views;
    private UserViewRegistry() {
        views = new HashMap<UsageStats, View>();
        // Registering happens in the constructor, so it takes effect on the first getInstance call
        // and not before.
        ApiCallbacks.getInstance().sharingController = this;
    }

    public final static UserViewRegistry getInstance() {
        if (UserViewRegistry.instance == null) {
            UserViewRegistry.instance = new UserViewRegistry();
        }
        return UserViewRegistry.instance;
    }

    @Override
    public final void reset(int code) {
        views.clear();
        ApiCallbacks.getInstance().notifyReset(code, null);
    }

    @Override
    public final void addUser(UsageStats usage) {
        if (usage != null) {
            // Track each IP address only once
            UsageStats stats = null;
            for (UsageStats next : views.keySet()) {
                // Addresses are compared ignoring case, so "AB::1" and "ab::1" count as the same
                // IP.
                if (next.ipAddress.equalsIgnoreCase(usage.ipAddress)) {
                    stats = next;
                    break;
                }
            }
            if (stats == null) {
                // The new key maps to null until a View is stored for it.
                views.put(usage, null);
            }
            ApiCallbacks callbacks = ApiCallbacks.getInstance();
            // The listener hears about every non-null user, including one whose IP was already
            // tracked and so was not added; it receives the passed object, not the stored one.
            if (callbacks.shareEventListener != null) {
                callbacks.shareEventListener.onUserAdded(usage);
            }
        }
    }

    public final void refresh() {
        if (views.size() != 0) {
            for (UsageStats u : views.keySet()) {
                ApiCallbacks callbacks = ApiCallbacks.getInstance();
                if (callbacks.shareEventListener != null) {
                    callbacks.shareEventListener.onUserUpdated(u);
                }
            }
        }
    }
}
