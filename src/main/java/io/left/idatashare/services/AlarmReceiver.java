/*
 * Broadcast receiver whose only action on any broadcast is an error-level "Alarm received" log
 * entry under the tag Alarm_time.
 */
package io.left.idatashare.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
    public AlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("Alarm_time","Alarm received");
    }
}
