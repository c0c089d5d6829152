/*
 * Exercises the chat screen against the database and the backend. Each test registers a fresh
 * patient, opens a chat by picking a topic, then writes the doctor's side into the database with
 * put() and checks what FragChat shows and writes back. Paths under chats/<id> hold meta data,
 * messages, live actions, feedback and the end time. doctors_status and doctors/<id> drive the
 * availability and subtitle texts. backend.notifications(id) lists what the backend recorded for a
 * chat. The archive tests use the seeded MAIL account behind a password check and read the rows of
 * the chat and message lists.
 */
package com.rallerix.doktergratis;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Chat: new chat, live chat, attachment, end of chat, chat archive. The doctor's side writes into the database
 * as the doctor's app would. A tall screen keeps every chat row on screen.
 */
@Config(qualifiers = "h1200dp")
public class ChatTest extends AppTest {

    /**
     * Incremented for each generated name, so two names built from the same time value still
     * differ.
     */
    static int users;

    @Test
    public void newChatFromHomeBox() throws Exception {
        MainActivity ma = login(newUser(), PASS);
        ma.gotoChat(); // no chat yet: the chat screen goes home
        waitFor(() -> chat(ma) == null && shown(ma, R.id.tv_chat_box_infos));
        assertEquals("Ask a doctor now", text(ma, R.id.tv_chat_box_infos));
        FragChat left = openNewChat(ma);
        String id = left.currentChat.id_chat;
        // Opening the chat notifies both seeded doctors, D-200 then D-201, in that order.
        waitFor(() -> backend.notifications(id).equals(Arrays.asList("new_chat D-200", "new_chat D-201")));
        chat(ma).getView().findViewById(R.id.but_back_to_app).performClick();
        waitFor(() -> chat(ma) == null && shown(ma, R.id.tv_chat_box_infos));
        // Written after the chat was left, so the home box switches to its continue text and the
        // reopened chat shows the message as received.
        put("chats/" + id + "/messages/D1", message("D1", id, "D-200", "text", "Are you there?", System.currentTimeMillis()));
        assertTrue(left.mMessages.isEmpty()); // the chat left with Back listens no more
        assertEquals("Continue your consultation", text(ma, R.id.tv_chat_box_infos));
        ma.findViewById(R.id.ll_blockChat).performClick();
        idle();
        assertNull(ma.getSupportFragmentManager().findFragmentByTag("FragModalGeneric"));
        // With a chat open, tapping the box skips the topic list (no FragModalGeneric) and reopens
        // the same chat id.
        assertEquals(id, chat(ma).currentChat.id_chat);
        waitFor(() -> rows(chat(ma)).equals(Arrays.asList("received:Are you there?")));
    }

    @Test
    public void refusedChatShowsBlacklistAlert() {
        MainActivity ma = login("blocked@example.com", PASS);
        pickTopic(ma);
        waitFor(() -> alert().equals("You cannot start a consultation at the moment. Please contact us."));
        assertNull(chat(ma));
    }

