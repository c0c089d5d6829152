/*
 * Robolectric tests that drive MainActivity through the home screen, invites, avatar upload,
 * location storage, presence and push, and the options menu and Back key. Each test logs in or
 * starts the activity with helpers inherited from AppTest, performs clicks, and then uses waitFor
 * until an asynchronous answer has landed. Assertions read view texts, the latest toast or dialog,
 * intents the shadows recorded, and records read back through db. The helpers at the bottom open
 * the avatar dialog, read the latest dialog's message, and walk the toolbar's overflow submenu.
 * Because menu rebuilds the menu before returning it, titles and select always see the app's own
 * menu preparation.
 */
package com.rallerix.doktergratis;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.rallerix.doktergratis.tools.H;
import com.rallerix.doktergratis.tools.SquareLinearLayout;
import com.rallerix.doktergratis.tools.SquareRelativeLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home: invite, avatar, location, presence and push, options menu and Back. */
public class HomeTest extends AppTest {

    /**
     * Logged in with the same PASS as MAIL. Tests use it wherever they need the chat-and-booking
     * home texts or the U-130 records, and compare it with the plain MAIL home.
     */
    static final String HOME_MAIL = "home@example.com"; // seed user U-130: open chat C-330, booking E-330

    @Test
    public void homeShowsSessionAndBoxes() {
        // The first account has no open chat and no booking, so both boxes show their default
        // prompts.
        MainActivity ma = login(MAIL, PASS);
        assertEquals("Welcome demo_patient", text(ma, R.id.tv_user_full_name));
        assertEquals("Ask a doctor now", text(ma, R.id.tv_chat_box_infos));
        assertEquals("Book an appointment", text(ma, R.id.tv_booking_info));
        // The check fails if either balance view is shown, so both the amount and its button must
        // be hidden on home.
        assertFalse(shown(ma, R.id.tv_balance) || shown(ma, R.id.but_balance));
        ma.findViewById(R.id.ll_blockBooking).performClick();
        // dialogMessage asserts that the dialog is still showing before it reads the text. The
        // dialog is then dismissed so that the magazine block can be clicked next.
        assertEquals("Booking an appointment is not available at the moment.", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        ma.findViewById(R.id.ll_magBlock).performClick();
        waitFor(() -> fragment(ma, "FragMagArticleList") != null);

        // The session must be back on fragLogin before the second login, so the second account's
        // home replaces the first one rather than stacking on it.
        select(ma, "Sign Out");
        assertNotNull(fragment(ma, "fragLogin"));
        MainActivity other = login(HOME_MAIL, PASS);
        assertEquals("Welcome home_patient", text(other, R.id.tv_user_full_name));
        assertEquals("Continue your consultation", text(other, R.id.tv_chat_box_infos));
        // The booking text must match exactly, including the date and time format, which is built
        // from the seeded booking.
        assertEquals("Your appointment: 01/01/2100 at 10:00", text(other, R.id.tv_booking_info));
    }

    @Test
    public void inviteChecksSendsAndReportsRefusal() {
        final MainActivity ma = login(HOME_MAIL, PASS);
        FragHome home = (FragHome) fragment(ma, "FragHome");
        TextView field = (TextView) ma.findViewById(R.id.et_invite);
        // An empty field only raises a toast. A malformed address then raises a different toast,
        // and pDialog staying null shows that no request was started for either case.
        ma.findViewById(R.id.but_invite).performClick();
        assertEquals("Please type your friend's email address", ShadowToast.getTextOfLatestToast());
        field.setText("friend.example.com");
        ma.findViewById(R.id.but_invite).performClick();
        assertEquals("This email address is not valid", ShadowToast.getTextOfLatestToast());
        assertNull(home.pDialog);

        final String mail = "friend-" + UUID.randomUUID() + "@example.com";
        field.setText(mail);
        ma.findViewById(R.id.but_invite).performClick();
        waitFor(() -> !home.pDialog.isShowing());
        assertEquals("Your friend will receive an invitation by email.", dialogMessage());
        assertEquals("", field.getText().toString());

        field.setText(mail); // already invited: the backend refuses it
        ma.findViewById(R.id.but_invite).performClick();
        waitFor(() -> !home.pDialog.isShowing());
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        assertEquals(mail, field.getText().toString());

        // A third send, after which bootstrap swaps in a new home fragment. The wait passes only
        // if the old fragment's progress dialog still closes once the answer comes.
        field.setText("other-" + mail);
        ma.findViewById(R.id.but_invite).performClick();
        ma.bootstrap(); // what each resume runs: a new home replaces this one before the answer
        waitFor(() -> !home.pDialog.isShowing());
    }

    @Test
    public void avatarFromCameraOrGalleryIsStoredAndShown() throws Exception {
        final MainActivity ma = login(HOME_MAIL, PASS);
        // The camera feature is declared so that but_2 starts an image-capture intent instead of
        // being refused.
        shadowOf(ma.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowActivity sa = shadowOf(ma);
        avatarDialogButton(ma, R.id.but_2).performClick();
        ShadowActivity.IntentForResult camera = sa.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(100, camera.requestCode);

        avatarDialogButton(ma, R.id.but_3).performClick();
        ShadowActivity.IntentForResult gallery = sa.getNextStartedActivityForResult();
        Intent pick = gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        assertEquals(100, gallery.requestCode);

        // A 2000x1500 all-red bitmap is delivered as the "data" extra, the form a capture result
        // takes.
        Bitmap photo = Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        sa.receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        final File[] stored = new File[1];
        StorageReference avatar = FirebaseStorage.getInstance().getReferenceFromUrl("gs://your-project-id.appspot.com").child("U-130/avatar.jpg");
        // The one-slot array lets the lambda set the result. The download URI's path is then
        // opened as a local file.
        avatar.getDownloadUrl().addOnSuccessListener(uri -> stored[0] = new File(uri.getPath()));
        waitFor(() -> stored[0] != null);
        byte[] jpeg = Files.readAllBytes(stored[0].toPath());
        // Combines the first two bytes big-endian. The & 0xFF masks keep Java's signed bytes from
        // sign-extending, and the result is compared to the JPEG start-of-image marker.
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
        Bitmap resized = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // A landscape 2000x1500 comes back as 1000x750, so the larger side is cut to 1000 and the
        // 4:3 ratio is kept. The portrait case below gives 750x1000.
        assertEquals("1000x750", resized.getWidth() + "x" + resized.getHeight());
        // The preview counts as updated only once its centre pixel reads red, and isRed returns
        // false until a bitmap drawable is set.
        waitFor(() -> isRed(((ImageView) ma.findViewById(R.id.img_prev))));

        avatarDialogButton(ma, R.id.but_2).performClick(); // a portrait photo keeps within the bound too
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(1500, 2000, Bitmap.Config.ARGB_8888)));
        jpeg = Files.readAllBytes(new File(avatar.getDownloadUrl().getResult().getPath()).toPath());
        resized = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals("750x1000", resized.getWidth() + "x" + resized.getHeight());
    }

