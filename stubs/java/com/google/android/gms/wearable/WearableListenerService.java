// Stand-in for the Wearable data layer's listener service (play-services-wearable): no watch is
// connected, so nothing delivers messages unless the app or a test calls onMessageReceived.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WearableListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Null here, unlike the real service's binder.
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
