/*
 * A profile editing screen built on H2iFragment. It renders the current user from
 * mainActivity.rr.user as five H2iFormBloc sections inside ll_formPlaceHolder. onCreate seeds
 * params with scenario=update. On submit, onClick reads each form_structure entry from the view
 * tagged with its key, maps the country, language and ethnicity spinner positions to code arrays,
 * adds do=updateProfile and posts to ServerParameters.PROFILE_UPDATE. The reply replaces the
 * shared RResponse. Errors are shown under their fields; otherwise the token and interface
 * language are saved and the app returns home. With no user loaded, no fields are rendered and the
 * buttons get no listeners.
 */
package com.rallerix.doktergratis;

import android.os.Bundle;
import com.rallerix.doktergratis.tools.ServerParameters;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.rallerix.doktergratis.models.RResponse;
import com.rallerix.doktergratis.tools.EndpointRequest;
import com.rallerix.doktergratis.tools.H;
import com.rallerix.doktergratis.tools.H2iFormBloc;
import com.rallerix.doktergratis.tools.H2iFragment;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class FragProfile extends H2iFragment implements View.OnClickListener {

    LinearLayout ll_formPlaceHolder;
    Button but_submit;
    Button but_cancel;
    View fragView = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The name of this screen is stored under "currentFragment" as soon as the fragment is
        // created.
        H.setPref(getActivity(), "currentFragment", "FragProfile");
        // params is created once per fragment instance, and onClick adds to this same object. On a
        // second submit, RequestParams.put replaces the values under the same keys instead of
        // duplicating them.
        params = new RequestParams();
        params.put("scenario", "update");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rr is fetched before the form is built, so the fields start from the stored user data.
        mainActivity.rr = RResponse.getInstance(getActivity());
        fragView = inflater.inflate(R.layout.frag_profile, container, false);
        ll_formPlaceHolder = (LinearLayout) fragView.findViewById(R.id.ll_formPlaceHolder);
        but_submit = (Button) fragView.findViewById(R.id.but_submit);
        but_cancel = (Button) fragView.findViewById(R.id.but_cancel);



        //Title spinner
        ArrayList<String> listSex = new ArrayList<>();
        // Title has no code mapping in onClick, so the selected text itself, "M" or "F", is what
        // gets sent.
        listSex.add("M");
        listSex.add("F");
        ArrayAdapter<String> adapterSex = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,listSex);

        // The spinner shows country_names, but onClick sends the entry at the same position in
        // country_codes. The two arrays must therefore keep the same order and length.
        ArrayAdapter<CharSequence> countryAdapter = ArrayAdapter.createFromResource(getActivity(),R.array.country_names, android.R.layout.simple_spinner_item);
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Only the position of the choice is sent, looked up in R.array.languages. For example,
        // picking "Français" (index 2) sends languages[2].
        ArrayList<String> listInterfaceLang = new ArrayList<>();
        listInterfaceLang.add("English");
        listInterfaceLang.add("Bahasa");
        listInterfaceLang.add("Français");
        ArrayAdapter<String> adapterLanguage = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,listInterfaceLang);

        // These labels have no mapping, so the chosen text, such as "Not Regular", is sent as is.
        ArrayList<String> listMenstruation = new ArrayList<>();
        listMenstruation.add("NA");
        listMenstruation.add("Regular");
        listMenstruation.add("Not Regular");
        ArrayAdapter<String> adapterMenstruation = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,listMenstruation);

        // Like the country arrays, ethnicity_names and ethnicity_values are matched by index when
        // the form is submitted.
        ArrayAdapter<CharSequence> ethAdapter = ArrayAdapter.createFromResource(getActivity(),R.array.ethnicity_names, android.R.layout.simple_spinner_item);
        ethAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        // Every field and both button listeners depend on this check. Without a user the screen
        // shows only its static layout, and neither button does anything.
        if(mainActivity.rr.user!=null){
            H2iFormBloc basicData = new H2iFormBloc(mainActivity.txt("profile-basicdata-bloc-title"));
            basicData.addItem("title", adapterSex, mainActivity.rr.user.title);
            basicData.addItem("first_name", InputType.TYPE_CLASS_TEXT, mainActivity.rr.user.first_name);
            basicData.addItem("last_name", InputType.TYPE_CLASS_TEXT, mainActivity.rr.user.last_name);
            // The third argument is a pattern string rather than an InputType int, so a different
            // addItem overload handles birth_date.
            basicData.addItem("birth_date", "##.##.####", mainActivity.rr.user.birth_date);
            basicData.addItem("username", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, mainActivity.rr.user.username);
            ll_formPlaceHolder.addView(basicData.render(this));

            H2iFormBloc address = new H2iFormBloc(mainActivity.txt("profile-address-bloc-title"));
            address.addItem("country", countryAdapter, mainActivity.rr.user.country);
            address.addItem("interface_lang", adapterLanguage, mainActivity.rr.user.interface_lang);
            address.addItem("city", InputType.TYPE_CLASS_TEXT, mainActivity.rr.user.city);
            address.addItem("street1", InputType.TYPE_CLASS_TEXT, mainActivity.rr.user.street1);
            address.addItem("street2", InputType.TYPE_CLASS_TEXT, mainActivity.rr.user.street2);
            address.addItem("postal_code", InputType.TYPE_CLASS_NUMBER, mainActivity.rr.user.postal_code);
            ll_formPlaceHolder.addView(address.render(this));

            H2iFormBloc gen = new H2iFormBloc(mainActivity.txt("profile-generic-medicaldata-bloc-title"));
            // From here on, items receive the whole user object instead of a single value, which
            // selects another addItem overload.
            gen.addItem("ep_ethnic_group", ethAdapter, mainActivity.rr.user);
            gen.addItem("ep_height", InputType.TYPE_CLASS_NUMBER, mainActivity.rr.user);
            gen.addItem("ep_weight", InputType.TYPE_CLASS_NUMBER, mainActivity.rr.user);
            gen.addItem("ep_menstruation_regular", adapterMenstruation, mainActivity.rr.user);
            ll_formPlaceHolder.addView(gen.render(this));

            H2iFormBloc his = new H2iFormBloc(mainActivity.txt("profile-history-behavior-medicaldata-bloc-title"));
            his.addItem("ep_family_history", InputType.TYPE_CLASS_TEXT, mainActivity.rr.user);
            his.addItem("ep_treatment_medication", InputType.TYPE_CLASS_TEXT, mainActivity.rr.user);
            his.addItem("ep_allergies", InputType.TYPE_CLASS_TEXT, mainActivity.rr.user);
            ll_formPlaceHolder.addView(his.render(this));

            H2iFormBloc toxi = new H2iFormBloc(mainActivity.txt("profile-toxicology-medicaldata-bloc-title"));
            // These toxicology items pass only the key and the user, with no input type or
            // adapter, which is yet another overload.
            toxi.addItem("ep_alcohol", mainActivity.rr.user);
            toxi.addItem("ep_drugs", mainActivity.rr.user);
            toxi.addItem("ep_tobacco", mainActivity.rr.user);
            ll_formPlaceHolder.addView(toxi.render(this));


            but_submit.setOnClickListener(this);
            but_cancel.setOnClickListener(this);
        }


        H.setAllTextView(getActivity(),(ViewGroup)fragView);

        return fragView;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        // The id string returned by H.getStringId is compared with "but_cancel" and "but_submit".
        // Any other id does nothing.
        String id = H.getStringId(view);

        if(id.equals("but_cancel")){
            mainActivity.gotoHome();
            mainActivity.sendGAAction("Profile","Cancel_modification","","");
        }

        if(id.equals("but_submit")){
            mainActivity.sendGAAction("Profile","Save_modifications","","");
            initFormErrors(ll_formPlaceHolder);
            // Prepare datas in params
            for (Map.Entry entry : form_structure.entrySet()) {
                // The form_structure value decides how the view tagged with the key is read:
                // "text" from an EditText, "spinner" from the selected item, "checkbox" as a
                // boolean. A tagged view of the wrong type would throw ClassCastException on the
                // cast.
                if(entry.getValue().equals("text")){
                    EditText et = (EditText) ll_formPlaceHolder.findViewWithTag(entry.getKey().toString());
                    params.put(entry.getKey().toString(), et.getText().toString());
                }
                if(entry.getValue().equals("spinner")){
                    Spinner sp = (Spinner) ll_formPlaceHolder.findViewWithTag(entry.getKey().toString());
                    String selectedVal = sp.getSelectedItem().toString();
                    if(entry.getKey().toString().equals("country")){
                        // For these three keys, the shown label is replaced by the entry at the
                        // same index in a code array. For example, the third name in country_names
                        // sends country_codes[2].
                        selectedVal = getResources().getStringArray(R.array.country_codes)[sp.getSelectedItemPosition()];
                    }
                    if(entry.getKey().toString().equals("interface_lang")){
                        selectedVal = getResources().getStringArray(R.array.languages)[sp.getSelectedItemPosition()];
                    }
                    if(entry.getKey().toString().equals("ep_ethnic_group")){
                        selectedVal = getResources().getStringArray(R.array.ethnicity_values)[sp.getSelectedItemPosition()];
                    }
                    params.put(entry.getKey().toString(), selectedVal);
                }
                if(entry.getValue().equals("checkbox")){
                    CheckBox cb = (CheckBox) ll_formPlaceHolder.findViewWithTag(entry.getKey().toString());
                    params.put(entry.getKey().toString(), cb.isChecked());
                }
            }

            // The action name goes in last, next to the scenario=update value set in onCreate.
            params.put("do","updateProfile");
            EndpointRequest er = new EndpointRequest(getActivity(), ServerParameters.PROFILE_UPDATE,params){
                @Override
                public void processResponse(int statusCode, Header[] headers, JSONObject response) {
                    H.le("On success", response.toString());
                    // The steps follow the same order as in the voucher dialog: store the reply,
                    // clear, rebuild, then point mainActivity.rr at the new instance.
                    H.setPref(getActivity(), "response", response.toString());

                    RResponse.clearInstance(getActivity());
                    RResponse rr = RResponse.getInstance(getActivity());

                    mainActivity.rr = rr;

                    if(rr.errors!=null && rr.errors.size()>0 ){
                        H.le("On success err num >0","num:"+rr.token);
                        for (Map.Entry entry : rr.errors.entrySet()) {
                            String field = entry.getKey().toString();
                            H.le("On arrive la:_______", field);

                            // Error views are found by the tag "err_" plus the field key; for
                            // example, an error on city looks up "err_city". If no such view
                            // exists, a toast names the field instead.
                            TextView tv_error = (TextView) ll_formPlaceHolder.findViewWithTag("err_" + field);
                            if (tv_error != null) {
                                // The generic concatenated text is set first. The three branches
                                // below override it only for known codes on country, username and
                                // birth_date.
                                tv_error.setText(rr.getErrConcat(field));
                                tv_error.setVisibility(View.VISIBLE);

                                if (field.equals("country")) {
                                    if (rr.getErrConcat(field).equals("mandatory-field")) {
                                        tv_error.setText(mainActivity.txt("register-country-empty-error"));
                                    } else {
                                        tv_error.setText(rr.getErrConcat(field));
                                    }
                                    tv_error.setVisibility(View.VISIBLE);
                                }
                                if (field.equals("username")) {
                                    tv_error.setText(rr.getErrConcat(field));
                                    tv_error.setVisibility(View.VISIBLE);
                                    // Each of the three username codes is swapped for a localized
                                    // text through mainActivity.txt. Any other code keeps the raw
                                    // text set just above.
                                    if (rr.getErrConcat(field).equals("mandatory-field")) {
                                        tv_error.setText(mainActivity.txt("register-username-empty-error"));
                                    }

                                    if (rr.getErrConcat(field).equals("register-username-format-error")) {
                                        tv_error.setText(mainActivity.txt("register-username-format-error"));
                                    }

                                    if (rr.getErrConcat(field).equals("register-username-unique-error")) {
                                        tv_error.setText(mainActivity.txt("register-username-unique-error"));
                                    }
                                }
                                if (field.equals("birth_date")) {
                                    if (rr.getErrConcat(field).equals("register-birthdate-tooyoung-error")) {
                                        tv_error.setText(mainActivity.txt("register-birthdate-tooyoung-error"));
                                    } else {
                                        tv_error.setText(rr.getErrConcat(field));
                                    }
                                    tv_error.setVisibility(View.VISIBLE);
                                }
                            }else{
                                mainActivity.showToast("tv_error est null<- bug! " + field);
                            }
                        }
                        // Both outcomes close the saving dialog that was opened just before
                        // sendRequest.
                        mainActivity.dismissDialog();
                        mainActivity.showToast(mainActivity.txt("profile-saving-errors-in-input"));
                    }else{
                        //success
                        H.setPref(getActivity().getApplicationContext(), "token_uuid", rr.token);
                        H.setPref(getActivity(), "current_lang",mainActivity.rr.user.interface_lang);
                        mainActivity.dismissDialog();
                        mainActivity.showAlert(mainActivity.txt("profile-dialog-saving-success-title"),mainActivity.txt("profile-dialog-saving-success-body"));

                        mainActivity.gotoHome();
                    }
                }
            };
            // The dialog is shown before the request is sent, so it is already up when either
            // branch of processResponse dismisses it.
            mainActivity.showDialog(mainActivity.txt("dialog-saving"));
            er.sendRequest();
        }
    }


}