    @Test
    public void liveChat() throws Exception {
        MainActivity ma = login(newUser(), PASS);
        String uid = ma.rr.user.id_user;
        // Writing null deletes doctors_status, which gives the no-doctor text.
        put("doctors_status", null);
        FragChat c = openNewChat(ma);
        assertEquals("No doctor is available right now", view(c, R.id.tv_allDoctorsStatus));
        String id = c.currentChat.id_chat, chat = "chats/" + id;
        long now = System.currentTimeMillis();
        // available doctors: field 1, language en, seen in the last 15 minutes
        put("doctors_status", map("D-200", status(now - 14 * 60000, "1", "en"), "D-201", status(now - 16 * 60000, "1", "en"),
                "D-202", status(now, "3", "en"), "D-203", status(now, "1", "fr")));
        // Only D-200 counts: D-201 was last seen 16 minutes ago, past the 15-minute limit, D-202
        // is in field 3, and D-203 practises fr.
        assertEquals("1 doctor(s) available", view(c, R.id.tv_allDoctorsStatus));
        send(c, "   ");
        // A message of only spaces is not written, so the chat gets no messages node.
        assertNull(db(chat + "/messages"));

        put(chat + "/meta_data", map(uid, map("first_name", "Pat"), "D-200", map("type", "doctor", "first_name", "Ana", "last_name", "Putri")));
        // The title is Dr. plus the doctor's first and last name taken from meta_data.
        assertEquals("Dr. Ana Putri", view(c, R.id.tv_title_text));
        assertFalse(v(c, R.id.ll_topInfo).isShown());
        put(chat + "/messages/D1", message("D1", id, "D-200", "text", "Hi, how can I help?", now - 5000));
        put(chat + "/messages/L1", message("L1", id, "D-200", "log", "join", now - 10000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame: the rows are drawn
        // Rows are ordered by ts, not by write order: L1 at now − 10 s, D0 at now − 7 s, D1 at now
        // − 5 s, even though D0 is written last, after a frame has drawn the other two.
        put(chat + "/messages/D0", message("D0", id, "D-200", "text", "Good morning.", now - 7000)); // written before D1
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        String dr = "log:Dr. Ana Putri ";
        assertEquals(Arrays.asList(dr + "has joined the consultation", "received:Good morning.", "received:Hi, how can I help?"), rows(c));
        // Showing D1 marks it as read for this patient under delivery_status/<uid>/read.
        assertNotNull(db(chat + "/messages/D1/delivery_status/" + uid + "/read"));
        put(chat + "/live_actions/D-200/action", "typing");
        // The typing line uses the first name from meta_data; trim drops the spaces around the
        // shown text.
        assertEquals("Ana is typing", view(c, R.id.tv_subtitle_text).trim());
        put(chat + "/live_actions/D-200/action", "idle");

        put("doctors/D-200", ServerValue.TIMESTAMP);
        send(c, "Hello doctor");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // D-200 was stamped with the server time just before, so after 6 idle seconds the subtitle
        // reads Online.
        assertEquals("Online", view(c, R.id.tv_subtitle_text));
        // The sent message is row index 3, after the three doctor rows, and is found in the
        // database by its id.
        Map<?, ?> sent = (Map<?, ?>) ((Map<?, ?>) db(chat + "/messages")).get(c.mMessages.get(3).id_mess);
        assertEquals(Arrays.asList("Hello doctor", uid, "text"), Arrays.asList(sent.get("value"), sent.get("id_user"), sent.get("mess_type")));
        // It is written with value, sender and type, but without delivery_status.
        assertNull(sent.get("delivery_status"));

        put("doctors/D-200", System.currentTimeMillis() - 60000);
        send(c, "I have a cough");
        waitFor(() -> backend.notifications(id).contains("message D-200"));
        // Exactly one message D-200 entry exists in total, so the earlier send, made while D-200
        // was online, added none.
        assertEquals(1, Collections.frequency(backend.notifications(id), "message D-200"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // D-200 was last seen a minute ago, and the subtitle shows that as relative time.
        assertEquals("one minute ago", view(c, R.id.tv_subtitle_text));

        for (String log : new String[]{"invite", "leave", "terminate"}) {
            // Each log message uses its word as both key and value; ServerValue.TIMESTAMP places
            // it after every earlier row.
            put(chat + "/messages/" + log, message(log, id, "D-200", "log", log, ServerValue.TIMESTAMP));
        }
        // Eight rows: three from the doctor, two sent by the patient, and three logs.
        waitFor(() -> rows(c).size() == 8);
        assertEquals(Arrays.asList(dr + "has joined the consultation", "received:Good morning.", "received:Hi, how can I help?", "sent:Hello doctor",
                "sent:I have a cough", dr + "has invited a specialist", dr + "has left the consultation",
                dr + "has ended the consultation"), rows(c));
    }

    @Test
    public void attachmentFromGalleryAndCamera() throws Exception {
        MainActivity ma = login(newUser(), PASS);
        FragChat c = openNewChat(ma);
        v(c, R.id.but_select_attachment).performClick();
        v(c, R.id.but_image_galery).performClick();
        IntentForResult pick = shadowOf(ma).getNextStartedActivityForResult();
        assertEquals(200, pick.requestCode);
        // The gallery button starts an intent that carries the GET_CONTENT intent in EXTRA_INTENT,
        // with request code 200.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The camera button is checked after the package manager reports a camera feature; it uses
        // the same request code 200.
        shadowOf(ma.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        v(c, R.id.but_image_camera).performClick();
        IntentForResult camera = shadowOf(ma).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(200, camera.requestCode);

        File picked = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A real 40 × 30 PNG file is returned as the gallery result, so the app has actual image
        // data to handle.
        shadowOf(ma).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor(() -> rows(c).size() == 1);
        String idMess = c.mMessages.get(0).id_mess;
        Uri stored = FirebaseStorage.getInstance().getReferenceFromUrl("gs://your-project-id.appspot.com")
                .child("attachments/" + c.currentChat.id_chat + "/" + idMess + ".jpg").getDownloadUrl().getResult();
        assertEquals("attachment", c.mMessages.get(0).mess_type);
        // The message value must equal the storage download URL of attachments/<chat id>/<message
        // id>.jpg.
        assertEquals(stored.toString(), c.mMessages.get(0).value);
        assertTrue(((RecyclerView) v(c, R.id.messages)).getChildAt(0).findViewById(R.id.message_image).isShown());
    }

    @Test
    public void endOfChatFeedback() throws Exception {
        MainActivity ma = login(newUser(), PASS);
        FragChat c = openNewChat(ma);
        String id = c.currentChat.id_chat;
        assertFalse(v(c, R.id.ll_bottom_feedback_panel).isShown());
        put("chats/" + id + "/ts_terminated", System.currentTimeMillis());
        // Setting ts_terminated ends the chat, and the feedback panel takes the place of the
        // message input.
        assertTrue(v(c, R.id.ll_bottom_feedback_panel).isShown());
        assertFalse(v(c, R.id.ll_messageInputBlock).isShown());
        ((RatingBar) v(c, R.id.rating_feedback)).setRating(4);
        ((TextView) v(c, R.id.et_feedback_note)).setText("Very helpful");
        v(c, R.id.but_archive_chat).performClick();
        waitFor(() -> chat(ma) == null && shown(ma, R.id.tv_chat_box_infos));
        Map<?, ?> feedback = (Map<?, ?>) db("chats/" + id + "/feedback/" + ma.rr.user.id_user);
        // Feedback is stored per user under feedback/<uid>. The rating comes back from the
        // database as a Long, hence 4L.
        assertEquals(Arrays.asList("Very helpful", 4L), Arrays.asList(feedback.get("note"), feedback.get("rating")));
        assertEquals("Thank you for your feedback. Take care!", alert());
        assertEquals("Ask a doctor now", text(ma, R.id.tv_chat_box_infos));
    }

    @Test
    public void archiveAfterPassword() {
        MainActivity ma = login(MAIL, PASS);
        shadowOf(ma).clickMenuItem(60);
        idle();
        ma.findViewById(R.id.but_request_archive).performClick();
        // An empty password gets its prompt without any wait; a wrong one is refused only after
        // the backend answers, hence the wait below.
        assertEquals("Please type your password", text(ma, R.id.tv_error));
        ((TextView) ma.findViewById(R.id.et_pass_confirm)).setText("wrong-pass");
        ma.findViewById(R.id.but_request_archive).performClick();
        waitFor(() -> text(ma, R.id.tv_error).equals("Wrong password"));
        ((TextView) ma.findViewById(R.id.et_pass_confirm)).setText(PASS);
        ma.findViewById(R.id.but_request_archive).performClick();
        RecyclerView list = ma.findViewById(R.id.rv_chatList);
        waitFor(() -> list.getChildCount() == 2);
        assertFalse(shown(ma, R.id.ll_pass_confirm_panel));
        // The seeded account has two archived chats, listed with Dr Jean Martin first.
        assertEquals(Arrays.asList("Dr Jean Martin", "Dr Ana Putri"), texts(list, R.id.tv_1));
        list.getChildAt(1).performClick();
        RecyclerView messages = ma.findViewById(R.id.rv_listMessages);
        ViewPager pager = ma.findViewById(R.id.vp_mainpager);
        // Opening a chat fills the message list and moves the pager to page 1; but_back_list
        // brings it back to page 0.
        waitFor(() -> messages.getChildCount() == 4 && pager.getCurrentItem() == 1);
        assertEquals("Hello doctor, I have had a sore throat for three days.", texts(messages, R.id.tv_1).get(0));
        ma.findViewById(R.id.but_back_list).performClick();
        assertEquals(0, pager.getCurrentItem());
        ma.findViewById(R.id.but_back).performClick();
        waitFor(() -> ma.getSupportFragmentManager().findFragmentByTag("FragHome") != null);
    }

    @Test
    @Config(qualifiers = "h470dp") // a short screen: rows scrolled off come back for later messages
    public void archivedPhotoRowComesBackForText() {
        MainActivity ma = login(MAIL, PASS);
        shadowOf(ma).clickMenuItem(60);
        idle();
        ((TextView) ma.findViewById(R.id.et_pass_confirm)).setText(PASS);
        ma.findViewById(R.id.but_request_archive).performClick();
        RecyclerView list = ma.findViewById(R.id.rv_chatList), messages = ma.findViewById(R.id.rv_listMessages);
        waitFor(() -> list.getChildCount() == 2);
        list.getChildAt(0).performClick(); // a photo, then ten texts
        waitFor(() -> messages.getChildCount() > 1);
        assertTrue(messages.getChildAt(1).findViewById(R.id.iv).isShown());
        // Scrolling 30 × 40 = 1200 px brings the later texts on screen. Every row then laid out
        // must show its text view, including any row that earlier held the photo.
        for (int i = 0; i < 30; i++) messages.scrollBy(0, 40);
        List<String> rows = texts(messages, R.id.tv_1);
        assertEquals("Take care.", rows.get(rows.size() - 1));
        for (int i = 0; i < rows.size(); i++) assertTrue(rows.get(i), messages.getChildAt(i).findViewById(R.id.tv_1).isShown());
    }

    /** Registers a fresh patient through the backend's Register endpoint; returns its mail. */
    static String newUser() throws Exception {
        // nanoTime mod 10^8 followed by the counter, so 12345678 and counter 1 give chat123456781.
        // This keeps names apart across runs against the same backend.
        String name = "chat" + System.nanoTime() % 100000000 + (++users);
        HttpURLConnection c = (HttpURLConnection) new URL(backend.address() + "endpoint/Register").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The body is form-encoded, and %40 is the encoded @ of the mail.
            out.write(("country=ID&birth_date=01.01.1990&username=" + name + "&email=" + name + "%40example.com&password="
                    + PASS + "&password_repeat=" + PASS).getBytes("UTF-8"));
        }
        // Only the status code is checked; the response body is never read.
        assertEquals(200, c.getResponseCode());
        return name + "@example.com";
    }

    static void pickTopic(MainActivity ma) {
        ma.findViewById(R.id.ll_blockChat).performClick();
        idle();
        FragModalGeneric topics = (FragModalGeneric) ma.getSupportFragmentManager().findFragmentByTag("FragModalGeneric");
        RecyclerView rv = topics.getView().findViewById(R.id.rv_genericList);
        // The topic list must hold exactly these three topics in this order, and the first one is
        // picked.
        assertEquals(Arrays.asList("General medicine", "Children's health", "Skin"), texts(rv, R.id.tv_1));
        rv.getChildAt(0).performClick();
    }

    static FragChat openNewChat(MainActivity ma) {
        pickTopic(ma);
        waitFor(() -> chat(ma) != null && chat(ma).getView() != null);
        return chat(ma);
    }

    static FragChat chat(MainActivity ma) {
        return (FragChat) ma.getSupportFragmentManager().findFragmentByTag("FragChat");
    }

    /** The message of the latest alert on screen, or "". */
    static String alert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks the shown dialogs from newest to oldest and takes the first AlertDialog still
        // showing, so dismissed alerts are skipped.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d instanceof AlertDialog && d.isShowing()) return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        }
        return "";
    }

    /** Writes as the doctor's app does. */
    static void put(String path, Object value) {
        // A null value deletes the node, and the idle lets the app's listeners see the change.
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        idle();
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        // Keys and values alternate. An odd-length argument list throws
        // ArrayIndexOutOfBoundsException on its last key.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> status(long ts, String field, String lang) {
        // ts is when the doctor was last seen; role lists one chat field and one practice
        // language, the values liveChat filters on.
        return map("ts", ts, "role", map("domains_chat", Arrays.asList(field), "practice_langs", Arrays.asList(lang)));
    }

    static Map<String, Object> message(String idMess, String chat, String user, String type, String value, Object ts) {
        return map("id_mess", idMess, "id_chat", chat, "id_user", user, "mess_type", type, "value", value, "ts", ts);
    }

    static void send(FragChat c, String text) {
        ((TextView) v(c, R.id.message_input)).setText(text);
        v(c, R.id.but_send).performClick();
        // The idle lets the send click's work and its database write run before the caller checks.
        idle();
    }

    static View v(FragChat c, int id) {
        return c.getView().findViewById(id);
    }

    static String view(FragChat c, int id) {
        return ((TextView) v(c, id)).getText().toString();
    }

    static List<String> texts(RecyclerView rv, int id) {
        List<String> out = new ArrayList<>();
        // Reads only attached children, that is, rows currently laid out, not every adapter item.
        for (int i = 0; i < rv.getChildCount(); i++) out.add(((TextView) rv.getChildAt(i).findViewById(id)).getText().toString());
        return out;
    }

    /** The chat's rows as shown, each in its layout: "sent:..", "received:..", "log:<name> <text>". */
    static List<String> rows(FragChat c) {
        RecyclerView rv = (RecyclerView) v(c, R.id.messages);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            String msg = ((TextView) v.findViewById(R.id.message)).getText().toString();
            // A row counts as a log if it has log_icon, as sent if it has message_image, and as
            // received otherwise, so the layout decides the label, not the sender.
            out.add(v.findViewById(R.id.log_icon) != null ? "log:" + ((TextView) v.findViewById(R.id.tv_username)).getText() + " " + msg
                    : v.findViewById(R.id.message_image) != null ? "sent:" + msg : "received:" + msg);
        }
        return out;
    }
}
