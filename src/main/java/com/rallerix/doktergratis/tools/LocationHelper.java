package com.rallerix.doktergratis.tools;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Finds one location for the calling thread: the newest known fix, else one fresh update (at most
 * TIMEOUT ms), awaited on a helper thread. The result, or null, goes to LocationResult.gotLocation
 * on the calling thread, which is given a looper (if it has none) for the callback to quit. No
 * loop runs on the calling thread, so a pooled thread whose looper an earlier callback quit can
 * ask again.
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
        if (best != null || lm.getProviders(true).isEmpty()) {
            result.gotLocation(best);
            return;
        }
        // One slot: the first of the update and the timeout wins.
        final BlockingQueue<Location[]> found = new ArrayBlockingQueue<>(1);
        HandlerThread waiter = new HandlerThread("LocationHelper");
        waiter.start();
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                found.offer(new Location[]{location});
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
        new Handler(waiter.getLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                found.offer(new Location[]{null});
            }
        }, TIMEOUT);
        try {
            lm.requestSingleUpdate(lm.getProviders(true).get(0), listener, waiter.getLooper());
        } catch (SecurityException e) {
            H.le("LocationHelper", "" + e.getMessage());
        }
        Location location = null;
        try {
            location = found.take()[0];
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        lm.removeUpdates(listener);
        waiter.quit();
        result.gotLocation(location);
    }
}
