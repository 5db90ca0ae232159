package io.left.idatashare.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The Stop button of the sharing notification: stops the running service with
 * IS_TO_KILL_SERVICE, as the screens stop it, so it is not restarted.
 */
public class StopServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ServiceManager serviceManager = ServiceManager.getInstance(context.getApplicationContext());
        Class activeService = serviceManager.getActiveService();
        if (activeService != null) {
            serviceManager.stopService(activeService);
        }
    }
}
