package com.rallerix.doktergratis.tools;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Finds one location for the calling thread: the newest known fix, else one fresh update (at most
 * TIMEOUT ms). The result, or null, goes to LocationResult.gotLocation on the calling thread,
 * whose looper runs until the callback quits it.
 */
public class LocationHelper {

    private static final long TIMEOUT = 30 * 1000;

    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }

    public void getLocation(Context ctx, final LocationResult result) {
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        final Handler handler = new Handler(Looper.myLooper());
        final LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        } catch (SecurityException e) {
            H.le("LocationHelper", "" + e.getMessage());
        }
        final Location known = best;
        final LocationListener listener = new LocationListener() {
            boolean done = false;

            @Override
            public void onLocationChanged(Location location) {
                if (done) return;
                done = true;
                lm.removeUpdates(this);
                result.gotLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        if (known != null || lm.getProviders(true).isEmpty()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLocationChanged((Location) known);
                }
            });
        } else {
            try {
                lm.requestSingleUpdate(lm.getProviders(true).get(0), listener, Looper.myLooper());
            } catch (SecurityException e) {
                H.le("LocationHelper", "" + e.getMessage());
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onLocationChanged((Location) null);
                }
            }, TIMEOUT);
        }
        Looper.loop();
    }
}
