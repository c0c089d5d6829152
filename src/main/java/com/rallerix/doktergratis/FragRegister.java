/*
 * Runs the sign-up screen. It shows a web page above a form for country, username, birth date,
 * email and two password fields, with buttons that switch language, show or hide gcPanel, cancel
 * or submit. onCreateView wires the views and calls renderForm, which builds the form inside
 * ll_formPlaceHolder. On submit, onClick copies every field into params and a map and checks the
 * map with validateInput. Only if that passes does it post params to the register endpoint. The
 * reply is rebuilt into RResponse and is either shown as per-field errors or, when it has none,
 * its token is stored and the login screen opens. pokeServer fetches texts for a language and
 * renders the form again.
 */
package com.rallerix.doktergratis;

import android.content.Context;
import com.rallerix.doktergratis.tools.ServerParameters;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.rallerix.doktergratis.models.RResponse;
import com.rallerix.doktergratis.tools.EndpointRequest;
import com.rallerix.doktergratis.tools.H;
import com.rallerix.doktergratis.tools.H2iFormBloc;
import com.rallerix.doktergratis.tools.H2iFragment;

import cz.msebera.android.httpclient.Header;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FragRegister extends H2iFragment implements View.OnClickListener{
    /**
     * Root view inflated in onCreateView; renderForm passes it to H.setAllTextView, so renderForm
     * must not run before onCreateView has set it.
     */
    View fragView=null;


    WebView wv;
    Button but_cancel,but_reload_en,but_reload_bh,but_reload_fr,but_gc,but_closeGc;
    RelativeLayout gcPanel;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {


        H.setPref(getActivity(),"currentFragment","FragRegister");
        super.onCreate(savedInstanceState);
        // Created once per fragment instance and reused by every submit, until pokeServer swaps in
        // a new object holding only force_lang.
        params = new RequestParams();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Puts the current RResponse into mainActivity.rr before any view is built.
        mainActivity.rr= RResponse.getInstance(getActivity());

        fragView = inflater.inflate(R.layout.frag_register, container, false);


        ll_formPlaceHolder=(LinearLayout)fragView.findViewById(R.id.ll_formPlaceHolder);
        but_submit=(Button)fragView.findViewById(R.id.but_submit);
        but_cancel=(Button)fragView.findViewById(R.id.but_cancel);

        but_reload_en=(Button)fragView.findViewById(R.id.but_reload_en);
        but_reload_bh=(Button)fragView.findViewById(R.id.but_reload_bh);
        but_reload_fr=(Button)fragView.findViewById(R.id.but_reload_fr);

        but_gc=(Button)fragView.findViewById(R.id.but_gc);
        but_closeGc=(Button)fragView.findViewById(R.id.but_closeGc);
        gcPanel=(RelativeLayout)fragView.findViewById(R.id.gcPanel);

        // The button's tag holds the language to switch to
        View.OnClickListener langListener= new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                // The tag value is saved as the "current_lang" preference, then
                // mainActivity.gotoRegister is called to show the register screen again.
                H.setPref(getActivity(), "current_lang", v.getTag().toString());
                mainActivity.gotoRegister();

            }




        };

        but_reload_bh.setOnClickListener(langListener);
        but_reload_en.setOnClickListener(langListener);
        but_reload_fr.setOnClickListener(langListener);



        but_closeGc.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                // Hides gcPanel; but_gc below shows it again.
                gcPanel.setVisibility(View.GONE);


            }




        });
        but_gc.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                gcPanel.setVisibility(View.VISIBLE);


            }




        });


        wv=(WebView)fragView.findViewById(R.id.webview);
        wv.getSettings().setJavaScriptEnabled(false);

        // getScale sizes the page so 350 px of content span the screen width.
        wv.setInitialScale(getScale());

        wv.clearHistory();
        wv.loadUrl(ServerParameters.MAG_ADDRESS + "site/cms/id/1487467082/lang/en");

        renderForm();




        return fragView;
    }


    void renderForm(){


        List<String> spinnerArray =  new ArrayList<String>();
        spinnerArray.add("M");
        spinnerArray.add("F");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_spinner_item, spinnerArray);



        ArrayAdapter<CharSequence> country_adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.country_names, android.R.layout.simple_spinner_item);


        // Only the country spinner gets a separate drop-down row layout.
        country_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);



        H2iFormBloc basicData = new H2iFormBloc(mainActivity.txt("register-basicdata-bloc-title"));
        basicData.showHeader=false;
                basicData.addItem("country", country_adapter, "");
                basicData.addItem("username", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, "");
                // The birth date takes a "##.##.####" pattern instead of an input type; this
                // matches DATE_FORMAT "dd.MM.yyyy", which isDateValid checks before sending.
                basicData.addItem("birth_date", "##.##.####", "");
                basicData.addItem("email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, "");
                 basicData.addItem("password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "");
                 basicData.addItem("password_repeat", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "");


        // onClick and validateInput find each input by a tag equal to its item key, and its error
        // text by "err_" plus the key. Renaming a key here means renaming it there too. A form
        // rendered again (pokeServer) replaces the one shown.
        ll_formPlaceHolder.removeAllViews();
        // render receives this fragment as its argument.
        ll_formPlaceHolder.addView(basicData.render(this));


        // Both buttons go to this fragment's onClick, which tells them apart by H.getStringId.
        but_submit.setOnClickListener(this);
        but_cancel.setOnClickListener(this);



        // Runs after the form has been added, so its pass over fragView also reaches the new form
        // views.
        H.setAllTextView(getActivity(),(ViewGroup)  fragView);

    }
    @Override
    public void onStop()
    {
        super.onStop();

    }

    @Override
    public void onClick(View v) {
        // Runs first on every click, before any new error text is set, so messages from the
        // previous attempt don't mix with new ones.
        initFormErrors(ll_formPlaceHolder);


        String id=H.getStringId(v);
        HashMap <String, String> data = new HashMap<String,String> ();
        // Cancel only opens login; no request is sent and nothing is checked.
        if (id.equals("but_cancel")){


            mainActivity.gotoLogin();


        }
        if (id.equals("but_submit")) {


            // Entries marked "text" are read from an EditText and entries marked "spinner" from a
            // Spinner, each found by the tag equal to its key; any other kind is skipped. Each
            // value goes into params for the request and into data for local checks.
            for (Map.Entry entry : form_structure.entrySet()){
                if (entry.getValue().equals("text")) {

                    EditText field = (EditText) ll_formPlaceHolder.findViewWithTag(entry.getKey().toString());
                    params.put(entry.getKey().toString(), field.getText().toString());
                    data.put(entry.getKey().toString(), field.getText().toString());

                }
                if (entry.getValue().equals("spinner")) {

                    Spinner spinner = (Spinner) ll_formPlaceHolder.findViewWithTag(entry.getKey().toString());
                    String item_selected=spinner.getSelectedItem().toString();
                    // The country is sent as its code, not its display name
                    if (entry.getKey().toString().equals("country"))
                        item_selected=getResources().getStringArray(R.array.country_codes)[spinner.getSelectedItemPosition()];
                    // Example: the third country name selected sends the third entry of
                    // country_codes, so both arrays must keep the same order and length.
                    params.put(entry.getKey().toString(), item_selected);
                    data.put(entry.getKey().toString(), item_selected);

                }

            }

            // Fixed values sent with every registration, whatever the user typed.
            params.put("field_of_practice", 1);
            params.put("first_name", "NC");
            params.put("last_name", "NC");
            params.put("default_role", "patient");




            // Local checks gate the request. On failure validateInput has already shown the
            // messages and no dialog has been opened yet, so a plain return is enough.
            if (!validateInput(data,ll_formPlaceHolder)) {

                H.le("On success", "Validation errors");

                return;
            }


            EndpointRequest send_updateRequest = new EndpointRequest(getActivity(), ServerParameters.REGISTER, params) {





                @Override
                public void processResponse(int statusCode, Header[] headers, JSONObject response) {

                    // The raw reply is stored under "response" and the cached RResponse is
                    // dropped, so the getInstance call below returns a fresh instance.
                    H.setPref(getActivity().getApplicationContext(), "response", response.toString());
                    RResponse.clearInstance(getActivity());
                    final RResponse rr_struct = RResponse.getInstance(getActivity());



                    // Any entry in errors means the registration was refused; an empty or null map
                    // is treated as success.
                    if ( (rr_struct.errors != null) &&  (rr_struct.errors.size()>0)) {
                        H.le("On success err num >0", ServerParameters.REGISTER+"num:"+rr_struct.token);
                        Iterator it = rr_struct.errors.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry pair = (Map.Entry) it.next();
                            String key = pair.getKey().toString();


                            // An error key with no "err_" view in the form is skipped silently.
                            TextView tc_error = (TextView) ll_formPlaceHolder.findViewWithTag("err_" + key);
                            if (tc_error != null) {
                                H.le("On tc_error pas null", key);


                                // The raw server text is set first; the key blocks below replace
                                // it with a translated message for known codes. Example: username
                                // with "register-username-unique-error" shows
                                // mainActivity.txt("register-username-unique-error").
                                tc_error.setText(rr_struct.getErrConcat(key));
                                tc_error.setVisibility(View.VISIBLE);

                                if (key.equals("country")) {
                                    if (rr_struct.getErrConcat(key).equals("mandatory-field")) {

                                        tc_error.setText(mainActivity.txt("register-country-empty-error"));
                                    } else {
                                        tc_error.setText(rr_struct.getErrConcat(key));
                                    }
                                    tc_error.setVisibility(View.VISIBLE);
                                }




                                if (key.equals("username")) {
                                    tc_error.setText(rr_struct.getErrConcat(key));
                                    tc_error.setVisibility(View.VISIBLE);

                                    if (rr_struct.getErrConcat(key).equals("mandatory-field")) {

                                        tc_error.setText(mainActivity.txt("register-username-empty-error"));
                                    }
                                    if (rr_struct.getErrConcat(key).equals("register-username-format-error")) {

                                        tc_error.setText(mainActivity.txt("register-username-format-error"));
                                    }
                                    if (rr_struct.getErrConcat(key).equals("register-username-unique-error")) {

                                        tc_error.setText(mainActivity.txt("register-username-unique-error"));
                                    }
                                }

                                if (key.equals("email")) {


                                    if (rr_struct.getErrConcat(key).equals("register-email-unique-error")) {

                                        tc_error.setText(mainActivity.txt("register-email-unique-error"));
                                    } else {
                                        tc_error.setText(rr_struct.getErrConcat(key));


                                    }
                                    tc_error.setVisibility(View.VISIBLE);
                                }

                                if (key.equals("birth_date")) {


                                    if (rr_struct.getErrConcat(key).equals("register-birthdate-tooyoung-error")) {

                                        tc_error.setText(mainActivity.txt("register-birthdate-tooyoung-error"));
                                    } else {
                                        tc_error.setText(rr_struct.getErrConcat(key));


                                    }
                                    tc_error.setVisibility(View.VISIBLE);
                                }
                            }
                            // Called once for each error entry.
                            mainActivity.dismissDialog();

                        }

                    }
                    else {
                        // Success path: the token is kept under "token_uuid" before the login
                        // screen is opened.
                        H.setPref(getActivity().getApplicationContext(), "token_uuid", rr_struct.token);

                        H.le("processResponse", "Pas derreurs");
                        mainActivity.dismissDialog();

                        mainActivity.gotoLogin();

                        Toast.makeText(getActivity(), mainActivity.txt("register-thx-short-message"), Toast.LENGTH_LONG).show();
                        mainActivity.sendGAAction("App", "Create_account","","");

                    }

                }

            };
            // Shown before sending; both branches of processResponse dismiss it.
            mainActivity.showDialog(mainActivity.txt("dialog-saving"));

            // start the request



            send_updateRequest.sendRequest();

        }

    }
    /**
     * Takes the map built in onClick and reads its birth_date, email, password and password_repeat
     * keys, so those items must exist in the form. Each failed check writes its message into the
     * matching "err_" view. Checks go on after a failure, so several messages can show at once,
     * and the method returns false if any check failed.
     */
    public boolean validateInput(HashMap <String, String> data,LinearLayout ll_formPlaceHolder){

        boolean inputValid=true;

        if ((data.get("birth_date").length()==0)) {

            TextView tc_error = (TextView) ll_formPlaceHolder.findViewWithTag("err_birth_date");
            tc_error.setText("Date of birth cannot be empty");
            tc_error.setVisibility(View.VISIBLE);
            inputValid = false;

        }
        else {

            // An empty date gets its own message; only a non-empty one is parsed.
            if (!isDateValid(data.get("birth_date"))){

                TextView tc_error = (TextView) ll_formPlaceHolder.findViewWithTag("err_birth_date");
                tc_error.setText("Date of birth format is invalid");
                tc_error.setVisibility(View.VISIBLE);
                inputValid=false;

            }
        }





        if (!isEmailValid(data.get("email"))) {
            TextView tc_error = (TextView) ll_formPlaceHolder.findViewWithTag("err_email");
            tc_error.setText("Email does not have a valid format");
            tc_error.setVisibility(View.VISIBLE);
            inputValid = false;
        }

        // An empty repeat returns false at once, so the password comparison below doesn't run in
        // that case.
        if ((data.get("password_repeat").length()==0)) {
            TextView tc_error = (TextView) ll_formPlaceHolder.findViewWithTag("err_password_repeat");
            tc_error.setText("Required field");
            tc_error.setVisibility(View.VISIBLE);
            return false;
        }

        if (!data.get("password_repeat").equals(data.get("password"))) {
            // A mismatch is shown under the first password field, not under the repeat.
            TextView tc_error = (TextView) ll_formPlaceHolder.findViewWithTag("err_password");
            tc_error.setText("Passwords are not the same");
            tc_error.setVisibility(View.VISIBLE);
            inputValid=false;
        }
        return inputValid;
    }

    private boolean isEmailValid(CharSequence email) {
        // The whole string must match the platform's email pattern; partial matches are rejected.
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }



    static final String DATE_FORMAT = "dd.MM.yyyy";


    private boolean isDateValid(String date)
    {
        try {
            DateFormat df = new SimpleDateFormat(DATE_FORMAT);
            // Strict parsing: "31.02.2000" fails instead of rolling over to 2 March, and
            // "15.03.1990" passes.
            df.setLenient(false);
            df.parse(date);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }
    /**
     * Asks the register endpoint for data in the given language through force_lang, stores the
     * reply, rebuilds mainActivity.rr and renders the form again.
     */
    public void pokeServer(String lang){
        // The activity is captured now and used as the context for the request and in the
        // callback.
        final Context final_context = getActivity();

        // A fresh params object replaces the one filled by earlier submits.
        params=new RequestParams();
        params.put("force_lang",lang);

        mainActivity.showDialog(mainActivity.txt("register-loading-dialog"));
        H.le("CHECK TOKEN BA",gson.toJson(params));
        EndpointRequest send_pokeRequest = new EndpointRequest(final_context, ServerParameters.REGISTER,params) {

            @Override
            public void processResponse(int statusCode, Header[] headers, JSONObject response) {
                mainActivity.dismissDialog();
                RResponse.clearInstance(final_context);
                H.setPref(final_context, "response", response.toString());
                mainActivity.rr=RResponse.getInstance(final_context);
                H.le("WWWWWWWWWWW response:",response.toString());



                // renderForm clears ll_formPlaceHolder first, so the form is replaced, not added
                // twice.
                renderForm();


            }


        };
        send_pokeRequest.sendRequest();
    }
    // Initial web view scale in percent, so that 350 px of content fill the screen width
    private int getScale(){
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // Example: a 1080 px wide display gives 1080 / 350 ≈ 3.086, times 100 ≈ 308.6, and
        // intValue cuts it to a scale of 308.
        double width = display.getWidth();
        Double val = width / 350;
        val = val * 100d;

        return val.intValue();
    }
}
