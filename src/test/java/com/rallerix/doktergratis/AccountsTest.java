/*
 * Drives MainActivity's account screens end to end against the test backend, from typing and
 * clicking through to the stored preferences and the session in rr. Each test starts its own
 * activity with AppTest's start or login helpers. It waits for network answers with waitFor and
 * for local fragment changes with idle. Forms are read through helpers that find each field, and
 * its err_ partner, by tag inside ll_formPlaceHolder. Names built from System.nanoTime keep
 * registrations and hook keys apart between runs on the same backend.
 */
package com.rallerix.doktergratis;

import android.app.Dialog;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.rallerix.doktergratis.models.RResponse;
import com.rallerix.doktergratis.tools.EndpointRequest;
import com.rallerix.doktergratis.tools.H;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Accounts and the menu's Login / Sign out: texts and language, log in, sign out,
 * recover, register, profile, change password, each through its own screen.
 */
public class AccountsTest extends AppTest {

    @Test
    public void languageButtonsSwitchTextsAndMissingHookIsCreated() {
        final MainActivity ma = start();
        // The default language shows the English hint; each language button then rewrites the same
        // views in place.
        assertEquals("Email", ((TextView) ma.findViewById(R.id.et_field_mail)).getHint().toString());
        ma.findViewById(R.id.but_reload_fr).performClick();
        assertEquals("E-mail", ((TextView) ma.findViewById(R.id.et_field_mail)).getHint().toString());
        assertEquals("Choisissez votre langue", text(ma, R.id.tv_lang_help));
        ma.findViewById(R.id.but_reload_bh).performClick();
        assertEquals("Pilih bahasa Anda", text(ma, R.id.tv_lang_help));
        ma.findViewById(R.id.but_register).performClick(); // a layout word follows the language too
        idle();
        // idle is needed here because the register click replaces the fragment through a
        // transaction.
        assertEquals("Batal", text(ma, R.id.but_cancel));

        // an unknown key reads "empty" and is created on the server (hook/do/new) ...
        final String key = "acc-probe-" + System.nanoTime();
        // The key is new on every run, so it cannot exist yet; waitFor polls because its creation
        // finishes asynchronously.
        assertEquals("empty", ma.txt(key));
        waitFor(() -> RResponse.getInstance(ma).cms_hooks.containsKey(key));
        // ... the next start's response carries it (last_cmshooks_ts), and the hooks kept from
        // the first start still give the other texts
        MainActivity again = start();
        // The second start still has bh active, so the new hook reads in that language, as the key
        // plus "_bh".
        assertEquals(key + "_bh", again.txt(key));
        assertEquals("Pilih bahasa Anda", text(again, R.id.tv_lang_help));
    }

    @Test
    public void logInStoresSessionAndOpensHome() {
        MainActivity ma = login(MAIL, PASS);
        // After login, the token kept in preferences must match the one in rr.
        assertEquals("U-100", H.getPref(ma, "idUser"));
        assertEquals(ma.rr.token, H.getPref(ma, "token_uuid"));
        assertEquals("Welcome demo_patient", text(ma, R.id.tv_user_full_name));
        // rr.ts is in seconds: the device's milliseconds are divided by 1000, and the two must lie
        // within 60 of each other.
        assertTrue(Math.abs(ma.rr.ts - System.currentTimeMillis() / 1000) < 60); // the server's time
    }

