package backend;

// Stand-in for the app's backend, for running the app here: a small HTTP server on 127.0.0.1 that
// answers every endpoint the app posts to, doing the work on in-memory data seeded from seed.json
// (read from the class path next to this class, else from stubs/backend/seed.json).

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

public class BackendServer implements HttpHandler {

    static final String MAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
    /** field:code pairs the app's screens translate themselves; any other code is sent as text. */
    static final List<String> CODES = Arrays.asList("country:mandatory-field", "username:mandatory-field",
            "username:register-username-format-error", "username:register-username-unique-error",
            "email:register-email-unique-error", "birth_date:register-birthdate-tooyoung-error",
            "old_password:mandatory-field", "old_password:passedit-error-old-pass-wrong", "new_password:mandatory-field",
            "repeat_password:passedit-error-repeat-the-same");
    static final List<String> OPEN = Arrays.asList("login/login", "endpoint/register", "endpoint/requestreset",
            "endpoint/hook/do/new");
    static final List<String> SESSION = Arrays.asList("endpoint/editpass", "endpoint/profile", "endpoint/sendinvite",
            "endpoint/chat", "endpoint/notifydoctorsofnewchat", "endpoint/messagenotiftodoctor", "endpoint/archivechat",
            "endpoint/chat/do/listall", "endpoint/chatmessage", "mag/article/do/listapp", "forum/topics", "forum/post",
            "forum/message", "endpoint/transaction/do/list", "endpoint/transaction/do/new_voucher",
            "endpoint/userslist", "endpoint/doctorslots", "endpoint/agenda/do/booking", "endpoint/agenda/do/cancel");
    static final JsonPrimitive NONE = new JsonPrimitive("null");

    final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    final HttpServer server;
    final JsonObject db;
    final Map<String, String> sessions = new HashMap<>();
    int seq = 1000;

    BackendServer(HttpServer server, JsonObject db) {
        this.server = server;
        this.db = db;
        for (String k : new String[]{"users", "topics", "transactions", "vouchers", "chats", "slots", "bookings", "invites",
                "resets", "notifications", "mag_categs", "articles", "forum_topics", "forum_posts", "forum_messages"}) {
            if (!db.has(k)) db.add(k, new JsonArray());
        }
        JsonObject hooks = new JsonObject();
        for (Map.Entry<String, JsonElement> e : db.getAsJsonObject("hooks").entrySet()) {
            JsonObject h = e.getValue().isJsonObject() ? e.getValue().getAsJsonObject() : new JsonObject();
            if (!e.getValue().isJsonObject()) h.add("en", e.getValue());
            h.addProperty("ts", 0);
            hooks.add(e.getKey(), h);
        }
        db.add("hooks", hooks);
        // slot_plan: {doctor, day (from today), from, to} -> slots in the coming days
        for (JsonElement e : db.getAsJsonArray("slot_plan")) {
            JsonObject p = e.getAsJsonObject(), slot = new JsonObject();
            slot.addProperty("id", ++seq);
            slot.addProperty("user_id", s(p, "doctor"));
            slot.addProperty("from_user", s(p, "doctor"));
            slot.addProperty("online", true);
            slot.addProperty("status", "free");
            slot.addProperty("ts_start", dayTime(p.get("day").getAsInt(), s(p, "from")));
            slot.addProperty("ts_end", dayTime(p.get("day").getAsInt(), s(p, "to")));
            arr("slots").add(slot);
        }
    }

    public static BackendServer start(int port) {
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            InputStream in = BackendServer.class.getResourceAsStream("seed.json");
            if (in == null) in = new FileInputStream("stubs/backend/seed.json");
            JsonObject seed;
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                seed = new JsonParser().parse(r).getAsJsonObject();
            }
            BackendServer b = new BackendServer(s, seed);
            s.createContext("/", b);
            s.start();
            return b;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String address() {
        return "http://127.0.0.1:" + port() + "/index.php/";
    }

    public void stop() {
        server.stop(0);
    }

