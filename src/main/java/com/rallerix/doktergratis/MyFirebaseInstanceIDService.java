/*
 * Handles push-token refreshes by saving the new token and the time it was stored to local
 * preferences. MainActivity.publishFcmToken later copies the token to the database once a user is
 * logged in.
 */
package com.rallerix.doktergratis;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.rallerix.doktergratis.tools.H;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";

    DatabaseReference fcm_token_ref;

    @Override
    public void onCreate() {
        super.onCreate();

    }


    /**
     * Called when the instance token changes; it reads the current token and hands it to
     * sendRegistrationToServer.
     */
    @Override
    public void onTokenRefresh() {

        String token = FirebaseInstanceId.getInstance().getToken();

        sendRegistrationToServer(token);
    }

    // Stores the token locally; it is published once a user is logged in.
    private void sendRegistrationToServer(String token) {

        H.setPref(getApplicationContext(), "fc_token", token);
        // The save time is stored with the token, under its own key.
        H.setPref(getApplicationContext(), "fc_token_ts", String.valueOf(H.ts()));

    }
}
