/*
 * Holds the state shared by every screen of the app and the moves between screens. The session
 * answer lives in rr: checkToken and logout rebuild it by clearing the RResponse instance and then
 * getting it again. Hook texts are merged from preferences and rr into cms_hooks, and getHookValue
 * reads them per language. Screens are fragments swapped into one container and tagged with their
 * class name, which is how other code finds them again. The chat opens as a dialog and needs the
 * activity to be a MainActivity. Subclasses must run this onCreate first, because it creates
 * Firebase, the tracker and rr.
 */
package com.rallerix.doktergratis;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.rallerix.doktergratis.models.H2iHook;
import com.rallerix.doktergratis.models.H2iHookBody;
import com.rallerix.doktergratis.models.PracticeField;
import com.rallerix.doktergratis.models.RResponse;
import com.rallerix.doktergratis.tools.EndpointRequest;
import com.rallerix.doktergratis.tools.H;
import com.rallerix.doktergratis.tools.ServerParameters;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;

/**
 * Base of the app's activities: the session (rr), the hook texts, Firebase, analytics and the
 * navigation between the screens hosted by MainActivity.
 */
public class BaseActivity extends AppCompatActivity {

    public RResponse rr;
    public FirebaseDatabase fireBdd;
    public FirebaseAuth auth;
    /**
     * Stays null until initChatTopics finds a stored list.
     */
    public List<PracticeField> topics;
    /**
     * Filled lazily: getHookValue calls initCmsHooks while this is still null, so the map is never
     * null after that call.
     */
    public HashMap<String, H2iHookBody> cms_hooks;
    public Tracker mTracker;
    public ActionBar actionBar;
    public Toolbar toolbar;
    public CustomApp app;
    /**
     * Creation time from H.ts(), taken before anything else in onCreate.
     */
    public long stopwatch;
    public Animation rotate_anim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stopwatch = H.ts();
        fireBdd = FirebaseDatabase.getInstance();
        auth = FirebaseAuth.getInstance();
        mTracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
        // One full turn around the view's own centre (0.5, 0.5 relative). With a duration of 1000
        // ms, infinite repeats and a linear interpolator, it spins at a steady 360 degrees per
        // second.
        rotate_anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate_anim.setDuration(1000);
        rotate_anim.setRepeatCount(Animation.INFINITE);
        rotate_anim.setInterpolator(new LinearInterpolator());
        rr = RResponse.getInstance(this);
    }

    /**
     * Sends the stored session (if any) to the server; its answer becomes the saved response, then
     * MainActivity routes on it.
     */
    public void checkToken() {
        RequestParams params = new RequestParams();
        params.put("action", "checkToken");
        new EndpointRequest(this, ServerParameters.LOGIN_PAGE, params) {
            @Override
            public void processResponse(int statusCode, Header[] headers, JSONObject response) {
                // Order matters: the raw answer is saved, the cached RResponse is cleared and
                // rebuilt, and only then does initCmsHooks run, because it merges rr.cms_hooks.
                // Running it earlier would merge the previous response's hooks.
                H.setPref(BaseActivity.this, "response", response.toString());
                RResponse.clearInstance(BaseActivity.this);
                rr = RResponse.getInstance(BaseActivity.this);
                initCmsHooks();
                // A new MainActivity is started and this one is finished, so the routing runs in a
                // fresh instance.
                startActivity(new Intent(BaseActivity.this, MainActivity.class));
                finish();
            }
        }.sendRequest();
    }

    public String txt(String key) {
        return H2iHook.l(this, key, "text", getClass().getSimpleName());
    }

    /**
     * The hook's text in the current language, or "empty" when the hook is unknown.
     */
    public String getHookValue(String key) {
        // A call made before initCmsHooks has run loads the stored hooks on demand.
        if (cms_hooks == null) {
            initCmsHooks();
        }
        H2iHookBody body = cms_hooks.get(key);
        // Lookup order: the merged map first, then the live response, then the literal "empty".
        if (body == null && rr != null && rr.cms_hooks != null) {
            body = rr.cms_hooks.get(key);
        }
        if (body == null) {
            return "empty";
        }
        String lang = textLang();
        // Only fr and bh have their own fields, so any other language, such as "de", reads en. A
        // missing translation also falls back to en: with lang "fr", fr null and en "Email", the
        // result is "Email".
        String value = lang.equals("fr") ? body.fr : lang.equals("bh") ? body.bh : body.en;
        return value != null ? value : (body.en != null ? body.en : "empty");
    }

    /**
     * The language of the texts: the one chosen on screen, else the one stored at start.
     */
    public String textLang() {
        String lang = H.getPref(this, "current_lang");
        // "err" marks an unset preference here, so an unset current_lang falls back to
        // register-lang, which may itself read "err".
        return lang.equals("err") ? H.getPref(this, "register-lang") : lang;
    }

    /**
     * Keeps the hooks across responses: those of the current response are merged into the stored
     * ones, and the time of the merge is sent as last_cmshooks_ts.
     */
    public void initCmsHooks() {
        String stored = H.getPref(this, "cms_hooks");
        // With nothing stored, the merge starts from an empty map; otherwise the stored JSON is
        // parsed back into the same map type.
        cms_hooks = stored.equals("err") ? new HashMap<String, H2iHookBody>()
                : new Gson().<HashMap<String, H2iHookBody>>fromJson(stored, new TypeToken<HashMap<String, H2iHookBody>>() {}.getType());
        if (rr != null && rr.cms_hooks != null && rr.cms_hooks.size() > 0) {
            // Response hooks overwrite stored ones with the same key: stored {a: A1, b: B} plus
            // response {a: A2} gives {a: A2, b: B}. Only a non-empty response rewrites the
            // preference and its timestamp.
            cms_hooks.putAll(rr.cms_hooks);
            H.setPref(this, "cms_hooks", new Gson().toJson(cms_hooks));
            H.setIntPref(this, "cms_hooks_ts", H.tsint());
        }
    }

    public void initChatTopics() {
        if (rr != null && rr.topics != null) {
            // A response list replaces the stored one. Without one, the last stored list is
            // reloaded, and with neither, topics keeps its previous value.
            H.setPref(this, "topics", new Gson().toJson(rr.topics));
        }
        String stored = H.getPref(this, "topics");
        if (!stored.equals("err")) {
            topics = new Gson().fromJson(stored, new TypeToken<List<PracticeField>>() {}.getType());
        }
    }

    public void sendGAAction(String category, String action, String label, String value) {
        // value is appended to the label and is not sent as an event value: label "doc-" and value
        // "7" give the label "doc-7".
        mTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label + value).build());
    }

    public void showAlert(String title, String message) {
        new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Shows the fragment in the main container, tagged with its class name.
     */
    public void navigateToFragment(Fragment fragment) {
        // replace drops whatever fragment held the container. commitAllowingStateLoss lets this
        // run from network callbacks even after the activity has saved its state, where commit()
        // would throw. The cost is that the change can be lost if the activity is then recreated.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment, fragment.getClass().getSimpleName())
                .commitAllowingStateLoss();
    }

    public void gotoHome() {
        navigateToFragment(new FragHome());
    }

    public void gotoLogin() {
        navigateToFragment(new fragLogin());
    }

    public void gotoRegister() {
        navigateToFragment(new FragRegister());
    }

    public void gotoProfile() {
        navigateToFragment(new FragProfile());
    }

    public void gotoPassEdit() {
        navigateToFragment(new FragChangePass());
    }

    public void gotoChatArchive() {
        navigateToFragment(new FragChatList());
    }

    public void gotoTranList() {
        navigateToFragment(new FragTransList());
    }

    public void gotoMagazine() {
        navigateToFragment(new FragMagArticleList());
    }

    public void gotoMag() {
        gotoMagazine();
    }

    public void gotoForum() {
        navigateToFragment(new FragForumHome());
    }

    public void gotoChat() {
        FragChat chat = new FragChat();
        // The cast needs this activity to be a MainActivity; any other subclass throws
        // ClassCastException here.
        chat.mainActivity = (MainActivity) this;
        chat.show(getSupportFragmentManager(), "FragChat");
    }

    /**
     * Ends the session: the stored session and response are dropped and Firebase signs out.
     */
    public void logout() {
        // The stored identity and response are removed before RResponse is cleared and fetched
        // again, the same clear-then-get order as checkToken. Firebase sign-out follows, then the
        // login screen.
        H.delPref(this, "idUser");
        H.delPref(this, "token_uuid");
        H.delPref(this, "response");
        RResponse.clearInstance(this);
        rr = RResponse.getInstance(this);
        auth.signOut();
        gotoLogin();
    }
}
