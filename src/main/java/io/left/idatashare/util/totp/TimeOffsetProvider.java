package io.left.idatashare.util.totp;

import android.content.Context;

import io.left.idatashare.settings.SettingsStore;

/**
 * Offset of the peer's clock, stored in seconds as server_time_dif when the sharer's "crc"
 * message arrives.
 */
public final class TimeOffsetProvider {

    public TimeOffsetProvider(Context context) {
        SettingsStore.getInstance(context);
    }

    /**
     * The stored offset in whole minutes; 0 while none is stored.
     */
    public long getOffsetMinutes() {
        return SettingsStore.prefs.getLong("server_time_dif", 0L) / 60L;
    }
}