    @Test
    public void serverErrorsAreReported() {
        MainActivity ma = start();
        String missing = backend.address() + "endpoint/Missing"; // answered 404 with a JSON error body
        // The request is sent directly, outside any screen, so only the toast and the value stored
        // for the URL show the failure.
        new EndpointRequest(ma, missing, new RequestParams()).sendRequest();
        waitFor(() -> "ERROR!,\n we have received the report. We are working on it.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("-2", H.getUrlData(missing));
    }

    @Test
    public void logInErrors() {
        final MainActivity ma = start();
        // The first two cases fail locally, so their messages appear at once; only the wrong
        // password needs waitFor.
        submitLogin(ma, "abc", PASS);
        assertEquals("Your email is too short", text(ma, R.id.tv_errorText));
        submitLogin(ma, MAIL, "");
        assertEquals("Please type your password", text(ma, R.id.tv_errorText));
        submitLogin(ma, MAIL, "wrong-pass");
        waitFor(() -> text(ma, R.id.tv_errorText).equals("Wrong email or password"));
        // A failed login keeps the login screen and stores no token, which still reads "err".
        assertNotNull(ma.getSupportFragmentManager().findFragmentByTag("fragLogin"));
        assertEquals("err", H.getPref(ma, "token_uuid"));
    }

    @Test
    public void signOutAndMenuLogin() {
        MainActivity ma = login(MAIL, PASS);
        // Menu item 20 signs out: it must bring back the login screen and leave no token.
        ma.onOptionsItemSelected(new RoboMenuItem(20));
        idle();
        assertNotNull(ma.getSupportFragmentManager().findFragmentByTag("fragLogin"));
        assertEquals("err", H.getPref(ma, "token_uuid"));
        ma.finish();

        // A fresh start after signing out must open on login, because no session is stored.
        MainActivity next = start();
        assertNotNull(next.getSupportFragmentManager().findFragmentByTag("fragLogin"));
        next.findViewById(R.id.but_register).performClick();
        idle();
        assertNotNull(next.getSupportFragmentManager().findFragmentByTag("FragRegister"));
        // Menu item 10 leads back to login from the register screen.
        next.onOptionsItemSelected(new RoboMenuItem(10));
        idle();
        assertNotNull(next.getSupportFragmentManager().findFragmentByTag("fragLogin"));
    }

    @Test
    public void recoverPassword() {
        final MainActivity ma = start();
        ma.findViewById(R.id.but_recover_pass).performClick();
        // Recovery mode hides the password block, so the password passed to submitLogin is left
        // empty.
        assertFalse(shown(ma, R.id.rl_pass_block));
        submitLogin(ma, "nobody@example.com", "");
        waitFor(() -> text(ma, R.id.tv_errorText).equals("No account uses this email address"));
        submitLogin(ma, "not-a-mail", "");
        // A malformed address still gets an answer from the server: the test waits for any message
        // and then expects the same unknown-account text.
        waitFor(() -> ((TextView) ma.findViewById(R.id.tv_errorText)).getText().length() > 0);
        assertEquals("No account uses this email address", text(ma, R.id.tv_errorText));

        submitLogin(ma, MAIL, "");
        // A successful recovery shows an AlertDialog rather than text in tv_errorText.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("We have sent you an email to reset your password.",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void registerThenLogIn() {
        final MainActivity ma = start();
        ma.findViewById(R.id.but_register).performClick();
        idle();
        ma.findViewById(R.id.but_gc).performClick();
        assertTrue(shown(ma, R.id.gcPanel));
        ma.findViewById(R.id.but_closeGc).performClick();
        assertFalse(shown(ma, R.id.gcPanel));
        // the boxes get their own input type and one line
        EditText pass = (EditText) field(ma, "password");
        // Masking with TYPE_MASK_VARIATION drops the class bits, so only the password variation is
        // compared.
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, pass.getInputType() & InputType.TYPE_MASK_VARIATION);
        assertEquals(1, pass.getMaxLines());

        String mail = register(ma);
        assertEquals("Thank you! You can now log in.", ShadowToast.getTextOfLatestToast());
        ma.finish();

        // Logging in with the new account must give a server-made id that starts with "U-".
        assertEquals("U-", login(mail, "pass-123").rr.user.id_user.substring(0, 2));
    }

    /** Fills the open register screen with a new user and submits it; returns the user's mail. */
    static String register(MainActivity ma) {
        // nanoTime % 100000 gives at most five digits, for example acc_new48213, so the name stays
        // short while still differing between runs.
        String name = "acc_new" + System.nanoTime() % 100000;
        fillRegister(ma, name, "23121982", name + "@example.com", "pass-123", "pass-123");
        // The birth date box inserts dots after the day and the month as the digits are typed.
        assertEquals("23.12.1982", ((TextView) field(ma, "birth_date")).getText().toString());
        ma.findViewById(R.id.but_submit).performClick();
        // Returning to the login screen is the sign that the server accepted the registration.
        waitFor(() -> ma.getSupportFragmentManager().findFragmentByTag("fragLogin") != null);
        return name + "@example.com";
    }

