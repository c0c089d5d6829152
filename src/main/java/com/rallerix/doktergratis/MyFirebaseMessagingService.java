/*
 * Turns every incoming message into a high-priority notification. Tapping it opens SplashActivity
 * with an fcm extra, which SplashActivity uses to route to the chat afterwards.
 */
package com.rallerix.doktergratis;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {


    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        // With CLEAR_TOP, activities above an existing SplashActivity in the task are closed
        // instead of stacking a new copy.
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Only the key matters: SplashActivity checks for "fcm" and ignores the value.
        intent.putExtra("fcm", "1");

        // Request code 0 with FLAG_UPDATE_CURRENT means each message updates the extras of the
        // same pending intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.logo_no_text);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Title, text, subtext and ticker come from the data payload; a missing key gives null for
        // that field.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                .setAutoCancel(true)
                .setContentTitle(message.getData().get("title"))
                .setContentText(message.getData().get("message"))
                .setSubText(message.getData().get("subtitle"))
                .setTicker(message.getData().get("tickerText"))
                .setSmallIcon(R.drawable.logo_nobg)
                .setLargeIcon(largeIcon)
                .setVibrate(new long[]{500, 800, 1000})
                .setLights(Color.BLUE, 500, 2000)
                .setSound(sound)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Fixed id 0, so each new notification replaces the previous one instead of adding
        // another.
        notificationManager.notify(0, builder.build());
    }

    @Override
    public void onSendError(String msgID, Exception e) {
        super.onSendError(msgID, e);
    }
}
