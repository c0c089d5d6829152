/*
 * Shows a three-field password change form and submits it to the EDIT_PASS endpoint. onCreate
 * prepares a params object with scenario=edit_pass. onCreateView builds the fields and wires both
 * buttons only when a user is loaded. On submit, the text inputs listed in form_structure are
 * copied into params and sent behind a progress dialog. processResponse rebuilds RResponse from
 * the reply. Server errors are shown under the matching fields with known keys translated through
 * mainActivity.txt; a reply without errors shows a success alert and returns home.
 */
package com.rallerix.doktergratis;

import android.os.Bundle;
import com.rallerix.doktergratis.tools.ServerParameters;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.rallerix.doktergratis.models.RResponse;
import com.rallerix.doktergratis.tools.EndpointRequest;
import com.rallerix.doktergratis.tools.H;
import com.rallerix.doktergratis.tools.H2iFormBloc;
import com.rallerix.doktergratis.tools.H2iFragment;

import cz.msebera.android.httpclient.Header;

import java.util.Map;

import org.json.JSONObject;

public class FragChangePass extends H2iFragment implements View.OnClickListener {
    Button but_cancel, but_submit;
    LinearLayout ll_formPlaceHolder;
    View fragView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        H.setPref(getActivity(), "currentFragment", "FragChangePass");
        // The params object is created once per fragment instance and reused by every submit, so
        // scenario=edit_pass rides along on each request.
        params = new RequestParams();
        params.put("scenario","edit_pass");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        // The RResponse returned here decides below whether the form is built at all.
        mainActivity.rr = RResponse.getInstance(getActivity());
        // The profile layout is reused, so it must provide ll_formPlaceHolder, but_submit and
        // but_cancel.
        fragView = inflater.inflate(R.layout.frag_profile, container, false);

        ll_formPlaceHolder = (LinearLayout) fragView.findViewById(R.id.ll_formPlaceHolder);
        but_submit = (Button) fragView.findViewById(R.id.but_submit);
        but_cancel = (Button) fragView.findViewById(R.id.but_cancel);