    /** What the doctors were sent about a chat, as "type doctor" (new_chat, message). */
    public synchronized List<String> notifications(String idChat) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : all("notifications", n -> s(n, "id_chat").equals(idChat)))
            out.add(s(e.getAsJsonObject(), "type") + " " + s(e.getAsJsonObject(), "id_doctor"));
        return out;
    }

    public static void main(String[] args) {
        BackendServer b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        JsonObject demo = b.arr("users").get(0).getAsJsonObject();
        System.out.println("Backend stand-in at " + b.address());
        System.out.println("Demo login: " + s(demo, "email") + " / " + s(demo, "password"));
    }

    // ---------------------------------------------------------------- request handling

    /** One request: its params, its session and what the answer will carry. */
    class Req {
        final Map<String, String> p;
        JsonObject user;
        String sid;
        final JsonObject errors = new JsonObject();
        JsonElement current;
        String idPost;

        Req(Map<String, String> p) {
            this.p = p;
        }

        String p(String k) {
            return raw(k).trim();
        }

        String raw(String k) {
            String v = p.get(k);
            return v == null ? "" : v;
        }

        String lang() {
            if (user != null) return s(user, "interface_lang");
            return !p("force_lang").isEmpty() ? p("force_lang") : !p("lang").isEmpty() ? p("lang") : "en";
        }

        void err(String field, String code) {
            JsonArray a = errors.has(field) ? errors.getAsJsonArray(field) : new JsonArray();
            a.add(CODES.contains(field + ":" + code) ? code : hookText(code, lang()));
            errors.add(field, a);
        }

        String uid() {
            return s(user, "id_user");
        }
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            String path = ex.getRequestURI().getPath();
            int i = path.indexOf("index.php");
            path = (i >= 0 ? path.substring(i + 9) : path).replaceAll("/+", "/").replaceAll("^/|/$", "");
            Req r = new Req(params(ex));
            String html = page(path);
            if (html != null) {
                type = "text/html; charset=utf-8";
                if (html.isEmpty()) code = 404;
                out = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>"
                        + (html.isEmpty() ? "<p>Not found</p>" : html) + "</body></html>").getBytes(StandardCharsets.UTF_8);
            } else if (route(path.toLowerCase(), r)) {
                out = gson.toJson(answer(r)).getBytes(StandardCharsets.UTF_8);
            } else {
                code = 404;
                out = "{\"status\":0,\"errors\":{\"path\":[\"unknown endpoint\"]}}".getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            out = ("{\"status\":0,\"errors\":{\"server\":[" + gson.toJson(String.valueOf(e)) + "]}}").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        InputStream in = ex.getRequestBody();
        for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        parseForm(new String(body.toByteArray(), StandardCharsets.UTF_8), p);
        return p;
    }

    static void parseForm(String s, Map<String, String> p) throws UnsupportedEncodingException {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) p.put(URLDecoder.decode(kv.substring(0, e), "UTF-8"), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
        }
    }

    boolean route(String path, Req r) {
        if (!OPEN.contains(path) && !SESSION.contains(path)) return false;
        boolean loginAction = path.equals("login/login") && r.p("action").equals("login");
        if (!loginAction) { // token = base64("<session>##<mac>##<device>")
            String sid = decode(r.raw("token")).split("##", -1)[0];
            if (sessions.containsKey(sid)) {
                r.sid = sid;
                r.user = find("users", o -> s(o, "id_user").equals(sessions.get(sid)));
            }
        }
        if (SESSION.contains(path) && r.user == null) {
            r.err("token", "session-invalid");
            r.current = NONE;
            return true;
        }
        switch (path) {
            case "login/login": if (loginAction) login(r); break;
            case "endpoint/register": register(r); break;
            case "endpoint/requestreset": requestReset(r); break;
            case "endpoint/hook/do/new": newHook(r); break;
            case "endpoint/editpass": editPass(r); break;
            case "endpoint/profile": profile(r); break;
            case "endpoint/sendinvite": sendInvite(r); break;
            case "endpoint/chat": newChat(r); break;
            case "endpoint/notifydoctorsofnewchat": notifyNewChat(r); break;
            case "endpoint/messagenotiftodoctor": messageNotif(r); break;
            case "endpoint/archivechat": archiveChat(r); break;
            case "endpoint/chat/do/listall": chatList(r); break;
            case "endpoint/chatmessage": chatMessages(r); break;
            case "mag/article/do/listapp": articles(r); break;
            case "forum/topics": forumTopics(r); break;
            case "forum/post": forumPost(r); break;
            case "forum/message": forumMessage(r); break;
            case "endpoint/transaction/do/list": r.current = transactions(r.uid()); break;
            case "endpoint/transaction/do/new_voucher": voucher(r); break;
            case "endpoint/userslist": usersList(r); break;
            case "endpoint/doctorslots": doctorSlots(r); break;
            case "endpoint/agenda/do/booking": booking(r); break;
            case "endpoint/agenda/do/cancel": cancelBooking(r); break;
        }
        return true;
    }

    /** Every answer: status, errors, hooks changed since last_cmshooks_ts, topics, and the session's whole state. */
    JsonObject answer(Req r) {
        JsonObject o = new JsonObject();
        o.addProperty("status", r.errors.size() == 0 ? 1 : 0);
        if (r.errors.size() > 0) o.add("errors", r.errors);
        long since = num(r.p("last_cmshooks_ts"), -1);
        JsonObject hooks = new JsonObject();
        for (Map.Entry<String, JsonElement> e : db.getAsJsonObject("hooks").entrySet()) {
            JsonObject h = e.getValue().getAsJsonObject().deepCopy();
            if (h.remove("ts").getAsLong() >= since) hooks.add(e.getKey(), h);
        }
        o.add("cms_hooks", hooks);
        JsonArray topics = arr("topics").deepCopy();
        o.add("topics", sorted(topics, Comparator.comparingLong(t -> num(s(t, "disp_order"), 0))));
        o.addProperty("ts", now());
        o.addProperty("token_valid", r.user != null ? 1 : 0);
        if (r.user != null) {
            String uid = r.uid();
            o.addProperty("token", Base64.getEncoder().encodeToString(r.sid.getBytes(StandardCharsets.UTF_8)));
            o.addProperty("fb_token", "ct." + uid + "." + r.sid);
            o.add("user", publicUser(r.user));
            o.add("trans_list", transactions(uid));
            JsonObject chat = find("chats", c -> s(c, "started_by_user").equals(uid) && !c.get("archived").getAsBoolean());
            if (chat != null) o.add("current_chat", publicChat(chat));
            JsonObject booking = currentBooking(uid);
            if (booking != null) o.add("current_booking", strip(booking, "cancelled"));
            o.add("mag_categs", all("mag_categs", c -> s(c, "lang").equals(r.lang())));
        }
        if (r.current != null) o.add("currentObject", r.current);
        if (r.idPost != null) o.addProperty("id_post", r.idPost);
        return o;
    }

    // ---------------------------------------------------------------- account

    void login(Req r) {
        String[] t = decode(r.raw("token")).split("##", -1); // "<mail>##<pass>##mac##<MAC>##<device>"
        JsonObject u = t.length < 2 ? null : userBy("email", t[0].trim());
        if (u == null && t.length >= 2) u = userBy("username", t[0].trim());
        if (u == null || !u.has("password") || !s(u, "password").equals(t[1])) {
            r.err("login", "login-error-user-or-pass");
            return;
        }
        r.sid = UUID.randomUUID().toString();
        sessions.put(r.sid, s(u, "id_user"));
        r.user = u;
    }

    void register(Req r) {
        if (!r.p.containsKey("username") && !r.p.containsKey("email")) return; // language poke: the state alone
        String email = r.p("email"), pass = r.raw("password");
        if (r.p("country").isEmpty()) r.err("country", "mandatory-field");
        checkUsername(r, r.p("username"), null);
        if (email.isEmpty()) r.err("email", "mandatory-field");
        else if (!email.matches(MAIL)) r.err("email", "register-email-format-error");
        else if (userBy("email", email) != null) r.err("email", "register-email-unique-error");
        String birth = birthDate(r, r.p("birth_date"));
        if (pass.isEmpty()) r.err("password", "mandatory-field");
        else if (pass.length() < 6) r.err("password", "register-password-too-short-error");
        else if (!pass.equals(r.raw("password_repeat"))) r.err("password_repeat", "passedit-error-repeat-the-same");
        if (r.errors.size() > 0) return;
        JsonObject u = new JsonObject();
        u.addProperty("id_user", "U-" + (++seq));
        u.addProperty("username", r.p("username"));
        u.addProperty("email", email);
        u.addProperty("password", pass);
        u.addProperty("interface_lang", Arrays.asList("en", "fr", "bh").contains(r.lang()) ? r.lang() : "en");
        u.addProperty("birth_date", birth);
        u.addProperty("first_name", r.p("first_name"));
        u.addProperty("last_name", r.p("last_name"));
        u.addProperty("default_role", "patient");
        u.addProperty("country", r.p("country"));
        u.addProperty("field_of_practice", num(r.p("field_of_practice"), 0));
        u.addProperty("created", now());
        u.addProperty("ts_validated", 0);
        u.add("extended_profile", new JsonObject());
        arr("users").add(u);
    }

    void checkUsername(Req r, String name, JsonObject self) {
        JsonObject other = userBy("username", name);
        if (name.isEmpty()) r.err("username", "mandatory-field");
        else if (!name.matches("[A-Za-z0-9_.-]{3,30}")) r.err("username", "register-username-format-error");
        else if (other != null && other != self) r.err("username", "register-username-unique-error");
    }

    /** dd.MM.yyyy (or its 8 digits) of someone old enough, normalized to dd.MM.yyyy; null after an error. */
    String birthDate(Req r, String v) {
        if (v.isEmpty()) {
            r.err("birth_date", "mandatory-field");
            return null;
        }
        try {
            String digits = v.replaceAll("[^0-9]", "");
            SimpleDateFormat f = new SimpleDateFormat("ddMMyyyy");
            f.setLenient(false);
            if (digits.length() != 8) throw new ParseException(v, 0);
            Date born = f.parse(digits);
            Calendar adult = Calendar.getInstance();
            adult.add(Calendar.YEAR, -db.get("min_age").getAsInt());
            if (born.after(adult.getTime())) {
                r.err("birth_date", "register-birthdate-tooyoung-error");
                return null;
            }
            return new SimpleDateFormat("dd.MM.yyyy").format(born);
        } catch (ParseException e) {
            r.err("birth_date", "register-birthdate-format-error");
            return null;
        }
    }

    void requestReset(Req r) {
        String mail = r.p("mail_to_recover");
        JsonObject u = mail.matches(MAIL) ? userBy("email", mail) : null;
        if (u == null) {
            r.err("mail_to_recover", "login-pass-recovery-error-invalid-mail");
            return;
        }
        JsonObject reset = new JsonObject();
        reset.addProperty("id_user", s(u, "id_user"));
        reset.addProperty("code", UUID.randomUUID().toString());
        reset.addProperty("ts", now());
        arr("resets").add(reset);
    }

    void editPass(Req r) {
        String old = r.raw("old_password"), pass = r.raw("new_password");
        if (old.isEmpty()) r.err("old_password", "mandatory-field");
        else if (!old.equals(s(r.user, "password"))) r.err("old_password", "passedit-error-old-pass-wrong");
        if (pass.isEmpty()) r.err("new_password", "mandatory-field");
        else if (pass.length() < 6) r.err("new_password", "register-password-too-short-error");
        else if (!pass.equals(r.raw("repeat_password"))) r.err("repeat_password", "passedit-error-repeat-the-same");
        if (r.errors.size() == 0) r.user.addProperty("password", pass);
    }

    void profile(Req r) {
        if (r.p("country").isEmpty()) r.err("country", "mandatory-field");
        checkUsername(r, r.p("username"), r.user);
        String birth = birthDate(r, r.p("birth_date"));
        if (r.p.containsKey("interface_lang") && !Arrays.asList("en", "fr", "bh").contains(r.p("interface_lang")))
            r.err("interface_lang", "profile-interface-lang-error");
        if (r.errors.size() > 0) return;
        for (String k : new String[]{"title", "first_name", "last_name", "username", "country", "interface_lang", "city",
                "street1", "street2", "postal_code"}) {
            if (r.p.containsKey(k)) r.user.addProperty(k, r.p(k));
        }
        r.user.addProperty("birth_date", birth);
        JsonObject ep = r.user.getAsJsonObject("extended_profile");
        for (String k : r.p.keySet()) if (k.startsWith("ep_")) ep.addProperty(k, r.p(k));
    }

    void sendInvite(Req r) {
        String mail = r.p("mail_to_invite");
        if (!mail.matches(MAIL)) r.err("mail_to_invite", "invite-error-invalid-mail");
        else if (userBy("email", mail) != null) r.err("mail_to_invite", "invite-error-already-member");
        else if (find("invites", i -> s(i, "from").equals(r.uid()) && s(i, "mail").equalsIgnoreCase(mail)) != null)
            r.err("mail_to_invite", "invite-error-already-invited");
        else {
            JsonObject invite = new JsonObject();
            invite.addProperty("from", r.uid());
            invite.addProperty("mail", mail);
            invite.addProperty("ts", now());
            arr("invites").add(invite);
        }
    }

    // ---------------------------------------------------------------- chats

    void newChat(Req r) {
        String uid = r.uid();
        if (r.user.has("blacklisted") && r.user.get("blacklisted").getAsBoolean()) {
            r.err("chat", "chat-refused-blacklisted");
            return;
        }
        if (find("chats", c -> s(c, "started_by_user").equals(uid) && !c.get("archived").getAsBoolean()) != null) return;
        JsonObject topic = find("topics", t -> s(t, "id_practice_field").equals(r.p("topic")));
        if (topic == null) {
            r.err("topic", "chat-unknown-topic");
            return;
        }
        JsonObject c = new JsonObject();
        c.addProperty("id_chat", "C-" + (++seq));
        c.addProperty("dr_name", "");
        c.addProperty("with_user", "");
        c.addProperty("lang", r.lang());
        c.addProperty("chat_type", r.p("chat_type").isEmpty() ? "consultation" : r.p("chat_type"));
        c.addProperty("privacy", 1);
        c.addProperty("subject", r.p("subject"));
        c.addProperty("delay_before_join", "0");
        String name = s(topic, "field_name_" + r.lang());
        c.addProperty("practice_str", name.isEmpty() ? s(topic, "field_name_en") : name);
        c.addProperty("started_by_user", uid);
        c.addProperty("id_practice_field", (int) num(s(topic, "id_practice_field"), 0));
        c.addProperty("ts_started", now());
        c.addProperty("ts_terminated", 0);
        c.addProperty("ts_updated", now());
        c.addProperty("archived", false);
        c.add("messages", new JsonArray());
        arr("chats").add(c);
    }

    JsonObject userChat(Req r) {
        JsonObject c = find("chats", x -> s(x, "id_chat").equals(r.p("id_chat")) && s(x, "started_by_user").equals(r.uid()));
        if (c == null) r.err("id_chat", "chat-unknown");
        return c;
    }

    /** Records a notification for every doctor of the chat's field and language. */
    void notifyNewChat(Req r) {
        JsonObject c = userChat(r);
        if (c == null) return;
        for (JsonElement e : all("users", u -> s(u, "default_role").equals("doctor"))) {
            JsonObject d = e.getAsJsonObject();
            if (d.getAsJsonArray("domains").contains(new JsonPrimitive(s(c, "id_practice_field")))
                    && d.getAsJsonArray("langs").contains(new JsonPrimitive(s(c, "lang"))))
                notification("new_chat", s(c, "id_chat"), s(d, "id_user"));
        }
    }

    /** mess_list = base64 of the chat's messages [{mess, type (0 received, 1 sent, 2 log), ts}]: kept as the chat's messages. */
    void messageNotif(Req r) {
        JsonObject c = userChat(r);
        JsonObject d = find("users", u -> s(u, "id_user").equals(r.p("id_doctor")) && s(u, "default_role").equals("doctor"));
        if (d == null) r.err("id_doctor", "chat-unknown-doctor");
        JsonArray list = null;
        try {
            list = new JsonParser().parse(decode(r.raw("mess_list"))).getAsJsonArray();
        } catch (RuntimeException e) {
            r.err("mess_list", "chat-bad-message-list");
        }
        if (r.errors.size() > 0) return;
        JsonArray messages = new JsonArray();
        for (JsonElement e : list) {
            JsonObject in = e.getAsJsonObject(), m = new JsonObject();
            int type = (int) num(s(in, "type"), 0);
            m.addProperty("id_mess", "M-" + (++seq));
            m.addProperty("id_chat", s(c, "id_chat"));
            m.addProperty("mess_type", type == 2 ? "log" : "text");
            m.addProperty("id_user", type == 1 ? r.uid() : s(d, "id_user"));
            m.addProperty("ts", num(s(in, "ts"), 0));
            m.addProperty("value", s(in, "mess"));
            messages.add(m);
        }
        c.add("messages", messages);
        c.addProperty("with_user", s(d, "id_user"));
        c.addProperty("dr_name", s(d, "title") + " " + s(d, "first_name") + " " + s(d, "last_name"));
        c.addProperty("ts_updated", now());
        notification("message", s(c, "id_chat"), s(d, "id_user"));
    }

    void notification(String type, String chat, String doctor) {
        JsonObject n = new JsonObject();
        n.addProperty("type", type);
        n.addProperty("id_chat", chat);
        n.addProperty("id_doctor", doctor);
        n.addProperty("ts", now());
        arr("notifications").add(n);
    }

    void archiveChat(Req r) {
        JsonObject c = userChat(r);
        if (c == null) return;
        if (c.get("archived").getAsBoolean()) {
            r.err("id_chat", "chat-already-archived");
            return;
        }
        c.addProperty("archived", true);
        if (num(s(c, "ts_terminated"), 0) == 0) c.addProperty("ts_terminated", now());
        c.addProperty("ts_updated", now());
    }

    void chatList(Req r) {
        String pass = r.raw("password");
        r.current = NONE;
        if (pass.isEmpty()) r.err("password", "archive-pass-empty-error");
        else if (!pass.equals(s(r.user, "password"))) r.err("password", "archive-pass-invalid");
        else {
            JsonArray list = new JsonArray();
            for (JsonElement c : all("chats", c -> s(c, "started_by_user").equals(r.uid()) && c.get("archived").getAsBoolean()))
                list.add(publicChat(c.getAsJsonObject()));
            r.current = text(sorted(list, Comparator.comparingLong((JsonObject c) -> num(s(c, "ts_started"), 0)).reversed()));
        }
    }

    void chatMessages(Req r) {
        JsonObject c = userChat(r);
        r.current = c == null ? NONE
                : text(sorted(c.getAsJsonArray("messages").deepCopy(), Comparator.comparingLong(m -> num(s(m, "ts"), 0))));
    }

    JsonObject publicChat(JsonObject c) {
        JsonObject o = strip(c, "messages", "archived");
        o.addProperty("mess_count", c.getAsJsonArray("messages").size());
        return o;
    }

    // ---------------------------------------------------------------- magazine, forum, pages

    void articles(Req r) {
        String lang = r.p("lang").isEmpty() ? r.lang() : r.p("lang");
        JsonArray list = all("articles", a -> s(a, "lang").equals(lang) && s(a, "status").equals("1"));
        r.current = list.size() == 0 ? NONE : text(sorted(list, Comparator.comparingLong((JsonObject a) -> num(s(a, "updated"), 0)).reversed()));
    }

    void forumTopics(Req r) {
        String lang = r.p("lang").isEmpty() ? r.lang() : r.p("lang");
        JsonArray list = new JsonArray();
        for (JsonElement e : all("forum_topics", t -> s(t, "lang").equals(lang))) {
            JsonObject t = e.getAsJsonObject().deepCopy();
            t.add("posts", sorted(all("forum_posts", p -> s(p, "id_topic").equals(s(t, "id_topic"))),
                    Comparator.comparingLong((JsonObject p) -> num(s(p, "created"), 0)).reversed()));
            list.add(t);
        }
        r.current = list.size() == 0 ? NONE : text(list);
    }

    void forumPost(Req r) {
        JsonObject topic = find("forum_topics", t -> s(t, "id_topic").equals(r.p("id_topic")));
        if (topic == null) r.err("id_topic", "forum-unknown-topic");
        if (r.p("title").isEmpty()) r.err("title", "mandatory-field");
        if (r.p("message").isEmpty()) r.err("message", "mandatory-field");
        r.current = NONE;
        if (r.errors.size() > 0) return;
        JsonObject post = new JsonObject();
        post.addProperty("id_post", String.valueOf(++seq));
        post.addProperty("id_topic", s(topic, "id_topic"));
        post.addProperty("lang", s(topic, "lang"));
        post.addProperty("id_member", r.uid());
        post.addProperty("username", s(r.user, "username"));
        post.addProperty("post_title", r.p("title"));
        post.addProperty("intro", r.p("message"));
        post.addProperty("created", String.valueOf(now()));
        post.addProperty("updated", String.valueOf(now()));
        arr("forum_posts").add(post);
        r.idPost = s(post, "id_post");
        r.current = text(new JsonArray()); // the new post's messages
    }

    void forumMessage(Req r) {
        String id = r.p("id_post");
        r.current = NONE;
        if (find("forum_posts", p -> s(p, "id_post").equals(id)) == null) {
            r.err("id_post", "forum-unknown-post");
            return;
        }
        if (r.p("do").equals("new")) {
            if (r.p("message").isEmpty()) {
                r.err("message", "mandatory-field");
                return;
            }
            JsonObject m = new JsonObject();
            m.addProperty("id_forum_message", String.valueOf(++seq));
            m.addProperty("id_post", id);
            m.addProperty("id_member", r.uid());
            m.addProperty("username", s(r.user, "username"));
            m.addProperty("message", r.p("message"));
            m.addProperty("created", String.valueOf(now()));
            m.addProperty("updated", String.valueOf(now()));
            arr("forum_messages").add(m);
        }
        r.current = text(sorted(all("forum_messages", m -> s(m, "id_post").equals(id)), Comparator.comparingLong(m -> num(s(m, "created"), 0))));
    }

    /** The HTML pages: mag/article/do/getView/id/<id> and site/cms/id/<id>/lang/<lang>; "" when unknown, null for other paths. */
    String page(String path) {
        String[] seg = path.split("/");
        if (path.toLowerCase().startsWith("mag/article/do/getview/id/")) {
            JsonObject a = find("articles", x -> s(x, "id_article").equals(seg[5]));
            return a == null ? "" : "<h1>" + s(a, "title") + "</h1><p><i>" + s(a, "intro") + "</i></p>" + s(a, "body")
                    + "<p><small>" + s(a, "credits") + "</small></p>";
        }
        if (path.toLowerCase().startsWith("site/cms/id/")) {
            JsonObject p = db.getAsJsonObject("pages").getAsJsonObject(seg[3]);
            if (p == null) return "";
            String lang = seg.length > 5 && p.has(seg[5]) ? seg[5] : "en";
            return s(p, lang);
        }
        return null;
    }

    void newHook(Req r) {
        String name = r.p("name");
        if (name.isEmpty()) {
            r.err("name", "mandatory-field");
            return;
        }
        JsonObject h = db.getAsJsonObject("hooks").getAsJsonObject(name);
        if (h == null) { // an existing hook keeps its texts and is sent again
            h = new JsonObject();
            h.addProperty("en", r.raw("body_en"));
            h.addProperty("fr", r.raw("body_fr"));
            h.addProperty("bh", r.raw("body_bh"));
            db.getAsJsonObject("hooks").add(name, h);
        }
        h.addProperty("ts", now());
    }

    String hookText(String key, String lang) {
        JsonObject h = db.getAsJsonObject("hooks").getAsJsonObject(key);
        if (h == null) return key;
        return !s(h, lang).isEmpty() ? s(h, lang) : s(h, "en");
    }

    // ---------------------------------------------------------------- money, doctors, bookings

    JsonArray transactions(String uid) {
        return all("transactions", t -> s(t, "uuid_to").equals(uid));
    }

    void voucher(Req r) {
        String code = r.p("voucher");
        JsonObject v = find("vouchers", x -> s(x, "code").equalsIgnoreCase(code));
        if (v == null) r.err("voucher", "voucher-error-unknown");
        else if (!s(v, "used_by").isEmpty()) r.err("voucher", "voucher-error-used");
        else {
            v.addProperty("used_by", r.uid());
            v.addProperty("used_ts", now());
            JsonObject t = new JsonObject();
            t.addProperty("idTrans", "T-" + (++seq));
            t.addProperty("uuid_to", r.uid());
            t.addProperty("name_to", s(r.user, "username"));
            t.addProperty("name_from", "Voucher " + s(v, "code"));
            t.addProperty("trans_type", 10);
            t.addProperty("trans_subtype", 101);
            t.addProperty("amount_initial", s(v, "amount"));
            t.addProperty("amount_final", s(v, "amount"));
            t.addProperty("amount_applied_feetype", "none");
            t.addProperty("amount_current_feevalue", "0");
            t.addProperty("currency", "USD");
            t.addProperty("status", "done");
            t.addProperty("item_uuid", s(v, "code"));
            t.addProperty("trans_note", "Voucher " + s(v, "code"));
            t.addProperty("trans_user_ref", r.uid());
            t.addProperty("created", now());
            t.addProperty("updated", now());
            arr("transactions").add(t);
        }
    }

    void usersList(Req r) {
        String role = r.p("default_role");
        if (!role.equals("doctor")) {
            r.err("default_role", "users-list-refused");
            return;
        }
        JsonArray list = new JsonArray();
        for (JsonElement u : all("users", u -> s(u, "default_role").equals(role))) list.add(publicUser(u.getAsJsonObject()));
        r.current = list;
    }

    JsonObject doctor(String id) {
        return find("users", u -> s(u, "id_user").equals(id) && s(u, "default_role").equals("doctor"));
    }

    void doctorSlots(Req r) {
        String id = !r.p("doctor_id").isEmpty() ? r.p("doctor_id") : !r.p("id_doctor").isEmpty() ? r.p("id_doctor") : r.p("id_user");
        if (doctor(id) == null) r.err("doctor_id", "booking-unknown-doctor");
        else r.current = freeSlots(id);
    }

    /** The doctor's slots still to come, less the booked times, as H2iSlot. */
    JsonArray freeSlots(String doctorId) {
        JsonArray out = new JsonArray();
        JsonArray booked = sorted(all("bookings", b -> s(b, "doctor_id").equals(doctorId) && !b.get("cancelled").getAsBoolean()),
                Comparator.comparingLong(b -> num(s(b, "ts_begin"), 0)));
        for (JsonElement e : all("slots", x -> s(x, "user_id").equals(doctorId) && num(s(x, "ts_end"), 0) > now())) {
            JsonObject slot = e.getAsJsonObject();
            long from = num(s(slot, "ts_start"), 0), end = num(s(slot, "ts_end"), 0), k = 0;
            List<long[]> parts = new ArrayList<>();
            for (JsonElement be : booked) {
                long bs = num(s(be.getAsJsonObject(), "ts_begin"), 0), bend = num(s(be.getAsJsonObject(), "ts_end"), 0);
                if (bend <= from || bs >= end) continue;
                if (bs > from) parts.add(new long[]{from, bs});
                from = Math.max(from, bend);
            }
            if (from < end) parts.add(new long[]{from, end});
            for (long[] part : parts) {
                if (part[1] - part[0] < 1200) continue;
                JsonObject free = slot.deepCopy();
                free.addProperty("id", num(s(slot, "id"), 0) * 100 + (k++));
                free.addProperty("ts_start", part[0]);
                free.addProperty("ts_end", part[1]);
                out.add(free);
            }
        }
        return out;
    }

    JsonObject currentBooking(String uid) {
        return find("bookings", b -> s(b, "patient_id").equals(uid) && !b.get("cancelled").getAsBoolean() && num(s(b, "ts_end"), 0) > now());
    }

    /** start and end in milliseconds: one 20-minute part of a free slot of the doctor. */
    void booking(Req r) {
        long start = num(r.p("start"), 0) / 1000, end = num(r.p("end"), 0) / 1000;
        String docId = r.p("doctor_id");
        JsonObject d = doctor(docId);
        boolean free = false;
        if (d != null) {
            for (JsonElement e : freeSlots(docId)) {
                free |= num(s(e.getAsJsonObject(), "ts_start"), 0) <= start && end <= num(s(e.getAsJsonObject(), "ts_end"), 0);
            }
        }
        if (currentBooking(r.uid()) != null) r.err("booking", "booking-already-booked");
        else if (d == null) r.err("doctor_id", "booking-unknown-doctor");
        else if (end - start != 1200 || start < now()) r.err("start", "booking-invalid-time");
        else if (!free) r.err("start", "booking-slot-taken");
        if (r.errors.size() > 0) return;
        JsonObject b = new JsonObject(), infos = new JsonObject();
        for (String k : new String[]{"title", "first_name", "last_name"}) infos.addProperty(k, s(d, k));
        b.addProperty("id_event", "E-" + (++seq));
        b.addProperty("patient_id", r.uid());
        b.addProperty("doctor_id", docId);
        b.add("doctor_infos", infos);
        b.addProperty("ts_begin", start);
        b.addProperty("ts_end", end);
        b.addProperty("event_type", "booking");
        b.addProperty("title", "Consultation");
        b.addProperty("details", "");
        b.addProperty("created", now());
        b.addProperty("updated", now());
        b.addProperty("confirmed", 0);
        b.addProperty("rejected", 0);
        b.addProperty("cancelled", false);
        arr("bookings").add(b);
    }

    void cancelBooking(Req r) {
        JsonObject b = find("bookings", x -> s(x, "id_event").equals(r.p("id")) && s(x, "patient_id").equals(r.uid())
                && !x.get("cancelled").getAsBoolean());
        if (b == null) {
            r.err("id", "booking-unknown");
            return;
        }
        b.addProperty("cancelled", true);
        b.addProperty("updated", now());
    }

    // ---------------------------------------------------------------- helpers

    JsonArray arr(String name) {
        return db.getAsJsonArray(name);
    }

    JsonArray all(String name, Predicate<JsonObject> test) {
        JsonArray out = new JsonArray();
        for (JsonElement e : arr(name)) if (test.test(e.getAsJsonObject())) out.add(e);
        return out;
    }

    JsonObject find(String name, Predicate<JsonObject> test) {
        JsonArray found = all(name, test);
        return found.size() == 0 ? null : found.get(0).getAsJsonObject();
    }

    JsonObject userBy(String field, String value) {
        return value.isEmpty() ? null : find("users", u -> s(u, field).equalsIgnoreCase(value));
    }

    /** The user as H2iUser: no password nor server-side flags, extended_profile as JSON text. */
    JsonObject publicUser(JsonObject u) {
        JsonObject o = strip(u, "password", "blacklisted", "domains", "langs");
        o.addProperty("extended_profile", u.get("extended_profile").toString());
        return o;
    }

    static JsonObject strip(JsonObject o, String... keys) {
        JsonObject c = o.deepCopy();
        for (String k : keys) c.remove(k);
        return c;
    }

    static JsonArray sorted(JsonArray a, Comparator<JsonObject> order) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : a) list.add(e.getAsJsonObject());
        list.sort(order);
        JsonArray out = new JsonArray();
        for (JsonObject o : list) out.add(o);
        return out;
    }

    /** A list as its JSON text, the form the app reads with getString("currentObject"). */
    JsonPrimitive text(JsonArray a) {
        return new JsonPrimitive(gson.toJson(a));
    }

    static String s(JsonObject o, String k) {
        return o == null || !o.has(k) || o.get(k).isJsonNull() ? "" : o.get(k).getAsString();
    }

    static long num(String v, long dflt) {
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Base64 as Android writes it (may hold newlines); "" when it does not decode. */
    static String decode(String b64) {
        try {
            return new String(Base64.getMimeDecoder().decode(b64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /** Epoch seconds of HH:mm, days from today, in the local time zone. */
    static long dayTime(int days, String hhmm) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hhmm.substring(0, 2)));
        c.set(Calendar.MINUTE, Integer.parseInt(hhmm.substring(3, 5)));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000;
    }
}
