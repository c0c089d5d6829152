/*
 * Shared base for the Robolectric app tests. A class-wide backend server is started once when the
 * class loads, and the static block points the app's server and web settings at it before any test
 * runs. Each test begins with the session cleared and drives the real activities through start()
 * or login(). Because HTTP answers come back on other threads and only take effect once the main
 * looper is idled, tests wait with waitFor(). The other helpers look up fragments by tag, read
 * views, and read the database tree through a one-shot listener.
 */
package com.rallerix.doktergratis;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.rallerix.doktergratis.models.RResponse;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.assertTrue;

/**
 * Runs the app as a user does: the backend stand-in on a free loopback port, the app pointed at it
 * by the doktergratis.server and doktergratis.web settings, started from its launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final String MAIL = "patient@example.com";
    static final String PASS = "secret123";

    /**
     * Static, so one server serves every test of the run. It is created before the static block
     * below reads its address, because static initializers run in textual order.
     */
    static final BackendServer backend = BackendServer.start(0);

    static {
        System.setProperty("doktergratis.server", backend.address());
        // The web setting is the server address with its index.php/ segment removed, so an address
        // ending in index.php/ ends at the preceding slash.
        System.setProperty("doktergratis.web", backend.address().replace("index.php/", ""));
    }

    @Before
    public void clearSession() {
        // Runs before every test in each subclass, so state held by RResponse from an earlier test
        // does not leak into the next one.
        RResponse.clearInstance(null);
    }

    /** Idles the main looper until the condition holds (HTTP answers arrive from other threads). */
    static void waitFor(Callable<Boolean> condition) {
        // The deadline is 20 seconds after the first check, and the assertion fails the test on
        // the first poll that finds it passed.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                // AssertionError is an Error, not an Exception, so the catch below does not wrap
                // it; only exceptions thrown by the condition get wrapped.
                assertTrue("timed out", System.currentTimeMillis() < end);
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                // The idle runs main-thread work already queued, and the short sleep gives
                // background threads time to post more.
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // A last idle flushes work queued by whatever made the condition true, such as fragment
        // transactions, before the caller inspects views.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the splash screen and follows it to MainActivity, which routes home or to login. */
    static MainActivity start() {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash is polled until it finishes, and the intent it started is used to build
        // MainActivity, so any extras the splash sets reach it.
        waitFor(() -> splash.isFinishing());
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        MainActivity ma = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return ma;
    }

    static MainActivity login(String mail, String pass) {
        final MainActivity ma = start();
        ((TextView) ma.findViewById(R.id.et_field_mail)).setText(mail);
        ((TextView) ma.findViewById(R.id.et_field_pass)).setText(pass);
        ma.findViewById(R.id.email_sign_in_button).performClick();
        // Returns only once a fragment tagged FragHome exists, so a refused login ends in the
        // 20-second timeout.
        waitFor(() -> fragment(ma, "FragHome") != null);
        return ma;
    }

    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment fragment(MainActivity ma, String tag) {
        return ma.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Reads a value of the Database stand-in's tree. */
    static Object db(String path) {
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals.
        final Object[] value = {null};
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        // Null if onDataChange has not run by the end of the idle, if onCancelled was called, or
        // if the path holds nothing.
        return value[0];
    }

    static String text(MainActivity ma, int id) {
        return ((TextView) ma.findViewById(id)).getText().toString();
    }

    static boolean shown(MainActivity ma, int id) {
        View v = ma.findViewById(id);
        // False both when the id is absent from the current layout and when the view or an
        // ancestor is not visible.
        return v != null && v.isShown();
    }
}