    @Test
    public void registerChecksLanguageAndBack() {
        final MainActivity ma = start();
        ma.findViewById(R.id.but_register).performClick();
        idle();
        // local checks: nothing is sent
        fillRegister(ma, "acc_local", "", "no-mail", "pass-123", "");
        // These checks run before any request is sent, so the assertions can follow the click
        // without waiting.
        ma.findViewById(R.id.but_submit).performClick();
        assertEquals("Date of birth cannot be empty", err(ma, "birth_date"));
        assertEquals("Email does not have a valid format", err(ma, "email"));
        assertEquals("Required field", err(ma, "password_repeat"));
        fillRegister(ma, "acc_local", "31022000", "a@example.com", "pass-123", "pass-456");
        ma.findViewById(R.id.but_submit).performClick();
        // Day 31 does not exist in month 02, so the check rejects it even though the entry has
        // eight digits.
        assertEquals("Date of birth format is invalid", err(ma, "birth_date"));
        assertEquals("Passwords are not the same", err(ma, "password"));

        // server checks, each under its field
        fillRegister(ma, "demo_patient", "01012020", MAIL, "pass-123", "pass-123");
        // A taken username, the demo account's mail and a birth date under 18 years ago each break
        // a server rule, and each error must land under its own field.
        ma.findViewById(R.id.but_submit).performClick();
        waitFor(() -> err(ma, "email").length() > 0);
        assertEquals("This username is already taken", err(ma, "username"));
        assertEquals("This email address already has an account", err(ma, "email"));
        assertEquals("You must be at least 18 years old", err(ma, "birth_date"));
        fillRegister(ma, "a b", "01011990", "acc.fresh@example.com", "pass-123", "pass-123");
        ma.findViewById(R.id.but_submit).performClick();
        // Also waiting for the email error to clear makes sure the second answer is being read,
        // not the first.
        waitFor(() -> err(ma, "email").isEmpty() && err(ma, "username").length() > 0);
        assertEquals("Username: 3 to 30 letters, digits, '.', '-' or '_'", err(ma, "username"));

        // a language button reloads the screen in that language; Back returns to login
        ma.findViewById(R.id.but_reload_fr).performClick();
        idle();
        // The first view tagged "label" in the form reads Pays after the reload in French.
        assertEquals("Pays", ((TextView) ma.findViewById(R.id.ll_formPlaceHolder).findViewWithTag("label")).getText().toString());
        ((FragRegister) fragment(ma, "FragRegister")).pokeServer("fr");
        // The test waits for the activity's progress dialog to close, and then expects the form
        // placeholder to hold exactly one child.
        waitFor(() -> !ma.pd.isShowing());
        assertEquals(1, ((ViewGroup) ma.findViewById(R.id.ll_formPlaceHolder)).getChildCount());
        // Back from the register screen returns to login.
        ma.onBackPressed();
        idle();
        assertNotNull(ma.getSupportFragmentManager().findFragmentByTag("fragLogin"));
    }

    @Test
    public void profileFilledValidatedSavedAndFilledAgain() {
        final MainActivity ma = login("acc.profile@example.com", PASS);
        // Menu item 30 opens the profile, prefilled with this account's data.
        ma.onOptionsItemSelected(new RoboMenuItem(30));
        idle();
        assertEquals("F", ((Spinner) field(ma, "title")).getSelectedItem());
        assertEquals("Dewi", value(ma, "first_name"));
        assertEquals("05.06.1985", value(ma, "birth_date"));
        assertEquals("Penicillin", value(ma, "ep_allergies"));
        assertEquals("Mixed", ((Spinner) field(ma, "ep_ethnic_group")).getSelectedItem());
        assertTrue(((CheckBox) field(ma, "ep_tobacco")).isChecked());

        setValue(ma, "username", "x");
        setValue(ma, "birth_date", "01012020");
        ma.findViewById(R.id.but_submit).performClick();
        waitFor(() -> err(ma, "username").length() > 0);
        assertEquals("Username: 3 to 30 letters, digits, '.', '-' or '_'", err(ma, "username"));
        assertEquals("You must be at least 18 years old", err(ma, "birth_date"));
        // A rejected save also raises a toast alongside the field errors.
        assertEquals("Please correct the errors", ShadowToast.getTextOfLatestToast());

        setValue(ma, "username", "acc_profile2");
        setValue(ma, "birth_date", "05061985");
        setValue(ma, "city", "Surabaya");
        setValue(ma, "ep_allergies", "Pollen");
        ((Spinner) field(ma, "interface_lang")).setSelection(2);
        ((CheckBox) field(ma, "ep_tobacco")).setChecked(false);
        // As the next assertion shows, position 2 of interface_lang sets current_lang to fr. A
        // successful save returns to home and keeps the session's token.
        ma.findViewById(R.id.but_submit).performClick();
        waitFor(() -> ma.getSupportFragmentManager().findFragmentByTag("FragHome") != null);
        assertEquals("fr", H.getPref(ma, "current_lang"));
        assertEquals(ma.rr.token, H.getPref(ma, "token_uuid"));

        // Reopening the profile checks that the saved values come back, spinner position and
        // checkbox included.
        ma.findViewById(R.id.but_profile_edit).performClick();
        idle();
        assertEquals("acc_profile2", value(ma, "username"));
        assertEquals("Surabaya", value(ma, "city"));
        assertEquals("Pollen", value(ma, "ep_allergies"));
        assertEquals(2, ((Spinner) field(ma, "interface_lang")).getSelectedItemPosition());
        assertFalse(((CheckBox) field(ma, "ep_tobacco")).isChecked());

        // a user who registered in the app has an empty extended profile: the spinners keep the
        // first entry they show, and Save sends it
        ma.logout();
        idle();
        ma.findViewById(R.id.but_register).performClick();
        idle();
        String mail = register(ma);
        ma.finish();
        // executePendingTransactions runs the fragment change at once, so the profile form exists
        // before it is read.
        final MainActivity fresh = login(mail, "pass-123");
        fresh.findViewById(R.id.but_profile_edit).performClick();
        fresh.getSupportFragmentManager().executePendingTransactions();
        assertEquals("Asian", ((Spinner) field(fresh, "ep_ethnic_group")).getSelectedItem());
        setValue(fresh, "city", "Medan");
        fresh.findViewById(R.id.but_submit).performClick();
        waitFor(() -> fresh.getSupportFragmentManager().findFragmentByTag("FragHome") != null);
        // The saved city is read from rr, so the save must also update the session answer.
        assertEquals("Medan", fresh.rr.user.city);
    }