    @Test
    public void locationIsStoredAtMostHourly() {
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor()); // one pooled thread, own queue
        MainActivity ma = login(MAIL, PASS);
        LocationManager lm = (LocationManager) ma.getSystemService(Context.LOCATION_SERVICE);
        // no fix: after the helper's timeout the task ends with nothing stored
        waitFor(() -> shadowOf(lm).getLocationUpdateListeners().size() > 0);
        // Moves the main looper's clock 31 seconds ahead so the task waiting for a fix gives up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // With no fix, the ts_gps_update value is "err" and no users_location record exists.
        assertEquals("err", H.getPref(ma, "ts_gps_update"));
        assertNull(db("users_location/U-100"));

        shadowOf(lm).simulateLocation(location(-6.2, 106.8));
        // gotoHome runs the location task again. The wait ends when the timestamp value is no
        // longer "err", which happens only after a fix is stored.
        ma.gotoHome();
        waitFor(() -> !H.getPref(ma, "ts_gps_update").equals("err"));
        assertEquals("-6.2", H.getPref(ma, "posLat-err"));
        Map<?, ?> stored = (Map<?, ?>) db("users_location/U-100");
        assertEquals(-6.2, stored.get("lat"));
        assertEquals(106.8, stored.get("long"));

        shadowOf(lm).simulateLocation(location(1.5, 2.5)); // within the hour: skipped
        // The dialog before this run is kept so the wait below can insist on a newer dialog.
        // Without that, the already closed earlier one would satisfy it at once.
        final Dialog before = ShadowDialog.getLatestDialog();
        ma.gotoHome();
        waitFor(() -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
        // The second fix, inside the hour, leaves the stored record equal to the first one, with
        // -6.2 and 106.8.
        assertEquals(stored, db("users_location/U-100"));

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Only the network provider is on, and the GPS check still reports false, so network alone
        // does not count.
        assertFalse(H.isGpsEnabled(ma));
    }

