// Stand-in for Firebase Cloud Messaging's service, which needs Google Play services and Google's
// servers: a plain Service whose hooks the app overrides and a test or host calls.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}

    @Override public IBinder onBind(Intent intent) { return null; }
}
