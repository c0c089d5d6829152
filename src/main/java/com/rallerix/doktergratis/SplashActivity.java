/*
 * Shows a rotating loader at launch and notes whether the app was opened from a notification. It
 * then resets the access flag, defaults the registration language to English and hands off to
 * checkToken.
 */
package com.rallerix.doktergratis;

import android.os.Bundle;

import com.rallerix.doktergratis.tools.H;

public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);

        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                H.le("INTENT EXTRA SCAN", getIntent().getExtras().getString(key) + "<<" + key);
                // opened from a push notification: go to the chat afterwards
                if(key.equals("fcm")){
                    H.setPref(this, "than-goto", "chat");
                }
            }
        }

        // Reset to "0" on every launch, before checkToken runs.
        H.setPref(this, "granted_access","0");

        // A stored value of "err" is treated as unset, so the language defaults to English.
        if(H.getPref(this, "register-lang").equals("err")){
            H.setPref(this, "register-lang","en");
        }

        findViewById(R.id.img_loading).startAnimation(rotate_anim);

        checkToken();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

}