        // Without a loaded user the placeholder stays empty and neither button gets a listener, so
        // taps do nothing.
        if(mainActivity.rr.user!=null)
        {
            H2iFormBloc passwordBloc = new H2iFormBloc(mainActivity.txt("profile-editpass-bloc-title"));
            passwordBloc.showHeader = false;
            // These keys link the form to the server. The submit loop finds inputs by the keys in
            // form_structure, and the response handler finds error labels by err_ plus the error
            // key, so they must match the field names the server reports.
            passwordBloc.addItem("old_password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "");
            passwordBloc.addItem("new_password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "");
            passwordBloc.addItem("repeat_password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "");
            ll_formPlaceHolder.addView(passwordBloc.render(this));

            but_submit.setOnClickListener(this);
            but_cancel.setOnClickListener(this);


        }


        H.setAllTextView(getActivity(), (ViewGroup) fragView);
        return fragView;
    }


    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    public void onClick(View v)
    {
        String id = H.getStringId(v);
        // Cancel sends no request; it navigates home and then logs the analytics event.
        if(id.equals("but_cancel"))
        {
            mainActivity.gotoHome();
            mainActivity.sendGAAction("EditPassword","Cancel_modification", "", "");

        }
        if(id.equals("but_submit"))
        {
            mainActivity.sendGAAction("EditPassword","Save_modifications", "", "");
            initFormErrors(ll_formPlaceHolder);
            // Only entries whose value is the string text are read into params; any other form
            // type contributes nothing to the request.
            for(Map.Entry entry : form_structure.entrySet())

            {
                if(entry.getValue().equals("text")) {
                    EditText editText = (EditText) ll_formPlaceHolder.findViewWithTag(entry.getKey().toString());
                    params.put(entry.getKey().toString(), editText.getText().toString());

                }
            }
            // The action flag is sent alongside the scenario value set in onCreate.
            params.put("do","editPass");
            EndpointRequest request = new EndpointRequest(getActivity(),ServerParameters.EDIT_PASS,params) {
                @Override
                public void processResponse(int statuscode, Header[] headers,  JSONObject response) {
                    H.setPref(getActivity(), "response", response.toString());
                    // Clearing before getInstance forces a fresh RResponse instead of the cached
                    // one. The new instance is then shared with the activity.
                    RResponse.clearInstance(getActivity());
                    RResponse rr = RResponse.getInstance(getActivity());
                    mainActivity.rr = rr;
                    // A non-empty error map keeps the user on the form. An empty or null map
                    // counts as a successful save and leads home.
                    if (rr.errors != null && rr.errors.size() > 0) {

                        H.le("On success err num >0", "num:" + rr.errors.size());
                        for (Map.Entry entry : rr.errors.entrySet()) {
                            String id = entry.getKey().toString();

                            H.le("On arrive la:_______", id);
                            // A server key with no matching err_ label falls through to the toast
                            // in the else branch.
                            TextView tv_error = (TextView) ll_formPlaceHolder.findViewWithTag("err_" + entry.getKey());
                            if (tv_error != null) {
                                // The raw concatenated server text is shown first. The branches
                                // below replace it with a translation when it equals a known key.
                                // For example, an old_password error of
                                // passedit-error-old-pass-wrong ends up showing mainActivity.txt
                                // of that key.
                                tv_error.setText(rr.getErrConcat(id));
                                tv_error.setVisibility(View.VISIBLE);

                                if(id.equals("old_password"))
                                {
                                    if(rr.getErrConcat(id).equals("mandatory-field"))
                                        tv_error.setText(mainActivity.txt("mandatory-field"));
                                    if(rr.getErrConcat(id).equals("passedit-error-old-pass-wrong"))
                                        tv_error.setText(mainActivity.txt("passedit-error-old-pass-wrong"));

                                    tv_error.setVisibility(View.VISIBLE);
                                }

                                if(id.equals("new_password"))
                                {
                                    if(rr.getErrConcat(id).equals("mandatory-field"))
                                        tv_error.setText(mainActivity.txt("mandatory-field"));
                                    else
                                        tv_error.setText(rr.getErrConcat(id));
                                    tv_error.setVisibility(View.VISIBLE);
                                    // This check runs after the generic assignment above, so a
                                    // repeat-mismatch message on new_password overrides the raw
                                    // text.
                                    if(rr.getErrConcat(id).equals("passedit-error-repeat-the-same"))
                                        tv_error.setText(mainActivity.txt("passedit-error-repeat-the-same"));
                                }
                                if(id.equals("repeat_password"))
                                {
                                    if(rr.getErrConcat(id).equals("passedit-error-repeat-the-same"))
                                        tv_error.setText(mainActivity.txt("passedit-error-repeat-the-same"));
                                    else
                                        tv_error.setText(rr.getErrConcat(id));
                                    tv_error.setVisibility(View.VISIBLE);
                                }

                            } else {

                                mainActivity.showToast("tv_error est null<- bug! " + id);
                            }
                        }
                        // Both branches dismiss the dialog opened at submit before showing their
                        // feedback.
                        mainActivity.dismissDialog();
                        mainActivity.showToast(mainActivity.txt("editPass-saving-errors-in-input"));
                    } else {
                        mainActivity.dismissDialog();
                        mainActivity.showAlert(mainActivity.txt("editPass-dialog-saving-success-title"), mainActivity.txt("editPass-dialog-saving-success-body"));
                        mainActivity.gotoHome();
                    }
                }


            };
            // The dialog is shown before sendRequest so it covers the whole round trip;
            // processResponse dismisses it.
            mainActivity.showDialog(mainActivity.txt("dialog-saving"));
            request.sendRequest();
        }
    }
}
