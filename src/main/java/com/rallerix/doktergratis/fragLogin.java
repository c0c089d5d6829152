/*
 * Runs the login screen, which in login mode authenticates the user and in recover mode asks the
 * server for a password reset. The recover button toggles the mode field, and attemptLogin reads
 * it to decide whether to validate the password and which request to send. Each server reply is
 * saved under the "response" preference, and a fresh RResponse is then stored on the activity.
 * After a successful login, firebase_auth signs in with the returned custom token, saves idUser
 * and token_uuid, and navigates home. The language buttons and pokeServer refresh the visible
 * texts through translateForm.
 */
package com.rallerix.doktergratis;

import android.app.ProgressDialog;
import com.rallerix.doktergratis.tools.ServerParameters;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.loopj.android.http.RequestParams;
import com.mikepenz.iconics.view.IconicsButton;
import com.rallerix.doktergratis.models.RResponse;
import com.rallerix.doktergratis.tools.EndpointRequest;
import com.rallerix.doktergratis.tools.H;
import com.rallerix.doktergratis.tools.H2iFragment;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class fragLogin extends H2iFragment {

    /**
     * Root of the inflated layout, kept so the login callback can look up the error view again.
     */
    View fragView = null;
    Button but_recover_pass, but_reload_en, but_reload_bh, but_reload_fr;
    IconicsButton but_register;
    ImageButton but_login;
    RelativeLayout rl_pass_block, rl_page_container;
    EditText et_field_mail, et_field_pass;
    /**
     * Either "login" or "recover". It decides which request attemptLogin sends and whether an
     * empty password is rejected.
     */
    String mode = "login";
    ScrollView scroller;
    TextView tv_errors, tv_debug, tv_lang_help;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        H.setPref(getActivity(), "currentFragment", "fragLogin");
        super.onCreate(savedInstanceState);
        // The login branch of attemptLogin adds its "do" key to these params.
        this.params = new RequestParams();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the action bar is hidden again whenever the user returns to
        // this screen.
        mainActivity.actionBar.hide();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_login, container, false);
        H.le("stopwatch00", mainActivity.stopwatch + " 000");

        tv_errors = (TextView) v.findViewById(R.id.tv_errorText);
        tv_debug = (TextView) v.findViewById(R.id.tv_debug);
        tv_lang_help = (TextView) v.findViewById(R.id.tv_lang_help);
        rl_pass_block = (RelativeLayout) v.findViewById(R.id.rl_pass_block);
        rl_page_container = (RelativeLayout) v.findViewById(R.id.rl_pass_block);
        but_reload_en = (Button) v.findViewById(R.id.but_reload_en);
        but_reload_bh = (Button) v.findViewById(R.id.but_reload_bh);
        but_reload_fr = (Button) v.findViewById(R.id.but_reload_fr);
        scroller = (ScrollView) v.findViewById(R.id.scroller);

        but_recover_pass = (Button) v.findViewById(R.id.but_recover_pass);
        // In recover mode the password block is hidden, since only the email is sent. The labels
        // set here are fixed English strings, and translateForm replaces the recover label only
        // while in login mode.
        but_recover_pass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                H.le("ss", "dddddd-------------------->" + mode);
                if (mode.equals("login")) {
                    mode = "recover";
                    but_recover_pass.setText("Back to login");
                    rl_pass_block.setVisibility(View.GONE);
                } else if (mode.equals("recover")) {
                    mode = "login";
                    rl_pass_block.setVisibility(View.VISIBLE);
                    but_recover_pass.setText("Recover pass");
                }
            }
        });

        // Each language button's tag holds the language code. It is stored as current_lang before
        // translateForm reloads the texts, so every button needs a non-null tag.
        View.OnClickListener langListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                H.setPref(getActivity(), "current_lang", view.getTag().toString());
                translateForm();
            }
        };
        but_reload_bh.setOnClickListener(langListener);
        but_reload_en.setOnClickListener(langListener);
        but_reload_fr.setOnClickListener(langListener);

        but_login = (ImageButton) v.findViewById(R.id.email_sign_in_button);
        but_login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
        but_register = (IconicsButton) v.findViewById(R.id.but_register);
        but_register.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                FragRegister reg = new FragRegister();
                mainActivity.navigateToFragment(reg);
            }
        });

        fragView = v;
        // These fields must be looked up before translateForm below, which sets their hints.
        et_field_mail = (EditText) fragView.findViewById(R.id.et_field_mail);
        et_field_pass = (EditText) fragView.findViewById(R.id.et_field_pass);


        //INITIAL FILL OF LANGUAGE DATA
        H.le("stopwatch01", mainActivity.stopwatch + " 001");
        tv_debug.setText("" + tv_debug.getText() + mainActivity.stopwatch + "< Startup initial fini\n");
        translateForm();
        but_register.requestFocus();

        // When focused, the field is scrolled up by its H.getYOffset value minus 10 px, so an
        // offset of 300 scrolls by 290. When it loses focus, scrollBy(0, 0) leaves the position
        // unchanged.
        et_field_mail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                H.le("scroll", et_field_mail.getScrollY() + " y" + b);
                if (b) {
                    scroller.smoothScrollBy(0, H.getYOffset(et_field_mail) - 10);
                } else {
                    scroller.smoothScrollBy(0, 0);
                }
            }
        });

        // Same scroll behaviour as the email field, applied to the password field.
        et_field_pass.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    scroller.smoothScrollBy(0, H.getYOffset(et_field_pass) - 10);
                } else {
                    scroller.smoothScrollBy(0, 0);
                }
            }
        });


        v.requestFocus();

        H.setAllTextView(getActivity(), (ViewGroup) fragView);
        return v;
    }

    private void attemptLogin() {
        H.le("Hit attemptLogin", "attemptLogin");

        String email = et_field_mail.getText().toString();
        String pass = et_field_pass.getText().toString();
        if (email.length() < 5) {
            tv_errors.setText(mainActivity.txt("login-error-username-too-short"));
            tv_errors.setVisibility(View.VISIBLE);
            return;
        }

        // An empty password is allowed in recover mode, because only the email is used there.
        if (pass.length() == 0 && mode.equals("login")) {
            tv_errors.setText(mainActivity.txt("login-error-password-cant-be-empty"));
            tv_errors.setVisibility(View.VISIBLE);
            return;
        }

        // Shown for both branches; each processResponse dismisses it first.
        pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(mainActivity.txt("login-dialog-sending-to-server"));
        pDialog.show();

        if (this.mode.equals("login")) {
            params.put("do", "login");
            new EndpointRequest(getActivity(), email.trim(), pass) {
                @Override
                public void processResponse(int statusCode, Header[] headers, JSONObject response) {
                    pDialog.dismiss();
                    // the response carries auth tokens, so only the status is logged
                    H.le("Hit attemptLogin processResponse", "status: " + statusCode);
                    // The raw reply is saved and the cached RResponse is cleared, and the instance
                    // from getInstance then becomes the activity's session.
                    H.setPref(getActivity(), "response", response.toString());
                    RResponse.clearInstance(getActivity());
                    MainActivity activity = (MainActivity) getActivity();
                    activity.rr = RResponse.getInstance(getActivity());

                    // A failed login shows the error text and reports Login_failed with the value
                    // of H.getMac as its label.
                    if (activity.rr.hasError()) {
                        tv_errors = (TextView) fragView.findViewById(R.id.tv_errorText);
                        tv_errors.setText(mainActivity.txt("login-error-user-or-pass"));
                        tv_errors.setVisibility(View.VISIBLE);
                        mainActivity.sendGAAction("App", "Login_failed", H.getMac(getActivity()), "");
                        return;
                    } else {
                        tv_errors.setVisibility(View.GONE);
                        // Firebase sign-in needs both the token and the user, so the step is
                        // skipped with a toast if either is missing.
                        if (activity.rr.fb_token != null && activity.rr.user != null) {
                            mainActivity.sendGAAction("App", "Login_success", activity.rr.user.id_user, "");
                            firebase_auth(activity.rr);
                        } else {
                            mainActivity.showToast("FB TOKEN IS NULL OR USER");
                        }
                    }
                }
            }.sendRequest();

        } else {
            mainActivity.sendGAAction("App", "Recover_password", "", "");

            // A new local params object shadows the field, so the recover request carries only
            // these three keys.
            RequestParams params = new RequestParams();
            params.put("action", "Requestreset");
            params.put("mail_to_recover", email);
            params.put("do", "Requestreset");

            new EndpointRequest(getActivity(),
                    ServerParameters.RECOVER_PAGE, params) {
                @Override
                public void processResponse(int statusCode, Header[] headers, JSONObject response) {
                    pDialog.dismiss();
                    RResponse.clearInstance(getActivity());
                    H.setPref(getActivity(), "response", response.toString());
                    MainActivity activity = (MainActivity) getActivity();
                    activity.rr = RResponse.getInstance(getActivity());

                    // A server error is shown as an invalid mail message; otherwise an alert tells
                    // the user how recovery works.
                    if (activity.rr.hasError()) {
                        tv_errors.setText(activity.txt("login-pass-recovery-error-invalid-mail"));
                        tv_errors.setVisibility(View.VISIBLE);
                    } else {
                        tv_errors.setText("");
                        mainActivity.showAlert(
                                activity.txt("login-pass-recovery-infos-title"),
                                activity.txt("login-pass-recovery-infos"));
                    }
                }
            }.sendRequest();
        }
    }

    /**
     * Signs out any current Firebase user first, so the custom-token sign-in starts without a
     * user. The listener is tied to the activity, so Play services drops it when that activity
     * stops.
     */
    public void firebase_auth(final RResponse rr) {
        mainActivity.auth.signOut();

        if (rr.fb_token == null) {
            mainActivity.showToast("ERROR RECEIVING FBASE TOKEN\nCannot go any further");
            return;
        }

        // Surrounding whitespace is trimmed from the token before sign-in.
        mainActivity.auth.signInWithCustomToken(rr.fb_token.trim())
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, store the user's session and go home
                            tv_errors.setText("");
                            // The ids are read from mainActivity.rr, which attemptLogin has just
                            // replaced with the new session.
                            H.setPref(getActivity(), "idUser", mainActivity.rr.user.id_user);
                            H.setPref(getActivity(), "token_uuid", mainActivity.rr.token);
                            MainActivity ma = (MainActivity) getActivity();
                            ma.gotoHome();
                        } else {
                            // If sign in fails, display a message to the user.
                            task.getException().printStackTrace();
                            // The exception message from Firebase is shown in an alert, and the
                            // user stays on the login screen.
                            mainActivity.showAlert("Error Firebase", task.getException().getMessage());
                            return;
                        }

                    }
                });
    }

    /**
     * Reads every label from mainActivity.txt in the current language. The recover label is
     * skipped outside login mode, so "Back to login" stays in place. The {faw-user-plus} token is
     * rendered by IconicsButton as an icon before the text.
     */
    public void translateForm() {

        et_field_mail.setHint(mainActivity.txt("login-email-hint"));
        et_field_pass.setHint(mainActivity.txt("login-pass-hint"));
        if (mode.equals("login")) but_recover_pass.setText(mainActivity.txt("login-button-recover"));
        but_register.setText("{faw-user-plus} " + mainActivity.txt("login-button-register"));
        tv_lang_help.setText(mainActivity.txt("login-lang-help"));
        H.le("stopwatch-after-translate", mainActivity.stopwatch + " after process");
    }

    public void pokeServer(String currentLang) {
        H.le("pokeServer()", currentLang);
        // The activity is captured once, so the callback does not depend on getActivity() when the
        // reply arrives.
        final Context final_context = getActivity();
        // Replaces the fragment's params, so a later login also writes its "do" key into this
        // object, overwriting "pokeServer".
        this.params = new RequestParams();
        params.put("force_lang", currentLang);
        params.put("do", "pokeServer");


        H.le("stopwatch1", mainActivity.stopwatch + " 111");
        mainActivity.showDialog(mainActivity.txt("login-loading-dialog"));

        // The reply replaces the activity's session and reloads the form texts in the language
        // given by force_lang, then appends the stopwatch reading to the debug text.
        new EndpointRequest(final_context, ServerParameters.REGISTER, this.params) {
            @Override
            public void processResponse(int statusCode, Header[] headers, JSONObject response) {
                mainActivity.dismissDialog();
                RResponse.clearInstance(final_context);
                H.setPref(final_context, "response", response.toString());
                mainActivity.rr = RResponse.getInstance(final_context);
                translateForm();
                H.le("stopwatch22", mainActivity.stopwatch + " after process");
                tv_debug.setText("" + tv_debug.getText() + mainActivity.stopwatch + "< After receive lang data\n");
            }
        }.sendRequest();
    }
}