    @Test
    public void squareLayoutsKeepWithinTheOffer() { // unit level: no screen uses them
        Context ctx = RuntimeEnvironment.getApplication();
        for (View v : new View[]{new SquareLinearLayout(ctx), new SquareRelativeLayout(ctx)}) {
            v.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
            assertEquals("200x200", v.getMeasuredWidth() + "x" + v.getMeasuredHeight());
            v.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
            assertEquals("200x200", v.getMeasuredWidth() + "x" + v.getMeasuredHeight());
            v.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            assertEquals("200x200", v.getMeasuredWidth() + "x" + v.getMeasuredHeight()); // in a list
        }
    }

    @Test
    public void presenceTokenAndPushToChat() {
        // The token refresh runs first so a token exists, and the fcm_tokens record checked later
        // must equal it.
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        login(HOME_MAIL, PASS).finish();
        // A fresh MainActivity, built through create, start and resume, reaches FragHome without a
        // new login.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> fragment(c.get(), "FragHome") != null && db("user_status/U-130") != null);
        Map<?, ?> status = (Map<?, ?>) db("user_status/U-130");
        assertEquals("FragHome", status.get("page"));
        // ts must lie within 60000 ms of the test's clock.
        assertTrue(Math.abs(System.currentTimeMillis() - (Long) status.get("ts")) < 60000);
        assertEquals(token, db("fcm_tokens/U-130"));
        // Pausing and stopping removes the user_status record.
        c.pause().stop();
        assertNull(db("user_status/U-130"));

        MyFirebaseMessagingService push = Robolectric.setupService(MyFirebaseMessagingService.class);
        Map<String, String> data = new HashMap<>();
        data.put("title", "Dr Ana Putri");
        data.put("message", "Your doctor answered");
        // A data-only message with title and message keys is posted as notification 0. Its tap
        // intent targets SplashActivity, which is then run.
        push.onMessageReceived(new RemoteMessage(data));
        Notification n = shadowOf((NotificationManager) push.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Dr Ana Putri", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your doctor answered", n.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        waitFor(() -> splash.isFinishing());
        // The activity the splash started is built with that same intent. It opens FragChat, and
        // afterwards the than-goto value reads "err".
        MainActivity ma = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        waitFor(() -> fragment(ma, "FragChat") != null);
        assertEquals("err", H.getPref(ma, "than-goto"));
    }

    @Test
    public void optionsMenuAndBackByScreen() throws Exception {
        // Without a session, Login is the first menu entry and Sign Out is absent.
        MainActivity out = start();
        assertEquals("Login", titles(menu(out)).get(0));
        assertFalse(titles(menu(out)).contains("Sign Out"));
        select(out, "About us");
        assertTrue(((FragModalArticle) fragment(out, "FragModalAlert")).url.endsWith("/site/cms/id/12/lang/en"));
        ((FragModalArticle) fragment(out, "FragModalAlert")).dismiss();
        out.findViewById(R.id.but_register).performClick();
        // After Register, Back returns to fragLogin.
        idle();
        out.onBackPressed();
        idle();
        assertNotNull(fragment(out, "fragLogin"));

        MainActivity ma = login(MAIL, PASS);
        List<String> titles = titles(menu(ma));
        assertTrue(titles.toString(), titles.containsAll(Arrays.asList("Sign Out", "Settings", "Archive",
                "Change password", "About us", "Terms of use", "Feedback")));
        select(ma, "About us");
        FragModalArticle article = (FragModalArticle) fragment(ma, "FragModalAlert");
        assertEquals(backend.address() + "/site/cms/id/12/lang/en", article.url); // on the stand-in, which serves the page
        // The \A delimiter makes Scanner return the whole stream as one token, so the entire page
        // body is searched.
        assertTrue(new Scanner(new URL(article.url).openStream(), "UTF-8").useDelimiter("\\A").next().contains("<h1>About us</h1>"));
        article.dismiss();
        select(ma, "Feedback");
        // Feedback opens no fragment. It starts an ACTION_VIEW intent for the feedback URL.
        Intent browser = shadowOf(ma).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://feedback.example/ideas/new", browser.getDataString());

        // Each row holds the menu title, the fragment it opens, and the fragment Back leaves in
        // place. Change password is still shown after Back.
        String[][] screens = {{"Archive", "FragChatList", "FragHome"}, {"Settings", "FragProfile", "FragHome"},
                {"Change password", "FragChangePass", "FragChangePass"}};
        for (String[] s : screens) {
            select(ma, s[0]);
            assertNotNull(s[0], fragment(ma, s[1]));
            ma.onBackPressed();
            idle();
            assertNotNull(s[0], fragment(ma, s[2]));
        }
        shadowOf(ma).clickMenuItem(android.R.id.home); // the up arrow
        idle();
        assertNotNull(fragment(ma, "FragHome"));
        // Back on home asks before leaving. The negative button keeps the activity running.
        ma.onBackPressed();
        assertEquals("Do you want to leave the app?", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(ma.isFinishing());
        ma.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent launcher = shadowOf(ma).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, launcher.getAction());
        assertTrue(launcher.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(ma.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    static View avatarDialogButton(final MainActivity ma, int id) {
        // The avatar modal opens from a tap on its background. Its buttons live in the dialog's
        // own window, not in the activity.
        ma.findViewById(R.id.but_avatar_bg).performClick();
        waitFor(() -> fragment(ma, "FragModalAvatar") != null);
        return ((FragModalAvatar) fragment(ma, "FragModalAvatar")).getDialog().findViewById(id);
    }

    static String dialogMessage() {
        // Asserting isShowing first makes a stale, already dismissed dialog fail the test instead
        // of returning its old text.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // android.R.id.message is the message view of the platform's alert dialog layout.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** The toolbar's overflow sub menu, as the app prepares it. */
    static Menu menu(MainActivity ma) {
        // Invalidating and idling lets the app rebuild the menu. The overflow is the submenu of
        // the toolbar's first item.
        ma.invalidateOptionsMenu();
        idle();
        return ((Toolbar) ma.findViewById(R.id.toolbar)).getMenu().getItem(0).getSubMenu();
    }

    static List<String> titles(Menu menu) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) out.add(menu.getItem(i).getTitle().toString());
        return out;
    }

    static void select(MainActivity ma, String title) {
        Menu menu = menu(ma);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Matches titles exactly. Every match is performed, and when no title matches nothing
            // happens apart from the idle.
            if (item.getTitle().toString().equals(title)) ((MenuBuilder) menu).performItemAction(item, 0);
        }
        idle();
    }

    static Location location(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // The fix carries the current time as its timestamp.
        l.setTime(System.currentTimeMillis());
        return l;
    }

    static boolean isRed(ImageView view) {
        // Returns false until a bitmap drawable is set, so waitFor keeps polling.
        if (!(view.getDrawable() instanceof BitmapDrawable)) return false;
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        // Samples only the centre pixel, with thresholds of red above 200 and green and blue below
        // 50. The margins allow for the colour shifts of lossy JPEG.
        return Color.red(p) > 200 && Color.green(p) < 50 && Color.blue(p) < 50;
    }
}
