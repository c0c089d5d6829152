// Stand-in for Firebase Instance ID: a token made once per process, for running the app here.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Base of the app's token service; onTokenRefresh is called by whoever drives the service. */
public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