    @Test
    public void changePasswordErrorsThenNewPasswordLogsIn() {
        final MainActivity ma = login("acc.pass@example.com", PASS);
        // Menu item 70 opens the change-password form.
        ma.onOptionsItemSelected(new RoboMenuItem(70));
        idle();
        ma.findViewById(R.id.but_submit).performClick();
        // Empty fields are reported by the server, hence the waitFor before reading the errors.
        waitFor(() -> err(ma, "old_password").length() > 0);
        assertEquals("This field is required", err(ma, "old_password"));
        assertEquals("This field is required", err(ma, "new_password"));

        setValue(ma, "old_password", "not-it");
        setValue(ma, "new_password", "newpass-1");
        setValue(ma, "repeat_password", "newpass-2");
        ma.findViewById(R.id.but_submit).performClick();
        waitFor(() -> err(ma, "repeat_password").length() > 0);
        assertEquals("Your current password is wrong", err(ma, "old_password"));
        // A single answer reports both the wrong current password and the mismatch.
        assertEquals("The two passwords are not the same", err(ma, "repeat_password"));

        setValue(ma, "old_password", PASS);
        setValue(ma, "repeat_password", "newpass-1");
        ma.findViewById(R.id.but_submit).performClick();
        waitFor(() -> ma.getSupportFragmentManager().findFragmentByTag("FragHome") != null);
        // Signing out through item 20 lets the next login start without a session.
        ma.onOptionsItemSelected(new RoboMenuItem(20));
        idle();
        ma.finish();
        // Logging in now uses the new password, and the id read back must be this account's.
        assertEquals("U-121", H.getPref(login("acc.pass@example.com", "newpass-1"), "idUser"));
    }

    /**
     * Clears the error line first, so a waitFor on it sees the new message and not one left from
     * the previous submit.
     */
    static void submitLogin(MainActivity ma, String mail, String pass) {
        ((TextView) ma.findViewById(R.id.tv_errorText)).setText("");
        ((TextView) ma.findViewById(R.id.et_field_mail)).setText(mail);
        ((TextView) ma.findViewById(R.id.et_field_pass)).setText(pass);
        ma.findViewById(R.id.email_sign_in_button).performClick();
    }

    static void fillRegister(MainActivity ma, String user, String birth, String mail, String pass, String repeat) {
        setValue(ma, "username", user);
        setValue(ma, "birth_date", birth);
        setValue(ma, "email", mail);
        setValue(ma, "password", pass);
        setValue(ma, "password_repeat", repeat);
    }

    static View field(MainActivity ma, String tag) {
        // Form fields are found by tag inside the form placeholder, where each tag is the field's
        // name.
        return ma.findViewById(R.id.ll_formPlaceHolder).findViewWithTag(tag);
    }

    static String value(MainActivity ma, String tag) {
        return ((TextView) field(ma, tag)).getText().toString();
    }

    static void setValue(MainActivity ma, String tag, String value) {
        ((TextView) field(ma, tag)).setText(value);
    }

    static String err(MainActivity ma, String tag) {
        TextView t = (TextView) field(ma, "err_" + tag);
        // A hidden error view counts as no error, even if it still holds old text.
        return t.isShown() ? t.getText().toString() : "";
    }
}
