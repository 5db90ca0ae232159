// Stand-in for com.google.firebase.messaging.FirebaseMessagingService: no push service is served
// here; a run or a test delivers a message by calling onMessageReceived with a RemoteMessage it
// built.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
